package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改用户账号状态请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateUserStatusRequest {

    /**
     * 目标状态：true=设为正常，false=设为注销
     */
    @JSONField(name = "new_status")
    private Boolean newStatus;
}
