package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 删除用户角色请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteUserRoleRequest {

    /**
     * 角色 key，如 student / teacher / admin
     */
    @JSONField(name = "role_key")
    private String roleKey;
}
