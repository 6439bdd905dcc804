/*
 * Grants, re-scopes and removes a role for a target user on behalf of an operator, each call in
 * one transaction. Every operation first asks AdminPermissionService to validate the operator,
 * target, role and scope list. If that check rejects the request, the operation throws
 * BusinessException carrying the validator's message. Scope rows for a user and role are replaced
 * wholesale: old rows are deleted, then each supplied scope is stamped with user, role, creator
 * and times and inserted. Assigning also writes the user-role row, while removing deletes both the
 * role link and its scopes.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.AdminPermissionService;
import cn.edu.talnelia.cs.evaluation.service.RoleAssignmentService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色分配服务实现类
 * 处理角色分配的事务性操作
 */
@Service
public class RoleAssignmentServiceImpl implements RoleAssignmentService {

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private AdminPermissionService adminPermissionService;

    /**
     * 分配角色给用户
     * 设置用户角色关联，并记录用户拥有的多范围关联
     * 
     * @param operatorUserId 操作人用户ID
     * @param targetUserId 目标用户ID
     * @param roleId 角色ID
     * @param scopes 用户角色范围列表
     */
    @Override
    @Transactional
    public void assignRoleToUser(Long operatorUserId, Long targetUserId, Long roleId, List<UserRoleScopeDAO> scopes) {
        // 1. 验证分配权限
        AdminPermissionService.PermissionValidationResult validationResult = adminPermissionService.validateAdminPermissionAssignment(
                operatorUserId, targetUserId, roleId, scopes);
        // Validation runs before any delete or insert, so a rejected request leaves the tables
        // untouched.
        if (!validationResult.isValid()) {
            throw new BusinessException("权限分配失败：" + validationResult.getMessage());
        }

        // 2. 删除该用户、该角色的权限范围
        userRoleScopeMapper.deleteByUserIdAndRoleId(targetUserId, roleId);

        // 3. 插入该用户、该角色的权限范围
        UserRoleDAO userRole = new UserRoleDAO();
        userRole.setUserId(targetUserId);
        userRole.setRoleId(roleId);
        userRole.setCreateBy(operatorUserId);
        userRole.setCreateTime(LocalDateTime.now());
        userRole.setUpdateTime(LocalDateTime.now());

        // The caller's scope objects are changed in place by these setters, so the caller's list
        // ends up holding the stamped values. An empty list leaves the role with no scope rows at
        // all.
        for (UserRoleScopeDAO scope : scopes) {
            scope.setUserId(targetUserId);
            scope.setRoleId(roleId);
            scope.setCreateBy(operatorUserId);
            scope.setCreateTime(LocalDateTime.now());
            scope.setUpdateTime(LocalDateTime.now());
            userRoleScopeMapper.insert(scope);
        }

        // 4. 插入或更新用户角色信息
        userRoleMapper.insertOrUpdate(userRole);
    }

    /**
     * 修改用户角色范围
     * 更新用户角色范围关联
     * 
     * @param operatorUserId 操作人用户ID
     * @param targetUserId 目标用户ID
     * @param roleId 角色ID
     * @param newScopes 新的用户角色范围列表
     */
    @Override
    @Transactional
    public void modifyUserRoleScope(Long operatorUserId, Long targetUserId, Long roleId, List<UserRoleScopeDAO> newScopes) {
        // 1. 验证修改权限
        AdminPermissionService.PermissionValidationResult validationResult = adminPermissionService.validateAdminPermissionAssignment(
                operatorUserId, targetUserId, roleId, newScopes);
        if (!validationResult.isValid()) {
            throw new BusinessException("权限范围修改失败：" + validationResult.getMessage());
        }

        // 2. 删除旧的用户角色范围关联
        userRoleScopeMapper.deleteByUserIdAndRoleId(targetUserId, roleId);

        // 3. 插入新的用户角色范围关联
        for (UserRoleScopeDAO scope : newScopes) {
            scope.setUserId(targetUserId);
            scope.setRoleId(roleId);
            scope.setCreateBy(operatorUserId);
            scope.setCreateTime(LocalDateTime.now());
            scope.setUpdateBy(operatorUserId);
            scope.setUpdateTime(LocalDateTime.now());
            userRoleScopeMapper.insert(scope);
        }
    }

    /**
     * 移除用户角色
     * 删除用户角色关联，同时删除该角色的所有权限范围
     * 
     * @param operatorUserId 操作人用户ID
     * @param targetUserId 目标用户ID
     * @param roleId 角色ID
     */
    @Override
    @Transactional
    public void removeRoleFromUser(Long operatorUserId, Long targetUserId, Long roleId) {
        // 验证移除权限
        AdminPermissionService.PermissionValidationResult validationResult = adminPermissionService.validateAdminPermissionAssignment(
                operatorUserId, targetUserId, roleId, Collections.emptyList());
        // Removal reuses the assignment validator but passes an empty scope list, since no scopes
        // are being granted.
        if (!validationResult.isValid()) {
            throw new BusinessException("角色移除失败：" + validationResult.getMessage());
        }

        // 删除用户角色关联
        userRoleMapper.deleteByUserIdAndRoleId(targetUserId, roleId);

        // 删除该用户、该角色的权限范围
        userRoleScopeMapper.deleteByUserIdAndRoleId(targetUserId, roleId);
    }
}
