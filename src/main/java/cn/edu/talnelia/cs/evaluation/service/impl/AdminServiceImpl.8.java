package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.admin.AddUserRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ModifyUserRoleRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Admin operations on user roles and their scope rows. Each mutation runs in one transaction. The
 * exceptions thrown here are unchecked, so throwing one rolls back every insert and delete made
 * earlier in the same call.
 */
@Service
public class AdminServiceImpl implements AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private UserProfileStudentMapper userProfileStudentMapper;

    @Autowired
    private UserProfileStaffMapper userProfileStaffMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private PermissionCheckService permissionCheckService;

    /**
     * 验证角色删除的scope权限
     * 验证规则：
     * 1. 如果操作者有全校权限，可以删除任何角色
     * 2. 如果操作者没有全校权限，需要检查角色的使用者是否都在操作者的管理范围内
     * 3. 角色使用者的scope必须是操作者scope的子集
     */
    private void validateRoleDeleteScope(RoleDAO role, Long adminUserId) {
        // 获取操作者可访问的院系ID列表
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(adminUserId);
        List<Long> accessibleDepartmentIds = userRoleScopeMapper.selectAccessibleDepartmentIds(adminUserId);
        // A null result counts as false, so only an explicit true grants the shortcut.
        Boolean hasGlobalPermission = userRoleScopeMapper.hasGlobalPermission(adminUserId);

        // 如果操作者有全校权限，可以删除任何角色
        if (hasGlobalPermission != null && hasGlobalPermission) {
            logger.info("操作者 {} 有全校权限，可以删除角色 {}", adminUserId, role.getRoleKey());
            return;
        }

        // 查找所有使用该角色的用户的权限范围
        List<UserRoleScopeDAO> roleScopes = userRoleScopeMapper.selectByRoleId(role.getId());
        // A role with no scope rows can be deleted whatever the caller's own scope is.
        if (roleScopes.isEmpty()) {
            // 没有用户使用该角色，可以删除
            logger.info("角色 {} 未被任何用户使用，允许删除", role.getRoleKey());
            return;
        }

        // 检查所有使用该角色的用户的权限范围是否都在操作者的管理范围内
        for (UserRoleScopeDAO scope : roleScopes) {
            // College and department are checked independently. A row (5, 12) needs 5 among the
            // caller's college ids and 12 among the department ids. A row with both ids null
            // passes without any check.
            if (scope.getCollegeId() != null) {
                if (accessibleCollegeIds == null || !accessibleCollegeIds.contains(scope.getCollegeId())) {
                    throw new IllegalArgumentException("无权限删除该角色：角色使用者的学院权限超出您的管理范围");
                }
            }
            if (scope.getDepartmentId() != null) {
                if (accessibleDepartmentIds == null || !accessibleDepartmentIds.contains(scope.getDepartmentId())) {
                    throw new IllegalArgumentException("无权限删除该角色：角色使用者的系权限超出您的管理范围");
                }
            }
        }

        logger.info("角色 {} 的scope权限验证通过", role.getRoleKey());
    }

    /**
     * 计算用户的最大tasks值
     * 从用户所有角色的evaluation_tasks字段中取最大值
     */
    private Integer calculateMaxTasksForUser(Long userId) {
        List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(userId);
        logger.info("用户 {} 的角色数量: {}", userId, userRoles != null ? userRoles.size() : 0);

        if (userRoles == null || userRoles.isEmpty()) {
            logger.warn("用户 {} 没有角色，返回tasks=0", userId);
            return 0;
        }

        // 打印每个角色的evaluation_tasks值
        for (RoleDAO role : userRoles) {
            logger.info("角色 {} 的evaluation_tasks: {}", role.getRoleKey(), role.getEvaluationTasks());
        }

        // 取所有角色evaluation_tasks的最大值
        Integer maxTasks = userRoles.stream()
                .filter(role -> role.getEvaluationTasks() != null)
                .mapToInt(RoleDAO::getEvaluationTasks)
                .max()
                .orElse(0);

        // Null evaluation_tasks values are skipped; for example, 3, null and 5 give 5. If every
        // value is null the result is 0, the same as having no roles.
        logger.info("用户 {} 的最大tasks值: {}", userId, maxTasks);
        return maxTasks;
    }

    @Override
    @Transactional
    public ApiResponseVO<Void> modifyUserRole(String username, ModifyUserRoleRequest request) {
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }

        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }

        // 获取当前用户信息
        Long adminUserId = JwtUtil.getCurrentUserId();
        // This 401 is raised before the try block, so the rewrapping below never touches it.
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        try {
            // 参数验证
            if (request.getOldRoleKey() == null || request.getOldRoleKey().trim().isEmpty()) {
                throw new IllegalRequestParameterException("被修改的角色标识符不能为空");
            }
            if (request.getRoleKey() == null || request.getRoleKey().trim().isEmpty()) {
                throw new IllegalRequestParameterException("新角色标识符不能为空");
            }
            if (request.getScope() == null || request.getScope().isEmpty()) {
                throw new IllegalRequestParameterException("权限范围不能为空");
            }
            
            // 获取目标用户
            UserDAO targetUser = userMapper.selectByUsername(username.trim());
            if (targetUser == null) {
                throw new BusinessException("用户不存在");
            }

            // 获取被修改的角色和新角色
            RoleDAO oldRole = roleMapper.selectByRoleKey(request.getOldRoleKey().trim());
            RoleDAO newRole = roleMapper.selectByRoleKey(request.getRoleKey().trim());
            if (oldRole == null) {
                throw new BusinessException("被修改的角色不存在");
            }
            if (newRole == null) {
                throw new BusinessException("新角色不存在");
            }

            // 权限验证：检查操作者是否有权限分配新角色
            validateRoleAssignmentPermission(adminUserId, targetUser.getId(), newRole, request.getScope());

            // 检查权限等级：操作者必须有权限修改被修改的角色
            Integer currentUserLevel = getCurrentUserLevel(adminUserId);
            // The caller's level must be strictly greater than the role's level. A level-3 caller
            // can modify a level-2 role but not a level-3 one. The new role has already passed the
            // same test inside validateRoleAssignmentPermission.
            if (currentUserLevel == null || currentUserLevel <= oldRole.getLevel()) {
                throw new BusinessException(403, "权限等级不足，无法修改该用户角色");
            }

            // 检查用户是否拥有被修改的角色
            if (!userRoleMapper.hasRole(targetUser.getId(), request.getOldRoleKey().trim())) {
                throw new BusinessException("用户不拥有该角色");
            }

            // 检查角色冲突（如果旧角色和新角色不同）
            if (!request.getOldRoleKey().equals(request.getRoleKey())) {
                // When the key is unchanged, the user's own copy of the role would be compared
                // against itself. So the conflict check runs only when the key changes.
                checkRoleConflict(targetUser.getId(), newRole);
            }

            // 删除旧角色的所有scope
            userRoleScopeMapper.deleteByUserIdAndRoleId(targetUser.getId(), oldRole.getId());

            // 分配新角色
            for (ModifyUserRoleRequest.ScopeAssignment scope : request.getScope()) {
                // 插入scope记录
                UserRoleScopeDAO scopeDAO = new UserRoleScopeDAO();
                scopeDAO.setUserId(targetUser.getId());
                scopeDAO.setRoleId(newRole.getId());
                scopeDAO.setCollegeId(scope.getCollegeId());
                scopeDAO.setDepartmentId(scope.getDepartmentId());
                scopeDAO.setCreateBy(adminUserId);
                scopeDAO.setCreateTime(LocalDateTime.now());
                scopeDAO.setUpdateTime(LocalDateTime.now());
                
                // One row is inserted per requested scope. The old role's rows were deleted just
                // before, so keeping the same key replaces the scope set instead of adding to it.
                userRoleScopeMapper.insert(scopeDAO);
            }

            // 更新用户档案信息
            updateUserProfileForRole(
                    targetUser.getId(),
                    newRole,
                    request.getClassName(),
                    request.getGrade(),
                    request.getTitle()
            );

            logger.info("成功修改用户 {} 的角色从 {} 到 {}", username, request.getOldRoleKey(), request.getRoleKey());
            return ApiResponseVO.success();

        } catch (BusinessException | IllegalRequestParameterException e) {
            // Business and parameter exceptions pass through unchanged, so their status codes
            // survive. Anything else is logged and rewrapped as a BusinessException carrying the
            // cause's message.
            throw e;
        } catch (Exception e) {
            logger.error("修改用户角色失败: {}", e.getMessage(), e);
            throw new BusinessException("修改用户角色失败: " + e.getMessage());
        }
    }

    @Override
    @Transactional
    public ApiResponseVO<Void> addUserRole(String username, AddUserRoleRequest request) {
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }

        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }

        // 获取当前用户信息
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        try {
            // 参数验证
            if (request.getRoleKey() == null || request.getRoleKey().trim().isEmpty()) {
                throw new IllegalRequestParameterException("角色标识符不能为空");
            }
            if (request.getScope() == null || request.getScope().isEmpty()) {
                throw new IllegalRequestParameterException("权限范围不能为空");
            }
            
            // 获取目标用户
            UserDAO targetUser = userMapper.selectByUsername(username.trim());
            if (targetUser == null) {
                throw new BusinessException("用户不存在");
            }

            // 获取角色
            RoleDAO role = roleMapper.selectByRoleKey(request.getRoleKey().trim());
            if (role == null) {
                throw new BusinessException("角色不存在");
            }

            // 权限验证：检查操作者是否有权限分配该角色
            validateRoleAssignmentPermission(adminUserId, targetUser.getId(), role, request.getScope());

            // 检查角色冲突
            checkRoleConflict(targetUser.getId(), role);

            // 添加角色
            for (AddUserRoleRequest.ScopeAssignment scope : request.getScope()) {
                // 插入scope记录
                UserRoleScopeDAO scopeDAO = new UserRoleScopeDAO();
                scopeDAO.setUserId(targetUser.getId());
                scopeDAO.setRoleId(role.getId());
                scopeDAO.setCollegeId(scope.getCollegeId());
                scopeDAO.setDepartmentId(scope.getDepartmentId());
                scopeDAO.setCreateBy(adminUserId);
                scopeDAO.setCreateTime(LocalDateTime.now());
                scopeDAO.setUpdateTime(LocalDateTime.now());
                
                userRoleScopeMapper.insert(scopeDAO);
            }

            // 更新用户档案信息
            updateUserProfileForRole(
                    targetUser.getId(),
                    role,
                    request.getClassName(),
                    request.getGrade(),
                    request.getTitle()
            );

            logger.info("成功为用户 {} 添加角色 {}", username, request.getRoleKey());
            return ApiResponseVO.success();

        } catch (BusinessException | IllegalRequestParameterException e) {
            // Same pass-through rule as in modifyUserRole.
            throw e;
        } catch (Exception e) {
            logger.error("添加用户角色失败: {}", e.getMessage(), e);
            throw new BusinessException("添加用户角色失败: " + e.getMessage());
        }
    }

    @Override
    @Transactional
    public ApiResponseVO<Void> deleteUserRole(String username, String roleKey) {
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }

        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }

        // 获取当前用户信息
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        try {
            // 获取目标用户
            UserDAO targetUser = userMapper.selectByUsername(username.trim());
            if (targetUser == null) {
                throw new BusinessException("用户不存在");
            }

            // 获取角色信息
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());
            if (role == null) {
                throw new BusinessException(404, "角色不存在");
            }

            // 检查用户是否拥有该角色
            if (!userRoleMapper.hasRole(targetUser.getId(), roleKey.trim())) {
                throw new BusinessException("用户不拥有该角色");
            }

            // 检查角色数量（必须至少保留一个角色）
            int roleCount = userRoleMapper.countByUserId(targetUser.getId());
            // This counts all of the user's roles, not only the one being removed. A count of 1 is
            // refused; a count of 2 leaves the user with one role.
            if (roleCount <= 1) {
                throw new BusinessException("用户必须至少保留一个角色");
            }

            // 获取当前用户等级
            Integer currentUserLevel = getCurrentUserLevel(adminUserId);

            // 检查权限等级
            if (currentUserLevel == null || currentUserLevel <= role.getLevel()) {
                throw new BusinessException(403, "权限等级不足，无法删除该用户角色");
            }

            // 删除用户角色
            userRoleMapper.deleteUserRole(targetUser.getId(), roleKey.trim());

            // 删除该角色的所有scope
            userRoleScopeMapper.deleteByUserIdAndRoleId(targetUser.getId(), role.getId());

            logger.info("成功删除用户 {} 的角色 {}", username, roleKey);
            return ApiResponseVO.success();

        } catch (BusinessException | IllegalRequestParameterException e) {
            // Same pass-through rule as in modifyUserRole.
            throw e;
        } catch (Exception e) {
            logger.error("删除用户角色失败: {}", e.getMessage(), e);
            throw new BusinessException("删除用户角色失败: " + e.getMessage());
        }
    }

    /**
     * 验证角色分配权限
     */
    private void validateRoleAssignmentPermission(Long adminUserId, Long targetUserId, RoleDAO role, java.util.List<?> scopes) {
        // 检查基本权限
        if (!permissionCheckService.hasPermission(adminUserId, "ROLE:ASSIGN")) {
            // ROLE:ASSIGN is required for every role. Roles for which isAdminRole holds also need
            // ROLE:ASSIGN_ADMIN.
            throw new BusinessException("没有角色分配权限");
        }

        // 如果是管理员角色，检查特殊权限
        if (isAdminRole(role.getRoleKey())) {
            if (!permissionCheckService.hasPermission(adminUserId, "ROLE:ASSIGN_ADMIN")) {
                throw new BusinessException("没有管理员角色分配权限");
            }
        }

        // 检查权限等级
        Integer currentUserLevel = getCurrentUserLevel(adminUserId);
        // Same strict comparison as in the other methods: a caller whose level equals the role's
        // level is refused.
        if (currentUserLevel == null || currentUserLevel <= role.getLevel()) {
            throw new BusinessException("权限等级不足，无法分配该角色");
        }

        // 验证scope权限
        validateScopePermission(adminUserId, scopes);
    }

    /**
     * 检查角色冲突
     */
    private void checkRoleConflict(Long userId, RoleDAO newRole) {
        // Only key strings are needed here, because a conflict is decided by template rather than
        // by exact key.
        java.util.List<String> userRoles = userRoleMapper.selectRolesByUserId(userId);

        // 同模板角色只能拥有一个
        String newTemplateRole = getTemplateRole(newRole.getRoleKey());
        for (String existingRole : userRoles) {
            String existingTemplateRole = getTemplateRole(existingRole);
            // A role with no template never conflicts. Otherwise, any existing role that shares
            // its template blocks the new one, including an existing copy of the same key.
            if (newTemplateRole != null && newTemplateRole.equals(existingTemplateRole)) {
                throw new BusinessException("用户不能同时拥有多个同模板角色");
            }
        }
    }

    /**
     * 验证scope权限
     */
    private void validateScopePermission(Long adminUserId, java.util.List<?> scopes) {
        // Every requested scope must be covered by at least one of the caller's own scope rows. A
        // caller with no scope rows can assign no scope at all.
        java.util.List<UserRoleScopeDAO> adminScopes = userRoleScopeMapper.selectByUserId(adminUserId);

        for (Object scopeObj : scopes) {
            boolean validScope = false;
            Long scopeCollegeId = null;
            // A scope object of any other type keeps both ids null, and only a school-wide admin
            // row covers that.
            Long scopeDepartmentId = null;

            // 处理不同类型的scope对象
            if (scopeObj instanceof ModifyUserRoleRequest.ScopeAssignment scope) {
                scopeCollegeId = scope.getCollegeId();
                scopeDepartmentId = scope.getDepartmentId();
            } else if (scopeObj instanceof AddUserRoleRequest.ScopeAssignment scope) {
                scopeCollegeId = scope.getCollegeId();
                scopeDepartmentId = scope.getDepartmentId();
            }

            for (UserRoleScopeDAO adminScope : adminScopes) {
                if (isScopeSubset(scopeCollegeId, scopeDepartmentId, adminScope.getCollegeId(), adminScope.getDepartmentId())) {
                    validScope = true;
                    break;
                }
            }

            if (!validScope) {
                throw new BusinessException("权限范围超出操作者权限范围");
            }
        }
    }

    /**
     * 检查scope是否为子集
     */
    private boolean isScopeSubset(Long targetCollegeId, Long targetDepartmentId,
                                  Long adminCollegeId, Long adminDepartmentId) {
        // 如果管理员有学院权限(college_id非null, department_id为null)
        if (adminCollegeId != null && adminDepartmentId == null) {
            // A college-level admin row covers the whole college. Admin (5, null) accepts targets
            // (5, null) and (5, 12), but rejects a target with no college.
            return targetCollegeId != null && targetCollegeId.equals(adminCollegeId);
        }

        // 如果管理员有系权限(college_id非null, department_id非null)
        if (adminCollegeId != null && adminDepartmentId != null) {
            // A department-level admin row covers only the identical pair. Admin (5, 12) accepts
            // (5, 12) and rejects (5, null) or (5, 13).
            return targetCollegeId != null && targetDepartmentId != null &&
                    targetCollegeId.equals(adminCollegeId) && targetDepartmentId.equals(adminDepartmentId);
        }

        // 如果管理员有全校权限(college_id为null, department_id为null)
        if (adminCollegeId == null && adminDepartmentId == null) {
            // Both ids null is the school-wide scope. It covers any target, including one whose
            // ids are both null.
            return true;
        }

        // Reached only for a row with a department but no college, and such a row covers nothing.
        return false;
    }

    /**
     * 更新用户档案信息
     */
    private void updateUserProfileForRole(Long userId, RoleDAO role, String className, String grade, String title) {
        // The profile kind is chosen by key prefix: STUDENT first, then TEACHER, SUPERVISOR or
        // LEADER. Each equals test is already covered by the matching startsWith. For any other
        // role, no profile is touched.
        String roleKey = role.getRoleKey();

        // 检查是否为学生角色
        if (roleKey.startsWith("STUDENT") || roleKey.equals("STUDENT")) {
            // A student profile is written only when the class name or the grade is given. A null
            // field keeps its stored value, and no empty row is ever created.
            if (className != null || grade != null) {
                UserProfileStudentDAO studentProfile = userProfileStudentMapper.selectByUserId(userId);
                boolean isNewProfile = studentProfile == null;
                if (isNewProfile) {
                    studentProfile = new UserProfileStudentDAO();
                    studentProfile.setUserId(userId);
                }
                if (className != null) {
                    studentProfile.setClassName(className);
                }
                if (grade != null) {
                    studentProfile.setGrade(grade);
                }
                // Insert or update by user id, depending on whether a profile row already existed.
                if (isNewProfile) {
                    userProfileStudentMapper.insert(studentProfile);
                } else {
                    userProfileStudentMapper.updateByUserId(studentProfile);
                }
            }
        }
        // 检查是否为教师角色
        else if (roleKey.startsWith("TEACHER") || roleKey.startsWith("SUPERVISOR") ||
                roleKey.startsWith("LEADER") || roleKey.equals("TEACHER") ||
                roleKey.equals("SUPERVISOR") || roleKey.equals("LEADER")) {
            // A null title leaves the staff profile untouched and creates no row.
            if (title != null) {
                UserProfileStaffDAO staffProfile = userProfileStaffMapper.selectByUserId(userId);
                boolean isNewProfile = staffProfile == null;
                if (isNewProfile) {
                    staffProfile = new UserProfileStaffDAO();
                    staffProfile.setUserId(userId);
                }
                staffProfile.setTitle(title);
                if (isNewProfile) {
                    userProfileStaffMapper.insert(staffProfile);
                } else {
                    userProfileStaffMapper.updateByUserId(staffProfile);
                }
            }
        }
    }

    @Override
    public ApiResponseVO<Map<String, Integer>> getUserLevel() {
        // 获取当前用户信息
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        try {
            // 获取当前用户的所有角色
            List<String> userRoleKeys = userRoleMapper.selectRolesByUserId(currentUserId);
            // A user without roles reports level 0. A null list would throw and be reported as the
            // generic failure below.
            if (userRoleKeys.isEmpty()) {
                Map<String, Integer> result = new HashMap<>();
                result.put("level", 0);
                return ApiResponseVO.success(result);
            }

            // 计算最高等级
            int maxLevel = 0;
            // maxLevel starts at 0, so levels below 0 are reported as 0. For example, roles at
            // levels 2 and 4 give 4.
            for (String roleKey : userRoleKeys) {
                int roleLevel = getRoleLevel(roleKey);
                maxLevel = Math.max(maxLevel, roleLevel);
            }

            logger.info("用户 {} 的权限等级: {}", currentUserId, maxLevel);
            Map<String, Integer> result = new HashMap<>();
            result.put("level", maxLevel);
            return ApiResponseVO.success(result);

        } catch (Exception e) {
            // Unlike the mutation methods, this replaces every exception, BusinessException
            // included, with one generic message.
            logger.error("获取用户权限等级失败: {}", e.getMessage(), e);
            throw new BusinessException("获取用户权限等级失败");
        }
    }

}
