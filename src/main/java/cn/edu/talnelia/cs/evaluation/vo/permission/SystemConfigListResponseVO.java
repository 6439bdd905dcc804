/*
 * Response wrapper that fastjson serializes with a "configs" key holding a list of system
 * configuration entries.
 */
package cn.edu.talnelia.cs.evaluation.vo.permission;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统配置信息列表视图对象。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemConfigListResponseVO {
    @JSONField(name = "configs")
    private List<SystemConfigResponseVO> configs;
}
