/*
 * Decides whether an operator may give a target user a role with a set of college/department
 * scopes, and answers with a result object holding a pass flag and a message. The entry method
 * loads both users' roles and scopes, runs the permission check, and runs the scope check only if
 * the first one passes. The first failing result is returned. Both checks count a role as admin if
 * its key is "ADMIN" or some ancestor reached through parent IDs has that key. Both checks also
 * refuse a target user whose existing admin permissions or scopes reach beyond the operator's.
 * Whether scopes may equal the operator's is read from system configuration on every call.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.PermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.service.AdminPermissionService;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 管理员权限验证服务实现类
 * 实现授权管理员约束和权限拼接防护
 */
@Service
public class AdminPermissionServiceImpl implements AdminPermissionService {
    
    @Autowired
    private UserRoleMapper userRoleMapper;
    
    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private RolePermissionMapper rolePermissionMapper;

    @Override
    public PermissionValidationResult validateAdminPermissionAssignment(Long operatorUserId, 
                                                                      Long targetUserId, 
                                                                      Long targetRoleId, 
                                                                      List<UserRoleScopeDAO> targetScopes) {
        
        // All four lookups run up front, before either check, so they are paid for even when the
        // first check fails.
        List<RoleDAO> operatorRoles = userRoleMapper.selectRoleDetailsByUserId(operatorUserId);

        List<UserRoleScopeDAO> operatorScopes = userRoleScopeMapper.selectByUserId(operatorUserId);

        List<RoleDAO> targetUserRoles = userRoleMapper.selectRoleDetailsByUserId(targetUserId);

        List<UserRoleScopeDAO> targetUserScopes = userRoleScopeMapper.selectByUserId(targetUserId);
        
        // 第一步：验证权限越级约束
        PermissionValidationResult permissionResult = validatePermissionEscalation(
            operatorRoles, targetRoleId, targetUserRoles);
        // Order decides which message comes back: a permission failure is reported without the
        // scopes ever being examined.
        if (!permissionResult.isValid()) {
            return permissionResult;
        }
        
        // 第二步：验证权限范围约束
        PermissionValidationResult scopeResult = validateScopeAssignment(
            operatorScopes, targetScopes, targetUserScopes);
        if (!scopeResult.isValid()) {
            return scopeResult;
        }
        
        return new PermissionValidationResult(true, "权限分配验证通过");
    }
    
    /**
     * 验证权限越级约束
     */
    private PermissionValidationResult validatePermissionEscalation(List<RoleDAO> operatorRoles, 
                                                                   Long targetRoleId, 
                                                                   List<RoleDAO> targetUserRoles) {
        // 获取操作者的所有权限
        Set<String> operatorPermissions = new HashSet<>();
        // Operator permissions are the union of permission keys over all the operator's roles, and
        // a role whose lookup returns null adds nothing. Example: roles granting {a,b} and {b,c}
        // give {a,b,c}.
        for (RoleDAO role : operatorRoles) {
            List<PermissionDAO> rolePermissions = rolePermissionMapper.selectPermissionsByRoleId(role.getId());
            if (rolePermissions != null) {
                operatorPermissions.addAll(rolePermissions.stream()
                    .map(PermissionDAO::getPermissionKey)
                    .collect(Collectors.toSet()));
            }
        }
        
        // 获取目标角色的权限
        Set<String> targetRolePermissions = getRolePermissions(targetRoleId);
        
        // 检查目标角色权限是否⊆操作者权限
        if (!operatorPermissions.containsAll(targetRolePermissions)) {
            // Only the keys the operator lacks are reported. For example, target {a,d} against
            // operator {a,b,c} gives a message listing just d.
            Set<String> missingPermissions = new HashSet<>(targetRolePermissions);
            missingPermissions.removeAll(operatorPermissions);
            return new PermissionValidationResult(false, 
                "权限越级：操作者没有以下权限：" + String.join(", ", missingPermissions));
        }
        
        // 如果目标角色是管理员角色，需要校验权限拼接
        if (isAdminRole(targetRoleId)) {
            // For an admin target role, the splicing result replaces the plain success. Granting
            // an admin role therefore also needs the target user's current admin permissions to
            // fit inside the operator's.
            return validatePermissionSplicing(operatorPermissions, targetUserRoles);
        }
        
        return new PermissionValidationResult(true, "权限验证通过");
    }
    
    /**
     * 验证权限拼接防护
     */
    private PermissionValidationResult validatePermissionSplicing(Set<String> operatorPermissions, 
                                                                 List<RoleDAO> targetUserRoles) {
        // 获取目标用户现有的管理员角色权限
        Set<String> targetUserAdminPermissions = new HashSet<>();
        // Only the target user's roles that isAdminRole accepts are counted. Each such role costs
        // a permission query on top of the parent lookups.
        for (RoleDAO role : targetUserRoles) {
            if (isAdminRole(role.getId())) {
                List<PermissionDAO> rolePermissions = rolePermissionMapper.selectPermissionsByRoleId(role.getId());
                if (rolePermissions != null) {
                    targetUserAdminPermissions.addAll(rolePermissions.stream()
                        .map(PermissionDAO::getPermissionKey)
                        .collect(Collectors.toSet()));
                }
            }
        }
        
        // 检查目标用户管理员权限是否超出操作者权限
        Set<String> targetUserOnlyPermissions = new HashSet<>(targetUserAdminPermissions);
        // Example: the target's admin permissions are {a,x} and the operator's are {a,b}. The
        // leftover is {x}, so the assignment is refused even though the new role itself fits
        // within the operator's set.
        targetUserOnlyPermissions.removeAll(operatorPermissions);
        
        if (!targetUserOnlyPermissions.isEmpty()) {
            return new PermissionValidationResult(false, 
                "权限拼接防护：目标用户拥有操作者没有的权限：" + String.join(", ", targetUserOnlyPermissions));
        }
        
        return new PermissionValidationResult(true, "权限拼接验证通过");
    }
    
    /**
     * 验证权限范围约束
     */
    private PermissionValidationResult validateScopeAssignment(List<UserRoleScopeDAO> operatorScopes,
                                                              List<UserRoleScopeDAO> targetScopes,
                                                              List<UserRoleScopeDAO> targetUserScopes) {
        // 检查系统配置：是否允许分配同级权限范围
        String peerLevelConfig = systemConfigMapper.getConfigValue("admin.assign.peerlevel");
        // Any value other than exactly "true", including a missing entry, turns peer-level
        // assignment off, and the stricter proper-subset rule then applies.
        boolean allowPeerLevel = "true".equals(peerLevelConfig);
        
        // 将权限范围转换为Set以便比较
        Set<ScopeKey> operatorScopeKeys = operatorScopes.stream()
            .map(scope -> new ScopeKey(scope.getCollegeId(), scope.getDepartmentId()))
            .collect(Collectors.toSet());
        
        Set<ScopeKey> targetScopeKeys = targetScopes.stream()
            .map(scope -> new ScopeKey(scope.getCollegeId(), scope.getDepartmentId()))
            .collect(Collectors.toSet());
        
        // Only the target's scopes tied to admin roles are compared later. Each scope row triggers
        // an isAdminRole lookup, and rows with the same college and department collapse into one
        // key whatever their role.
        Set<ScopeKey> targetUserAdminScopes = targetUserScopes.stream()
                .filter(scope -> isAdminRole(scope.getRoleId()))
                .map(scope -> new ScopeKey(scope.getCollegeId(), scope.getDepartmentId()))
            .collect(Collectors.toSet());
        
        // 检查权限范围约束
        if (allowPeerLevel) {
            // 允许同级分配：目标范围必须是操作者范围的子集（包括相等）
            if (!operatorScopeKeys.containsAll(targetScopeKeys)) {
                return new PermissionValidationResult(false, 
                    "权限范围越级：目标权限范围超出操作者权限范围");
            }
        } else {
            // 不允许同级分配：目标范围必须是操作者范围的真子集
            if (!operatorScopeKeys.containsAll(targetScopeKeys) || 
                operatorScopeKeys.equals(targetScopeKeys)) {
                // With peer level off, the target scopes must form a proper subset. Operator
                // {(1,null),(1,2)} with target {(1,2)} passes, and a target equal to the
                // operator's set fails. Two empty sets also fail here, although they pass when
                // peer level is on.
                return new PermissionValidationResult(false, 
                    "权限范围越级：目标权限范围必须是操作者权限范围的真子集");
            }
        }
        
        // 检查目标用户管理员权限范围是否超出操作者权限范围
        Set<ScopeKey> targetUserOnlyScopes = new HashSet<>(targetUserAdminScopes);
        // This mirrors the permission splicing check for scopes: any existing admin scope of the
        // target that lies outside the operator's scopes refuses the assignment.
        targetUserOnlyScopes.removeAll(operatorScopeKeys);
        
        if (!targetUserOnlyScopes.isEmpty()) {
            return new PermissionValidationResult(false, 
                "权限范围拼接防护：目标用户拥有操作者没有的权限范围");
        }
        
        return new PermissionValidationResult(true, "权限范围验证通过");
    }
    
    /**
     * 获取角色权限
     */
    private Set<String> getRolePermissions(Long roleId) {
        // A null mapper result becomes an empty set. An empty set passes any containsAll check, so
        // a role with no permissions always clears the escalation step.
        List<PermissionDAO> rolePermissions = rolePermissionMapper.selectPermissionsByRoleId(roleId);
        Set<String> permissions = new HashSet<>();
        if (rolePermissions != null) {
            permissions.addAll(rolePermissions.stream()
                .map(PermissionDAO::getPermissionKey)
                .collect(Collectors.toSet()));
        }
        return permissions;
    }
    
    /**
     * 检查角色是否为管理员角色
     */
    private boolean isAdminRole(Long roleId) {
        // The role itself is read through userRoleMapper, while its ancestors are read through
        // roleMapper. A missing role, or a non-ADMIN role with no parent, counts as not admin.
        RoleDAO role = userRoleMapper.selectRoleById(roleId);
        if (role != null) {
            String roleKey = role.getRoleKey();
            // 检查模板角色本身
            if ("ADMIN".equals(roleKey)) {
                return true;
            }
            // 检查子角色：基于parent_id向上查询模板角色
            if (role.getParentId() != null) {
                return isAdminRoleByParentId(role.getParentId());
            }
        }
        return false;
    }
    
    /**
     * 基于parent_id查询角色是否为管理员角色（模板角色为ADMIN）
     * 向上递归查询，直到找到模板角色
     */
    private boolean isAdminRoleByParentId(Long parentId) {
        // Each call climbs one parent. It stops at an "ADMIN" key, a missing role, or a role
        // without a parent. Because the recursive call sits inside the try, a failure at a deep
        // ancestor is wrapped again at every level on the way up.
        if (parentId == null) {
            return false;
        }
        
        // Any exception during the lookup is rethrown, so the validation fails instead of treating
        // the role as non-admin.
        try {
            // 查询父级角色信息
            RoleDAO parentRole = roleMapper.selectById(parentId);
            if (parentRole == null) {
                return false;
            }
            
            String parentRoleKey = parentRole.getRoleKey();
            
            // 如果父级角色是ADMIN，则当前角色是管理员角色
            if ("ADMIN".equals(parentRoleKey)) {
                return true;
            }
            
            // 如果父级角色还有父级，继续向上查询
            if (parentRole.getParentId() != null) {
                return isAdminRoleByParentId(parentRole.getParentId());
            }
            
            return false;
        } catch (Exception e) {
            // 发生异常时抛出异常，终止验证
            throw new IllegalStateException("查询父级角色失败: " + parentId, e);
        }
    }
    
    /**
     * 权限范围键类
     */
    private static class ScopeKey {
        /**
         * The key holds college and department only. A null department is its own value, so
         * (1,null) and (1,2) are different keys and a college-wide scope does not cover that
         * college's departments in these set comparisons.
         */
        private final Long collegeId;
        private final Long departmentId;
        
        public ScopeKey(Long collegeId, Long departmentId) {
            this.collegeId = collegeId;
            this.departmentId = departmentId;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ScopeKey scopeKey = (ScopeKey) o;
            // equals and hashCode use the same two fields, which the HashSet containsAll and
            // removeAll calls above rely on; Objects.equals lets two null fields match.
            return Objects.equals(collegeId, scopeKey.collegeId) && 
                   Objects.equals(departmentId, scopeKey.departmentId);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(collegeId, departmentId);
        }
    }
    
    /**
     * 权限验证结果实现类
     */
    public static class PermissionValidationResult implements AdminPermissionService.PermissionValidationResult {
        /**
         * Both fields are final and set only by the constructor, so a result never changes after a
         * validation step returns it.
         */
        private final boolean valid;
        private final String message;
        
        public PermissionValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
        
        @Override
        public boolean isValid() {
            return valid;
        }
        
        @Override
        public String getMessage() {
            return message;
        }
    }
}
