/*
 * Serves the signed-in user's own account: reading and editing basic fields plus one role-specific
 * profile record, changing the password and revoking refresh tokens, listing template roles, and
 * listing college/department scopes. Each public method takes the user id from
 * JwtUtil.getCurrentUserId and throws a 401 BusinessException when it is absent. Role keys are
 * reduced to template keys by getTemplateRole, which accepts six fixed keys directly and otherwise
 * walks parent links through findRootTemplateRole. The profile read and update both take the first
 * role binding, map it, and switch on the result to pick one of four profile tables, so the table
 * written is the same one later read.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileAdminDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileAdminMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileEnterpriseDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileEnterpriseMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRefreshTokenMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.profile.ChangePasswordRequest;
import cn.edu.talnelia.cs.evaluation.dto.profile.UpdateProfileRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.UserProfileService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.profile.UserProfileResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.user.UserScopeResponseVO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 个人信息管理服务实现
 */
@Service
public class UserProfileServiceImpl implements UserProfileService {

    private static final Logger logger = LoggerFactory.getLogger(UserProfileServiceImpl.class);

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    /**
     * Used only by the template-role lookup: selectByRoleKey for the starting key and selectById
     * for each parent level.
     */
    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private UserProfileStudentMapper userProfileStudentMapper;

    @Autowired
    private UserProfileStaffMapper userProfileStaffMapper;

    @Autowired
    private UserProfileEnterpriseMapper userProfileEnterpriseMapper;

    @Autowired
    private UserProfileAdminMapper userProfileAdminMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    /**
     * Checks the old raw password against the stored hash and hashes the new one in
     * changePassword.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Used only to delete the cached refresh token when the password changes.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Second refresh-token store, cleared together with the Redis key so neither can issue new
     * tokens after a password change.
     */
    @Autowired
    private UserRefreshTokenMapper userRefreshTokenMapper;

    /**
     * Returns 404 when the user row is missing; the nested profile is never null because
     * getUserProfileData falls back to an empty data object when no role or profile table applies.
     */
    @Override
    public ApiResponseVO<UserProfileResponseVO> getUserProfile() {
        // 获取当前登录用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // 获取用户基本信息
        UserDAO user = userMapper.selectById(currentUserId);
        if (user == null) {
            throw new BusinessException(404, "用户不存在");
        }

        // 获取用户角色相关的个人信息
        UserProfileResponseVO.UserProfileData profile = getUserProfileData(currentUserId);

        // Account-level fields come from the user row, while gender, college, class and similar
        // fields sit only inside the nested profile.
        UserProfileResponseVO response = UserProfileResponseVO.builder()
                .username(user.getUsername())
                .fullName(user.getFullName())
                .phone(user.getPhone())
                .email(user.getEmail())
                .profile(profile)
                .build();

        return ApiResponseVO.success(response);
    }

    /**
     * Runs in one transaction rolled back on any exception, so a failure in updateUserProfileData,
     * such as an unsupported role, also undoes the user row update made just before it. Fields
     * left null in the request keep their stored values; an empty string is not null and does
     * overwrite.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponseVO<Void> updateUserProfile(UpdateProfileRequest request) {
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }

        // 1. 从Token获取当前用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // 2. 校验用户是否存在
        UserDAO user = userMapper.selectById(currentUserId);
        if (user == null) {
            throw new BusinessException(404, "用户不存在");
        }

        // 3. 更新user表字段
        if (request.getFullName() != null) {
            user.setFullName(request.getFullName());
        }
        if (request.getPhone() != null) {
            user.setPhone(request.getPhone());
        }
        if (request.getEmail() != null) {
            user.setEmail(request.getEmail());
        }
        // Stamped even when the request carries no basic fields, so a request with only profile
        // data still writes the user row and refreshes its update time.
        user.setUpdateTime(LocalDateTime.now());

        int updateResult = userMapper.updateById(user);
        // Zero affected rows aborts before any profile table is touched.
        if (updateResult <= 0) {
            throw new BusinessException("更新用户基本信息失败");
        }

        // 4. 更新对应模板表信息
        if (request.getProfile() != null) {
            updateUserProfileData(currentUserId, request.getProfile());
        }

        // 5. 记录操作日志（通过logger实现）
        logger.info("用户个人信息更新成功 - 用户ID: {}", currentUserId);

        return ApiResponseVO.success();
    }

    /**
     * Request fields are validated before the login check, so a malformed request fails with a
     * parameter error even when no user is signed in.
     */
    @Override
    public ApiResponseVO<Void> changePassword(ChangePasswordRequest request) {
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }

        // 2. 参数校验
        if (request.getOldPassword() == null || request.getOldPassword().trim().isEmpty()) {
            throw new IllegalRequestParameterException("旧密码不能为空");
        }
        if (request.getNewPassword() == null || request.getNewPassword().trim().isEmpty()) {
            throw new IllegalRequestParameterException("新密码不能为空");
        }
        // Length counts raw characters, spaces included, because trim is used only for the blank
        // test: seven characters are rejected, "12345678" passes.
        if (request.getNewPassword().length() < 8) {
            throw new IllegalRequestParameterException("新密码长度不能少于8位");
        }
        // Exact comparison of the raw strings, so values differing only in trailing spaces count
        // as different.
        if (request.getOldPassword().equals(request.getNewPassword())) {
            throw new IllegalRequestParameterException("新密码不能与旧密码相同");
        }

        // 3. 从Token获取当前用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // 4. 校验用户是否存在
        UserDAO user = userMapper.selectById(currentUserId);
        if (user == null) {
            throw new BusinessException(404, "用户不存在");
        }

        // 5. 旧密码校验
        if (!passwordEncoder.matches(request.getOldPassword(), user.getPassword())) {
            throw new BusinessException(401, "旧密码错误，请重新输入");
        }

        // 6. 哈希新密码
        String encodedNewPassword = passwordEncoder.encode(request.getNewPassword());

        // 7. 更新数据库密码字段
        user.setPassword(encodedNewPassword);
        user.setUpdateTime(LocalDateTime.now());

        // A failed write throws before any token is revoked, so existing refresh tokens stay
        // valid.
        int updateResult = userMapper.updateById(user);
        if (updateResult <= 0) {
            throw new BusinessException("密码修改失败");
        }

        // 8. 删除Redis中的RefreshToken（强制重新登录）
        String key = "refresh_token:" + currentUserId;
        redisTemplate.delete(key);
        // 刷新令牌保存在 user_refresh_token 中，同样撤销
        userRefreshTokenMapper.deleteByUserId(currentUserId);

        // 9. 记录操作日志（通过logger实现）
        logger.info("用户密码修改成功 - 用户ID: {}", currentUserId);

        return ApiResponseVO.success();
    }

    /**
     * Each bound role is mapped to its template key; null results are dropped and the HashSet
     * merges duplicates, so two roles that both lead to TEACHER yield one entry. The returned list
     * has no defined order.
     */
    @Override
    public ApiResponseVO<List<String>> getUserRoles() {
        // 获取当前登录用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // 查询用户绑定的所有角色列表
        List<String> roles = userRoleMapper.selectRolesByUserId(currentUserId);

        // 将角色映射为模板角色并去重
        Set<String> templateRoles = new HashSet<>();
        for (String role : roles) {
            String templateRole = getTemplateRole(role);
            // A blank but non-null key is returned unchanged by getTemplateRole and so passes this
            // check into the result.
            if (templateRole != null) {
                templateRoles.add(templateRole);
            }
        }

        return ApiResponseVO.success(new ArrayList<>(templateRoles));
    }

    /**
     * 获取模板角色
     * 直连模板角色key直接返回（如STUDENT、TEACHER、LEADER、SUPERVISOR、ENTERPRISE、ADMIN）
     * 非模板角色key向上追溯到最顶层模板角色
     *
     * @param roleKey 角色key
     * @return 模板角色key
     */
    private String getTemplateRole(String roleKey) {
        // 如果roleKey为空或空字符串，直接返回roleKey
        if (roleKey == null || roleKey.trim().isEmpty()) {
            return roleKey;
        }

        // 直接返回模板角色
        if (isValidTemplateRole(roleKey.trim())) {
            return roleKey.trim();
        }

        try {
            // 从数据库获取角色信息
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());

            // 如果角色不存在，记录警告日志并返回null
            if (role == null) {
                // Logs the untrimmed key as received.
                logger.warn("角色不存在: {}", roleKey);
                return null;
            }

            // 如果parent_id为空，说明是顶层角色，返回null
            if (role.getParentId() == null) {
                return null;
            }

            // 递归向上查找最顶层的模板角色
            return findRootTemplateRole(role.getParentId());

        } catch (Exception e) {
            // 捕获异常，记录错误日志
            logger.error("获取模板角色失败", e);
            return null;
        }
    }

    /**
     * 检查是否为有效的模板角色
     *
     * @param roleKey 角色key
     * @return 是否为有效的模板角色
     */
    private boolean isValidTemplateRole(String roleKey) {
        return "STUDENT".equals(roleKey) ||
                "TEACHER".equals(roleKey) ||
                "LEADER".equals(roleKey) ||
                "SUPERVISOR".equals(roleKey) ||
                "ENTERPRISE".equals(roleKey) ||
                "ADMIN".equals(roleKey);
    }

    /**
     * 查找最顶层的模板角色
     *
     * @param roleId 角色ID
     * @return 模板角色key
     */
    private String findRootTemplateRole(Long roleId) {
        if (roleId == null) {
            return null;
        }

        try {
            RoleDAO role = roleMapper.selectById(roleId);
            if (role == null) {
                return null;
            }

            // 如果当前角色是模板角色，直接返回
            String roleKey = role.getRoleKey();
            if (isValidTemplateRole(roleKey)) {
                return roleKey;
            }

            // 如果parent_id为空，说明是顶层角色
            if (role.getParentId() == null) {
                return null;
            }

            // 递归向上查找
            return findRootTemplateRole(role.getParentId());

        } catch (Exception e) {
            logger.error("查找根模板角色失败", e);
            return null;
        }
    }

    /**
     * 获取用户个人信息数据
     */
    private UserProfileResponseVO.UserProfileData getUserProfileData(Long userId) {
        UserProfileResponseVO.UserProfileData profileData = UserProfileResponseVO.UserProfileData.builder().build();
        
        // 1. 获取用户基本信息
        UserDAO user = userMapper.selectById(userId);
        if (user == null) {
            return profileData;
        }

        // 2. 获取用户绑定的所有角色
        List<UserRoleDAO> userRoles = userRoleMapper.selectByUserId(userId);
        if (userRoles.isEmpty()) {
            return profileData;
        }

        // 3. 取第一个角色
        UserRoleDAO userRole = userRoles.get(0);
        // Looks up the role row through the user-role mapper, not roleMapper; a dangling role id
        // gives the empty profile.
        RoleDAO role = userRoleMapper.selectRoleById(userRole.getRoleId());
        if (role == null) {
            return profileData;
        }

        String roleKey = role.getRoleKey();
        // 将角色映射为模板角色
        String templateRole = getTemplateRole(roleKey);

        // 4. 根据模板角色查询对应的profile表（无法映射时走default分支）
        switch (templateRole == null ? "" : templateRole) {
            case "STUDENT":
                UserProfileStudentDAO studentProfile = userProfileStudentMapper.selectByUserId(userId);
                if (studentProfile != null) {
                    // College and department names come from the user row, not the profile record,
                    // so they are filled even when the profile record is absent (else branch).
                    profileData = UserProfileResponseVO.UserProfileData.builder()
                            .gender(studentProfile.getGender())
                            .collegeName(getCollegeName(user.getCollegeId()))
                            .departmentName(getDepartmentName(user.getDepartmentId()))
                            .className(studentProfile.getClassName())
                            .grade(studentProfile.getGrade())
                            .build();
                } else {
                    profileData = UserProfileResponseVO.UserProfileData.builder()
                            .collegeName(getCollegeName(user.getCollegeId()))
                            .departmentName(getDepartmentName(user.getDepartmentId()))
                            .build();
                }
                break;

            // The three staff template keys share one staff table with title and page link.
            case "TEACHER":
            case "LEADER":
            case "SUPERVISOR":
                UserProfileStaffDAO staffProfile = userProfileStaffMapper.selectByUserId(userId);
                if (staffProfile != null) {
                    profileData = UserProfileResponseVO.UserProfileData.builder()
                            .gender(staffProfile.getGender())
                            .collegeName(getCollegeName(user.getCollegeId()))
                            .departmentName(getDepartmentName(user.getDepartmentId()))
                            .title(staffProfile.getTitle())
                            .staffUrl(staffProfile.getStaffUrl())
                            .build();
                } else {
                    profileData = UserProfileResponseVO.UserProfileData.builder()
                            .collegeName(getCollegeName(user.getCollegeId()))
                            .departmentName(getDepartmentName(user.getDepartmentId()))
                            .build();
                }
                break;

            // Enterprise data has no gender or college fields; without a stored record the result
            // stays the empty object, unlike the other branches, which still fill college and
            // department names.
            case "ENTERPRISE":
                UserProfileEnterpriseDAO enterpriseProfile = userProfileEnterpriseMapper.selectByUserId(userId);
                if (enterpriseProfile != null) {
                    profileData = UserProfileResponseVO.UserProfileData.builder()
                            .enterpriseProfile(enterpriseProfile.getEnterpriseProfile())
                            .enterpriseUrl(enterpriseProfile.getEnterpriseUrl())
                            .build();
                }
                break;

            case "ADMIN":
                UserProfileAdminDAO adminProfile = userProfileAdminMapper.selectByUserId(userId);
                if (adminProfile != null) {
                    profileData = UserProfileResponseVO.UserProfileData.builder()
                            .gender(adminProfile.getGender())
                            .collegeName(getCollegeName(user.getCollegeId()))
                            .departmentName(getDepartmentName(user.getDepartmentId()))
                            .build();
                } else {
                    profileData = UserProfileResponseVO.UserProfileData.builder()
                            .collegeName(getCollegeName(user.getCollegeId()))
                            .departmentName(getDepartmentName(user.getDepartmentId()))
                            .build();
                }
                break;

            // Reached for unmapped or blank roles; the read still succeeds with empty profile
            // data.
            default:
                logger.warn("未知的模板角色类型: {}", templateRole);
                break;
        }

        return profileData;
    }

    /**
     * 更新用户个人信息数据
     */
    private void updateUserProfileData(Long userId, UpdateProfileRequest.ProfileUpdateData profileData) {
        // 1. 获取用户绑定的所有角色
        List<UserRoleDAO> userRoles = userRoleMapper.selectByUserId(userId);
        if (userRoles.isEmpty()) {
            throw new BusinessException("用户角色信息不存在");
        }

        // 2. 取第一个角色
        UserRoleDAO userRole = userRoles.get(0);
        RoleDAO role = userRoleMapper.selectRoleById(userRole.getRoleId());
        if (role == null) {
            throw new BusinessException("角色信息不存在");
        }

        String roleKey = role.getRoleKey();
        // 将角色映射为模板角色
        String templateRole = getTemplateRole(roleKey);

        // 3. 根据模板角色Upsert对应的profile表（无法映射时走default分支）
        switch (templateRole == null ? "" : templateRole) {
            case "STUDENT":
                updateStudentProfile(userId, profileData);
                break;

            case "TEACHER":
            case "LEADER":
            case "SUPERVISOR":
                updateStaffProfile(userId, profileData);
                break;

            case "ENTERPRISE":
                updateEnterpriseProfile(userId, profileData);
                break;

            case "ADMIN":
                updateAdminProfile(userId, profileData);
                break;

            // Rejects the whole update rather than silently skipping the profile part.
            default:
                logger.warn("未知的模板角色类型: {}", templateRole);
                throw new BusinessException("不支持的角色类型");
        }
    }

    /**
     * 更新学生个人信息
     */
    private void updateStudentProfile(Long userId, UpdateProfileRequest.ProfileUpdateData profileData) {
        UserProfileStudentDAO existingProfile = userProfileStudentMapper.selectByUserId(userId);
        
        if (existingProfile == null) {
            // Insert新记录
            UserProfileStudentDAO newProfile = new UserProfileStudentDAO();
            newProfile.setUserId(userId);
            newProfile.setGender(profileData.getGender());
            newProfile.setClassName(profileData.getClassName());
            newProfile.setGrade(profileData.getGrade());
            userProfileStudentMapper.insert(newProfile);
        } else {
            // Update现有记录（只更新非null字段）
            if (profileData.getGender() != null) {
                existingProfile.setGender(profileData.getGender());
            }
            if (profileData.getClassName() != null) {
                existingProfile.setClassName(profileData.getClassName());
            }
            if (profileData.getGrade() != null) {
                existingProfile.setGrade(profileData.getGrade());
            }
            // The loaded record, with unchanged fields kept from the database, is written back in
            // full by user id.
            userProfileStudentMapper.updateByUserId(existingProfile);
        }
    }

    /**
     * 更新教职工个人信息
     */
    private void updateStaffProfile(Long userId, UpdateProfileRequest.ProfileUpdateData profileData) {
        UserProfileStaffDAO existingProfile = userProfileStaffMapper.selectByUserId(userId);
        
        if (existingProfile == null) {
            // Insert新记录
            UserProfileStaffDAO newProfile = new UserProfileStaffDAO();
            newProfile.setUserId(userId);
            newProfile.setGender(profileData.getGender());
            newProfile.setTitle(profileData.getTitle());
            newProfile.setStaffUrl(profileData.getStaffUrl());
            userProfileStaffMapper.insert(newProfile);
        } else {
            // Update现有记录（只更新非null字段）
            if (profileData.getGender() != null) {
                existingProfile.setGender(profileData.getGender());
            }
            if (profileData.getTitle() != null) {
                existingProfile.setTitle(profileData.getTitle());
            }
            if (profileData.getStaffUrl() != null) {
                existingProfile.setStaffUrl(profileData.getStaffUrl());
            }
            userProfileStaffMapper.updateByUserId(existingProfile);
        }
    }

    /**
     * 更新企业个人信息
     */
    private void updateEnterpriseProfile(Long userId, UpdateProfileRequest.ProfileUpdateData profileData) {
        UserProfileEnterpriseDAO existingProfile = userProfileEnterpriseMapper.selectByUserId(userId);
        
        if (existingProfile == null) {
            // Insert新记录
            UserProfileEnterpriseDAO newProfile = new UserProfileEnterpriseDAO();
            newProfile.setUserId(userId);
            newProfile.setEnterpriseProfile(profileData.getEnterpriseProfile());
            newProfile.setEnterpriseUrl(profileData.getEnterpriseUrl());
            userProfileEnterpriseMapper.insert(newProfile);
        } else {
            // Update现有记录（只更新非null字段）
            if (profileData.getEnterpriseProfile() != null) {
                existingProfile.setEnterpriseProfile(profileData.getEnterpriseProfile());
            }
            if (profileData.getEnterpriseUrl() != null) {
                existingProfile.setEnterpriseUrl(profileData.getEnterpriseUrl());
            }
            userProfileEnterpriseMapper.updateByUserId(existingProfile);
        }
    }

    /**
     * 更新管理员个人信息
     */
    private void updateAdminProfile(Long userId, UpdateProfileRequest.ProfileUpdateData profileData) {
        UserProfileAdminDAO existingProfile = userProfileAdminMapper.selectByUserId(userId);
        
        if (existingProfile == null) {
            // Insert新记录
            UserProfileAdminDAO newProfile = new UserProfileAdminDAO();
            newProfile.setUserId(userId);
            newProfile.setGender(profileData.getGender());
            userProfileAdminMapper.insert(newProfile);
        } else {
            // Update现有记录（只更新非null字段）
            if (profileData.getGender() != null) {
                existingProfile.setGender(profileData.getGender());
            }
            userProfileAdminMapper.updateByUserId(existingProfile);
        }
    }

    /**
     * 获取学院名称
     */
    private String getCollegeName(Long collegeId) {
        if (collegeId == null) {
            return null;
        }
        CollegeDAO college = collegeMapper.selectById(collegeId);
        return college != null ? college.getCollegeName() : null;
    }

    /**
     * 获取系名称
     */
    private String getDepartmentName(Long departmentId) {
        if (departmentId == null) {
            return null;
        }
        DepartmentDAO department = departmentMapper.selectById(departmentId);
        return department != null ? department.getDepartmentName() : null;
    }

    /**
     * Returns one entry per scope binding whose referenced college and department rows exist. A
     * binding with both ids null still yields an entry with all fields null. Bindings are not
     * merged, so duplicates in the table appear twice. The two info logs show the counts before
     * and after skipping.
     */
    @Override
    public ApiResponseVO<List<UserScopeResponseVO>> getUserScope() {
        // 1. 获取当前登录用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // 2. 查询当前用户的所有权限范围绑定
        List<UserRoleScopeDAO> scopes = userRoleScopeMapper.selectByUserId(currentUserId);
        logger.info("用户 {} 的权限范围数量: {}", currentUserId, scopes.size());

        // 3. 遍历各条绑定记录，联合查询college/department名称
        List<UserScopeResponseVO> result = new ArrayList<>();
        for (UserRoleScopeDAO scope : scopes) {
            logger.info("处理权限范围: college_id={}, department_id={}", scope.getCollegeId(), scope.getDepartmentId());

            String collegeName = null;
            String departmentName = null;

            // 查询college名称
            if (scope.getCollegeId() != null) {
                CollegeDAO college = collegeMapper.selectById(scope.getCollegeId());
                if (college == null) {
                    logger.warn("学院不存在: {}", scope.getCollegeId());
                    // Skips the whole entry before the department is looked up, so one bad college
                    // id drops a binding that also names a valid department.
                    continue; // 跳过不存在的学院，不阻断整体请求
                }
                collegeName = college.getCollegeName();
            }

            // 查询department名称
            if (scope.getDepartmentId() != null) {
                DepartmentDAO department = departmentMapper.selectById(scope.getDepartmentId());
                if (department == null) {
                    logger.warn("系不存在: {}", scope.getDepartmentId());
                    // A binding with a valid college but missing department, e.g. college found
                    // and department id absent from the table, is dropped entirely rather than
                    // returned with only the college name.
                    continue; // 跳过不存在的系，不阻断整体请求
                }
                departmentName = department.getDepartmentName();
            }

            // 组装返回对象
            UserScopeResponseVO vo = UserScopeResponseVO.builder()
                    .collegeId(scope.getCollegeId())
                    .collegeName(collegeName)
                    .departmentId(scope.getDepartmentId())
                    .departmentName(departmentName)
                    .build();
            result.add(vo);
        }

        logger.info("返回的权限范围数量: {}", result.size());
        return ApiResponseVO.success(result);
    }
}
