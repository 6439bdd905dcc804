package cn.edu.talnelia.cs.evaluation.vo.permission;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统配置信息视图对象。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemConfigResponseVO {

    @JSONField(name = "id")
    private Long id;

    @JSONField(name = "config_key")
    private String configKey;

    @JSONField(name = "config_value")
    private String configValue;

    @JSONField(name = "description")
    private String description;
}
