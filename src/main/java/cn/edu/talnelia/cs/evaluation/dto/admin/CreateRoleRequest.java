package cn.edu.talnelia.cs.evaluation.dto.admin;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建角色请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateRoleRequest {

    /**
     * 角色标识，如 teacher / admin
     */
    private String roleKey;

    /**
     * 角色名称，如 教师 / 系级管理员
     */
    private String roleName;

    /**
     * 角色描述
     */
    private String description;

    /**
     * 父角色 key（用于多级角色关系）
     */
    private String parentRoleKey;
}
