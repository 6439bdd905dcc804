package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeMapper;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileEnterpriseMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRefreshTokenMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.admin.UserListRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.EvaluationSummaryCacheService;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;
import cn.edu.talnelia.cs.evaluation.service.RoleTemplateService;
import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskManager;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleTemplateResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserListResponseVO;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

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
    private PermissionMapper permissionMapper;

    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private TimeScheduleMapper timeScheduleMapper;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;

    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    @Autowired
    private ScoreScheduleService scoreScheduleService;

    @Autowired
    private PermissionCheckService permissionCheckService;

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Autowired
    private UserRefreshTokenMapper userRefreshTokenMapper;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private EvaluationSummaryCacheService evaluationSummaryCacheService;

    @Autowired
    private ScheduledTaskManager scheduledTaskManager;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private CourseTypeMapper courseTypeMapper;

    @Autowired
    private CourseStudentEnrollmentMapper courseStudentEnrollmentMapper;


    @Override
    public ApiResponseVO<List<String>> getUserRoles() {
        // 1. 获取当前登录用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        // A missing user id from the token is reported as 401, not as an empty role list.
        if (currentUserId == null) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "用户未登录");
        }

        // 2. 查询用户的模板角色键名列表
        List<String> roleKeys = getUserTemplateRoleKeys(currentUserId);

        // 3. 返回结果
        return ApiResponseVO.success(roleKeys);
    }

    @Override
    public ApiResponseVO<UserListResponseVO> getUserList(UserListRequest request) {
        // 1. 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }

        // 2. 获取当前登录用户信息
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "用户未登录");
        }

        // 2.1 获取用户的scope权限
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);
        List<Long> accessibleDepartmentIds = userRoleScopeMapper.selectAccessibleDepartmentIds(currentUserId);
        Boolean hasGlobalPermissionResult = userRoleScopeMapper.hasGlobalPermission(currentUserId);
        // A null result from the mapper counts as no global permission.
        boolean hasGlobalPermission = hasGlobalPermissionResult != null && hasGlobalPermissionResult;

        // 3. 设置scope权限到请求对象
        request.setAccessibleCollegeIds(accessibleCollegeIds);
        request.setAccessibleDepartmentIds(accessibleDepartmentIds);
        request.setHasGlobalPermission(hasGlobalPermission);

        // 4. 构建分页参数
        int page = request.getPage() != null ? request.getPage() : 1;
        int pageSize = request.getPageSize() != null ? request.getPageSize() : 10;
        // Zero-based row offset. For example, page 3 with pageSize 10 gives offset 20. Missing
        // page and size default to 1 and 10 before this step.
        int offset = (page - 1) * pageSize;

        // 5. 构建请求使用的最终角色列表
        List<String> roleKeys = null;
        String originalRoleKey = request.getRoleKey();

        // 检查是否需要查询模板角色的子角色
        if (originalRoleKey != null && !originalRoleKey.isEmpty()) {
            try {
                RoleDAO role = roleMapper.selectByRoleKey(originalRoleKey);

                // 如果是模板角色（parent_id == null），则查询其所有子角色
                if (role != null && role.getParentId() == null) {
                    logger.info("检测到模板角色: {}, 查询其子角色", originalRoleKey);
                    List<RoleDAO> childRoles = roleMapper.selectByParentId(role.getId());

                    // 将模板角色和所有子角色都加入查询条件
                    roleKeys = new java.util.ArrayList<>();
                    roleKeys.add(originalRoleKey);  // 添加模板角色本身
                    if (childRoles != null && !childRoles.isEmpty()) {
                        for (RoleDAO childRole : childRoles) {
                            roleKeys.add(childRole.getRoleKey());  // 添加子角色
                        }
                        logger.info("模板角色 {} 及其子角色: {}", originalRoleKey, roleKeys);
                    } else {
                        logger.info("模板角色 {} 没有子角色", originalRoleKey);
                    }
                }
            } catch (Exception e) {
                logger.error("查询角色信息失败: {}", originalRoleKey, e);
                // 如果查询角色失败，仍使用原始角色
            }
        }

        // 6. 根据scope权限类型执行不同的查询逻辑
        List<UserDAO> users;
        int total;

        // Global permission is checked first and skips every scope filter. Without it, only a
        // non-empty college scope allows a query. Department scope alone, with no college ids,
        // falls through to the empty result.
        if (request.getHasGlobalPermission() != null && request.getHasGlobalPermission()) {
            // 全校权限：不限范围查询
            logger.info("使用全校权限查询");
            users = userMapper.selectUserListWithRoles(
                    request.getUsername(),
                    request.getFullName(),
                    request.getStatus(),
                    request.getRoleKey(),
                    roleKeys,
                    request.getCollegeId(),
                    request.getDepartmentId(),
                    request.getSortBy(),
                    request.getSortOrder(),
                    request.getExcludeUserId(),
                    offset,
                    pageSize
            );

            // 7. 查询总数
            total = userMapper.countUserListWithRoles(
                    request.getUsername(),
                    request.getFullName(),
                    request.getStatus(),
                    request.getRoleKey(),
                    roleKeys,
                    request.getCollegeId(),
                    request.getDepartmentId(),
                    request.getExcludeUserId()
            );
        } else if (request.getAccessibleCollegeIds() != null && !request.getAccessibleCollegeIds().isEmpty()) {
            // 局部权限：使用基于scope的查询方法
            logger.info("使用scope权限查询 - 学院权限: {}, 系权限: {}",
                    request.getAccessibleCollegeIds(),
                    request.getAccessibleDepartmentIds());

            // 如果系权限为空，仍然允许查询（用户只有学院级别权限）
            if (request.getAccessibleDepartmentIds() == null || request.getAccessibleDepartmentIds().isEmpty()) {
                logger.info("系权限为空，使用学院级别权限查询");
            }

            users = userMapper.selectUserListWithRolesByScope(
                    request.getUsername(),
                    request.getFullName(),
                    request.getStatus(),
                    request.getRoleKey(),
                    roleKeys,
                    request.getCollegeId(),
                    request.getDepartmentId(),
                    request.getSortBy(),
                    request.getSortOrder(),
                    request.getExcludeUserId(),
                    request.getAccessibleCollegeIds(),
                    request.getAccessibleDepartmentIds(),
                    offset,
                    pageSize
            );

            // 7. 查询总数
            total = userMapper.countUserListWithRolesByScope(
                    request.getUsername(),
                    request.getFullName(),
                    request.getStatus(),
                    request.getRoleKey(),
                    roleKeys,
                    request.getCollegeId(),
                    request.getDepartmentId(),
                    request.getExcludeUserId(),
                    request.getAccessibleCollegeIds(),
                    request.getAccessibleDepartmentIds()
            );
        } else {
            // 没有学院权限：应该返回空结果
            logger.warn("用户无任何权限，返回空结果");
            // No query runs here, so total is 0 and the requested page and page size are still
            // echoed back.
            users = new java.util.ArrayList<>();
            total = 0;
        }


        // 8. 构建用户信息列表
        List<UserListResponseVO.UserInfo> userInfos = users.stream()
                .map(user -> {
                    // 查询用户的角色信息
                    List<RoleDAO> roles = userRoleMapper.selectRoleDetailsByUserId(user.getId());

                    List<UserListResponseVO.UserInfo.RoleInfo> roleInfos = roles.stream()
                            .map(role -> UserListResponseVO.UserInfo.RoleInfo.builder()
                                    .roleKey(role.getRoleKey())
                                    .roleName(role.getRoleName())
                                    .parentRoleKey(getParentRoleKey(role.getParentId(), role.getRoleKey()))
                                    .build())
                            .collect(Collectors.toList());
                    // 构建用户信息
                    return UserListResponseVO.UserInfo.builder()
                            .userId(user.getId())
                            .username(user.getUsername())
                            .fullName(user.getFullName())
                            .roles(roleInfos)
                            .collegeName(getCollegeName(user.getId()))
                            .departmentName(getDepartmentName(user.getId()))
                            .phone(user.getPhone())
                            .status(user.getStatus() == 1)
                            .createTime(user.getCreateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                            .build();
                })
                .collect(Collectors.toList());

        // 9. 构建响应对象
        UserListResponseVO result = UserListResponseVO.builder()
                .total(total)
                .currentPage(page)
                .pageSize(pageSize)
                .content(userInfos)
                .build();

        return ApiResponseVO.success(result);
    }

    @Override
    public ApiResponseVO<byte[]> exportUsers(UserListRequest request) {
        // This copies the request so that getUserList's writes never reach the caller's object. A
        // null request becomes an empty one, which getUserList then pages with its defaults of
        // page 1 and size 10 before they are overridden.
        UserListRequest baseRequest = copyUserListRequest(request);
        List<UserListResponseVO.UserInfo> users = new ArrayList<>();
        int page = 1;
        int pageSize = 1000;
        Integer total = null;

        while (true) {
            // A fresh copy is needed for every page because getUserList writes the caller's scope
            // fields into the request it is given. Page and page size are then forced onto that
            // copy only.
            UserListRequest pageRequest = copyUserListRequest(baseRequest);
            pageRequest.setPage(page);
            pageRequest.setPageSize(pageSize);

            ApiResponseVO<UserListResponseVO> listResponse = getUserList(pageRequest);
            UserListResponseVO data = listResponse.getData();
            // An empty or missing page ends the export, so a caller with no scope gets a file with
            // only the header row.
            if (data == null || data.getContent() == null || data.getContent().isEmpty()) {
                break;
            }
            if (total == null) {
                total = data.getTotal();
            }
            users.addAll(data.getContent());
            // The loop stops on a short page, or once the rows gathered reach the total taken from
            // the first page. For example, with total 2500 it reads pages of 1000, 1000 and 500.
            // Because total is fixed after page 1, rows added during the export do not extend the
            // loop.
            if (data.getContent().size() < pageSize || (total != null && users.size() >= total)) {
                break;
            }
            page++;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // These three bytes are the UTF-8 byte order mark, which lets spreadsheet programs read
        // the Chinese status text and names as UTF-8.
        outputStream.writeBytes(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        // The column order here must match the field order of each row built below.
        outputStream.writeBytes("username,full_name,college_name,department_name,status,create_time\n".getBytes(StandardCharsets.UTF_8));

        for (UserListResponseVO.UserInfo user : users) {
            String row = escapeCsv(user.getUsername()) + ","
                    + escapeCsv(user.getFullName()) + ","
                    + escapeCsv(user.getCollegeName()) + ","
                    + escapeCsv(user.getDepartmentName()) + ","
                    + escapeCsv(Boolean.TRUE.equals(user.getStatus()) ? "正常" : "禁用") + ","
                    + escapeCsv(user.getCreateTime()) + "\n";
            outputStream.writeBytes(row.getBytes(StandardCharsets.UTF_8));
        }

        return ApiResponseVO.success(outputStream.toByteArray());
    }

    private UserListRequest copyUserListRequest(UserListRequest request) {
        if (request == null) {
            return new UserListRequest();
        }
        UserListRequest copy = new UserListRequest();
        copy.setPage(request.getPage());
        copy.setPageSize(request.getPageSize());
        copy.setUsername(request.getUsername());
        copy.setFullName(request.getFullName());
        copy.setStatus(request.getStatus());
        copy.setRoleKey(request.getRoleKey());
        copy.setCollegeId(request.getCollegeId());
        copy.setDepartmentId(request.getDepartmentId());
        copy.setSortBy(request.getSortBy());
        copy.setSortOrder(request.getSortOrder());
        copy.setExcludeUserId(request.getExcludeUserId());
        copy.setAccessibleCollegeIds(request.getAccessibleCollegeIds());
        copy.setAccessibleDepartmentIds(request.getAccessibleDepartmentIds());
        copy.setHasGlobalPermission(request.getHasGlobalPermission());
        return copy;
    }

    /**
     * Quoting follows the usual CSV rule: inner quotes are doubled, and the field is wrapped in
     * quotes when it holds a comma, quote, CR or LF. For example, a"b becomes "a""b" and x,y
     * becomes "x,y". A null value becomes an empty field.
     */
    private String escapeCsv(String value) {
        if (value == null) {
            return "";
        }
        String escaped = value.replace("\"", "\"\"");
        if (escaped.contains(",") || escaped.contains("\"") || escaped.contains("\n") || escaped.contains("\r")) {
            return "\"" + escaped + "\"";
        }
        return escaped;
    }

    @Override
    public ApiResponseVO<List<RoleListResponseVO>> getAllRoles() {
        // 直接查询所有角色
        List<RoleDAO> allRoles = roleMapper.selectAll();
        return ApiResponseVO.success(buildRoleTree(allRoles));
    }

    /**
     * This needs only a logged-in user and returns the same tree as getAllRoles.
     */
    @Override
    public ApiResponseVO<List<RoleListResponseVO>> getAvailableRoles() {
        // 1. 获取当前登录用户
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "用户未登录");
        }

        // 2. 直接查询所有角色，不做权限校验
        List<RoleDAO> allRoles = roleMapper.selectAll();

        // 3. 构建并返回角色树结构
        return ApiResponseVO.success(buildRoleTree(allRoles));
    }

    @Override
    public ApiResponseVO<List<RoleTemplateResponseVO>> getRoleTemplates() {
        // 直接查询所有角色模版
        List<RoleDAO> templates = roleMapper.selectTemplates();

        // 转换为响应VO
        List<RoleTemplateResponseVO> result = templates.stream()
                .map(role -> RoleTemplateResponseVO.builder()
                        .roleKey(role.getRoleKey())
                        .roleName(role.getRoleName())
                        .description(role.getDescription())
                        .build())
                .collect(Collectors.toList());

        return ApiResponseVO.success(result);
    }



    /**
     * Returns template role keys for any user id. No login check is made here; getUserRoles
     * supplies the current user.
     */
    @Override
    public List<String> getUserTemplateRoleKeys(Long userId) {
        // 1. 查询用户的所有角色详情
        List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(userId);

        logger.info("用户 {} 的角色列表: {}", userId, userRoles.stream().map(RoleDAO::getRoleKey).collect(Collectors.toList()));

        // 2. 去重并单独处理：parentId==null的直接返回，parentId不为null的向上查找
        Set<String> templateRoleKeys = new java.util.HashSet<>();

        // 3. 处理每个角色
        for (RoleDAO role : userRoles) {
            String roleKey = role.getRoleKey();

            // 如果parentId为null，直接添加到结果中
            if (role.getParentId() == null) {
                logger.info("用户 {} 拥有模板角色: {}", userId, roleKey);
                templateRoleKeys.add(roleKey);
            } else {
                // parentId不为null，向上查找对应的模板角色
                String templateRoleKey = findTemplateRoleKey(role);
                if (templateRoleKey != null) {
                    logger.info("用户 {} 拥有子角色: {}，对应模板角色: {}", userId, roleKey, templateRoleKey);
                    templateRoleKeys.add(templateRoleKey);
                }
            }
        }

        logger.info("用户 {} 的模板角色键名: {}", userId, templateRoleKeys);

        // 4. 返回结果（转换为List）
        return new java.util.ArrayList<>(templateRoleKeys);
    }

    /**
     * 沿父角色向上查找，直到找到有效的模板角色
     * @param role 待查找的角色
     * @return 模板角色的key，如果未找到则返回null
     */
    private String findTemplateRoleKey(RoleDAO role) {
        if (role == null) {
            return null;
        }

        // 如果当前角色是有效的模板角色，返回当前角色key
        String roleKey = role.getRoleKey();
        if (isValidTemplateRole(roleKey)) {
            return roleKey;
        }

        // 向上查找parent
        if (role.getParentId() != null) {
            try {
                RoleDAO parentRole = roleMapper.selectById(role.getParentId());
                return findTemplateRoleKey(parentRole);
            } catch (Exception e) {
                logger.error("查找模板角色失败", e);
                return null;
            }
        }

        return null;
    }

    /**
     * 获取用户角色关联的scope列表
     */
    private List<UserDetailResponseVO.ScopeInfo> getUserRoleScopes(Long userId, String roleKey) {
        List<UserRoleScopeDAO> scopes = userRoleScopeMapper.selectByUserIdAndRoleKey(userId, roleKey);

        return scopes.stream()
                .map(scope -> {
                    String collegeName = null;
                    String departmentName = null;

                    if (scope.getCollegeId() != null) {
                        CollegeDAO college = collegeMapper.selectById(scope.getCollegeId());
                        if (college != null) {
                            collegeName = college.getCollegeName();
                        }
                    }

                    if (scope.getDepartmentId() != null) {
                        DepartmentDAO department = departmentMapper.selectById(scope.getDepartmentId());
                        if (department != null) {
                            departmentName = department.getDepartmentName();
                        }
                    }

                    return UserDetailResponseVO.ScopeInfo.builder()
                            .collegeName(collegeName)
                            .departmentName(departmentName)
                            .collegeId(scope.getCollegeId())
                            .departmentId(scope.getDepartmentId())
                            .build();
                })
                .collect(Collectors.toList());
    }

    @Override
    public ApiResponseVO<UserDetailResponseVO> getUserDetail(String username) {
        // 1. 参数校验
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }

        // 2. 获取当前登录用户信息
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "用户未登录");
        }
        // 3. 根据用户名查询用户信息
        UserDAO targetUser = userMapper.selectByUsername(username);
        // The 404 for an unknown username is raised before the permission check runs.
        if (targetUser == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND.value(), "用户不存在: " + username);
        }

        Long userId = targetUser.getId();

        // 3. 权限校验：验证当前用户是否有权限访问该用户详情
        Boolean hasGlobalPermissionResult = userRoleScopeMapper.hasGlobalPermission(currentUserId);
        boolean hasGlobalPermission = hasGlobalPermissionResult != null && hasGlobalPermissionResult;
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);

        // 非全校权限时，如果目标用户的学院ID不在可访问的学院列表中，则无权限访问
        if (!hasGlobalPermission &&
                (accessibleCollegeIds == null || accessibleCollegeIds.isEmpty() ||
                        targetUser.getCollegeId() == null ||
                        !accessibleCollegeIds.contains(targetUser.getCollegeId()))) {
            // 权限不足，抛403错误
            throw new BusinessException(HttpStatus.FORBIDDEN.value(), "无权限访问该用户");
        }



        // 4. 查询用户的角色信息
        List<RoleDAO> roles = userRoleMapper.selectRoleDetailsByUserId(userId);

        List<UserDetailResponseVO.RoleInfo> roleInfos = roles.stream()
                .map(role -> {
                    // 查询该角色对应的scope信息
                    List<UserDetailResponseVO.ScopeInfo> scopeInfos = getUserRoleScopes(userId, role.getRoleKey());

                    return UserDetailResponseVO.RoleInfo.builder()
                            .roleKey(role.getRoleKey())
                            .roleName(role.getRoleName())
                            .parentRoleKey(getParentRoleKey(role.getParentId(), role.getRoleKey()))
                            .scope(scopeInfos)
                            .build();
                })
                .collect(Collectors.toList());

        // 5. 根据用户群体类型查询相应的扩展属性
        UserDetailResponseVO.ProfileInfo profileInfo = buildUserProfile(userId);

        // 6. 构建完整的用户详情
        // 获取学院和系部名称
        String collegeName = getCollegeName(userId);
        String departmentName = getDepartmentName(userId);

        UserDetailResponseVO result = UserDetailResponseVO.builder()
                .username(targetUser.getUsername())
                .wxOpenid(targetUser.getWxOpenid())
                .fullName(targetUser.getFullName())
                .phone(targetUser.getPhone())
                .email(targetUser.getEmail())
                .collegeName(collegeName)
                .departmentName(departmentName)
                .status(targetUser.getStatus() == 1)
                .createTime(targetUser.getCreateTime() != null ? targetUser.getCreateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : null)
                .isTempOpen(targetUser.getIsTempOpen())
                .roles(roleInfos)
                .profile(profileInfo)
                .build();

        return ApiResponseVO.success(result);
    }

}
