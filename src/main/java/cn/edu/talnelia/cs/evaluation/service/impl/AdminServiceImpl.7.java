package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileEnterpriseDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileEnterpriseMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRefreshTokenMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateUserRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ModifyUserInfoRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SetOpenRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.RoleTemplateService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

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
    private UserRoleScopeMapper userRoleScopeMapper;
    
    @Autowired
    private RoleTemplateService roleTemplateService;
    
    @Autowired
    private RolePermissionMapper rolePermissionMapper;
    
    @Autowired
    private PasswordEncoder passwordEncoder;
    
    @Autowired
    private UserRefreshTokenMapper userRefreshTokenMapper;
    
    /**
     * 验证管理员角色分配权限
     */
    private void validateAdminRoleScope(CreateUserRequest.RoleAssignment role, List<Long> accessibleCollegeIds, Long adminUserId) {
        // 获取管理员用户的角色
        List<String> adminRoles = userRoleMapper.selectRolesByUserId(adminUserId);
        
        // 检查管理员是否有权限分配该角色
        boolean hasPermission = false;
        for (String adminRole : adminRoles) {
            if (isAdminRole(adminRole) && canAssignAdminRole(adminRole, role.getRoleKey())) {
                hasPermission = true;
                break;
            }
        }
        
        if (!hasPermission) {
            throw new IllegalArgumentException("无权限分配该管理员角色");
        }
        
        // 检查分配的学院范围是否在管理员权限范围内
        if (role.getScope() != null) {
            for (CreateUserRequest.ScopeAssignment scope : role.getScope()) {
                if (scope.getCollegeId() != null && accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()) {
                    if (!accessibleCollegeIds.contains(scope.getCollegeId())) {
                        throw new IllegalArgumentException("无权限为管理员角色分配该学院权限");
                    }
                }
            }
        }
    }
    
    /**
     * 检查管理员是否可以分配特定管理员角色
     */
    private boolean canAssignAdminRole(String adminRole, String targetRole) {
        // SYS_ADMIN和ADMIN可以分配所有角色
        if ("SYS_ADMIN".equals(adminRole) || "ADMIN".equals(adminRole)) {
            return true;
        }
        
        // 其他管理员角色的分配逻辑
        try {
            // 获取管理员角色的父角色key
            String adminParentRole = getParentRoleKey(adminRole);
            // 获取目标角色的父角色key
            String targetParentRole = getParentRoleKey(targetRole);
            
            // 学院管理员可以分配学院、部门级别管理员以及评价和课程管理员
            if ("COLLEGE_ADMIN".equals(adminParentRole) || "COLLEGE_ADMIN".equals(adminRole)) {
                return "COLLEGE_ADMIN".equals(targetParentRole) || "COLLEGE_ADMIN".equals(targetRole) ||
                       "DEPARTMENT_ADMIN".equals(targetParentRole) || "DEPARTMENT_ADMIN".equals(targetRole) ||
                       targetRole.startsWith("EVALUATION_ADMIN") || targetRole.startsWith("COURSE_ADMIN");
            }
            
            // 部门管理员可以分配部门级别管理员以及评价和课程管理员
            if ("DEPARTMENT_ADMIN".equals(adminParentRole) || "DEPARTMENT_ADMIN".equals(adminRole)) {
                return "DEPARTMENT_ADMIN".equals(targetParentRole) || "DEPARTMENT_ADMIN".equals(targetRole) ||
                       targetRole.startsWith("EVALUATION_ADMIN") || targetRole.startsWith("COURSE_ADMIN");
            }
        } catch (Exception e) {
            logger.error("检查角色分配权限失败", e);
            return false;
        }
        
        return false;
    }
    
    /**
     * 获取角色的父角色key
     */
    private String getParentRoleKey(String roleKey) {
        try {
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            if (role == null || role.getParentId() == null) {
                return roleKey; // 模板角色的父角色就是自己
            }
            
            // 通过parent_id查询父角色的role_key
            RoleDAO parentRole = roleMapper.selectById(role.getParentId());
            if (parentRole == null) {
                return roleKey;
            }
            
            return parentRole.getRoleKey();
        } catch (Exception e) {
            logger.error("获取父角色键名失败", e);
            return roleKey;
        }
    }

    
    /**
     * 通过角色ID获取对应的role_key
     */
    private String getRoleKeyById(Long roleId) {
        if (roleId == null) {
            return null;
        }
        try {
            RoleDAO role = roleMapper.selectById(roleId);
            return role != null ? role.getRoleKey() : null;
        } catch (Exception e) {
            logger.error("通过ID获取角色键名失败", e);
            return null;
        }
    }

    /**
     * 判断是否为教师相关角色
     */
    private boolean isTeacherRelatedRole(String roleKey) {
        String templateRole = roleTemplateService.getTemplateRole(roleKey);
        return "TEACHER".equals(templateRole) || "LEADER".equals(templateRole) || "SUPERVISOR".equals(templateRole);
    }
    
    /**
     * 创建用户资料
     */
    private void createUserProfile(Long userId, CreateUserRequest request, Long adminUserId) {
        // 根据角色类型创建相应的用户资料
        for (CreateUserRequest.RoleAssignment role : request.getRoles()) {
            String roleKey = role.getRoleKey();
            
            if ("STUDENT".equals(roleTemplateService.getTemplateRole(roleKey))) {
                // 创建学生资料
                if (request.getClassName() == null || request.getGrade() == null) {
                    throw new IllegalArgumentException("学生用户必须提供班级名称和年级");
                }
                
                UserProfileStudentDAO studentProfile = new UserProfileStudentDAO();
                studentProfile.setUserId(userId);
                studentProfile.setGender(request.getGender());
                studentProfile.setClassName(request.getClassName());
                studentProfile.setGrade(request.getGrade());
                
                userProfileStudentMapper.insert(studentProfile);
                break;
            } else if (isTeacherRelatedRole(roleKey)) {
                // 创建教职工资料
                if (request.getTitle() == null) {
                    throw new IllegalArgumentException("教职工用户必须提供职称");
                }
                
                UserProfileStaffDAO staffProfile = new UserProfileStaffDAO();
                staffProfile.setUserId(userId);
                staffProfile.setGender(request.getGender());
                staffProfile.setTitle(request.getTitle());
                
                userProfileStaffMapper.insert(staffProfile);
                break;
            } else if ("ENTERPRISE".equals(roleTemplateService.getTemplateRole(roleKey))) {
                // 创建企业资料
                UserProfileEnterpriseDAO enterpriseProfile = new UserProfileEnterpriseDAO();
                enterpriseProfile.setUserId(userId);
                
                userProfileEnterpriseMapper.insert(enterpriseProfile);
                break;
            }
        }
    }
    
    @Override
    public ApiResponseVO<Void> resetUserPassword(String username) {
        // 验证参数
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }
        
        // 获取当前管理员ID
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        
        // 获取管理员可访问的学院ID列表
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(adminUserId);
        
        // 检查用户是否存在
        UserDAO user = userMapper.selectByUsername(username);
        if (user == null) {
            throw new BusinessException(404, "用户不存在: " + username);
        }
        
        Long userId = user.getId();
        
        logger.info("重置用户密码: {}, 管理员ID: {}, 权限范围: {}", username, adminUserId, accessibleCollegeIds);
        
        // 检查用户是否在管理员权限范围内
        if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() && 
            user.getCollegeId() != null && !accessibleCollegeIds.contains(user.getCollegeId())) {
            throw new BusinessException(403, "无权限操作该用户");
        }
        
        // 重置密码为默认密码
        String defaultPassword = "12345678";
        String encodedPassword = passwordEncoder.encode(defaultPassword);
        
        user.setPassword(encodedPassword);
        user.setUpdateBy(adminUserId);
        user.setUpdateTime(java.time.LocalDateTime.now());
        
        userMapper.updateById(user);
        
        // 清除该用户的所有刷新令牌，强制重新登录
        userRefreshTokenMapper.deleteByUserId(userId);
        
        logger.info("用户 {} 密码已重置为默认密码", username);
        
        return ApiResponseVO.success();
    }
    
    @Override
    public ApiResponseVO<Void> resetUserWxBind(String username) {
        // 验证参数
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }
        
        // 获取当前管理员ID
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        
        // 获取管理员可访问的学院ID列表
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(adminUserId);
        
        // 检查用户是否存在
        UserDAO user = userMapper.selectByUsername(username);
        if (user == null) {
            throw new BusinessException(404, "用户不存在: " + username);
        }
        
        Long userId = user.getId();
        
        logger.info("解除用户微信绑定: {}, 管理员ID: {}, 权限范围: {}", username, adminUserId, accessibleCollegeIds);
        
        // 检查用户是否在管理员权限范围内
        if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() && 
            user.getCollegeId() != null && !accessibleCollegeIds.contains(user.getCollegeId())) {
            throw new BusinessException(403, "无权限操作该用户");
        }
        
        // 清除微信绑定
        user.setWxOpenid(null);
        user.setUpdateBy(adminUserId);
        user.setUpdateTime(java.time.LocalDateTime.now());
        
        userMapper.updateById(user);
        
        // 清除刷新令牌，强制微信用户重新登录
        userRefreshTokenMapper.deleteByUserId(userId);
        
        logger.info("用户 {} 微信绑定已解除", username);
        
        return ApiResponseVO.success();
    }
    
    @Override
    public ApiResponseVO<Void> modifyUserInfo(String username, ModifyUserInfoRequest request) {
        // 验证参数
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }
        
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }
        
        // 获取当前管理员ID
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        
        // 获取管理员可访问的学院ID列表
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(adminUserId);
        
        // 检查用户是否存在
        UserDAO user = userMapper.selectByUsername(username);
        if (user == null) {
            throw new BusinessException(404, "用户不存在: " + username);
        }
        
        Long userId = user.getId();
        
        logger.info("修改用户信息: {}, 管理员ID: {}, 权限范围: {}", username, adminUserId, accessibleCollegeIds);
        
        // 检查用户是否在管理员权限范围内
        if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() && 
            user.getCollegeId() != null && !accessibleCollegeIds.contains(user.getCollegeId())) {
            throw new BusinessException(403, "无权限操作该用户");
        }
        
        // 更新用户基本信息
        boolean userUpdated = false;
        if (request.getFullName() != null) {
            user.setFullName(request.getFullName());
            userUpdated = true;
        }
        
        if (request.getCollegeId() != null) {
            // 检查学院ID是否在管理员权限范围内
            if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() && 
                !accessibleCollegeIds.contains(request.getCollegeId())) {
                throw new BusinessException(403, "无权限将用户分配到该学院");
            }
            user.setCollegeId(request.getCollegeId());
            userUpdated = true;
        }
        
        if (request.getDepartmentId() != null) {
            // 检查目标学院是否在管理员权限范围内
            Long targetCollegeId = request.getCollegeId() != null ? request.getCollegeId() : user.getCollegeId();
            if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() && 
                targetCollegeId != null && !accessibleCollegeIds.contains(targetCollegeId)) {
                throw new BusinessException(403, "无权限将用户分配到该系");
            }
            user.setDepartmentId(request.getDepartmentId());
            userUpdated = true;
        }
        
        if (userUpdated) {
            user.setUpdateBy(adminUserId);
            user.setUpdateTime(java.time.LocalDateTime.now());
            userMapper.updateById(user);
        }
        
        // 更新用户资料信息
        updateUserProfile(userId, request, adminUserId);
        
        logger.info("用户 {} 信息已更新", username);
        
        return ApiResponseVO.success();
    }
    
    @Override
    public ApiResponseVO<Void> setUserTempOpen(String username, SetOpenRequest request) {
        // 验证参数
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }
        
        if (request == null || request.getIsTempOpen() == null) {
            throw new IllegalRequestParameterException("is_temp_open不能为空");
        }
        
        // 获取当前管理员ID
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        
        // 检查用户是否存在
        UserDAO user = userMapper.selectByUsername(username);
        if (user == null) {
            throw new BusinessException(404, "用户不存在: " + username);
        }
        
        // 获取管理员可访问的学院ID列表
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(adminUserId);
        
        // 检查用户是否在管理员权限范围内
        if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() && 
            user.getCollegeId() != null && !accessibleCollegeIds.contains(user.getCollegeId())) {
            throw new BusinessException(403, "无权限操作该用户");
        }
        
        // 更新用户临时开放权限
        user.setIsTempOpen(request.getIsTempOpen());
        user.setUpdateBy(adminUserId);
        user.setUpdateTime(java.time.LocalDateTime.now());
        
        userMapper.updateById(user);
        
        logger.info("管理员 {} 设置用户 {} is_temp_open={}", adminUserId, username, request.getIsTempOpen());
        
        return ApiResponseVO.success();
    }

    
    /**
     * 更新用户资料
     */
    private void updateUserProfile(Long userId, ModifyUserInfoRequest request, Long adminUserId) {
        // 获取用户角色，确定需要更新的资料类型
        List<String> userRoles = userRoleMapper.selectRolesByUserId(userId);
        
        // 根据角色类型更新相应的资料
        if (userRoles.stream().anyMatch(role -> "STUDENT".equals(roleTemplateService.getTemplateRole(role)))) {
            // 更新学生资料
            updateStudentProfile(userId, request, adminUserId);
        } else if (userRoles.stream().anyMatch(role -> {
            String templateRole = roleTemplateService.getTemplateRole(role);
            return "TEACHER".equals(templateRole) || "LEADER".equals(templateRole) || "SUPERVISOR".equals(templateRole);
        })) {
            // 更新教职工资料
            updateStaffProfile(userId, request, adminUserId);
        } else if (userRoles.stream().anyMatch(role -> "ENTERPRISE".equals(roleTemplateService.getTemplateRole(role)))) {
            // 更新企业资料
            updateEnterpriseProfile(userId, request, adminUserId);
        }
    }
    
    /**
     * 更新学生资料
     */
    private void updateStudentProfile(Long userId, ModifyUserInfoRequest request, Long adminUserId) {
        UserProfileStudentDAO profile = userProfileStudentMapper.selectByUserId(userId);
        boolean isNew = profile == null;
        if (profile == null) {
            // 如果不存在，创建新的记录
            profile = new UserProfileStudentDAO();
            profile.setUserId(userId);
        }
        
        boolean updated = false;
        if (request.getGender() != null) {
            profile.setGender(request.getGender());
            updated = true;
        }
        
        if (request.getClassName() != null) {
            profile.setClassName(request.getClassName());
            updated = true;
        }
        
        if (request.getGrade() != null) {
            profile.setGrade(request.getGrade());
            updated = true;
        }
        
        if (updated) {
            
            if (isNew) {
                // 如果是新创建的记录，执行插入
                userProfileStudentMapper.insert(profile);
            } else {
                // 如果是已存在的记录，执行更新
                userProfileStudentMapper.updateByUserId(profile);
            }
        }
    }
    
    /**
     * 更新教职工资料
     */
    private void updateStaffProfile(Long userId, ModifyUserInfoRequest request, Long adminUserId) {
        UserProfileStaffDAO profile = userProfileStaffMapper.selectByUserId(userId);
        boolean isNew = profile == null;
        if (profile == null) {
            // 如果不存在，创建新的记录
            profile = new UserProfileStaffDAO();
            profile.setUserId(userId);
        }
        
        boolean updated = false;
        if (request.getGender() != null) {
            profile.setGender(request.getGender());
            updated = true;
        }
        
        if (request.getTitle() != null) {
            profile.setTitle(request.getTitle());
            updated = true;
        }
        
        if (updated) {
            
            if (isNew) {
                // 如果是新创建的记录，执行插入
                userProfileStaffMapper.insert(profile);
            } else {
                // 如果是已存在的记录，执行更新
                userProfileStaffMapper.updateByUserId(profile);
            }
        }
    }
    
    /**
     * 更新企业资料
     */
    private void updateEnterpriseProfile(Long userId, ModifyUserInfoRequest request, Long adminUserId) {
        UserProfileEnterpriseDAO profile = userProfileEnterpriseMapper.selectByUserId(userId);
        if (profile == null) {
            // 如果不存在，创建新的资料对象
            profile = new UserProfileEnterpriseDAO();
            profile.setUserId(userId);
        }
    }
    
    /**
     * 根据父角色ID获取父角色键名
     */
    private String getParentRoleKey(Long parentId, String currentRoleKey) {
        if (parentId == null) {
            return currentRoleKey;
        }
        
        RoleDAO parentRole = roleMapper.selectById(parentId);
        return parentRole != null ? parentRole.getRoleKey() : currentRoleKey;
    }
    
    /**
     * 删除角色
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> deleteRole(String roleKey) {
        // 验证请求参数
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色键名不能为空");
        }
        
        // 获取当前管理员ID
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        
        logger.info("删除角色: {}, 管理员ID: {}", roleKey, adminUserId);
        
        // 1. 检查角色是否存在
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
        if (role == null) {
            throw new BusinessException(404, "角色不存在");
        }
        
        // 2. 检查是否为模板角色
        if (role.getParentId() == null) {
            throw new IllegalRequestParameterException("不能删除模板角色");
        }
        
        // 3. 检查是否被用户使用
        List<UserRoleDAO> userRoles = userRoleMapper.selectByRoleId(role.getId());
        if (!userRoles.isEmpty()) {
            throw new BusinessException(409, "该角色正在被用户使用，无法删除");
        }
        
        // 4. 验证管理员是否有权删除该角色
        validateRoleDeleteScope(role, adminUserId);
        
        // 5. 删除角色权限关联
        rolePermissionMapper.deleteByRoleId(role.getId());
        
        // 6. 删除角色
        roleMapper.deleteById(role.getId());
        
        logger.info("角色删除成功: {} (ID: {})", roleKey, role.getId());
        return ApiResponseVO.success();
    }

}
