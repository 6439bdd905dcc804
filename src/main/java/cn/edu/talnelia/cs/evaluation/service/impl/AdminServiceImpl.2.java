package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.PermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileEnterpriseDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileEnterpriseMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dto.admin.UpdateUserStatusRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.RoleTemplateService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.PermissionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserDetailResponseVO;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method that depends on the caller reads the user id from JwtUtil. A null id is
 * reported as 401, never as a missing-user error.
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
    private UserProfileEnterpriseMapper userProfileEnterpriseMapper;


    @Autowired
    private RoleTemplateService roleTemplateService;

    @Autowired
    private PermissionMapper permissionMapper;


    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    /**
     * 更新用户状态（启用/禁用）
     * <p>
     * 业务逻辑：
     * <ul>
     *   <li>从JWT Token中获取当前登录用户ID（admin用户）</li>
     *   <li>根据用户名查询目标用户，获取用户ID</li>
     *   <li>检查当前用户是否拥有ADMIN模板角色</li>
     *   <li>若无权限，抛出SecurityException</li>
     *   <li>若用户名不存在，抛出BusinessException</li>
     *   <li>更新user.status字段</li>
     *   <li>更新update_by和update_time字段</li>
     *   <li>admin可以禁用其他用户，但不能禁用自己</li>
     * </ul>
     *
     * @param username 用户名（账号ID）
     * @param request  更新用户状态请求参数
     * @return ApiResponseVO<Void> 更新结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> updateUserStatus(String username, UpdateUserStatusRequest request) {
        // 1. 参数验证
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }

        // 2. 获取当前登录用户ID（admin用户）
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // 3. 根据用户名查询目标用户，获取用户ID
        UserDAO targetUser = userMapper.selectByUsername(username);
        if (targetUser == null) {
            throw new BusinessException(404, "用户不存在: " + username);
        }
        Long userId = targetUser.getId();

        // 4. 校验admin用户的权限
        checkAdminPermission(currentUserId);

        // 5. 防止禁用自己
        if (userId.equals(currentUserId) && !request.getNewStatus()) {
            throw new IllegalRequestParameterException("不能禁用自己的账户");
        }

        // 6. 更新user.status字段
        targetUser.setStatus(request.getNewStatus() ? 1 : 0);
        targetUser.setUpdateBy(currentUserId);
        targetUser.setUpdateTime(LocalDateTime.now());
        userMapper.updateById(targetUser);

        return ApiResponseVO.success();
    }


    /**
     * 获取权限列表
     * @param roleKey 角色标识（可选），如果提供则返回该角色已分配的权限，否则返回全部权限
     * @return 权限列表
     */
    @Override
    public ApiResponseVO<List<PermissionResponseVO>> getPermissions(String roleKey) {
        List<PermissionResponseVO> result;

        // A null or empty roleKey returns every permission. A whitespace-only key is not empty and
        // goes to the role lookup. An unknown key returns an empty list instead of failing.
        if (roleKey != null && !roleKey.isEmpty()) {
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            if (role == null) {
                result = new ArrayList<>();
            } else {
                List<PermissionDAO> rolePermissions = permissionMapper.selectByRoleId(role.getId());
                result = rolePermissions.stream()
                    .map(this::convertToPermissionResponseVO)
                    .collect(Collectors.toList());
            }
        } else {
            List<PermissionDAO> allPermissions = permissionMapper.selectAll();
            result = allPermissions.stream()
                .map(this::convertToPermissionResponseVO)
                .collect(Collectors.toList());
        }

        return ApiResponseVO.success(result);
    }

    /**
     * 获取当前用户拥有的权限列表
     * 该接口返回当前用户所有角色拥有的权限，去重后返回
     * @return 权限列表（去重）
     */
    @Override
    public ApiResponseVO<List<PermissionResponseVO>> getUserPermissions() {
        // 获取当前登录用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // 查询用户的所有角色
        List<UserRoleDAO> userRoles = userRoleMapper.selectByUserId(currentUserId);
        // A user without roles gets an empty list, not an error.
        if (userRoles == null || userRoles.isEmpty()) {
            return ApiResponseVO.success(new ArrayList<>());
        }

        // 收集所有角色拥有的权限，并按权限ID去重
        List<PermissionDAO> allPermissions = new ArrayList<>();
        for (UserRoleDAO userRole : userRoles) {
            List<PermissionDAO> rolePermissions = permissionMapper.selectByRoleId(userRole.getRoleId());
            // 去重：只添加不存在的权限
            for (PermissionDAO permission : rolePermissions) {
                // Deduplication is by permission id. The first occurrence is kept, and the order
                // follows the user's role order, then the mapper's order within each role. Every
                // permission id must be non-null, since equals is called on it.
                if (!allPermissions.stream().anyMatch(p -> p.getId().equals(permission.getId()))) {
                    allPermissions.add(permission);
                }
            }
        }

        // 转换为VO并返回
        List<PermissionResponseVO> result = allPermissions.stream()
            .map(this::convertToPermissionResponseVO)
            .collect(Collectors.toList());

        return ApiResponseVO.success(result);
    }

    /**
     * 根据角色键名获取该角色支持的权限列表
     * 
     * 权限限制规则：
     * 1. 如果目标角色和当前用户都是管理员级别角色，则校验等级后返回当前用户拥有的所有权限
     * 2. 否则返回该角色支持且当前用户拥有的权限（不需要校验权限等级）
     * 
     * @param roleKey 角色标识（如SYSTEM_ADMIN等）
     * @return 允许授予的权限列表
     * @throws IllegalRequestParameterException 如果roleKey为空
     */
    @Override
    public ApiResponseVO<List<PermissionResponseVO>> getAvailablePermissions(String roleKey) {
        // Unlike getPermissions, this method rejects a blank key, including one made only of
        // whitespace.
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色键名不能为空");
        }

        // 获取当前登录用户
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // 获取当前用户拥有的角色
        List<String> currentUserRoleKeys = userRoleMapper.selectRolesByUserId(currentUserId);
        // The mapper result is used without a null check, so it must return an empty list rather
        // than null when the user has no roles.
        if (currentUserRoleKeys.isEmpty()) {
            return ApiResponseVO.success(new ArrayList<>());
        }

        // 获取当前用户的主要角色（取第一个角色）
        String currentUserRoleKey = currentUserRoleKeys.get(0);

        // 检查角色和当前用户是否都属于管理员子角色
        boolean isAdminOrSubRole = isAdminOrSubRole(roleKey);
        // Only the first role key returned for the caller decides which branch runs, so the result
        // depends on the order selectRolesByUserId returns roles. The level comparison below uses
        // the caller's highest level over all roles, not this first one.
        boolean currentUserIsAdminOrSubRole = isAdminOrSubRole(currentUserRoleKey);

        // In this branch the caller's whole permission set is returned, not limited to what the
        // target role supports. The other branch returns only the intersection of the role's
        // permissions and the caller's permissions.
        if (isAdminOrSubRole && currentUserIsAdminOrSubRole) {
            // 角色和用户都是管理员子角色，进行等级比较
            int currentUserLevel = getCurrentUserLevel(currentUserId);
            int targetRoleLevel = getRoleLevel(roleKey);

            logger.info("权限等级检查：当前用户level({}) vs 目标角色level({})", currentUserLevel, targetRoleLevel);

            // The caller's level is the maximum over all of their roles. For example, a user
            // holding roles at levels 20 and 40 passes against a target of 30, because 40 >= 30. A
            // caller whose best level is 20 fails against that target.
            if (currentUserLevel < targetRoleLevel) {  // level相等允许通过，只有小于才报错
                logger.warn("权限不足：当前用户level({}) < 目标角色level({})", currentUserLevel, targetRoleLevel);
                throw new SecurityException("权限不足");
            }

            // 返回当前用户支持的所有权限
            List<PermissionResponseVO> result = getCurrentUserPermissions(currentUserId);
            return ApiResponseVO.success(result);
        } else {
            // 角色非管理员子角色或当前用户非管理员子角色，返回该角色支持的权限（不需要校验权限等级）
            List<PermissionResponseVO> roleSupportedPermissions = getRoleSupportedPermissions(roleKey);
            List<PermissionResponseVO> currentUserPermissions = getCurrentUserPermissions(currentUserId);

            logger.info("目标角色 {} 支持的权限数量: {}", roleKey, roleSupportedPermissions.size());
            logger.info("当前用户 {} 拥有的权限数量: {}", currentUserId, currentUserPermissions.size());

            // 当前用户拥有的权限键集合
            Set<String> currentUserPermissionKeys = currentUserPermissions.stream()
                .map(PermissionResponseVO::getPermissionKey)
                .collect(Collectors.toSet());

            logger.info("当前用户权限键: {}", currentUserPermissionKeys);
            logger.info("目标角色权限键: {}", roleSupportedPermissions.stream().map(PermissionResponseVO::getPermissionKey).collect(Collectors.toList()));

            // 只返回当前用户自己拥有的权限，不能给用户创造不存在的权限
            List<PermissionResponseVO> result = roleSupportedPermissions.stream()
                .filter(permission -> currentUserPermissionKeys.contains(permission.getPermissionKey()))
                .collect(Collectors.toList());

            logger.info("最终返回的权限数量: {}", result.size());

            return ApiResponseVO.success(result);
        }
    }

    /**
     * 构建角色树结构
     * @param allRoles 所有角色列表
     * @return 角色树（根节点列表）
     */
    private List<RoleListResponseVO> buildRoleTree(List<RoleDAO> allRoles) {
        // 筛选根节点（parent_id为NULL）
        List<RoleListResponseVO> result = new ArrayList<>();
        // Roots are the roles with a null parent. buildChildrenRoles goes only one level deep, so
        // grandchildren of a root do not appear in the tree.
        List<RoleDAO> rootRoles = allRoles.stream()
                .filter(role -> role.getParentId() == null)
                .collect(Collectors.toList());

        // 为每个根节点构建子树
        for (RoleDAO rootRole : rootRoles) {
            RoleListResponseVO rootVO = RoleListResponseVO.builder()
                    .roleKey(rootRole.getRoleKey())
                    .roleName(rootRole.getRoleName())
                    .description(rootRole.getDescription())
                    .level(rootRole.getLevel())
                    .children(buildChildrenRoles(rootRole.getId(), allRoles))
                    .build();
            result.add(rootVO);
        }

        return result;
    }

    /**
     * 构建角色树结构（多个模板角色，每个模板角色下再挂子角色）
     * @param templateRoles 模板角色列表
     * @param allRoles 所有角色列表
     * @return 角色树
     */
    private List<RoleListResponseVO> buildRoleTree(List<RoleDAO> templateRoles, List<RoleDAO> allRoles) {
        List<RoleListResponseVO> result = new ArrayList<>();

        // Template nodes are built without a level, unlike the roots in the single-argument
        // overload; only their children carry one.
        for (RoleDAO templateRole : templateRoles) {
            // 构建模板角色节点
            RoleListResponseVO rootVO = RoleListResponseVO.builder()
                    .roleKey(templateRole.getRoleKey())
                    .roleName(templateRole.getRoleName())
                    .description(templateRole.getDescription())
                    .children(buildChildrenRoles(templateRole.getId(), allRoles))
                    .build();
            result.add(rootVO);
        }

        return result;
    }

    /**
     * 构建子角色列表（仅直接子角色）
     * @param parentId 父角色ID
     * @param allRoles 所有角色列表
     * @return 子角色列表
     */
    private List<RoleListResponseVO> buildChildrenRoles(Long parentId, List<RoleDAO> allRoles) {
        // 查找所有子角色
        List<RoleDAO> children = allRoles.stream()
                .filter(role -> parentId.equals(role.getParentId()))
                .collect(Collectors.toList());

        // 为每个子角色构建VO
        return children.stream()
                .map(child -> {
                    RoleListResponseVO.RoleListResponseVOBuilder builder =
                            RoleListResponseVO.builder()
                                    .roleKey(child.getRoleKey())
                                    .roleName(child.getRoleName())
                                    .description(child.getDescription())
                                    .level(child.getLevel());

                    return builder.build();
                })
                .collect(Collectors.toList());
    }

    /**
     * 判断角色是否为管理员角色或管理员子角色（level >= 20）
     * @param roleKey 角色标识
     * @return true表示是管理员角色或管理员子角色
     */
    private boolean isAdminOrSubRole(String roleKey) {
        if (roleKey == null) {
            return false;
        }

        try {
            // 直接查询数据库，然后在代码中判断
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            if (role == null) {
                return false;
            }

            int roleLevel = role.getLevel() != null ? role.getLevel() : 0;
            // Level 20 is the admin threshold. A missing level counts as 0, so that role is never
            // treated as admin. Lookup failures are logged and also treated as non-admin, so they
            // steer the caller into the intersection branch instead of throwing.
            return roleLevel >= 20;
        } catch (Exception e) {
            logger.error("检查角色是否为管理员角色失败", e);
            return false;
        }
    }

    /**
     * 获取当前用户拥有的权限列表
     * @param userId 用户ID
     * @return 权限列表
     */
    private List<PermissionResponseVO> getCurrentUserPermissions(Long userId) {
        List<PermissionDAO> permissions = permissionMapper.selectByUserId(userId);
        return permissions.stream()
                .map(this::convertToPermissionResponseVO)
                .collect(Collectors.toList());
    }

    /**
     * 获取指定角色支持的权限列表
     * @param roleKey 角色标识
     * @return 权限列表
     */
    private List<PermissionResponseVO> getRoleSupportedPermissions(String roleKey) {
        // An unknown role returns empty before getPermissionsByRoleType runs, so the template
        // lookup only ever sees existing role keys.
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
        if (role == null) {
            logger.warn("角色不存在: {}", roleKey);
            return new ArrayList<>();
        }

        logger.info("找到角色: {} (ID: {})", roleKey, role.getId());

        // 根据角色类型获取对应的权限
        List<PermissionDAO> permissions = getPermissionsByRoleType(roleKey);
        logger.info("角色 {} 支持的权限数量: {}", roleKey, permissions.size());
        if (!permissions.isEmpty()) {
            logger.info("角色 {} 支持的权限列表: {}", roleKey,
                permissions.stream().map(PermissionDAO::getPermissionKey).collect(Collectors.toList()));
        }

        return permissions.stream()
                .map(this::convertToPermissionResponseVO)
                .collect(Collectors.toList());
    }

    /**
     * 根据角色类型获取对应的权限列表
     *
     * 先按模板角色（STUDENT、TEACHER、SUPERVISOR、LEADER、ADMIN、ENTERPRISE）返回固定的权限集合；
     * 否则按role_key前缀或父角色判断是否为学院管理员（COLLEGE_ADMIN）或系部管理员（DEPARTMENT_ADMIN），
     * 其余角色不自动分配任何权限。
     *
     * @param roleKey 角色标识
     * @return 该角色支持的权限列表
     */
    private List<PermissionDAO> getPermissionsByRoleType(String roleKey) {
        // 获取角色的模板角色类型
        String templateRole = roleTemplateService.getTemplateRole(roleKey);
        
        // 学生角色权限：EVALUATION:ANONYMOUS
        if ("STUDENT".equals(templateRole)) {
            // Each template role maps to a fixed key list. SUPERVISOR is TEACHER plus
            // STATISTICS:VIEW_UNFINISHED, and LEADER is SUPERVISOR plus USER:VIEW. Keep these
            // lists nested when adding keys.
            return permissionMapper.selectByPermissionKeys(
                Arrays.asList("EVALUATION:ANONYMOUS")
            );
        }
        
        // 教师角色权限：EVALUATION:UPLOAD_IMAGE, EVALUATION:ANONYMOUS,
        // STATISTICS:VIEW_COURSE, STATISTICS:VIEW_UNIV_REPORT, STATISTICS:VIEW_TEACHER_RANK, STATISTICS:VIEW_COURSE_RANK
        if ("TEACHER".equals(templateRole)) {
            return permissionMapper.selectByPermissionKeys(
                Arrays.asList("EVALUATION:UPLOAD_IMAGE", "EVALUATION:ANONYMOUS",
                    "STATISTICS:VIEW_COURSE", "STATISTICS:VIEW_UNIV_REPORT",
                    "STATISTICS:VIEW_TEACHER_RANK", "STATISTICS:VIEW_COURSE_RANK")
            );
        }
        
        // 督导角色权限：所有教师权限 + STATISTICS:VIEW_UNFINISHED
        if ("SUPERVISOR".equals(templateRole)) {
            return permissionMapper.selectByPermissionKeys(
                Arrays.asList("EVALUATION:UPLOAD_IMAGE", "EVALUATION:ANONYMOUS",
                    "STATISTICS:VIEW_COURSE", "STATISTICS:VIEW_UNIV_REPORT",
                    "STATISTICS:VIEW_TEACHER_RANK", "STATISTICS:VIEW_COURSE_RANK",
                    "STATISTICS:VIEW_UNFINISHED")
            );
        }
        
        // 领导角色权限：所有督导权限 + USER:VIEW
        if ("LEADER".equals(templateRole)) {
            return permissionMapper.selectByPermissionKeys(
                Arrays.asList("EVALUATION:UPLOAD_IMAGE", "EVALUATION:ANONYMOUS",
                    "STATISTICS:VIEW_COURSE", "STATISTICS:VIEW_UNIV_REPORT",
                    "STATISTICS:VIEW_TEACHER_RANK", "STATISTICS:VIEW_COURSE_RANK",
                    "STATISTICS:VIEW_UNFINISHED", "USER:VIEW")
            );
        }
        
        // 管理员角色权限
        if ("ADMIN".equals(templateRole)) {
            return permissionMapper.selectByPermissionKeys(
                Arrays.asList(
                    "EVALUATION:UPLOAD_IMAGE", "EVALUATION:ANONYMOUS",
                    "GRADE:MANAGE", "TEMPLATE:MANAGE", "STATISTICS:VIEW_COURSE",
                    "STATISTICS:VIEW_UNIV_REPORT", "STATISTICS:VIEW_TEACHER_RANK",
                    "STATISTICS:VIEW_COURSE_RANK", "STATISTICS:VIEW_UNFINISHED",
                    "USER:VIEW", "USER:CREATE", "USER:RESET_PASSWORD", "USER:RESET_WX",
                    "USER:MANAGE_STATUS", "USER:EDIT_PROFILE",
                    "ROLE:CREATE", "ROLE:DELETE", "ROLE:ASSIGN", "ROLE:ASSIGN_ADMIN",
                    "ROLE:DEALLOCATE", "ROLE:MODIFY_PERMISSIONS", "ROLE:MODIFY_TASKS",
                    "ROLE:MODIFY_TEMPLATE", "COURSE:MANAGE",
                    "SYSTEM:CONFIG", "SYSTEM:SEMESTER", "SYSTEM:MESSAGE"
                )
            );
        }
        
        // 企业角色：不分配权限
        if ("ENTERPRISE".equals(templateRole)) {
            return new ArrayList<>();
        }
        
        // 对于具体子角色，根据roleKey或parentId判断应该返回哪些权限
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
        // This fallback applies only to roles whose template is none of the six handled above. A
        // role with no matching rule gets no permissions.
        if (role != null) {
            String roleKeyToCheck = roleKey;
            if (role.getParentId() != null) {
                RoleDAO parentRole = roleMapper.selectById(role.getParentId());
                if (parentRole != null && "ADMIN".equals(parentRole.getRoleKey())) {
                    // 直接由ADMIN创建，使用role_key判断
                    roleKeyToCheck = roleKey;
                }
            }
            
            // 学院管理员：role_key以COLLEGE_ADMIN开头，或父角色为COLLEGE_ADMIN
            if (roleKeyToCheck.equals("COLLEGE_ADMIN") || roleKeyToCheck.startsWith("COLLEGE_ADMIN") ||
                (role.getParentId() != null && getRoleKeyById(role.getParentId()).equals("COLLEGE_ADMIN"))) {
                return permissionMapper.selectByPermissionKeys(
                    Arrays.asList("USER:VIEW", "USER:CREATE", "USER:RESET_PASSWORD", 
                        "USER:RESET_WX", "ROLE:ASSIGN", "ROLE:ASSIGN_ADMIN", 
                        "COURSE:MANAGE", "SYSTEM:MESSAGE")
                );
            }
            
            // 系部管理员：role_key以DEPARTMENT_ADMIN开头，或父角色为DEPARTMENT_ADMIN
            if (roleKeyToCheck.equals("DEPARTMENT_ADMIN") || roleKeyToCheck.startsWith("DEPARTMENT_ADMIN") ||
                (role.getParentId() != null && getRoleKeyById(role.getParentId()).equals("DEPARTMENT_ADMIN"))) {
                // The department set is a strict subset of the college set: it drops USER:CREATE,
                // the reset permissions and the ROLE keys.
                return permissionMapper.selectByPermissionKeys(
                    Arrays.asList("USER:VIEW", "COURSE:MANAGE", "SYSTEM:MESSAGE")
                );
            }
        }

        // 其他角色：不自动分配任何权限
        return new ArrayList<>();
    }

    /**
     * 转换为权限响应VO
     */
    private PermissionResponseVO convertToPermissionResponseVO(PermissionDAO permission) {
        // Only key, name and text are copied, so the permission id is not exposed to clients.
        return PermissionResponseVO.builder()
                .permissionKey(permission.getPermissionKey())
                .permissionName(permission.getPermissionName())
                .permissionText(permission.getPermissionText())
                .build();
    }

    /**
     * 获取当前用户最高角色等级
     */
    private int getCurrentUserLevel(Long userId) {
        List<String> userRoleKeys = userRoleMapper.selectRolesByUserId(userId);
        if (userRoleKeys.isEmpty()) {
            return 0;
        }

        // 取所有角色中的最高等级
        int maxLevel = 0;
        for (String roleKey : userRoleKeys) {
            int roleLevel = getRoleLevel(roleKey);
            maxLevel = Math.max(maxLevel, roleLevel);
        }

        return maxLevel;
    }

    /**
     * 获取角色等级
     */
    private int getRoleLevel(String roleKey) {
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
        // Unknown roles and roles with a null level both count as level 0, so they never pass a
        // comparison against a positive level.
        if (role == null) {
            return 0;
        }
        return role.getLevel() != null ? role.getLevel() : 0;
    }

    /**
     * 获取用户学院名称（根据用户的collegeId查询）
     * 
     * @param userId 用户ID
     * @return 学院名称，如果没有则返回null
     */
    private String getCollegeName(Long userId) {
        userRoleMapper.selectRoleDetailsByUserId(userId);
    
        UserDAO user = userMapper.selectById(userId);
        if (user != null && user.getCollegeId() != null) {
            CollegeDAO college = collegeMapper.selectById(user.getCollegeId());
            return college != null ? college.getCollegeName() : null;
        }
        return null;
    }

    /**
     * 获取用户院系名称（根据用户的departmentId查询）
     * 
     * @param userId 用户ID
     * @return 院系名称，如果没有则返回null
     */
    private String getDepartmentName(Long userId) {
        userRoleMapper.selectRoleDetailsByUserId(userId);
        UserDAO user = userMapper.selectById(userId);
        if (user != null && user.getDepartmentId() != null) {
            DepartmentDAO department = departmentMapper.selectById(user.getDepartmentId());
            return department != null ? department.getDepartmentName() : null;
        }
        return null;
    }

    /**
     * 构建用户详细画像
     * @param userId 用户ID
     * @return 用户详细画像
     */
    private UserDetailResponseVO.ProfileInfo buildUserProfile(Long userId) {
        // 查询用户的所有角色
        List<RoleDAO> roles = userRoleMapper.selectRoleDetailsByUserId(userId);

        // 获取college和department信息（如果有）
        UserDAO user = userMapper.selectById(userId);
        CollegeDAO college = null;
        DepartmentDAO department = null;
        if (user != null) {
            if (user.getCollegeId() != null) {
                college = collegeMapper.selectById(user.getCollegeId());
            }
            if (user.getDepartmentId() != null) {
                department = departmentMapper.selectById(user.getDepartmentId());
            }
        }
        
        UserDetailResponseVO.ProfileInfo.ProfileInfoBuilder builder = UserDetailResponseVO.ProfileInfo.builder();
        
        // 并列查询所有角色对应的profile表（不区分主角色和副角色）
        for (RoleDAO role : roles) {
            String roleKey = role.getRoleKey();
            String templateRole = getTemplateRole(roleKey);
            
            if ("STUDENT".equals(templateRole)) {
                UserProfileStudentDAO profile = userProfileStudentMapper.selectByUserId(userId);
                if (profile != null) {
                    builder.gender(profile.getGender())
                            .className(profile.getClassName())
                            .grade(profile.getGrade());
                }
            } else if ("TEACHER".equals(templateRole)) {
                UserProfileStaffDAO profile = userProfileStaffMapper.selectByUserId(userId);
                if (profile != null) {
                    builder.gender(profile.getGender())
                            .title(profile.getTitle())
                            .staffUrl(profile.getStaffUrl());
                }
            } else if ("ENTERPRISE".equals(templateRole)) {
                UserProfileEnterpriseDAO profile = userProfileEnterpriseMapper.selectByUserId(userId);
                if (profile != null) {
                    builder.enterpriseProfile(profile.getEnterpriseProfile())
                            .enterpriseUrl(profile.getEnterpriseUrl());
                }
            }
            // 其他角色无特定画像信息
        }
        
        return builder.build();
    }

    /**
     * 校验admin用户的权限
     * 检查用户的角色中是否有模板角色为ADMIN的角色，无权限时抛出SecurityException
     *
     * @param adminUserId admin用户ID
     */
    private void checkAdminPermission(Long adminUserId) {
        // 查询admin用户的详细角色信息
        List<RoleDAO> adminRoles = userRoleMapper.selectRoleDetailsByUserId(adminUserId);
        
        // 检查是否有admin角色
        boolean hasAdminRole = adminRoles.stream()
                .anyMatch(role -> {
                    String templateRole = getTemplateRole(role.getRoleKey());
                    return "ADMIN".equals(templateRole);
                });

        if (!hasAdminRole) {
            // This is java.lang.SecurityException, not BusinessException, so it carries no HTTP
            // status code of its own.
            throw new SecurityException("无权进行此操作");
        }
    }
}
