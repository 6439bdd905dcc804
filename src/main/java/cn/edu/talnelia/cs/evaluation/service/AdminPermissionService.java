package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;

import java.util.List;

/**
 * 管理员角色权限等级验证服务
 * 
 * @description 实现管理员角色权限等级验证逻辑
 */
public interface AdminPermissionService {
    
    /**
     * 验证管理员角色分配操作权限
     * 
     * @description 分配角色-系统管理员角色权限等级验证
     * 
     * @param operatorId 操作人ID（管理员本人）
     * @param targetUserId 被操作人ID
     * @param roleId 要分配的角色ID
     * @param targetScopes 目标权限范围列表
     * @return 权限验证结果
     */
    PermissionValidationResult validateAdminPermissionAssignment(Long operatorId, Long targetUserId, Long roleId, List<UserRoleScopeDAO> targetScopes);
    
    /**
     * 权限验证结果
     */
    interface PermissionValidationResult {
        /**
         * Whether the assignment check passed.
         */
        boolean isValid();
        /**
         * Text explaining the outcome of the check, to be shown alongside isValid.
         */
        String getMessage();
    }
}
