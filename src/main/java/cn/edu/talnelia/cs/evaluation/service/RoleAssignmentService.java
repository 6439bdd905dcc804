package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;

import java.util.List;

/**
 * 角色分配服务接口
 */
public interface RoleAssignmentService {
    
    /**
     * 给用户分配角色和范围
     * 
     * @param operatorUserId 操作者用户ID
     * @param targetUserId 目标用户ID
     * @param targetRoleId 目标角色ID
     * @param targetScopes 目标权限范围列表
     */
    void assignRoleToUser(Long operatorUserId, Long targetUserId, Long targetRoleId, List<UserRoleScopeDAO> targetScopes);
    
    /**
     * 修改用户角色范围（仅修改范围，不修改角色）
     * 
     * @param operatorUserId 操作者用户ID
     * @param targetUserId 目标用户ID
     * @param targetRoleId 目标角色ID
     * @param targetScopes 目标权限范围列表
     */
    void modifyUserRoleScope(Long operatorUserId, Long targetUserId, Long targetRoleId, List<UserRoleScopeDAO> targetScopes);
    
    /**
     * 取消用户角色
     * 
     * @param operatorUserId 操作者用户ID
     * @param targetUserId 目标用户ID
     * @param targetRoleId 目标角色ID
     */
    void removeRoleFromUser(Long operatorUserId, Long targetUserId, Long targetRoleId);
}
