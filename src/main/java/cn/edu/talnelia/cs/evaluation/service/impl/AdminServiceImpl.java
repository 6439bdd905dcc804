/*
 * Serves the admin back end: it lists, exports and maintains users, manages roles, levels and
 * permission sets, and saves system settings with follow-up recalculation and reminder
 * rescheduling. It also manages semesters and time schedules, and imports users, weekly course
 * schedules, student enrollments and course-college mappings from Excel. Most public methods check
 * arguments, then read the caller's scope rows through UserRoleScopeMapper, then read or write
 * through injected MyBatis mappers. Template questions walk parent_id links in RoleMapper up to
 * one of six fixed keys. The bulk imports parse the first sheet with Apache POI into row holders,
 * preload lookup maps, and write through a BATCH SqlSession in ordered phases.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CampusDAO;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeMapper;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.PermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigDAO;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleMapper;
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
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.admin.AddUserRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateUserRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ModifyUserInfoRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ModifyUserRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleCreateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleUpdateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SemesterCreateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SemesterUpdateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SetOpenRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.UpdateUserStatusRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.UserListRequest;
import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.BusinessExceptionWithData;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.EvaluationSummaryCacheService;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;
import cn.edu.talnelia.cs.evaluation.service.RoleTemplateService;
import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskManager;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.CourseImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.PermissionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleTemplateResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.ScheduleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.SemesterResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.StudentEnrollmentImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.TeacherNotFoundVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserImportConflictResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.permission.SystemConfigResponseVO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 管理员服务实现类
 * <p>
 * Every public method that depends on the caller reads the user id from JwtUtil. A null id is
 * reported as 401, never as a missing-user error.
 * <p>
 * Admin-side service for reading and saving system configuration and for rescheduling the work
 * that depends on those settings.
 * <p>
 * Admin operations for semesters and time schedules. A schedule has no row of its own: it is the
 * set of TimeScheduleDAO rows sharing one scheduleName, one row per session number. A campus
 * points at a schedule through the id of any one of those rows, so lookups resolve that id back to
 * its name.
 * <p>
 * Admin operations on user roles and their scope rows. Each mutation runs in one transaction. The
 * exceptions thrown here are unchecked, so throwing one rolls back every insert and delete made
 * earlier in the same call.
 * <p>
 * Admin operations: comparing and changing role levels, and importing one week of a semester's
 * course schedule. Every entry point needs a user id from JwtUtil and rejects the call when it is
 * null.
 * <p>
 * Admin operations. The enrollment import runs as one unit: any failure after the delete throws,
 * and the method's transaction rolls back.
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

    /**
     * Every scope decision in this service comes from here: the caller's accessible college ids,
     * accessible department ids and the whole-school flag, plus the per-role scope rows that are
     * inserted, read and deleted when roles are assigned.
     */
    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    /**
     * Used for template lookups in permission sets, profile creation and the enrollment import,
     * while the private getTemplateRole in this class walks the role table by itself; the two are
     * separate paths and can be changed independently.
     */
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

    /**
     * Encodes every password before it is stored, both chosen ones and the fixed default used by
     * createUser, resetUserPassword and the two user imports.
     */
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

    /**
     * Its argument-free updateScoreSchedules is the single call that both ranking recalculations
     * below delegate to after weight settings change.
     */
    @Autowired
    private ScoreScheduleService scoreScheduleService;

    @Autowired
    private PermissionCheckService permissionCheckService;

    /**
     * Opens the BATCH-mode sessions used by the Excel imports; mappers obtained from those
     * sessions queue statements until flushStatements or commit, unlike the injected mappers.
     */
    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    /**
     * Deleting a user's refresh tokens through this mapper is how password and WeChat resets end
     * that user's existing logins.
     */
    @Autowired
    private UserRefreshTokenMapper userRefreshTokenMapper;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    /**
     * Recomputes course evaluation summaries, either for every course at once or for one course,
     * teacher and semester triple, when weights change.
     */
    @Autowired
    private EvaluationSummaryCacheService evaluationSummaryCacheService;

    /**
     * Schedules and cancels the per-course start and end reminder tasks when the reminder settings
     * change.
     */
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


    /**
     * Returns the caller's template role keys as computed by getUserTemplateRoleKeys: child roles
     * are folded into their template, duplicates merge, and the order is not fixed because the
     * keys pass through a HashSet.
     */
    @Override
    public ApiResponseVO<List<String>> getUserRoles() {
        // 1. 获取当前登录用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED.value(), "用户未登录");
        }

        // 2. 查询用户的模板角色键名列表
        List<String> roleKeys = getUserTemplateRoleKeys(currentUserId);

        // 3. 返回结果
        return ApiResponseVO.success(roleKeys);
    }

    /**
     * Pages through the users the caller may see. The caller's scope is written into the request,
     * overriding whatever the client sent, and then selects the query: whole-school scope runs the
     * unrestricted mapper query, a non-empty college list runs the scope-limited one, and anything
     * else returns an empty page. Each returned user then costs further selects for roles, parent
     * role keys, college and department names.
     */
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
        // A null answer from the mapper counts as no whole-school permission; assigning the
        // Boolean directly to a boolean would throw on null.
        boolean hasGlobalPermission = hasGlobalPermissionResult != null && hasGlobalPermissionResult;

        // 3. 设置scope权限到请求对象
        request.setAccessibleCollegeIds(accessibleCollegeIds);
        request.setAccessibleDepartmentIds(accessibleDepartmentIds);
        request.setHasGlobalPermission(hasGlobalPermission);

        // 4. 构建分页参数
        int page = request.getPage() != null ? request.getPage() : 1;
        int pageSize = request.getPageSize() != null ? request.getPageSize() : 10;
        // Nulls default to page 1 and 10 rows; other values are used as given. Example: page 3
        // with pageSize 20 gives offset (3 - 1) * 20 = 40.
        int offset = (page - 1) * pageSize;

        // 5. 构建请求使用的最终角色列表
        List<String> roleKeys = null;
        // roleKeys stays null unless the filter names a template role; then it holds the template
        // key followed by all child keys, so filtering by a template also matches users holding
        // any of its child roles. A child key is passed on only through getRoleKey().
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
                // A failed role lookup is logged and swallowed; the query then runs with roleKeys
                // still null, which leaves only the plain role key filter.
                logger.error("查询角色信息失败: {}", originalRoleKey, e);
                // 如果查询角色失败，仍使用原始角色
            }
        }

        // 6. 根据scope权限类型执行不同的查询逻辑
        List<UserDAO> users;
        int total;

        // The flag is read back from the request after being overwritten from the scope mapper
        // above, so a value sent by the client never chooses the branch.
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
                // A caller with college scope but no department scope still gets the scope-limited
                // query; the empty department list is passed through unchanged.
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
            // No whole-school flag and no college scope: neither mapper query runs and the
            // response reports total 0 for whatever page was asked.
            users = new java.util.ArrayList<>();
            total = 0;
        }


        // 8. 构建用户信息列表
        List<UserListResponseVO.UserInfo> userInfos = users.stream()
                .map(user -> {
                    // 查询用户的角色信息
                    List<RoleDAO> roles = userRoleMapper.selectRoleDetailsByUserId(user.getId());

                    // parentRoleKey is the role's own key when it has no parent or the parent row
                    // is missing, so a template role reports itself as its parent.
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

        // total comes from the count query and content from the page query; both get the same
        // filters, so total counts matches across all pages while content holds at most pageSize
        // entries.
        return ApiResponseVO.success(result);
    }

    /**
     * Builds a CSV of every user the caller may list by calling getUserList repeatedly with pages
     * of 1000, so the same scope rules and filters apply. Paging stops on an empty page, a page
     * shorter than 1000, or once the collected rows reach the total reported by the first page.
     * The whole file is assembled in memory.
     */
    @Override
    public ApiResponseVO<byte[]> exportUsers(UserListRequest request) {
        // getUserList overwrites the scope fields of the request it receives, so the caller's
        // object is copied once here and copied again for each page.
        UserListRequest baseRequest = copyUserListRequest(request);
        List<UserListResponseVO.UserInfo> users = new ArrayList<>();
        int page = 1;
        int pageSize = 1000;
        Integer total = null;

        while (true) {
            // A fresh copy per page keeps one page's scope fields from leaking into the next
            // request object.
            UserListRequest pageRequest = copyUserListRequest(baseRequest);
            pageRequest.setPage(page);
            pageRequest.setPageSize(pageSize);

            ApiResponseVO<UserListResponseVO> listResponse = getUserList(pageRequest);
            UserListResponseVO data = listResponse.getData();
            if (data == null || data.getContent() == null || data.getContent().isEmpty()) {
                break;
            }
            if (total == null) {
                // Only the first page's total is kept. Example: with 2500 matches the loop reads
                // pages of 1000, 1000 and 500, and the third ends it through the short-page test.
                total = data.getTotal();
            }
            users.addAll(data.getContent());
            if (data.getContent().size() < pageSize || (total != null && users.size() >= total)) {
                break;
            }
            page++;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Writes the UTF-8 byte order mark first so spreadsheet programs pick the right encoding
        // for the Chinese text that follows.
        outputStream.writeBytes(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        // The column set is fixed; roles and phone are carried by UserInfo but are not written to
        // the CSV.
        outputStream.writeBytes("username,full_name,college_name,department_name,status,create_time\n".getBytes(StandardCharsets.UTF_8));

        for (UserListResponseVO.UserInfo user : users) {
            String row = escapeCsv(user.getUsername()) + ","
                    + escapeCsv(user.getFullName()) + ","
                    + escapeCsv(user.getCollegeName()) + ","
                    + escapeCsv(user.getDepartmentName()) + ","
                    + escapeCsv(Boolean.TRUE.equals(user.getStatus()) ? "正常" : "禁用") + ","
                    + escapeCsv(user.getCreateTime()) + "\n";
            // Status is exported as one of two fixed Chinese labels rather than true or false; a
            // null status takes the disabled label because only Boolean.TRUE matches.
            outputStream.writeBytes(row.getBytes(StandardCharsets.UTF_8));
        }

        return ApiResponseVO.success(outputStream.toByteArray());
    }

    /**
     * Field-by-field copy; the two scope id lists are shared with the source object rather than
     * duplicated. A null source gives an empty request, so an export with no filters still works.
     */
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
     * Quotes a CSV field: inner double quotes are doubled first, and the value is wrapped in
     * quotes only when it contains a comma, quote, CR or LF. Example: a"b,c becomes "a""b,c". Null
     * becomes an empty field.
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

    /**
     * Returns every role as a two-level tree: roots are roles without a parent, each with its
     * direct children only; a role two levels below a root appears nowhere in the result.
     */
    @Override
    public ApiResponseVO<List<RoleListResponseVO>> getAllRoles() {
        // 直接查询所有角色
        List<RoleDAO> allRoles = roleMapper.selectAll();
        return ApiResponseVO.success(buildRoleTree(allRoles));
    }

    /**
     * Gives the same tree as getAllRoles once a caller id is present; the list is not narrowed by
     * the caller's level or scope.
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

    /**
     * Which rows count as templates is decided by the mapper query; only key, name and description
     * are exposed.
     */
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
     * Maps each of the user's roles to a template key: a role without a parent is added as-is,
     * while a child role goes through findTemplateRoleKey, which climbs parents until it meets one
     * of the six fixed keys. Roles that resolve to nothing are dropped. A root role whose key is
     * not one of the six fixed keys is still returned here.
     */
    @Override
    public List<String> getUserTemplateRoleKeys(Long userId) {
        // 1. 查询用户的所有角色详情
        List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(userId);

        // The stream call here needs selectRoleDetailsByUserId to return a list, not null.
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
                // Each step costs one select by id and recurses; parent links must not form a
                // cycle, because nothing records the roles already visited.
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
        // Produces one ScopeInfo per scope row of this user and role.
        List<UserRoleScopeDAO> scopes = userRoleScopeMapper.selectByUserIdAndRoleKey(userId, roleKey);

        // Ids are resolved to names with one college and one department select per row; a null id
        // or a missing row leaves that name null while the id is still returned.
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

    /**
     * Returns full detail for one username. A missing user gives 404 before any scope check; the
     * 403 test follows it. The response combines the user row, each role with its scope rows, the
     * merged profile fields, and college and department names.
     */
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
        if (targetUser == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND.value(), "用户不存在: " + username);
        }

        // Every lookup below works from this id; the username is not read again.
        Long userId = targetUser.getId();

        // 3. 权限校验：验证当前用户是否有权限访问该用户详情
        Boolean hasGlobalPermissionResult = userRoleScopeMapper.hasGlobalPermission(currentUserId);
        boolean hasGlobalPermission = hasGlobalPermissionResult != null && hasGlobalPermissionResult;
        // Access rule: whole-school callers see anyone; other callers need a non-empty college
        // list that contains the target's own collegeId, so a target without a college is visible
        // only to whole-school callers.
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

        // Each role carries its own scope rows, so the response shows the college and department
        // limits role by role.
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
        // Names come from the user row's collegeId and departmentId, reloaded by id inside these
        // helpers, not from role scopes.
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
            // Only newStatus false on the caller's own id is refused; enabling oneself passes.
            // This test runs after the admin check, so a caller without an ADMIN-derived role is
            // refused first.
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

        if (roleKey != null && !roleKey.isEmpty()) {
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            // An unknown role key yields an empty list rather than an error, the same answer as
            // for a role that has no permissions.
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
        // A user without user_role rows gets an empty list straight away.
        if (userRoles == null || userRoles.isEmpty()) {
            return ApiResponseVO.success(new ArrayList<>());
        }

        // 收集所有角色拥有的权限，并按权限ID去重
        List<PermissionDAO> allPermissions = new ArrayList<>();
        // Duplicates are removed by a linear scan over permissions already kept, so the first
        // occurrence wins and the result follows role order, then each role's permission order.
        for (UserRoleDAO userRole : userRoles) {
            List<PermissionDAO> rolePermissions = permissionMapper.selectByRoleId(userRole.getRoleId());
            // 去重：只添加不存在的权限
            for (PermissionDAO permission : rolePermissions) {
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
        // selectRolesByUserId must return a list, not null. Only the first key decides whether the
        // caller is admin-level, so the outcome can depend on the order in which the mapper
        // returns roles.
        if (currentUserRoleKeys.isEmpty()) {
            return ApiResponseVO.success(new ArrayList<>());
        }

        // 获取当前用户的主要角色（取第一个角色）
        String currentUserRoleKey = currentUserRoleKeys.get(0);

        // 检查角色和当前用户是否都属于管理员子角色
        boolean isAdminOrSubRole = isAdminOrSubRole(roleKey);
        boolean currentUserIsAdminOrSubRole = isAdminOrSubRole(currentUserRoleKey);

        // Both sides at level 20 or above: the caller may grant anything it holds, provided its
        // highest level is at least the target's. Example: caller roles at 30 and 10 give 30; a
        // target at 30 passes, one at 40 throws SecurityException, which is unchecked and is not a
        // BusinessException.
        if (isAdminOrSubRole && currentUserIsAdminOrSubRole) {
            // 角色和用户都是管理员子角色，进行等级比较
            int currentUserLevel = getCurrentUserLevel(currentUserId);
            int targetRoleLevel = getRoleLevel(roleKey);

            logger.info("权限等级检查：当前用户level({}) vs 目标角色level({})", currentUserLevel, targetRoleLevel);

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
            // Otherwise the result is the fixed set for the target's role type filtered by the
            // caller's own permission keys. Example: target set {A, B, C} and caller holding {B,
            // C, D} returns B and C in the target set's order.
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
        // Roots are found in one pass; each root then scans the whole list again for its direct
        // children.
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
                .map(child -> RoleListResponseVO.builder()
                        .roleKey(child.getRoleKey())
                        .roleName(child.getRoleName())
                        .description(child.getDescription())
                        .level(child.getLevel())
                        .build())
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

            // A null level counts as 0 and is never admin-level; exactly 20 qualifies. A lookup
            // error is logged and also gives false.
            int roleLevel = role.getLevel() != null ? role.getLevel() : 0;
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
        // Permissions are read by user id in one query, not role by role as in getUserPermissions,
        // and no de-duplication is applied here.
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
        // An unknown key gives an empty list with a warning; otherwise the set is decided from the
        // key by getPermissionsByRoleType.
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
            return permissionMapper.selectByPermissionKeys(
                Arrays.asList("EVALUATION:ANONYMOUS")
            );
        }
        
        // 教师角色权限：EVALUATION:UPLOAD_IMAGE, EVALUATION:ANONYMOUS,
        // STATISTICS:VIEW_COURSE, STATISTICS:VIEW_UNIV_REPORT, STATISTICS:VIEW_TEACHER_RANK, STATISTICS:VIEW_COURSE_RANK
        if ("TEACHER".equals(templateRole)) {
            // Each branch passes a fixed key list to selectByPermissionKeys. The sets grow step by
            // step: STUDENT has one key, TEACHER six, SUPERVISOR adds the unfinished view for
            // seven, LEADER adds user viewing for eight.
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
            // The ADMIN list has 27 keys: every key named in the branches above plus the grade,
            // template, user, role, course and system keys.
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
            // ENTERPRISE returns before any database lookup, so a role resolved to that template
            // never reaches the admin prefix checks below.
            return new ArrayList<>();
        }
        
        // 对于具体子角色，根据roleKey或parentId判断应该返回哪些权限
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
        // Reached only when the template service returned none of the six keys above. The tests
        // match COLLEGE_ADMIN and any key starting with it, or a role whose direct parent key is
        // exactly COLLEGE_ADMIN; the college test runs first and wins if both would match.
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
                // Department admins get three keys, all of which are also in the college admin's
                // list of eight.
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
        // Only key, name and text are copied; the id is not exposed, so callers compare
        // permissions by key.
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
        // Takes the highest level among the user's role keys, each read through getRoleLevel. No
        // roles, unknown keys and null levels all count as 0, so the result is an int that is
        // never below 0. Example: roles at 10 and 25 give 25.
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
        // Unknown key or null level gives 0; one select per call.
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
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
    
        // The name comes from the user row's own collegeId; it is null when the user, the id or
        // the college row is missing.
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
        // Same lookup as getCollegeName, through departmentId and the department table.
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
        
        // Every role is visited and its profile fields are merged into one builder: a later role
        // of the same template overwrites earlier values, and gender is taken from whichever
        // student or teacher profile is read last. Roles resolving to LEADER or SUPERVISOR match
        // no branch here, so only TEACHER-derived roles fill the staff fields.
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
                    // The local getTemplateRole stops at the first of the six fixed keys going up,
                    // so ADMIN itself and roles below it count, while a role that resolves to
                    // another template first does not.
                    String templateRole = getTemplateRole(role.getRoleKey());
                    return "ADMIN".equals(templateRole);
                });

        if (!hasAdminRole) {
            throw new SecurityException("无权进行此操作");
        }
    }

    /**
     * 获取模板角色
     */
    private String getTemplateRole(String roleKey) {
        // 空值直接返回
        if (roleKey == null || roleKey.trim().isEmpty()) {
            // Null or blank input is returned unchanged rather than resolved, so a blank key is
            // treated as its own template.
            return roleKey;
        }

        // 如果已经是有效的系统角色类型，直接返回
        if (isValidTemplateRole(roleKey.trim())) {
            // Keys are trimmed before matching, so " ADMIN " resolves to ADMIN.
            return roleKey.trim();
        }

        // 查找角色定义
        try {
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());
            if (role == null) {
                logger.warn("角色不存在: {}", roleKey);
                // An unknown key gives null; in validateRoleConflicts and checkRoleConflict null
                // is then handled as its own template value.
                return null; // 角色不存在
            }

            return findTemplateRoleKey(role);
        } catch (Exception e) {
            logger.error("查找模板角色失败", e);
            return null;
        }
    }

    /**
     * 验证是否为有效的系统角色类型
     */
    private boolean isValidTemplateRole(String roleKey) {
        // Exact, case-sensitive match on the six fixed template keys; every parent walk in this
        // class uses it as its stopping point.
        return "STUDENT".equals(roleKey) ||
               "TEACHER".equals(roleKey) ||
               "LEADER".equals(roleKey) ||
               "SUPERVISOR".equals(roleKey) ||
               "ENTERPRISE".equals(roleKey) ||
               "ADMIN".equals(roleKey);
    }

    /**
     * Returns a whitelist of configuration rows, each value converted by convertConfigValue. A
     * whitelisted key with no row is simply absent from the map, and a stored null value appears
     * as a null entry.
     */
    @Override
    public ApiResponseVO<Map<String, Object>> getSystemConfigsAsMap() {
        List<SystemConfigDAO> configs = systemConfigMapper.selectAll();
        Map<String, Object> configMap = new HashMap<>();

        // 只返回指定的配置项
        HashSet<String> requiredConfigKeys = new HashSet<>();
        requiredConfigKeys.add("evaluation.weight.student");
        requiredConfigKeys.add("evaluation.weight.teacher");
        requiredConfigKeys.add("evaluation.weight.supervisor");
        requiredConfigKeys.add("evaluation.weight.leader");
        requiredConfigKeys.add("evaluation.weight.enterprise"); // 校企协同负责人权重
        requiredConfigKeys.add("required.image.classroom");
        requiredConfigKeys.add("required.appointment");
        requiredConfigKeys.add("reminder.title");
        requiredConfigKeys.add("reminder.content");
        requiredConfigKeys.add("reminder.sender_name"); // 提醒发送者名称
        requiredConfigKeys.add("reminder.interval");
        requiredConfigKeys.add("message.update_password");
        requiredConfigKeys.add("message.student.course_begin");
        requiredConfigKeys.add("message.student.course_end");
        requiredConfigKeys.add("time.message.course_end");
        requiredConfigKeys.add("evaluation.college.min_forms"); // 学院最小评价表数量限制
        requiredConfigKeys.add("evaluation.student.start_time");
        requiredConfigKeys.add("evaluation.student.end_time");

        // One pass over all rows; only rows whose key is in the whitelist are converted.
        for (SystemConfigDAO config : configs) {
            String key = config.getConfigKey();
            String value = config.getConfigValue();

            // 只添加需要的配置项，并根据类型进行转换
            if (requiredConfigKeys.contains(key)) {
                Object convertedValue = convertConfigValue(key, value);
                configMap.put(key, convertedValue);
            }
        }

        return ApiResponseVO.success(configMap);
    }

    @Override
    public ApiResponseVO<Void> modifySystemConfigs(Map<String, Object> configs) {
        if (configs == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }

        logger.info("开始修改系统配置: {}", configs);
        // Throws IllegalArgumentException before any write if the course weights present do not
        // sum to 100 or the enterprise weight is outside 0 to 100.
        validateEvaluationWeights(configs);
        boolean weightChanged = isWeightConfigChanged(configs);
        boolean enterpriseWeightChanged = isEnterpriseWeightChanged(configs);
        boolean courseBeginConfigChanged = isCourseBeginConfigChanged(configs);
        boolean courseEndConfigChanged = isCourseEndConfigChanged(configs);

        Map<String, Object> result = new HashMap<>();

        // 分离需要变化检测的配置和直接更新的配置
        Map<String, Object> changeDetectionConfigs = new HashMap<>();
        Map<String, Object> directUpdateConfigs = new HashMap<>();

        // The split decides only which loop saves a key and what is logged; both loops save
        // through updateSystemConfig and add the converted value to result.
        for (Map.Entry<String, Object> entry : configs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 需要变化检测的配置（权重、消息配置）
            if (isChangeDetectionRequired(key)) {
                changeDetectionConfigs.put(key, value);
            } else {
                // 直接更新的配置（时间配置、其他配置）
                directUpdateConfigs.put(key, value);
            }
        }

        // 1. 处理需要变化检测的配置
        for (Map.Entry<String, Object> entry : changeDetectionConfigs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 转换配置值为字符串
            String stringValue = value != null ? value.toString() : null;

            // 更新系统配置
            updateSystemConfig(key, stringValue);

            // 添加到响应结果 - 根据配置类型进行类型转换
            Object convertedValue = convertConfigValue(key, stringValue);
            result.put(key, convertedValue);
        }

        // 2. 直接更新时间配置和其他配置（不进行变化检测）
        for (Map.Entry<String, Object> entry : directUpdateConfigs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 转换配置值为字符串
            String stringValue = value != null ? value.toString() : null;

            // 更新系统配置（无论值是否变化都保存）
            updateSystemConfig(key, stringValue);
            logger.info("直接更新配置: {} = {}", key, stringValue);

            // 添加到响应结果 - 根据配置类型进行类型转换
            Object convertedValue = convertConfigValue(key, stringValue);
            result.put(key, convertedValue);
        }

        logger.info("系统配置修改完成");

        // 触发相关任务重新调度
        if (weightChanged) {
            // Runs the summary recalculation followed by both ranking recalculations.
            recalculateAllCoursesWithLock();
        }
        if (enterpriseWeightChanged && !weightChanged) {
            recalculateCollegeScoreScheduleOnly();
        }
        // This branch and the combined one below never both run, so begin tasks are rescheduled at
        // most once per call, after the end tasks when both settings changed.
        if (courseBeginConfigChanged && !courseEndConfigChanged) {
            rescheduleCourseBeginTasks();
        }
        if (courseEndConfigChanged) {
            // End tasks read the request map, so they see the new values directly; begin tasks
            // read the stored value, which by this point already holds the request's value.
            rescheduleCourseEndTasks(configs); // 传递configs参数
        }
        // 如果课程开始提醒配置也变化了，需要重新调度
        if (courseBeginConfigChanged && courseEndConfigChanged) {
            rescheduleCourseBeginTasks();
        }

        return ApiResponseVO.success();
    }

    /**
     * 检查权重配置是否发生变化
     */
    private boolean isWeightConfigChanged(Map<String, Object> configs) {
        // Stops at the first changed key with the evaluation.weight. prefix; the enterprise weight
        // key has that prefix too, so its change alone also sets this flag.
        for (String key : configs.keySet()) {
            if (key.startsWith("evaluation.weight.")) {
                // 检查权重配置的值是否真的发生变化
                if (isWeightValueChanged(key, configs.get(key))) {
                    logger.info("检测到权重配置 {} 的值发生变化", key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查权重配置的值是否发生变化
     */
    private boolean isWeightValueChanged(String configKey, Object newValue) {
        // Compares the stored string with toString() of the new value; a missing row counts as
        // changed, and so does any lookup error. The comparison is textual: 30 sent as a number
        // matches a stored "30", but "30.0" would not.
        try {
            // 从数据库获取当前配置值
            String currentValue = systemConfigMapper.getConfigValue(configKey);
            String newValueStr = newValue != null ? newValue.toString() : null;

            // 如果当前值为null（配置不存在），则认为是新增配置
            if (currentValue == null) {
                logger.info("权重配置 {} 在数据库中不存在，认为是新增配置", configKey);
                return true;
            }

            // 比较值是否发生变化
            boolean changed = !currentValue.equals(newValueStr);
            if (changed) {
                logger.info("权重配置 {} 值发生变化: {} -> {}", configKey, currentValue, newValueStr);
            } else {
                logger.info("权重配置 {} 值未发生变化: {}", configKey, currentValue);
            }

            return changed;
        } catch (Exception e) {
            logger.error("检查权重配置 {} 值变更时发生错误", configKey, e);
            // 出错时保守处理，认为配置发生了变化
            return true;
        }
    }

    /**
     * 检查消息配置是否发生变化
     */
    private boolean isMessageConfigChanged(Map<String, Object> configs) {
        for (String key : configs.keySet()) {
            if (key.equals("message.student.course_begin") ||
                key.equals("message.student.course_end") ||
                key.equals("time.message.course_end")) {
                // 检查消息配置的值是否真的发生变化
                if (isMessageValueChanged(key, configs.get(key))) {
                    logger.info("检测到消息配置 {} 的值发生变化", key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查校企协同负责人权重是否发生变化
     */
    private boolean isEnterpriseWeightChanged(Map<String, Object> configs) {
        // Same textual comparison, limited to the enterprise weight key and only when the request
        // contains it.
        return configs.containsKey("evaluation.weight.enterprise") &&
               isWeightValueChanged("evaluation.weight.enterprise", configs.get("evaluation.weight.enterprise"));
    }

    /**
     * 检查配置是否需要变化检测
     * 权重配置和消息配置需要变化检测，时间配置直接保存
     */
    private boolean isChangeDetectionRequired(String configKey) {
        // 权重配置需要变化检测
        if (configKey.startsWith("evaluation.weight.")) {
            // Weight keys and the three course message keys form the change-detection group; every
            // other key goes to the direct group.
            return true;
        }

        // 消息配置需要变化检测
        if (configKey.equals("message.student.course_begin") ||
            configKey.equals("message.student.course_end") ||
            configKey.equals("time.message.course_end")) {
            return true;
        }

        // 其他配置（包括时间配置）直接保存，不需要变化检测
        return false;
    }

    /**
     * 更新系统配置（直接保存，不进行变化检测）
     */
    private void updateSystemConfig(String key, String stringValue) {
        // 检查配置是否存在
        SystemConfigDAO existingConfig = systemConfigMapper.selectByConfigKey(key);
        // Upsert by key: an existing row is overwritten even when the value is the same, and an
        // unknown key is inserted with a generic description, so any key sent by a client becomes
        // a row.
        if (existingConfig != null) {
            // 更新现有配置（无论值是否变化都更新）
            systemConfigMapper.updateByConfigKey(key, stringValue);
            logger.info("更新配置: {} = {}", key, stringValue);
        } else {
            // 创建新配置
            SystemConfigDAO newConfig = new SystemConfigDAO();
            newConfig.setConfigKey(key);
            newConfig.setConfigValue(stringValue);
            newConfig.setDescription("系统配置项");
            systemConfigMapper.insert(newConfig);
            logger.info("创建新配置: {} = {}", key, stringValue);
        }
    }

    /**
     * 检查课程开始提醒配置是否发生变化
     */
    private boolean isCourseBeginConfigChanged(Map<String, Object> configs) {
        // True only when the request contains the begin flag and its text differs from the stored
        // value.
        return configs.containsKey("message.student.course_begin") &&
               isMessageValueChanged("message.student.course_begin", configs.get("message.student.course_begin"));
    }

    /**
     * 检查课程结束提醒配置是否发生变化
     */
    private boolean isCourseEndConfigChanged(Map<String, Object> configs) {
        // True when either the end-reminder flag or the advance-days value in the request differs
        // from what is stored.
        return (configs.containsKey("message.student.course_end") &&
                isMessageValueChanged("message.student.course_end", configs.get("message.student.course_end"))) ||
               (configs.containsKey("time.message.course_end") &&
                isMessageValueChanged("time.message.course_end", configs.get("time.message.course_end")));
    }

    /**
     * 检查消息配置的值是否发生变化
     */
    private boolean isMessageValueChanged(String configKey, Object newValue) {
        // Same textual comparison as for weights; a boolean true arrives as "true", so a stored
        // value differing only in case counts as changed.
        try {
            // 从数据库获取当前配置值
            String currentValue = systemConfigMapper.getConfigValue(configKey);
            String newValueStr = newValue != null ? newValue.toString() : null;

            // 如果当前值为null（配置不存在），则认为是新增配置
            if (currentValue == null) {
                logger.info("消息配置 {} 在数据库中不存在，认为是新增配置", configKey);
                return true;
            }

            // 比较值是否发生变化
            boolean changed = !currentValue.equals(newValueStr);
            if (changed) {
                logger.info("消息配置 {} 值发生变化: {} -> {}", configKey, currentValue, newValueStr);
            } else {
                logger.info("消息配置 {} 值未发生变化: {}", configKey, currentValue);
            }

            return changed;
        } catch (Exception e) {
            logger.error("检查消息配置 {} 值变更时发生错误", configKey, e);
            // 出错时保守处理，认为配置发生了变化
            return true;
        }
    }

    /**
     * 重新调度消息任务
     */
    private void rescheduleMessageTasks() {
        logger.info("检测到消息配置变更，开始智能调度消息任务");

        try {
            // 获取当前学期的课程
            List<CourseDAO> courses = getCurrentSemesterCourses();
            logger.info("找到 {} 门当前学期课程", courses.size());

            // 获取当前消息配置状态
            String courseBeginEnabled = systemConfigMapper.getConfigValue("message.student.course_begin");
            String courseEndEnabled = systemConfigMapper.getConfigValue("message.student.course_end");
            String courseEndAdvanceDays = systemConfigMapper.getConfigValue("time.message.course_end");

            logger.info("当前消息配置状态 - 课程开始提醒: {}, 课程结束提醒: {}, 提前天数: {}",
                       courseBeginEnabled, courseEndEnabled, courseEndAdvanceDays);

            int scheduledCount = 0;
            int cancelledCount = 0;
            int rescheduledCount = 0;

            for (CourseDAO course : courses) {
                // 处理课程开始提醒
                if ("true".equalsIgnoreCase(courseBeginEnabled) && course.getEvaluationStartTime() != null) {
                    // 创建评教开始提醒任务
                    EvaluationNotificationDTO notification = EvaluationNotificationDTO.builder()
                            .courseId(course.getId())
                            .courseName(course.getCourseName())
                            .className(course.getClassName())
                            .startTime(course.getEvaluationStartTime())
                            .endTime(course.getEvaluationEndTime())
                            .notificationType("EVALUATION")
                            .build();

                    scheduledTaskManager.scheduleStartNotificationTask(notification);
                    scheduledCount++;
                    logger.info("为课程 {} 创建评教开始提醒任务", course.getId());
                } else {
                    // 取消课程开始提醒任务
                    scheduledTaskManager.cancelStartNotificationTask(course.getId());
                    cancelledCount++;
                    logger.info("取消课程 {} 的评教开始提醒任务", course.getId());
                }

                // 处理课程结束提醒 - 重新创建逻辑，使用新的提前天数配置
                if ("true".equalsIgnoreCase(courseEndEnabled) && course.getEvaluationEndTime() != null) {
                    // 创建评教结束提醒任务
                    EvaluationNotificationDTO notification = EvaluationNotificationDTO.builder()
                            .courseId(course.getId())
                            .courseName(course.getCourseName())
                            .className(course.getClassName())
                            .startTime(course.getEvaluationStartTime())
                            .endTime(course.getEvaluationEndTime())
                            .notificationType("EVALUATION")
                            .build();

                    scheduledTaskManager.scheduleEndNotificationTask(notification);
                    scheduledCount++;
                    rescheduledCount++;
                    logger.info("为课程 {} 重新创建评教结束提醒任务（使用新的提前天数: {}）", course.getId(), courseEndAdvanceDays);
                } else {
                    // 取消课程结束提醒任务
                    scheduledTaskManager.cancelEndNotificationTask(course.getId());
                    cancelledCount++;
                    logger.info("取消课程 {} 的评教结束提醒任务", course.getId());
                }
            }

            logger.info("消息任务智能调度完成 - 创建: {} 个任务, 取消: {} 个任务, 重新调度: {} 个任务",
                       scheduledCount, cancelledCount, rescheduledCount);

        } catch (Exception e) {
            logger.error("智能调度消息任务失败", e);
            throw new RuntimeException("智能调度消息任务失败: " + e.getMessage(), e);
        }
    }

    /**
     * 重新调度课程开始提醒任务
     */
    private void rescheduleCourseBeginTasks() {
        // Reads the stored enable flag and walks the current semester's courses. With the flag
        // "true" in any case, every course with a start time gets a start reminder scheduled;
        // otherwise courses with a start time have theirs cancelled, and courses without one are
        // only counted as skipped. Any failure is wrapped in RuntimeException.
        logger.info("检测到课程开始提醒配置变更，开始调度课程开始提醒任务");

        try {
            // 获取当前学期的课程
            List<CourseDAO> courses = getCurrentSemesterCourses();
            logger.info("找到 {} 门当前学期课程", courses.size());

            // 获取当前课程开始提醒配置
            String courseBeginEnabled = systemConfigMapper.getConfigValue("message.student.course_begin");
            logger.info("当前课程开始提醒配置状态: {}", courseBeginEnabled);

            int scheduledCount = 0;
            int cancelledCount = 0;
            int skippedCount = 0;
            int totalCourses = courses.size();

            logger.info("开始处理课程开始提醒任务，共 {} 门课程", totalCourses);

            for (CourseDAO course : courses) {
                logger.debug("处理课程: ID={}, 名称={}, 评教开始时间={}",
                           course.getId(), course.getCourseName(), course.getEvaluationStartTime());

                // The flag is compared case-insensitively, so "TRUE" also enables; null or any
                // other text disables.
                if ("true".equalsIgnoreCase(courseBeginEnabled) && course.getEvaluationStartTime() != null) {
                    // 创建课程评教开始提醒任务
                    EvaluationNotificationDTO notification = EvaluationNotificationDTO.builder()
                            .courseId(course.getId())
                            .courseName(course.getCourseName())
                            .className(course.getClassName())
                            .startTime(course.getEvaluationStartTime())
                            .endTime(course.getEvaluationEndTime())
                            .notificationType("EVALUATION")
                            .build();

                    scheduledTaskManager.scheduleStartNotificationTask(notification);
                    scheduledCount++;
                    logger.info("✅ 为课程 {} ({}) 创建评教开始提醒任务", course.getId(), course.getCourseName());
                } else {
                    // Courses without a start time are counted and left alone whatever the flag
                    // says; getCurrentSemesterCourses keeps them because they have an end time.
                    if (course.getEvaluationStartTime() == null) {
                        skippedCount++;
                        logger.info("⏭️ 课程 {} ({}) 没有评教开始时间，跳过调度", course.getId(), course.getCourseName());
                    } else {
                        // 取消课程开始提醒任务
                        scheduledTaskManager.cancelStartNotificationTask(course.getId());
                        cancelledCount++;
                        logger.info("❌ 取消课程 {} ({}) 的评教开始提醒任务", course.getId(), course.getCourseName());
                    }
                }
            }

            logger.info("🎯 课程开始提醒任务调度完成 - 总计: {} 门课程, 创建: {} 个任务, 取消: {} 个任务, 跳过: {} 个课程",
                       totalCourses, scheduledCount, cancelledCount, skippedCount);

            if (scheduledCount > 0) {
                logger.info("📋 成功添加了 {} 个课程开始提醒任务", scheduledCount);
            }
            if (cancelledCount > 0) {
                logger.info("🗑️ 成功取消了 {} 个课程开始提醒任务", cancelledCount);
            }
            if (skippedCount > 0) {
                logger.info("⏭️ 跳过了 {} 个没有评教开始时间的课程", skippedCount);
            }

        } catch (Exception e) {
            logger.error("调度课程开始提醒任务失败", e);
            // The cause is kept inside the wrapper; modifySystemConfigs has already written the
            // configuration rows by the time this runs.
            throw new RuntimeException("调度课程开始提醒任务失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 重新调度课程结束任务
     * 当课程结束提醒配置发生变化时调用
     */
    private void rescheduleCourseEndTasks(Map<String, Object> configs) {
        // Prefers the request's values over stored ones for both the enable flag and the advance
        // days; Objects.toString turns a null request value into null, which disables. The advance
        // days are only logged here, since the task manager receives the course's start and end
        // times.
        logger.info("检测到课程结束提醒配置变更，开始调度课程结束提醒任务");
        
        try {
            // 获取当前学期的所有课程
            List<CourseDAO> courses = getCurrentSemesterCourses();
            
            logger.info("找到 {} 门当前学期课程", courses.size());
            
            // 动态获取最新的配置值（优先使用请求中的值）
            String courseEndEnabled;
            // containsKey rather than a null test, so a key sent with a null value still overrides
            // the stored one and turns the reminders off.
            if (configs.containsKey("message.student.course_end")) {
                // 优先使用请求中的新值
                courseEndEnabled = Objects.toString(configs.get("message.student.course_end"), null);
                logger.info("使用请求中的message.student.course_end值: {}", courseEndEnabled);
            } else {
                // 如果请求中没有，从数据库查询
                courseEndEnabled = systemConfigMapper.getConfigValue("message.student.course_end");
                logger.info("从数据库查询message.student.course_end值: {}", courseEndEnabled);
            }
            
            String courseEndAdvanceDays;
            if (configs.containsKey("time.message.course_end")) {
                // 优先使用请求中的新值
                courseEndAdvanceDays = Objects.toString(configs.get("time.message.course_end"), null);
                logger.info("使用请求中的time.message.course_end值: {}", courseEndAdvanceDays);
            } else {
                // 如果请求中没有，从数据库查询
                courseEndAdvanceDays = systemConfigMapper.getConfigValue("time.message.course_end");
                logger.info("从数据库查询time.message.course_end值: {}", courseEndAdvanceDays);
            }
            
            logger.info("当前课程结束提醒配置状态 - 启用: {}, 提前天数: {}", 
                       courseEndEnabled, courseEndAdvanceDays);
            
            int scheduledCount = 0;
            int cancelledCount = 0;
            int rescheduledCount = 0;
            int skippedCount = 0;
            int totalCourses = courses.size();
            
            logger.info("开始处理课程结束提醒任务，共 {} 门课程", totalCourses);
            
            for (CourseDAO course : courses) {
                logger.debug("处理课程: ID={}, 名称={}, 评教结束时间={}", 
                           course.getId(), course.getCourseName(), course.getEvaluationEndTime());
                
                // 如果启用了课程结束提醒且课程有评教结束时间，则重新创建任务
                if ("true".equalsIgnoreCase(courseEndEnabled) && course.getEvaluationEndTime() != null) {
                    // 为这个课程创建课程结束提醒任务
                    EvaluationNotificationDTO notification = EvaluationNotificationDTO.builder()
                        .courseId(course.getId())
                        .courseName(course.getCourseName())
                        .className(course.getClassName())
                        .startTime(course.getEvaluationStartTime())
                        .endTime(course.getEvaluationEndTime())
                        .notificationType("EVALUATION")
                        .build();
                    
                    // 重新调度该课程的结束提醒任务
                    scheduledTaskManager.scheduleEndNotificationTask(notification);
                    scheduledCount++;
                    rescheduledCount++;
                    
                    logger.info("✅ 为课程 {} ({}) 重新创建评教结束提醒任务（使用新的提前天数: {}）", 
                               course.getId(), course.getCourseName(), courseEndAdvanceDays);
                } else {
                    // 课程没有评教结束时间则跳过，否则（功能被禁用）取消任务
                    if (course.getEvaluationEndTime() == null) {
                        skippedCount++;
                        logger.info("⏭️ 课程 {} ({}) 没有评教结束时间，跳过调度", 
                                   course.getId(), course.getCourseName());
                    } else {
                        // Cancelled only for courses that have an end time; a course without one
                        // is counted as skipped and no cancel call is made.
                        scheduledTaskManager.cancelEndNotificationTask(course.getId());
                        cancelledCount++;
                        logger.info("❌ 取消课程 {} ({}) 的评教结束提醒任务", 
                                   course.getId(), course.getCourseName());
                    }
                }
            }
            
            logger.info("🎯 课程结束提醒任务调度完成 - 总计: {} 门课程, 创建: {} 个任务, 取消: {} 个任务, 重新调度: {} 个任务, 跳过: {} 个课程", 
                       totalCourses, scheduledCount, cancelledCount, rescheduledCount, skippedCount);
            
            if (scheduledCount > 0) {
                logger.info("📋 成功添加了 {} 个课程结束提醒任务", scheduledCount);
            }
            if (cancelledCount > 0) {
                logger.info("🗑️ 成功取消了 {} 个课程结束提醒任务", cancelledCount);
            }
            if (rescheduledCount > 0) {
                logger.info("🔄 成功重新调度了 {} 个课程结束提醒任务", rescheduledCount);
            }
            if (skippedCount > 0) {
                logger.info("⏭️ 跳过了 {} 个没有评教结束时间的课程", skippedCount);
            }
            
        } catch (Exception e) {
            logger.error("调度课程结束提醒任务失败", e);
            throw new RuntimeException("调度课程结束提醒任务失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 检查学生是否已完成所有教师的评教
     */
    private boolean hasCompletedEvaluation(Long studentId, Long courseId) {
        try {
            // 获取课程的所有教师
            List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(courseId);
            
            if (assignments == null || assignments.isEmpty()) {
                // 如果课程没有教师，认为已完成评教
                logger.debug("课程 {} 没有教师，学生 {} 无需评教", courseId, studentId);
                return true;
            }
            
            // 检查是否所有教师都已评教
            for (CourseTeacherAssignmentDAO assignment : assignments) {
                Long teacherId = assignment.getTeacherUserId();
                
                // 检查学生是否已评教该教师
                int count = evaluationRecordSchoolMapper.countByCourseTeacherEvaluator(courseId, teacherId, studentId);
                if (count == 0) {
                    logger.debug("学生 {} 对课程 {} 的教师 {} 尚未完成评教", studentId, courseId, teacherId);
                    return false; // 有任何一个教师未评教就返回false
                }
            }
            
            logger.debug("学生 {} 对课程 {} 的所有教师都已完成评教", studentId, courseId);
            return true; // 所有教师都已评教
            
        } catch (Exception e) {
            logger.error("检查学生 {} 对课程 {} 的评教完成状态失败", studentId, courseId, e);
            return false; // 出错时保守处理，假设未完成评教
        }
    }
    
    /**
     * 获取当前学期的所有课程
     */
    private List<CourseDAO> getCurrentSemesterCourses() {
        // Passes today's date as an ISO yyyy-MM-dd string to the mapper; no current semester gives
        // an empty list. Courses with neither evaluation time are dropped, while one time is
        // enough to keep a course. Any exception becomes an empty list, so callers cannot tell a
        // failure from a semester without courses.
        try {
            // 获取当前日期对应的学期ID
            String currentDate = LocalDate.now().toString();
            Long currentSemesterId = academicSemestersMapper.selectCurrentSemesterId(currentDate);
            
            if (currentSemesterId == null) {
                logger.warn("当前不在任何学期内，无法获取课程列表");
                return new ArrayList<>();
            }
            
            logger.debug("当前学期ID: {}", currentSemesterId);
            
            // 查询当前学期的课程
            List<CourseDAO> courses = courseMapper.selectBySemesterId(currentSemesterId);
            if (courses == null) {
                logger.warn("查询当前学期课程失败，返回空列表");
                return new ArrayList<>();
            }
            
            logger.debug("查询到当前学期课程: {} 门", courses.size());
            
            // 过滤有评教时间的课程
            List<CourseDAO> validCourses = new ArrayList<>();
            for (CourseDAO course : courses) {
                // 检查课程是否有评教时间
                if (course.getEvaluationStartTime() == null && course.getEvaluationEndTime() == null) {
                    logger.debug("跳过课程: ID={}, 名称={} (没有评教时间)", 
                               course.getId(), course.getCourseName());
                    continue;
                }
                
                // Kept courses may still lack one of the two times, so the schedulers test each
                // time separately.
                validCourses.add(course);
                logger.debug("有效课程: ID={}, 名称={}, 开始时间={}, 结束时间={}", 
                           course.getId(), course.getCourseName(),
                           course.getEvaluationStartTime(), course.getEvaluationEndTime());
            }
            
            logger.info("当前学期有效课程: {} 门 (总课程: {} 门)", 
                       validCourses.size(), courses.size());
            return validCourses;
            
        } catch (Exception e) {
            logger.error("获取当前学期课程失败", e);
            // Returning an empty list instead of throwing makes every recalculation and reschedule
            // caller treat a lookup failure as no work to do.
            return new ArrayList<>(); // 返回空列表而不是抛出异常
        }
    }
    
    /**
     * 重新计算所有课程的评教得分
     * 按照以下顺序执行：
     * 1. 重新计算所有课程的评教汇总数据
     * 2. 重新计算course_evaluation_summary表的数据
     * 3. 重新计算teacher_score_schedule表
     * 4. 重新计算college_score_schedule表
     */
    private void recalculateAllCoursesWithLock() {
        // Runs the four steps in order and the first failure aborts the rest, wrapped in
        // RuntimeException. Steps three and four both delegate to
        // scoreScheduleService.updateScoreSchedules.
        logger.info("检测到权重配置变更，准备重新计算所有课程的评教得分");
        
        try {
            logger.info("开始完整的重新计算流程");
            
            // 步骤1：重新计算所有课程的评教汇总数据
            logger.info("步骤1: 重新计算所有课程的评教汇总数据");
            evaluationSummaryCacheService.recalculateAllCoursesSummary();
            
            // 步骤2：再次确认course_evaluation_summary表的数据
            logger.info("步骤2: 再次确认course_evaluation_summary表数据");
            recalculateCourseEvaluationSummary();
            
            // 步骤3：重新计算teacher_score_schedule表
            logger.info("步骤3: 重新计算teacher_score_schedule表");
            recalculateTeacherScoreSchedule();
            
            // 步骤4：重新计算college_score_schedule表
            logger.info("步骤4: 重新计算college_score_schedule表");
            recalculateCollegeScoreSchedule();
            
            logger.info("完整的重新计算流程完成");
            
        } catch (Exception e) {
            logger.error("重新计算评教得分失败", e);
            throw new RuntimeException("重新计算评教得分失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 只重新计算学院排名（当企业权重发生变更时调用）
     */
    private void recalculateCollegeScoreScheduleOnly() {
        logger.info("检测到企业权重配置变更，只重新计算学院排名");
        
        try {
            logger.info("开始重新计算学院排名");
            
            // 只重新计算college_score_schedule表
            logger.info("重新计算college_score_schedule表（使用新的企业权重）");
            recalculateCollegeScoreSchedule();
            
            logger.info("学院排名重新计算完成");
            
        } catch (Exception e) {
            logger.error("重新计算学院排名失败", e);
            throw new RuntimeException("重新计算学院排名失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 重新计算course_evaluation_summary表
     * 更新course_evaluation_summary表中的所有数据
     */
    private void recalculateCourseEvaluationSummary() {
        // For each current-semester course, every assigned teacher's summary is recomputed with
        // the course's own semester id. A failure on one course is logged and counted, and the
        // loop continues.
        logger.info("开始重新计算course_evaluation_summary表");
        
        try {
            // 获取当前学期的所有课程
            List<CourseDAO> courses = getCurrentSemesterCourses();
            logger.info("找到 {} 门当前学期课程，开始重新计算评教汇总数据", courses.size());
            
            int processedCount = 0;
            int errorCount = 0;
            
            // 为每个课程和教师重新计算汇总数据
            for (CourseDAO course : courses) {
                try {
                    // 获取该课程的所有教师
                    List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(course.getId());
                    
                    if (assignments != null && !assignments.isEmpty()) {
                        for (CourseTeacherAssignmentDAO assignment : assignments) {
                            Long teacherId = assignment.getTeacherUserId();
                            // 重新计算并更新该课程教师的汇总数据
                            evaluationSummaryCacheService.updateEvaluationSummary(
                                course.getId(),
                                teacherId,
                                course.getSemesterId()
                            );
                            logger.debug("已重新计算课程 {} 教师 {} 的评教汇总数据（已直接更新到MySQL）", 
                                       course.getId(), teacherId);
                        }
                        // processedCount counts courses with at least one teacher, not teacher
                        // rows.
                        processedCount++;
                    } else {
                        logger.debug("课程 {} 没有教师，跳过", course.getId());
                    }
                } catch (Exception e) {
                    // Per-course failures are contained here, unlike failures in getting the
                    // course list, which the outer catch wraps and rethrows.
                    errorCount++;
                    logger.error("重新计算课程 {} 的评教汇总数据失败", course.getId(), e);
                }
            }
            
            logger.info("course_evaluation_summary表重新计算完成 - 处理课程: {}, 错误: {}", 
                       processedCount, errorCount);
            
        } catch (Exception e) {
            logger.error("重新计算course_evaluation_summary表失败", e);
            throw new RuntimeException("重新计算course_evaluation_summary表失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 重新计算teacher_score_schedule表
     * 更新教师排名数据
     */
    private void recalculateTeacherScoreSchedule() {
        // Collects the distinct teacher ids of current-semester courses only for the logged count;
        // the recalculation itself is the single argument-free call below.
        logger.info("开始重新计算teacher_score_schedule表");
        
        try {
            // 获取当前学期的所有课程和教师
            List<CourseDAO> courses = getCurrentSemesterCourses();
            Set<Long> teacherIds = new HashSet<>();
            
            for (CourseDAO course : courses) {
                List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(course.getId());
                if (assignments != null) {
                    for (CourseTeacherAssignmentDAO assignment : assignments) {
                        teacherIds.add(assignment.getTeacherUserId());
                    }
                }
            }
            
            logger.info("找到 {} 名教师，开始重新计算教师排名", teacherIds.size());
            
            int processedCount = 0;
            int errorCount = 0;
            
            // 重新计算教师排名
            try {
                // The service call is not limited to the collected teacher ids.
                scoreScheduleService.updateScoreSchedules();
                processedCount = teacherIds.size(); // 假设所有教师都被处理了
                logger.info("已重新计算所有教师的排名");
            } catch (Exception e) {
                errorCount++;
                logger.error("重新计算教师排名失败", e);
                throw e;
            }
            
            logger.info("teacher_score_schedule表重新计算完成 - 处理教师: {}, 错误: {}", 
                       processedCount, errorCount);
            
        } catch (Exception e) {
            logger.error("重新计算teacher_score_schedule表失败", e);
            throw new RuntimeException("重新计算teacher_score_schedule表失败: " + e.getMessage(), e);
        }
    }

    /**
     * 重新计算college_score_schedule表
     */
    private void recalculateCollegeScoreSchedule() {
        logger.info("\u5f00\u59cb\u91cd\u65b0\u8ba1\u7b97college_score_schedule\u8868");

        try {
            // 获取当前学期的所有课程（包含学院信息）
            List<CourseDAO> courses = getCurrentSemesterCourses();
            
            // 提取所有学院ID（去重）
            Set<Long> collegeIds = new HashSet<>();
            // College ids are gathered only for the logged count; a course with a null college id
            // adds nothing.
            for (CourseDAO course : courses) {
                if (course.getCollegeId() != null) {
                    collegeIds.add(course.getCollegeId());
                }
            }
            
            logger.info("\u627e\u5230 {} \u4e2a\u5b66\u9662\uff0c\u5f00\u59cb\u91cd\u65b0\u8ba1\u7b97\u5b66\u9662\u6392\u540d", collegeIds.size());

            // 调用ScoreScheduleService的更新方法，它会自动处理所有学院的计算
            int processedCount = 0;
            int errorCount = 0;
            
            // A failure of the service call is logged, counted and rethrown, so the outer catch
            // turns it into a RuntimeException.
            try {
                scoreScheduleService.updateScoreSchedules();
                processedCount = collegeIds.size(); // 估算处理的学院数
                logger.info("\u5df2\u91cd\u65b0\u8ba1\u7b97\u6240\u6709\u5b66\u9662\u7684\u6392\u540d");
            } catch (Exception e) {
                errorCount++;
                logger.error("\u91cd\u65b0\u8ba1\u7b97\u5b66\u9662\u6392\u540d\u5931\u8d25", e);
                throw e;
            }

            logger.info("college_score_schedule\u8868\u91cd\u65b0\u8ba1\u7b97\u5b8c\u6210 - \u5904\u7406\u5b66\u9662: {}, \u9519\u8bef: {}",
                    processedCount, errorCount);

        } catch (Exception e) {
            logger.error("\u91cd\u65b0\u8ba1\u7b97college_score_schedule\u8868\u5931\u8d25", e);
            throw new RuntimeException("\u91cd\u65b0\u8ba1\u7b97college_score_schedule\u8868\u5931\u8d25: " + e.getMessage(), e);
        }
    }

    /**
     * 学期管理方法实现
     */

    /**
     * 创建学期
     *
     * @param request 请求参数
     * @return 创建结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> createSemester(SemesterCreateRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // 校验学期名称
        if (request.getSemesterName() == null || request.getSemesterName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("\u5b66\u671f\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        // The login check comes after the request and name checks, so an anonymous call with a
        // blank name gets the parameter error rather than 401.
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }

        // 校验日期顺序
        if (request.getStartDate() == null || request.getEndDate() == null) {
            throw new IllegalRequestParameterException("\u5f00\u59cb\u65e5\u671f\u548c\u7ed3\u675f\u65e5\u671f\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // Equal start and end dates pass, so a one-day semester is allowed.
        if (request.getStartDate().isAfter(request.getEndDate())) {
            throw new IllegalRequestParameterException("\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u665a\u4e8e\u7ed3\u675f\u65e5\u671f");
        }

        // 校验时间重复性
        List<AcademicSemestersDAO> existingSemesters = academicSemestersMapper.selectAll();
        // Every stored semester is compared and shared boundary days count as overlap: a new
        // semester that starts on the day another ends is rejected.
        for (AcademicSemestersDAO semester : existingSemesters) {
            if (isDateRangeOverlap(request.getStartDate(), request.getEndDate(), semester.getStartDate(), semester.getEndDate())) {
                throw new BusinessException("\u5b66\u671f\u65f6\u95f4\u4e0e\u5df2\u6709\u5b66\u671f\u91cd\u590d");
            }
        }

        // 创建学期
        AcademicSemestersDAO semester = new AcademicSemestersDAO();
        semester.setSemesterName(request.getSemesterName());
        semester.setStartDate(request.getStartDate());
        semester.setEndDate(request.getEndDate());

        // No id is returned to the caller; the new semester is found afterwards through
        // getSemesters.
        academicSemestersMapper.insert(semester);
        return ApiResponseVO.success();
    }

    /**
     * 更新学期
     *
     * @param semesterId 学期ID
     * @param request    请求参数
     * @return 更新结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> updateSemester(Long semesterId, SemesterUpdateRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }

        // 校验学期是否存在
        AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId);
        // A missing semester gives 404 before any date handling.
        if (semester == null) {
            throw new BusinessException(404, "\u5b66\u671f\u4e0d\u5b58\u5728");
        }

        // 校验日期顺序（如果提供了日期）
        if (request.getStartDate() != null && request.getEndDate() != null) {
            // Order and overlap are checked only when both dates are sent. Sending just one date
            // skips both checks, and the stored value of the other date is kept as it is.
            if (request.getStartDate().isAfter(request.getEndDate())) {
                throw new IllegalRequestParameterException("\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u665a\u4e8e\u7ed3\u675f\u65e5\u671f");
            }

            // 校验时间重复性（排除自身）
            List<AcademicSemestersDAO> existingSemesters = academicSemestersMapper.selectAll();
            for (AcademicSemestersDAO existingSemester : existingSemesters) {
                // The semester being updated is skipped by id, so moving it within or across its
                // own old range is allowed. This overlap error is an
                // IllegalRequestParameterException, where createSemester uses BusinessException.
                if (!existingSemester.getId().equals(semesterId) &&
                        isDateRangeOverlap(request.getStartDate(), request.getEndDate(),
                                existingSemester.getStartDate(), existingSemester.getEndDate())) {
                    throw new IllegalRequestParameterException("\u5b66\u671f\u65f6\u95f4\u4e0e\u5df2\u6709\u5b66\u671f\u91cd\u590d");
                }
            }
        }

        // 更新学期信息
        if (request.getSemesterName() != null && !request.getSemesterName().trim().isEmpty()) {
            // The name is replaced only by a non-blank value, so a name can be changed but not
            // cleared.
            semester.setSemesterName(request.getSemesterName());
        }
        if (request.getStartDate() != null) {
            semester.setStartDate(request.getStartDate());
        }
        if (request.getEndDate() != null) {
            semester.setEndDate(request.getEndDate());
        }

        // The provided fields are merged onto the loaded row and the whole entity is passed to
        // update.
        academicSemestersMapper.update(semester);
        return ApiResponseVO.success();
    }

    /**
     * 删除学期
     *
     * @param semesterId 学期ID
     * @return 删除结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> deleteSemester(Long semesterId) {
        // 参数校验
        if (semesterId == null) {
            throw new IllegalRequestParameterException("\u5b66\u671fID\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }

        // 校验学期是否存在
        AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId);
        if (semester == null) {
            throw new BusinessException(404, "\u5b66\u671f\u4e0d\u5b58\u5728");
        }

        // 校验当前时间是否在学期时间范围内（使用LocalDate比较，不需要考虑时分秒）
        LocalDate now = LocalDate.now();
        // Deletion is refused while today lies within the semester, boundary days included; past
        // and future semesters can be deleted.
        if (!now.isBefore(semester.getStartDate()) && !now.isAfter(semester.getEndDate())) {
            throw new BusinessException("\u5f53\u524d\u6b63\u5728\u4f7f\u7528\u7684\u5b66\u671f\u4e0d\u5141\u8bb8\u5220\u9664");
        }

        // 删除学期
        academicSemestersMapper.delete(semesterId);
        // Only the semester row itself is deleted through this mapper call.
        return ApiResponseVO.success();
    }

    /**
     * 获取学期列表
     * <p>
     * 业务规则：
     * - 查询所有学期，按开始日期降序排列
     *
     * @return 学期列表
     */
    @Override
    public ApiResponseVO<List<SemesterResponseVO>> getSemesters() {
        // 获取所有学期
        List<AcademicSemestersDAO> semesters = academicSemestersMapper.selectAll();

        // 转换为VO并按开始日期降序排列
        List<SemesterResponseVO> result = semesters.stream()
                .sorted((s1, s2) -> s2.getStartDate().compareTo(s1.getStartDate()))
                .map(this::convertToSemesterResponseVO)
                .collect(Collectors.toList());

        // The comparator reads both start dates, so every stored semester needs a non-null start
        // date.
        return ApiResponseVO.success(result);
    }

    /**
     * 检查两个日期范围是否重叠
     *
     * @param start1 范围1开始日期
     * @param end1   范围1结束日期
     * @param start2 范围2开始日期
     * @param end2   范围2结束日期
     * @return 是否重叠（日期重叠，不判断时间是否存在重叠）
     */
    private boolean isDateRangeOverlap(LocalDate start1, LocalDate end1, LocalDate start2, LocalDate end2) {
        // 不允许任何形式的日期重叠（包括边界重叠）
        return !start1.isAfter(end2) && !end1.isBefore(start2);
    }

    /**
     * 解析时间字符串为LocalDateTime（使用1970-01-01作为日期部分）
     *
     * @param timeStr 时间字符串，格式：HH:mm:ss
     * @return LocalDateTime对象
     */
    private LocalDateTime parseTimeToDateTime(String timeStr) {
        // LocalTime.parse accepts ISO local time, so both HH:mm and HH:mm:ss parse, and anything
        // else throws DateTimeParseException. Example: 08:30 is stored as 08:30:00 on the fixed
        // placeholder day.
        LocalTime time = LocalTime.parse(timeStr);
        return LocalDateTime.of(LocalDate.of(1970, 1, 1), time);
    }
    
    /**
     * 作息表管理方法实现
     */
    
    /**
     * 获取作息表列表
     * 
     * 业务规则：
     * - 查询所有作息表，按作息表名称分组
     * - 有校区正在使用该作息表时为激活状态
     * - 返回作息表下所有的时间段
     * 
     * @return 作息表列表
     */
    @Override
    public ApiResponseVO<List<ScheduleResponseVO>> getSchedules() {
        // 1. 获取所有不重复的作息表名称
        List<String> scheduleNames = timeScheduleMapper.selectAllScheduleNames();
        
        // 2. 获取所有校区的active_schedule_id
        List<CampusDAO> campuses = campusMapper.selectAll();
        // 创建校区ID到作息表名称的映射（用于检查作息表是否被激活）
        Map<Long, String> campusScheduleMap = new HashMap<>(); // campusId -> scheduleName
        // 创建作息表名称到校区名称列表的映射（一个作息表名称可以对应多个校区名称）
        Map<String, List<String>> scheduleCampusMap = new HashMap<>(); // scheduleName -> campusNames列表
        // Each campus's active id is resolved to a schedule name with one select per campus; a
        // campus pointing at a row that no longer exists is treated as having no schedule.
        for (CampusDAO campus : campuses) {
            if (campus.getActiveSchedulesId() != null) {
                TimeScheduleDAO schedule = timeScheduleMapper.selectById(campus.getActiveSchedulesId());
                if (schedule != null) {
                    String scheduleName = schedule.getScheduleName();
                    campusScheduleMap.put(campus.getId(), scheduleName);
                    if (campus.getCampusName() != null) {
                        // One schedule can be active on several campuses, so campus names are
                        // collected per schedule name; campuses without a name still count for the
                        // status.
                        scheduleCampusMap.computeIfAbsent(scheduleName, k -> new ArrayList<>())
                                       .add(campus.getCampusName());
                    }
                }
            }
        }
        
        // 3. 构建返回列表
        List<ScheduleResponseVO> schedules = new ArrayList<>();
        
        // One query per schedule name loads its sessions. Session times are formatted with their
        // stored date part, so clients get full date-time strings carrying the placeholder day.
        for (String scheduleName : scheduleNames) {
            // 查询该作息表的所有时间段
            List<TimeScheduleDAO> sessions = timeScheduleMapper.selectByScheduleName(scheduleName);
            
            // 构建时间段列表
            List<ScheduleResponseVO.SessionInfo> sessionInfos = sessions.stream()
                    .map(session -> ScheduleResponseVO.SessionInfo.builder()
                            .sessionNum(session.getSessionNum())  // Integer类型，直接使用
                            .startTime(session.getStartTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                            .endTime(session.getEndTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                            .build())
                    .collect(Collectors.toList());
            
            // 判断状态：如果有校区使用了这个作息表，就是激活状态
            boolean isActive = campusScheduleMap.containsValue(scheduleName);
            
            // 获取使用该作息表的校区名称列表
            List<String> campusNames = scheduleCampusMap.getOrDefault(scheduleName, new ArrayList<>());
            
            // 构建作息表信息（以第一个时间段的ID作为作息表ID）
            ScheduleResponseVO schedule = ScheduleResponseVO.builder()
                    .scheduleId(sessions.isEmpty() ? null : sessions.get(0).getId().intValue())
                    .scheduleName(scheduleName)
                    .status(isActive)
                    .campusName(campusNames)
                    .sessions(sessionInfos)
                    .build();
            
            // The exposed scheduleId is the id of the first session row returned, narrowed to int;
            // every row of a schedule resolves to the same name, so any of them works for update,
            // delete and activate.
            schedules.add(schedule);
        }
        
        return ApiResponseVO.success(schedules);
    }
    
    /**
     * 创建作息表
     * 
     * 业务规则：
     * - 验证表名不重复
     * - 创建成功后不自动激活（需要管理员手动激活）
     * 
     * @param request 创建请求
     * @return 创建结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> createSchedule(ScheduleCreateRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }
        
        // 验证作息表名称
        if (request.getScheduleName() == null || request.getScheduleName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("\u4f5c\u606f\u8868\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 验证时间段列表
        if (request.getTimeSlots() == null || request.getTimeSlots().isEmpty()) {
            throw new IllegalRequestParameterException("\u65f6\u95f4\u6bb5\u5217\u8868\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 验证表名不重复
        List<TimeScheduleDAO> existingSchedules = timeScheduleMapper.selectByScheduleName(request.getScheduleName());
        // Uniqueness is tested on the exact untrimmed name, so a name differing only by
        // surrounding spaces counts as new.
        if (!existingSchedules.isEmpty()) {
            throw new BusinessException("\u4f5c\u606f\u8868\u540d\u79f0\u5df2\u5b58\u5728");
        }
        
        // 创建作息表（一次性插入所有节次）
        for (ScheduleCreateRequest.TimeSlot slot : request.getTimeSlots()) {
            TimeScheduleDAO schedule = new TimeScheduleDAO();
            schedule.setScheduleName(request.getScheduleName());
            schedule.setSessionNum(slot.getSessionNumber());  // Integer类型，直接使用
            // 使用1970-01-01作为日期部分，只存储时分秒
            schedule.setStartTime(parseTimeToDateTime(slot.getStartTime()));
            schedule.setEndTime(parseTimeToDateTime(slot.getEndTime()));
            
            // One insert per slot. A bad time string throws DateTimeParseException partway
            // through; it is unchecked, so @Transactional rolls back the rows already inserted.
            timeScheduleMapper.insert(schedule);
        }
        
        return ApiResponseVO.success();
    }
    
    /**
     * 更新作息表
     * 
     * 业务规则：
     * - 一次性提交所有时间段修改
     * - 可选修改表名，新表名不能与已有表名重复
     * - 验证节次不重复
     * 
     * @param scheduleId 作息表ID
     * @param request 更新请求
     * @return 更新结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> updateSchedule(Long scheduleId, ScheduleUpdateRequest request) {
        // 参数校验
        if (scheduleId == null) {
            throw new IllegalRequestParameterException("\u4f5c\u606f\u8868ID\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        if (request == null) {
            throw new IllegalRequestParameterException("\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }
        
        // 查询作息表
        TimeScheduleDAO schedule = timeScheduleMapper.selectById(scheduleId);
        if (schedule == null) {
            throw new BusinessException(404, "\u4f5c\u606f\u8868\u4e0d\u5b58\u5728");
        }
        
        // 验证时间段列表
        if (request.getTimeSlots() == null || request.getTimeSlots().isEmpty()) {
            // An empty slot list is refused, so a schedule cannot be emptied through update;
            // deleteSchedule removes it instead.
            throw new BusinessException("\u8282\u6b21\u5217\u8868\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 获取旧的作息表名称（用于查询现有时间段）
        String oldScheduleName = schedule.getScheduleName();
        
        // 确定新的作息表名称
        String targetScheduleName = oldScheduleName;
        // A null name keeps the old one; a non-null name is trimmed, must not be blank, and must
        // not already belong to another schedule.
        if (request.getScheduleName() != null) {
            String newScheduleName = request.getScheduleName().trim();
            // 如果新名称为空，抛出异常
            if (newScheduleName.isEmpty()) {
                throw new IllegalRequestParameterException("\u4f5c\u606f\u8868\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
            }
            
            // 如果新名称与旧名称不同，需要检查新名称是否已存在
            if (!newScheduleName.equals(oldScheduleName)) {
                List<TimeScheduleDAO> schedulesWithNewName = timeScheduleMapper.selectByScheduleName(newScheduleName);
                if (!schedulesWithNewName.isEmpty()) {
                    throw new BusinessException("\u4f5c\u606f\u8868\u540d\u79f0\u5df2\u5b58\u5728");
                }
                targetScheduleName = newScheduleName;
            }
        }

        // 查询该作息表的所有现有时间段（使用旧名称查询）
        List<TimeScheduleDAO> existingSessions = timeScheduleMapper.selectByScheduleName(oldScheduleName);
        Map<Integer, TimeScheduleDAO> existingSessionsMap = new HashMap<>();
        for (TimeScheduleDAO existingSession : existingSessions) {
            existingSessionsMap.put(existingSession.getSessionNum(), existingSession);
        }

        // 验证请求中的节次编号不重复，并构建新节次映射
        Map<Integer, ScheduleUpdateRequest.TimeSlot> requestSlotsMap = new HashMap<>();
        for (ScheduleUpdateRequest.TimeSlot slot : request.getTimeSlots()) {
            if (slot == null || slot.getSessionNumber() == null) {
                throw new IllegalRequestParameterException("\u8282\u6b21\u7f16\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
            }
            // put returns the previous slot stored for that number, so a repeated number is caught
            // here. Example: slots 1, 2, 2 fail on the second 2 before anything is written.
            if (requestSlotsMap.put(slot.getSessionNumber(), slot) != null) {
                throw new IllegalRequestParameterException("\u8282\u6b21\u7f16\u53f7\u91cd\u590d: " + slot.getSessionNumber());
            }
        }
        
        // 比较差异并进行增、删、改操作
        // 第一步：处理新作息表中存在的节次（更新现有或插入新的）
        for (Map.Entry<Integer, ScheduleUpdateRequest.TimeSlot> entry : requestSlotsMap.entrySet()) {
            Integer sessionNum = entry.getKey();
            ScheduleUpdateRequest.TimeSlot newSlot = entry.getValue();
            
            LocalDateTime newStartTime = parseTimeToDateTime(newSlot.getStartTime());
            LocalDateTime newEndTime = parseTimeToDateTime(newSlot.getEndTime());
            
            // remove both fetches and marks the session as handled; whatever remains in the map
            // after this loop is exactly the set of sessions missing from the request.
            TimeScheduleDAO existingSession = existingSessionsMap.remove(sessionNum);
            
            if (existingSession != null) {
                // 节次存在，检查是否需要更新
                boolean needUpdate = false;
                
                // 检查是否需要更新作息表名称
                if (!targetScheduleName.equals(existingSession.getScheduleName())) {
                    existingSession.setScheduleName(targetScheduleName);
                    needUpdate = true;
                }
                
                // 检查时间是否发生变化
                if (existingSession.getStartTime() == null 
                        || !existingSession.getStartTime().equals(newStartTime)) {
                    existingSession.setStartTime(newStartTime);
                    needUpdate = true;
                }
                if (existingSession.getEndTime() == null 
                        || !existingSession.getEndTime().equals(newEndTime)) {
                    existingSession.setEndTime(newEndTime);
                    needUpdate = true;
                }
                
                // 如果有变化，则更新
                if (needUpdate) {
                    // A row is written only when its name or one of its times differs, so
                    // unchanged sessions cost no update.
                    timeScheduleMapper.updateById(existingSession);
                }
            } else {
                // 节次不存在，插入新数据
                TimeScheduleDAO newSchedule = new TimeScheduleDAO();
                newSchedule.setScheduleName(targetScheduleName);
                newSchedule.setSessionNum(sessionNum);
                newSchedule.setStartTime(newStartTime);
                newSchedule.setEndTime(newEndTime);
                timeScheduleMapper.insert(newSchedule);
            }
        }
        
        // 第二步：删除新作息表中不存在的节次（existingSessionsMap 中剩余的数据）
        for (TimeScheduleDAO staleSession : existingSessionsMap.values()) {
            // Sessions absent from the request are deleted by id; those ids can include the
            // scheduleId the caller passed in.
            timeScheduleMapper.deleteById(staleSession.getId());
        }
        
        return ApiResponseVO.success();
    }
    
    /**
     * 删除作息表
     * 
     * 业务规则：
     * - 验证作息表是否存在
     * - 验证作息表是否被校区使用（只要状态为激活就不允许删除，即有校区使用了这个作息表）
     * - 删除作息表下的所有时间段
     * 
     * @param scheduleId 作息表ID
     * @return 删除结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> deleteSchedule(Long scheduleId) {
        // 参数校验
        if (scheduleId == null) {
            throw new IllegalRequestParameterException("\u4f5c\u606f\u8868ID\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }
        
        // 查询作息表
        TimeScheduleDAO schedule = timeScheduleMapper.selectById(scheduleId);
        if (schedule == null) {
            throw new BusinessException(404, "\u4f5c\u606f\u8868\u4e0d\u5b58\u5728");
        }
        
        // The schedule is identified by the name of the row with scheduleId, and every row sharing
        // that name is removed below.
        String scheduleName = schedule.getScheduleName();
        
        // 检查是否有校区正在使用这个作息表
        List<CampusDAO> campuses = campusMapper.selectAll();
        // In use means any campus whose active id resolves to a row with the same name, not only a
        // campus pointing at scheduleId itself.
        for (CampusDAO campus : campuses) {
            if (campus.getActiveSchedulesId() != null) {
                TimeScheduleDAO campusSchedule = timeScheduleMapper.selectById(campus.getActiveSchedulesId());
                if (campusSchedule != null && scheduleName.equals(campusSchedule.getScheduleName())) {
                    throw new BusinessException("\u8be5\u4f5c\u606f\u8868\u6b63\u5728\u88ab\u4f7f\u7528\uff0c\u65e0\u6cd5\u5220\u9664");
                }
            }
        }

        
        // 删除作息表的所有时间段
        List<TimeScheduleDAO> allSessions = timeScheduleMapper.selectByScheduleName(scheduleName);
        // One delete per session row, all in the method's transaction.
        for (TimeScheduleDAO session : allSessions) {
            timeScheduleMapper.deleteById(session.getId());
        }
        
        return ApiResponseVO.success();
    }
    
    /**
     * 激活作息表
     * 
     * 业务规则：
     * - 将指定校区的
     * {@code campuses.active_schedules_id} 更新为作息表主键ID
     * 
     * @param scheduleId 作息表ID
     * @param campusName 校区名称
     * @return 激活结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> activateSchedule(Long scheduleId, String campusName) {
        // 参数校验
        if (scheduleId == null) {
            throw new IllegalRequestParameterException("\u4f5c\u606f\u8868ID\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        if (campusName == null || campusName.trim().isEmpty()) {
            throw new IllegalRequestParameterException("\u6821\u533a\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }
        
        // 查询作息表（scheduleId是TimeScheduleDAO的id）
        TimeScheduleDAO schedule = timeScheduleMapper.selectById(scheduleId);
        if (schedule == null) {
            throw new BusinessException(404, "\u4f5c\u606f\u8868\u4e0d\u5b58\u5728");
        }
        
        // 检查校区是否存在并更新active_schedules_id
        // 如果校区不存在，抛出异常
        CampusDAO campus = campusMapper.selectByCampusName(campusName);
        // The blank check used the trimmed name, but the lookup uses the name exactly as given.
        if (campus == null) {
            throw new BusinessException(404, "\u6821\u533a\u4e0d\u5b58\u5728");
        }
        
        // 更新校区的active_schedules_id
        campus.setActiveSchedulesId(scheduleId);
        // Replaces whatever schedule the campus had before; the previous schedule's rows are left
        // unchanged.
        campusMapper.updateById(campus);

        return ApiResponseVO.success();
    }

    // ========== 私有辅助方法 ==========

    private SystemConfigResponseVO convertToSystemConfigResponseVO(SystemConfigDAO config) {
        return SystemConfigResponseVO.builder()
                .id(config.getId())
                .configKey(config.getConfigKey())
                .configValue(config.getConfigValue())
                .description(config.getDescription())
                .build();
    }

    private SemesterResponseVO convertToSemesterResponseVO(AcademicSemestersDAO semester) {
        // Dates are rendered with LocalDate.toString, giving ISO yyyy-MM-dd; both dates must be
        // non-null.
        return SemesterResponseVO.builder()
                .semesterId(semester.getId())
                .semesterName(semester.getSemesterName())
                .startDate(semester.getStartDate().toString())
                .endDate(semester.getEndDate().toString())
                .build();
    }

        /**
     * 验证评价权重配置
     * @param configs 新配置数据
     */
    private void validateEvaluationWeights(Map<String, Object> configs) {
        // 获取所有现有配置进行验证
        List<SystemConfigDAO> allConfigsList = systemConfigMapper.selectAll();
        
        // 转换为Map<String, Object>格式
        Map<String, Object> allConfigs = new HashMap<>();
        // Stored values are converted first, so weights become Integers where they parse; request
        // values then override them key by key.
        for (SystemConfigDAO config : allConfigsList) {
            Object convertedValue = convertConfigValue(config.getConfigKey(), config.getConfigValue());
            allConfigs.put(config.getConfigKey(), convertedValue);
        }
        
        // 将新配置合并到现有配置中
        Map<String, Object> finalConfigs = new HashMap<>(allConfigs);
        // The merged map is what the rules are checked against, so a request sending one weight is
        // validated together with the stored other three.
        finalConfigs.putAll(configs);

        // 验证课程评价权重（当存在任一课程评教权重配置时才执行）
        int courseWeightTotal = 0;
        int courseWeightCount = 0;
        Integer enterpriseWeight = null;
        
        String[] courseWeightKeys = {
            "evaluation.weight.student",
            "evaluation.weight.teacher", 
            "evaluation.weight.supervisor",
            "evaluation.weight.leader"
        };

        // 解析课程评教权重
        for (String key : courseWeightKeys) {
            Object value = finalConfigs.get(key);
            if (value != null) {
                try {
                    // Parsed from toString(), so an Integer 25 and a string "25" both work, while
                    // 25.0 or blank text throws.
                    int weight = Integer.parseInt(value.toString());
                    courseWeightTotal += weight;
                    courseWeightCount++;
                    logger.info("课程评教权重配置: {} = {}", key, weight);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("评价权重必须是整数: " + key + " = " + value);
                }
            }
        }

        // 如果配置了任一课程评教权重，则必须总和为100
        if (courseWeightCount > 0 && courseWeightTotal != 100) {
            // Example: stored student 40, teacher 20, supervisor 20 and leader 20 with a request
            // setting student to 50 gives 110 and is rejected; the same request must also lower
            // another weight by 10.
            throw new IllegalArgumentException(String.format("课程评教权重（学生+教师+督导+领导）之和必须为100，当前为: %d", courseWeightTotal));
        }
        
                // 验证企业评价权重
        Object enterpriseValue = finalConfigs.get("evaluation.weight.enterprise");
        if (enterpriseValue != null) {
            try {
                // The range is 0 to 100 inclusive; the range error is thrown inside the try but is
                // not a NumberFormatException, so it leaves this method unchanged.
                enterpriseWeight = Integer.parseInt(enterpriseValue.toString());
                // 企业评价权重可以在0-100之间，不需要像课程评教权重一样严格要求和为100
                if (enterpriseWeight < 0 || enterpriseWeight > 100) {
                    throw new IllegalArgumentException(String.format("企业评价权重必须在0-100之间，当前为: %d", enterpriseWeight));
                }
                logger.info("企业评价权重配置: evaluation.weight.enterprise = {}", enterpriseWeight);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("企业评价权重必须是整数: " + enterpriseValue);
            }
        }

        logger.info("权重验证通过 - 课程评教总权重: {}, 企业权重: {}", courseWeightTotal, enterpriseWeight != null ? enterpriseWeight : "未设置");
    }

    /**
     * 验证学期时间冲突
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    private void validateSemesterTimeConflict(LocalDate startDate, LocalDate endDate) {
        // 验证日期顺序：开始日期不能晚于结束日期
        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException("学期开始日期不能晚于结束日期");
        }

        // 查询所有现有学期
        java.util.List<AcademicSemestersDAO> existingSemesters = academicSemestersMapper.selectAll();
        
        // 检查时间冲突
        for (AcademicSemestersDAO existingSemester : existingSemesters) {
            LocalDate existingStart = existingSemester.getStartDate();
            LocalDate existingEnd = existingSemester.getEndDate();
            
            // 检查时间重叠
            if (isTimeOverlap(startDate, endDate, existingStart, existingEnd)) {
                throw new IllegalArgumentException(
                    String.format("学期时间与现有学期 '%s' (%s 至 %s) 冲突", 
                        existingSemester.getSemesterName(), existingStart, existingEnd));
            }
        }
        
        logger.info("学期时间验证通过: {} 至 {}", startDate, endDate);
    }

    /**
     * 检查两个时间段是否重叠
     * @param start1 第一个时间段开始
     * @param end1 第一个时间段结束
     * @param start2 第二个时间段开始
     * @param end2 第二个时间段结束
     * @return 是否重叠
     */
    private boolean isTimeOverlap(LocalDate start1, LocalDate end1, LocalDate start2, LocalDate end2) {
        // 两个时间段重叠的条件：
        // 1. start1 <= end2 且 start2 <= end1
        return !end1.isBefore(start2) && !start1.isAfter(end2);
    }

    /**
     * 将字符串配置值转换为适当的类型
     * @param key 配置键
     * @param value 字符串配置值
     * @return 转换后的值
     */
    private Object convertConfigValue(String key, String value) {
        // The conversion is chosen by key: weight, interval, advance-days and minimum-forms keys
        // become Integers when they parse and stay strings otherwise; the five boolean keys use
        // Boolean.parseBoolean; all other keys stay strings. A null value stays null.
        if (value == null) {
            return null;
        }

        // 根据配置键模式转换值
        if (key.startsWith("evaluation.weight.")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else if (key.equals("admin.assign.peerlevel")) {
            // parseBoolean returns true only for "true" ignoring case; any other text, including
            // "1" or "yes", becomes false.
            return Boolean.parseBoolean(value);
        } else if (key.equals("required.image.classroom")) {
            return Boolean.parseBoolean(value);
        } else if (key.equals("message.update_password")) {
            return Boolean.parseBoolean(value);
        } else if (key.equals("message.student.course_begin")) {
            return Boolean.parseBoolean(value);
        } else if (key.equals("message.student.course_end")) {
            return Boolean.parseBoolean(value);
        } else if (key.equals("reminder.interval")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else if (key.equals("time.message.course_end")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else if (key.equals("evaluation.college.min_forms")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else {
            return value;
        }
    }

        /**
         * Creates a user with scoped roles and one profile. Checks run in this order: arguments,
         * login, name and role list, duplicate username, template conflicts, the user's college,
         * then each role's scope colleges. Rows are written only after all checks pass.
         */
        @Override
    @Transactional
    public ApiResponseVO<Void> createUser(CreateUserRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }
        if (request.getUsername() == null || request.getUsername().trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }
        
        // 获取当前登录用户
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        
        // 获取管理员可管理的学院列表
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(adminUserId);

        // accessibleCollegeIds is fetched once and reused by both scope validators below.
        logger.info("创建用户: {}, 管理员ID: {}, 权限范围: {}", request.getUsername(), adminUserId, accessibleCollegeIds);

        // 验证姓名
        if (request.getFullName() == null || request.getFullName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("真实姓名不能为空");
        }
        // 验证角色
        if (request.getRoles() == null || request.getRoles().isEmpty()) {
            throw new IllegalRequestParameterException("必须至少指定一个角色");
        }

        // 检查用户名是否已存在
        UserDAO existingUser = userMapper.selectByUsername(request.getUsername());
        if (existingUser != null) {
            // A duplicate username is reported in the response body with code 409 instead of being
            // thrown, so the caller must inspect the code; nothing has been written at this point.
            return ApiResponseVO.error(409, "用户名已存在");
        }

        // 权限验证：检查角色冲突
        validateRoleConflicts(request.getRoles());

        // 权限验证：检查权限范围
        validatePermissionScope(request, accessibleCollegeIds, adminUserId);

        // 权限验证：检查角色权限范围
        validateRolePermissionScope(request.getRoles(), accessibleCollegeIds, adminUserId);

        // 创建用户
        UserDAO newUser = new UserDAO();
        // The password is encoded before storage; a null or empty password falls back to the same
        // fixed default that resetUserPassword and the imports use.
        newUser.setUsername(request.getUsername());

        // 设置密码，默认12345678
        newUser.setPassword(passwordEncoder.encode(
                request.getPassword() != null && !request.getPassword().isEmpty() ? 
                request.getPassword() : "12345678"));

        // 设置姓名
        newUser.setFullName(request.getFullName());

        // 设置学院和部门
        newUser.setCollegeId(request.getCollegeId());
        newUser.setDepartmentId(request.getDepartmentId());

        newUser.setStatus(1); // 默认启用
        newUser.setCreateBy(adminUserId);
        newUser.setUpdateBy(adminUserId);
        newUser.setCreateTime(LocalDateTime.now());
        newUser.setUpdateTime(LocalDateTime.now());
        newUser.setIsTempOpen(false);

        // The role scope rows below need the generated id read back from newUser after this
        // insert.
        userMapper.insert(newUser);
        Long userId = newUser.getId();

        // 分配角色
        for (CreateUserRequest.RoleAssignment roleAssignment : request.getRoles()) {
            // An unknown role key throws IllegalArgumentException, which is unchecked, so
            // @Transactional rolls back the user insert and any scope rows already added.
            RoleDAO role = roleMapper.selectByRoleKey(roleAssignment.getRoleKey());
            if (role == null) {
                throw new IllegalArgumentException("角色不存在: " + roleAssignment.getRoleKey());
            }

            // 分配多个权限范围（未给出时分配一条不限学院的范围）
            List<CreateUserRequest.ScopeAssignment> scopes = roleAssignment.getScope() != null && !roleAssignment.getScope().isEmpty()
                    ? roleAssignment.getScope() : List.of(new CreateUserRequest.ScopeAssignment());
            // Without scopes a single default ScopeAssignment is used, so every assigned role gets
            // at least one scope row.
            for (CreateUserRequest.ScopeAssignment scopeAssignment : scopes) {
                UserRoleScopeDAO userRoleScope = new UserRoleScopeDAO();
                userRoleScope.setUserId(userId);
                userRoleScope.setRoleId(role.getId());
                userRoleScope.setCollegeId(scopeAssignment.getCollegeId());
                userRoleScope.setDepartmentId(scopeAssignment.getDepartmentId());
                userRoleScope.setCreateBy(adminUserId);
                userRoleScope.setUpdateBy(adminUserId);
                userRoleScope.setCreateTime(LocalDateTime.now());
                userRoleScope.setUpdateTime(LocalDateTime.now());
                
                userRoleScopeMapper.insert(userRoleScope);
            }
        }

        // 根据用户角色创建相应的扩展信息
        createUserProfile(userId, request, adminUserId);

        // The profile rows were written inside the same transaction, so a profile error thrown by
        // createUserProfile also undoes the user.
        logger.info("用户 {} 创建成功", request.getUsername());
        return ApiResponseVO.success();
    }

    /**
     * 验证角色冲突：不能为同一用户分配同一模版的多个角色
     */
    private void validateRoleConflicts(List<CreateUserRequest.RoleAssignment> roles) {
        // Two roles resolving to the same template conflict, for example a template together with
        // one of its own children. Unknown keys resolve to null, and two of them also conflict,
        // since a HashSet holds a single null.
        Set<String> templateRoles = new HashSet<>();
        
        for (CreateUserRequest.RoleAssignment role : roles) {
            String roleKey = role.getRoleKey();
            
            // 获取角色的模版角色
            String templateRole = getTemplateRole(roleKey);
            
            // 检查是否已经存在相同模版的角色
            if (templateRoles.contains(templateRole)) {
                // Thrown as IllegalArgumentException, unchecked, before any row is written.
                throw new IllegalArgumentException(
                    "不能为同一用户分配多个同模版角色: " + templateRole);
            }
            
            templateRoles.add(templateRole);
        }
    }

    /**
     * 验证权限范围
     * 学院管理员只能将用户分配到自己管理的学院或该学院下的部门
     */
    private void validatePermissionScope(CreateUserRequest request, List<Long> accessibleCollegeIds, Long adminUserId) {
        // 如果用户被分配到学院，检查管理员是否有权限
        if (request.getCollegeId() != null) {
            // A null or empty accessible list skips the check, so only callers with some college
            // scope are limited here.
            if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() 
                && !accessibleCollegeIds.contains(request.getCollegeId())) {
                throw new IllegalArgumentException("无权限将用户分配到该学院");
            }
        }
        
        // 如果用户被分配到部门，检查管理员是否有权限
        if (request.getDepartmentId() != null && request.getCollegeId() != null) {
            // The department branch tests the same college id as above, so it passes or fails
            // together with it; the department id itself is not compared.
            if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()
                && !accessibleCollegeIds.contains(request.getCollegeId())) {
                throw new IllegalArgumentException("无权限将用户分配到该部门");
            }
        }
    }

    /**
     * 验证角色权限范围
     * 角色的权限范围必须在管理员可管理的学院范围内
     */
    private void validateRolePermissionScope(List<CreateUserRequest.RoleAssignment> roles, List<Long> accessibleCollegeIds, Long adminUserId) {
        // Roles in the ADMIN chain go through the extra assignment check first; then every scope
        // college must be accessible, with the same empty-list pass as validatePermissionScope.
        for (CreateUserRequest.RoleAssignment role : roles) {
            String roleKey = role.getRoleKey();
            
            // ADMIN角色及其所有继承角色需要额外校验分配范围
            if (isAdminRole(roleKey)) {
                validateAdminRoleScope(role, accessibleCollegeIds, adminUserId);
            }
            
            // 检查权限范围是否在管理员的学院范围内
            if (role.getScope() != null) {
                for (CreateUserRequest.ScopeAssignment scope : role.getScope()) {
                    // Scopes without a college id pass this test.
                    if (scope.getCollegeId() != null && accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()) {
                        if (!accessibleCollegeIds.contains(scope.getCollegeId())) {
                            throw new IllegalArgumentException("无权限为角色分配该学院权限");
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查角色是否为ADMIN或其继承角色（基于角色模板机制）
     * 
     * 实现逻辑：
     * 1. 检查角色本身是否为ADMIN
     * 2. 递归检查角色的父角色，直到根节点（parent_id = null）
     * 3. 父角色链中出现ADMIN角色，才认为是管理角色
     * 
     * @param roleKey 角色标识符
     * @return 是否为ADMIN或其继承角色
     */
    private boolean isAdminRole(String roleKey) {
        if (roleKey == null) {
            return false;
        }
        
        try {
            // 直接是ADMIN角色
            if ("ADMIN".equals(roleKey)) {
                return true;
            }
            
            // 查询角色信息
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            if (role == null) {
                return false;
            }
            
            // 如果是根节点（parent_id = null），检查是否为ADMIN
            if (role.getParentId() == null) {
                // ADMIN itself already returned true above, so a root reached here is never ADMIN
                // and this returns false.
                return "ADMIN".equals(roleKey);
            }
            
            // 递归检查父角色
            return isAdminRoleByParentId(role.getParentId());
            
        } catch (Exception e) {
            logger.error("检查管理员角色失败", e);
            return false;
        }
    }
    
    /**
     * 通过父角色ID递归检查是否为管理角色
     * @param parentId 父角色ID
     * @return 是否为ADMIN或其继承角色
     */
    private boolean isAdminRoleByParentId(Long parentId) {
        if (parentId == null) {
            return false;
        }
        
        try {
            // 查询父角色信息
            RoleDAO parentRole = roleMapper.selectById(parentId);
            if (parentRole == null) {
                return false;
            }
            
            // 检查父角色是否为ADMIN
            String parentRoleKey = parentRole.getRoleKey();
            if ("ADMIN".equals(parentRoleKey)) {
                return true;
            }
            
            // 父角色是根节点
            if (parentRole.getParentId() == null) {
                return false; // 根节点但不是ADMIN，不是管理角色
            }
            
            // 继续递归检查祖父角色
            return isAdminRoleByParentId(parentRole.getParentId());
            
        } catch (Exception e) {
            logger.error("通过父角色检查管理员角色失败", e);
            return false;
        }
    }

    /**
     * Creates a child role. The new row's parent is the root at the top of the chosen parent's
     * chain, not the chosen parent itself, so roles stay at most one level below a root;
     * evaluation tasks and permission links are copied from the chosen parent. Example: choosing
     * COLLEGE_X under TEACHER gives parent_id of TEACHER but COLLEGE_X's permissions.
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> createRole(CreateRoleRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }
        
        if (request.getRoleKey() == null || request.getRoleKey().trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }
        
        // 获取当前登录用户
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        
        logger.info("创建角色: {}, 管理员ID: {}", request.getRoleKey(), adminUserId);
        
        // 验证角色名称
        if (request.getRoleName() == null || request.getRoleName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色名称不能为空");
        }
        
        // 验证继承角色
        if (request.getParentRoleKey() == null || request.getParentRoleKey().trim().isEmpty()) {
            throw new IllegalRequestParameterException("继承角色标识符不能为空");
        }
        
        // 验证角色标识符格式（只允许大写字母和下划线）
        String roleKey = request.getRoleKey().trim();
        // Only A to Z and underscore, at least one character; digits and lower-case letters are
        // refused.
        if (!roleKey.matches("^[A-Z_]+$")) {
            throw new IllegalRequestParameterException("角色标识符只能包含大写字母和下划线");
        }
        
        // 检查角色标识符是否已存在
        RoleDAO existingRoleByKey = roleMapper.selectByRoleKey(roleKey);
        // Existence is tested on the trimmed key, the same value that is later stored.
        if (existingRoleByKey != null) {
            throw new BusinessException(409, "角色标识符已存在");
        }
        
        // 检查角色名称是否已存在
        List<RoleDAO> allRoles = roleMapper.selectAll();
        // Every role's name is compared with the trimmed request name; stored names are compared
        // as they are.
        for (RoleDAO role : allRoles) {
            if (request.getRoleName().trim().equals(role.getRoleName())) {
                throw new BusinessException(409, "角色名称已存在");
            }
        }
        
        // 验证继承角色是否存在
        RoleDAO parentRole = roleMapper.selectByRoleKey(request.getParentRoleKey().trim());
        if (parentRole == null) {
            throw new BusinessException(404, "继承角色不存在");
        }
        
        // 验证继承角色是否允许被继承
        if (isSystemRole(request.getParentRoleKey().trim())) {
            // Only three fixed keys are refused as parents; template roles such as ADMIN are
            // accepted.
            throw new IllegalRequestParameterException("该角色不允许被继承");
        }
        
        // 找到父角色链中的模板角色
        RoleDAO templateRole = findTemplateRole(parentRole);
        
        logger.info("创建子角色 {}，继承自 {}，模板角色为 {}", 
                  roleKey, parentRole.getRoleKey(), templateRole.getRoleKey());
        
        // 创建新角色，父角色ID指向模板角色
        RoleDAO newRole = new RoleDAO();
        newRole.setRoleKey(roleKey);
        newRole.setRoleName(request.getRoleName().trim());
        newRole.setDescription(request.getDescription());
        // When the chosen parent is itself a root, this is the chosen parent's own id.
        newRole.setParentId(templateRole.getId());
        // Copied from the chosen parent, not from the root that becomes the new role's parent.
        newRole.setEvaluationTasks(parentRole.getEvaluationTasks()); // 继承父角色的评教任务关联
        newRole.setCreateBy(adminUserId);
        newRole.setUpdateBy(adminUserId);
        newRole.setCreateTime(LocalDateTime.now());
        newRole.setUpdateTime(LocalDateTime.now());
        
        // The permission links below need the id read back from newRole after this insert.
        roleMapper.insert(newRole);
        Long newRoleId = newRole.getId();
        
        // 继承父角色的权限
        List<PermissionDAO> parentPermissions = rolePermissionMapper.selectPermissionsByRoleId(parentRole.getId());
        // One link per parent permission; the level is not set on the new role.
        for (PermissionDAO parentPermission : parentPermissions) {
            RolePermissionDAO newPermission = new RolePermissionDAO();
            newPermission.setRoleId(newRoleId);
            newPermission.setPermissionId(parentPermission.getId());
            newPermission.setCreateBy(adminUserId);
            newPermission.setUpdateBy(adminUserId);
            newPermission.setCreateTime(LocalDateTime.now());
            newPermission.setUpdateTime(LocalDateTime.now());
            
            rolePermissionMapper.insert(newPermission);
        }
        
        logger.info("角色创建成功: {} (ID: {})", roleKey, newRoleId);
        return ApiResponseVO.success();
    }
    
    /**
     * Case-sensitive exact match on three keys.
     */
    private boolean isSystemRole(String roleKey) {
        // 系统角色不允许被继承
        return "SYSTEM_ADMIN".equals(roleKey) || 
               "SYS_ADMIN".equals(roleKey) || 
               "ROOT_ADMIN".equals(roleKey);
    }
    
    /**
     * 递归查找模板角色
     * 模板角色定义：parent_id为null的角色（父角色链中的最顶层角色）
     */
    private RoleDAO findTemplateRole(RoleDAO role) {
        // Unlike findTemplateRoleKey, this stops at any root, not only at the six fixed keys, and
        // a broken parent link throws IllegalStateException instead of returning null; the
        // exception is unchecked and rolls back createRole.
        if (role.getParentId() == null) {
            // 当前角色就是模板角色
            return role;
        }
        
        // 查找父角色
        RoleDAO parentRole = roleMapper.selectById(role.getParentId());
        if (parentRole == null) {
            throw new IllegalStateException("找不到父角色，角色ID: " + role.getParentId());
        }
        
        // 递归查找
        return findTemplateRole(parentRole);
    }
    
    /**
     * 验证管理员角色分配权限
     */
    private void validateAdminRoleScope(CreateUserRequest.RoleAssignment role, List<Long> accessibleCollegeIds, Long adminUserId) {
        // 获取管理员用户的角色
        List<String> adminRoles = userRoleMapper.selectRolesByUserId(adminUserId);
        
        // 检查管理员是否有权限分配该角色
        boolean hasPermission = false;
        // The caller needs at least one role that is itself in the ADMIN chain and may, according
        // to canAssignAdminRole, assign the target key.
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
            // Same college test as in validateRolePermissionScope, with an admin-specific message.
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
                // Example: a caller role COLLEGE_ADMIN_A whose parent is COLLEGE_ADMIN may assign
                // DEPT_B whose parent is DEPARTMENT_ADMIN, but not a role under ADMIN unless its
                // key starts with EVALUATION_ADMIN or COURSE_ADMIN.
                return "COLLEGE_ADMIN".equals(targetParentRole) || "COLLEGE_ADMIN".equals(targetRole) ||
                       "DEPARTMENT_ADMIN".equals(targetParentRole) || "DEPARTMENT_ADMIN".equals(targetRole) ||
                       targetRole.startsWith("EVALUATION_ADMIN") || targetRole.startsWith("COURSE_ADMIN");
            }
            
            // 部门管理员可以分配部门级别管理员以及评价和课程管理员
            if ("DEPARTMENT_ADMIN".equals(adminParentRole) || "DEPARTMENT_ADMIN".equals(adminRole)) {
                // A department admin is never allowed college admin roles; only the college branch
                // above lists them.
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
        // Root or unknown keys return themselves, so comparing the result with a root key matches
        // both that root and its direct children.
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
        // Null id, missing row or lookup error all give null.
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
        // TEACHER, LEADER and SUPERVISOR templates all share the staff profile table.
        String templateRole = roleTemplateService.getTemplateRole(roleKey);
        return "TEACHER".equals(templateRole) || "LEADER".equals(templateRole) || "SUPERVISOR".equals(templateRole);
    }
    
    /**
     * 创建用户资料
     */
    private void createUserProfile(Long userId, CreateUserRequest request, Long adminUserId) {
        // 根据角色类型创建相应的用户资料
        for (CreateUserRequest.RoleAssignment role : request.getRoles()) {
            // Only the first role that matches a profile type writes one, and the loop then
            // breaks; later roles are ignored. Student needs class and grade, staff needs a title,
            // enterprise gets a bare row. The throws are unchecked, so they roll back the user
            // created earlier in createUser.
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
        // The default is encoded on every call, with the same encoder used for stored passwords at
        // login.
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
    
    /**
     * Clears the stored WeChat openid and the user's refresh tokens, under the same scope rule as
     * resetUserPassword.
     */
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
        // Only the openid is cleared; the password and roles stay as they are.
        user.setUpdateBy(adminUserId);
        user.setUpdateTime(java.time.LocalDateTime.now());
        
        userMapper.updateById(user);
        
        // 清除刷新令牌，强制微信用户重新登录
        userRefreshTokenMapper.deleteByUserId(userId);
        
        logger.info("用户 {} 微信绑定已解除", username);
        
        return ApiResponseVO.success();
    }
    
    /**
     * Patch-style update: only non-null fields change. Scope is checked against the user's current
     * college, then against a newly sent college, and for a department change against the new
     * college if sent, else the current one. Profile fields are always passed on to
     * updateUserProfile.
     */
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
                // Moving the user into a college outside the caller's list is refused even if the
                // current college is accessible.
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
        
        // The user row is written only when a base field was sent, so update_by and update_time
        // stay as they were for profile-only edits.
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
    
    /**
     * Writes the is_temp_open flag after the usual login, existence and scope checks.
     */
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
        // The flag value is stored exactly as sent; null was refused above.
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
            // Only one profile type is updated, tested in the order student, staff, enterprise; a
            // user with both a student and a teacher role has only the student profile touched.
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
        // Upsert: a missing profile is created only if at least one of gender, class or grade is
        // sent; when none is sent nothing is written.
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
            
            // isNew decides between insert and update so a row is never inserted twice for the
            // same user.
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
        // Same upsert as updateStudentProfile, with gender and title as the fields.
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
        // Returns the parent's key, or the role's own key for roots and missing parent rows; list
        // and detail responses use it to fill parentRoleKey.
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
            // Roots cannot be deleted, since other roles point at them through parent_id.
            throw new IllegalRequestParameterException("不能删除模板角色");
        }
        
        // 3. 检查是否被用户使用
        List<UserRoleDAO> userRoles = userRoleMapper.selectByRoleId(role.getId());
        // Any user_role row blocks deletion; the scope check below reads the separate scope rows
        // of this role.
        if (!userRoles.isEmpty()) {
            throw new BusinessException(409, "该角色正在被用户使用，无法删除");
        }
        
        // 4. 验证管理员是否有权删除该角色
        validateRoleDeleteScope(role, adminUserId);
        
        // 5. 删除角色权限关联
        rolePermissionMapper.deleteByRoleId(role.getId());
        
        // 6. 删除角色
        roleMapper.deleteById(role.getId());
        
        // Permission links were removed before the role row, in the same transaction.
        logger.info("角色删除成功: {} (ID: {})", roleKey, role.getId());
        return ApiResponseVO.success();
    }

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
        // A null whole-school flag counts as none.
        Boolean hasGlobalPermission = userRoleScopeMapper.hasGlobalPermission(adminUserId);

        // 如果操作者有全校权限，可以删除任何角色
        if (hasGlobalPermission != null && hasGlobalPermission) {
            logger.info("操作者 {} 有全校权限，可以删除角色 {}", adminUserId, role.getRoleKey());
            return;
        }

        // 查找所有使用该角色的用户的权限范围
        List<UserRoleScopeDAO> roleScopes = userRoleScopeMapper.selectByRoleId(role.getId());
        // No scope rows means nothing can lie outside the caller's range, so deletion is allowed.
        if (roleScopes.isEmpty()) {
            // 没有用户使用该角色，可以删除
            logger.info("角色 {} 未被任何用户使用，允许删除", role.getRoleKey());
            return;
        }

        // 检查所有使用该角色的用户的权限范围是否都在操作者的管理范围内
        for (UserRoleScopeDAO scope : roleScopes) {
            // Each scope row must lie within the caller's lists: its college id must be in the
            // college list and its department id in the department list; a row with both ids null
            // passes for any caller.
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

        logger.info("用户 {} 的最大tasks值: {}", userId, maxTasks);
        return maxTasks;
    }

    /**
     * Replaces one role of a user with another using new scopes. Order: arguments, target and both
     * roles, rights to assign the new role, a level strictly above the old role's, possession of
     * the old role, then delete old scopes, conflict check, insert new scopes and update profile
     * fields. Any other exception is rewrapped as BusinessException, which is unchecked, so every
     * failure rolls back.
     */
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
            // Strictly greater is required: a caller at 30 cannot touch a role at 30.
            // oldRole.getLevel() is unboxed here, so a null level throws NullPointerException,
            // which the generic catch below turns into a BusinessException.
            if (currentUserLevel == null || currentUserLevel <= oldRole.getLevel()) {
                throw new BusinessException(403, "权限等级不足，无法修改该用户角色");
            }

            // 检查用户是否拥有被修改的角色
            if (!userRoleMapper.hasRole(targetUser.getId(), request.getOldRoleKey().trim())) {
                throw new BusinessException("用户不拥有该角色");
            }

            // 删除旧角色的所有scope
            // Removed before the conflict check, so the role being replaced is never counted as a
            // conflict with its replacement; a failed check rolls the delete back.
            userRoleScopeMapper.deleteByUserIdAndRoleId(targetUser.getId(), oldRole.getId());

            // 检查角色冲突（如果旧角色和新角色不同）
            if (!request.getOldRoleKey().equals(request.getRoleKey())) {
                // Skipped when the two keys are equal, which re-scopes a role in place; the keys
                // are compared untrimmed.
                checkRoleConflict(targetUser.getId(), newRole);
            }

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
                
                // One scope row per requested scope, all with the new role's id.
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
            // Already typed failures pass through unchanged, keeping their codes.
            throw e;
        } catch (Exception e) {
            logger.error("修改用户角色失败: {}", e.getMessage(), e);
            throw new BusinessException("修改用户角色失败: " + e.getMessage());
        }
    }

    /**
     * Adds a role with one scope row per requested scope, after the same assignment checks as
     * modifyUserRole and a conflict check against the user's current roles. Adding a role the user
     * already holds fails that check whenever its template resolves, since both sides then give
     * the same template.
     */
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
                
                // Scope rows are written before the profile update, both inside the method's
                // transaction.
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
            throw e;
        } catch (Exception e) {
            logger.error("添加用户角色失败: {}", e.getMessage(), e);
            throw new BusinessException("添加用户角色失败: " + e.getMessage());
        }
    }

    /**
     * Removes the user_role row and every scope row of one role. The user must keep at least one
     * role as counted by countByUserId, and the caller's highest level must be strictly above the
     * role's.
     */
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
            // A user whose count is 1 keeps that role; the count comes from the user_role mapping,
            // not from scope rows.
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
            throw new BusinessException("没有角色分配权限");
        }

        // 如果是管理员角色，检查特殊权限
        if (isAdminRole(role.getRoleKey())) {
            // Roles in the ADMIN chain also need ROLE:ASSIGN_ADMIN, in addition to ROLE:ASSIGN
            // checked above.
            if (!permissionCheckService.hasPermission(adminUserId, "ROLE:ASSIGN_ADMIN")) {
                throw new BusinessException("没有管理员角色分配权限");
            }
        }

        // 检查权限等级
        Integer currentUserLevel = getCurrentUserLevel(adminUserId);
        // Strictly above again; after that each requested scope must fit inside one of the
        // caller's scope rows, as decided by isScopeSubset.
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
        // Templates come from the local getTemplateRole; a new role whose template is null never
        // conflicts with anything.
        java.util.List<String> userRoles = userRoleMapper.selectRolesByUserId(userId);

        // 同模板角色只能拥有一个
        String newTemplateRole = getTemplateRole(newRole.getRoleKey());
        for (String existingRole : userRoles) {
            String existingTemplateRole = getTemplateRole(existingRole);
            if (newTemplateRole != null && newTemplateRole.equals(existingTemplateRole)) {
                throw new BusinessException("用户不能同时拥有多个同模板角色");
            }
        }
    }

    /**
     * 验证scope权限
     */
    private void validateScopePermission(Long adminUserId, java.util.List<?> scopes) {
        // Each requested scope needs at least one caller scope row that contains it; a caller
        // without scope rows fails every request. Objects of neither ScopeAssignment type are read
        // with both ids null, which only a whole-school caller row accepts.
        java.util.List<UserRoleScopeDAO> adminScopes = userRoleScopeMapper.selectByUserId(adminUserId);

        for (Object scopeObj : scopes) {
            boolean validScope = false;
            Long scopeCollegeId = null;
            Long scopeDepartmentId = null;

            // 处理不同类型的scope对象
            if (scopeObj instanceof ModifyUserRoleRequest.ScopeAssignment scope) {
                scopeCollegeId = scope.getCollegeId();
                scopeDepartmentId = scope.getDepartmentId();
            } else if (scopeObj instanceof AddUserRoleRequest.ScopeAssignment scope) {
                scopeCollegeId = scope.getCollegeId();
                scopeDepartmentId = scope.getDepartmentId();
            }

            // The first containing row is enough; the rows are not combined.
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
            // College-level caller row: the target must name the same college, and its department
            // may be anything, including none.
            return targetCollegeId != null && targetCollegeId.equals(adminCollegeId);
        }

        // 如果管理员有系权限(college_id非null, department_id非null)
        if (adminCollegeId != null && adminDepartmentId != null) {
            // Department-level caller row: both ids must match exactly, so a college-wide target
            // is refused.
            return targetCollegeId != null && targetDepartmentId != null &&
                    targetCollegeId.equals(adminCollegeId) && targetDepartmentId.equals(adminDepartmentId);
        }

        // 如果管理员有全校权限(college_id为null, department_id为null)
        if (adminCollegeId == null && adminDepartmentId == null) {
            // Both ids null is whole-school scope and contains every target.
            return true;
        }

        // The remaining shape, a department without a college, contains nothing.
        return false;
    }

    /**
     * 更新用户档案信息
     */
    private void updateUserProfileForRole(Long userId, RoleDAO role, String className, String grade, String title) {
        // Picks the profile by key prefix, not by template walk: keys starting with STUDENT get
        // class and grade, keys starting with TEACHER, SUPERVISOR or LEADER get a title. A child
        // key such as CS_TEACHER matches neither branch and writes nothing.
        String roleKey = role.getRoleKey();

        // 检查是否为学生角色
        if (roleKey.startsWith("STUDENT") || roleKey.equals("STUDENT")) {
            if (className != null || grade != null) {
                UserProfileStudentDAO studentProfile = userProfileStudentMapper.selectByUserId(userId);
                boolean isNewProfile = studentProfile == null;
                // The profile is created only when it is missing and at least one value was sent.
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

    /**
     * Returns the same maximum as getCurrentUserLevel under the key level; a user without roles
     * gets 0.
     */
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
            if (userRoleKeys.isEmpty()) {
                Map<String, Integer> result = new HashMap<>();
                result.put("level", 0);
                return ApiResponseVO.success(result);
            }

            // 计算最高等级
            int maxLevel = 0;
            for (String roleKey : userRoleKeys) {
                int roleLevel = getRoleLevel(roleKey);
                maxLevel = Math.max(maxLevel, roleLevel);
            }

            logger.info("用户 {} 的权限等级: {}", currentUserId, maxLevel);
            Map<String, Integer> result = new HashMap<>();
            result.put("level", maxLevel);
            return ApiResponseVO.success(result);

        } catch (Exception e) {
            // Any failure, including a null role list, becomes a generic BusinessException without
            // the original message.
            logger.error("获取用户权限等级失败: {}", e.getMessage(), e);
            throw new BusinessException("获取用户权限等级失败");
        }
    }

    /**
     * result is true only when the target role's level is strictly below the caller's highest. An
     * unknown target counts as 0, so it is lower for any caller above 0. Example: caller 30 and
     * target 30 give false.
     */
    @Override
    public ApiResponseVO<Map<String, Boolean>> isRoleLevelLower(String roleKey) {
        // 1. 参数校验
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色键名不能为空");
        }

        // 2. 获取当前用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        try {
            // 3. 获取当前用户的权限等级
            Integer currentUserLevel = getCurrentUserLevel(currentUserId);
            if (currentUserLevel == null) {
                // 无法获取当前用户等级时返回false
                Map<String, Boolean> result = new HashMap<>();
                result.put("result", false);
                return ApiResponseVO.success(result);
            }

            // 4. 获取目标角色的权限等级
            int targetRoleLevel = getRoleLevel(roleKey);

            logger.info("权限等级比较：当前用户level({}) vs 目标角色level({})", currentUserLevel, targetRoleLevel);

            // 5. 判断目标角色等级是否小于当前用户等级（权限低）
            boolean isLower = targetRoleLevel < currentUserLevel;

            Map<String, Boolean> result = new HashMap<>();
            result.put("result", isLower);

            return ApiResponseVO.success(result);
        } catch (Exception e) {
            logger.error("判断角色权限等级失败: {}", e.getMessage(), e);
            throw new BusinessException("判断角色权限等级失败");
        }
    }

    @Override
    public ApiResponseVO<Void> modifyRoleLevel(String roleKey, Integer level) {
        // 1. 参数校验
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色键名不能为空");
        }
        if (level == null) {
            throw new IllegalRequestParameterException("权限等级不能为空");
        }

        // 2. 获取当前用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        try {
            // 3. 校验新权限等级范围
            if (level < 0 || level > 100) {
                throw new IllegalRequestParameterException("权限等级必须在0-100之间");
            }

            // 4. 获取当前用户的权限等级
            Integer currentUserLevel = getCurrentUserLevel(currentUserId);
            if (currentUserLevel == null) {
                throw new BusinessException("无法获取当前用户权限等级");
            }

            // 5. 查询目标角色
            RoleDAO targetRole = roleMapper.selectByRoleKey(roleKey);
            if (targetRole == null) {
                throw new BusinessException(404, "角色不存在: " + roleKey);
            }

            // 6. 校验权限：当前用户权限等级必须大于目标角色权限等级
            if (currentUserLevel <= targetRole.getLevel()) {
                throw new BusinessException(403, "权限不足，无法修改该角色权限等级");
            }

            // 7. 校验：新权限等级不能大于等于当前用户权限等级
            if (currentUserLevel <= level) {
                // Example: a caller at 50 may move a role from 40 to 10, but not to 50, and cannot
                // touch a role that is already at 50. targetRole.getLevel() is unboxed above, so a
                // null level ends in the generic catch.
                throw new BusinessException(403, "修改后的权限等级不能大于等于当前用户权限等级");
            }

            // 8. 更新角色权限等级
            targetRole.setLevel(level);
            targetRole.setUpdateTime(LocalDateTime.now());
            targetRole.setUpdateBy(currentUserId);

            int updateResult = roleMapper.updateById(targetRole);
            if (updateResult <= 0) {
                throw new BusinessException("修改角色权限等级失败");
            }

            logger.info("成功修改角色 {} 的权限等级为 {}", roleKey, level);
            return ApiResponseVO.success();

        } catch (BusinessException | IllegalRequestParameterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("修改角色权限等级失败: {}", e.getMessage(), e);
            throw new BusinessException("修改角色权限等级失败: " + e.getMessage());
        }
    }

    /**
     * Imports one week of timetable for courses that already exist. The file is parsed and grouped
     * by consecutive notification numbers, the semester's lessons in that week are deleted, lookup
     * maps are preloaded, and a BATCH session writes course updates, lessons and teacher
     * assignments in three phases. Missing teachers are collected over the whole file and reported
     * together at the end.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponseVO<CourseImportResponseVO> importCourseSchedule(
            MultipartFile courseFile,
            Integer semesterId,
            Integer weekNum) {
        // 1. 参数校验
        if (courseFile == null || courseFile.isEmpty()) {
            throw new IllegalRequestParameterException("Excel文件不能为空");
        }
        if (semesterId == null) {
            throw new IllegalRequestParameterException("学期ID不能为空");
        }
        if (weekNum == null || weekNum < 1) {
            throw new IllegalRequestParameterException("周次必须大于等于1");
        }

        try {
            // 2. 解析Excel文件
            List<ExcelRowData> rows = parseExcelFile(courseFile);
            // The parser already drops rows without a notification number, so empty here means the
            // sheet had no data rows.
            if (rows.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            // 2.1 按通知单号对行进行分组，相同分组的行对应同一个课程
            List<List<ExcelRowData>> groups = groupByNotificationNumber(rows);

            // 3. 获取学期信息
            AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId.longValue());
            if (semester == null) {
                throw new IllegalRequestParameterException("学期不存在");
            }

            // 3.1 获取默认课程类型（ID为1的课程类型）
            CourseTypeDAO defaultCourseType = courseTypeMapper.selectById(1L);
            // A course type with id 1 must exist or the import stops here.
            if (defaultCourseType == null) {
                throw new BusinessException("默认课程类型不存在");
            }
            Long courseTypeId = defaultCourseType.getId();

            // 3.2 获取当前用户ID
            Long currentUserId = JwtUtil.getCurrentUserId();
            // This check sits inside the try, so its BusinessException reaches the caller
            // unchanged through the second catch.
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }

            // 3.3 查询可访问的学院ID列表
            List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);

            // 3.4 查询是否具有全局权限
            Boolean hasGlobalPermissionResult = userRoleScopeMapper.hasGlobalPermission(currentUserId);
            boolean hasGlobalPermission = hasGlobalPermissionResult != null && hasGlobalPermissionResult;

            // 预构建学院ID集合，便于O(1)校验
            Set<Long> accessibleCollegeIdSet = accessibleCollegeIds == null
                ? Collections.emptySet()
                : new HashSet<>(accessibleCollegeIds);

            // 3.5 检查系统中是否存在可用校区
            List<CampusDAO> campuses = campusMapper.selectAll();
            // At least one campus row is required before anything is deleted.
            if (campuses == null || campuses.isEmpty()) {
                throw new BusinessException("系统中不存在可用校区");
            }

            // 4. 初始化统计数据和缓存
            int courseNum = 0;
            int lessonNum = 0;
            List<TeacherNotFoundVO> notFoundTeachers = new ArrayList<>();
            Set<String> notFoundTeacherCodes = new HashSet<>();

            // 4.1 覆盖导入：删除当前学期第 weekNum 周的历史课次
            int deletedLessons = overwriteLessonsInWeek(semesterId.longValue(), semester.getStartDate(), weekNum);
            // The delete runs before any row is validated; rollbackFor = Exception.class rolls it
            // back with the transaction if a later step fails. Courses of the semester lose that
            // week's lessons even when the file does not mention them.
            if (deletedLessons > 0) {
                logger.info("覆盖导入本周课表，已删除历史课次: semesterId={}, weekNum={}, deletedLessons={}", semesterId, weekNum, deletedLessons);
            }

            // 4.2 预构建上下文映射
            CourseImportContext importContext = buildCourseImportContext(rows, groups, semester, weekNum);

            // 5. 使用 BATCH 模式的 SqlSession 在同一会话内依次写入：
            //    课程 -> flush，课次 -> flush，教师分配 -> flush
            int pendingWriteCount = 0;
            // A separate SqlSession in BATCH mode with autocommit off: statements queue until
            // flushStatements, and commit or rollback are called on it explicitly below.
            try (SqlSession sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false)) {
                CourseMapper batchCourseMapper = sqlSession.getMapper(CourseMapper.class);
                LessonMapper batchLessonMapper = sqlSession.getMapper(LessonMapper.class);
                CourseTeacherAssignmentMapper batchAssignmentMapper = sqlSession.getMapper(CourseTeacherAssignmentMapper.class);

                // 第一阶段：处理所有课程
                List<Long> courseIds = new ArrayList<>();
                try {
                    for (List<ExcelRowData> group : groups) {
                        if (group.isEmpty()) continue;
                        ExcelRowData firstRow = group.get(0);
                        ProcessCourseResult processResult = processCourse(
                                firstRow, semesterId.longValue(), courseTypeId, currentUserId,
                                importContext, batchCourseMapper);
                        // A null entry keeps courseIds index-aligned with groups; the lesson and
                        // assignment phases use the same index to pair each group with its course
                        // id.
                        if (processResult == null) {
                            courseIds.add(null);
                            continue;
                        }
                        // processCourse throws for courses missing from the context, so this
                        // lookup is non-null. A course whose college id is null is refused for
                        // callers without whole-school scope, since the set never contains null.
                        CourseDAO importedCourse = importContext.coursesById.get(processResult.courseId);
                        if (!hasGlobalPermission && !accessibleCollegeIdSet.contains(importedCourse.getCollegeId())) {
                            throw new BusinessException(403, "无权限导入该学院的课程: " + processResult.courseId);
                        }
                        courseIds.add(processResult.courseId);
                        if (processResult.wroteDb) {
                            pendingWriteCount++;
                        }
                        // Flushes after every 1000 queued course updates; pendingWriteCount counts
                        // only updates actually queued.
                        if (pendingWriteCount > 0 && pendingWriteCount % 1000 == 0) {
                            sqlSession.flushStatements();
                        }
                        if (processResult.newCourse) courseNum++;
                    }
                    // Each phase ends with a flush and a counter reset so the next phase starts
                    // with an empty queue.
                    sqlSession.flushStatements();
                    pendingWriteCount = 0;

                    // 第二阶段：处理所有课次
                    int idx = 0;
                    for (List<ExcelRowData> group : groups) {
                        Long courseId = courseIds.get(idx++);
                        if (courseId == null) continue;
                        for (ExcelRowData row : group) {
                            boolean lessonCreated = processLesson(row, courseId, semester, weekNum,
                                    notFoundTeachers, notFoundTeacherCodes,
                                    importContext, batchLessonMapper);
                            if (lessonCreated) {
                                lessonNum++;
                                // The counter is advanced before the test, so the 1000th, 2000th
                                // and later lesson inserts trigger a flush.
                                if ((++pendingWriteCount) % 1000 == 0) {
                                    sqlSession.flushStatements();
                                }
                            }
                        }
                    }
                    sqlSession.flushStatements();
                    pendingWriteCount = 0;

                    // 第三阶段：处理所有课程教师分配
                    idx = 0;
                    for (List<ExcelRowData> group : groups) {
                        Long courseId = courseIds.get(idx++);
                        if (courseId == null) continue;
                        for (ExcelRowData row : group) {
                            // Rows whose teacher was already reported in the lesson phase are
                            // skipped here without a second entry, because notFoundTeacherCodes
                            // remembers their codes.
                            boolean assignmentWritten = processCourseTeacherAssignment(
                                    row, courseId,
                                    notFoundTeachers, notFoundTeacherCodes,
                                    importContext, batchAssignmentMapper);
                            if (assignmentWritten) {
                                pendingWriteCount++;
                            }
                            if (pendingWriteCount > 0 && pendingWriteCount % 1000 == 0) {
                                sqlSession.flushStatements();
                            }
                        }
                    }
                    sqlSession.flushStatements();

                    // 全量处理完毕后统一报告不存在的教师
                    if (!notFoundTeachers.isEmpty()) {
                        // Raised only after all three phases, so the caller sees every missing
                        // teacher code at once; the catch below then rolls back the batch session.
                        throw new BusinessExceptionWithData(1, "教师不存在", notFoundTeachers);
                    }

                    sqlSession.flushStatements();
                    sqlSession.commit();
                } catch (Exception e) {
                    // Rolls back what the batch session executed, then rethrows so rollbackFor
                    // undoes the lesson delete as well.
                    sqlSession.rollback();
                    throw e;
                }
            }

            // 7. 构建响应数据
            CourseImportResponseVO result = CourseImportResponseVO.builder()
                    .courseNum(courseNum)
                    .lessonNum(lessonNum)
                    .build();

            logger.info("成功导入课表: 课程数={}, 课次数={}", courseNum, lessonNum);
            return ApiResponseVO.success(result);

        } catch (BusinessExceptionWithData e) {
            // 特殊处理教师不存在的异常，打印不存在的教师
            if (e.getCode() == 1 && e.getData() != null) {
                logger.warn("导入课表失败：发现不存在的教师，数量: {}",
                        e.getData() instanceof List ? ((List<?>) e.getData()).size() : "未知");
                if (e.getData() instanceof List) {
                    List<?> teachers = (List<?>) e.getData();
                    for (Object teacher : teachers) {
                        logger.warn("不存在的教师: {}", teacher);
                    }
                }
            } else if (e.getCode() == 2 && e.getData() != null) {
                // 学院不存在
                if (e.getData() instanceof List) {
                    List<?> colleges = (List<?>) e.getData();
                    logger.warn("导入课表失败：发现不存在的学院，数量: {}", colleges.size());
                    for (Object college : colleges) {
                        logger.warn("不存在的学院: {}", college);
                    }
                } else {
                    logger.warn("导入课表失败：发现不存在的学院: {}", e.getData());
                }
            }
            throw e;
        } catch (BusinessException | IllegalRequestParameterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("导入课表失败: {}", e.getMessage(), e);
            // Other failures, such as POI errors on an unreadable file, are wrapped with the
            // original message text.
            throw new BusinessException("导入课表失败: " + e.getMessage());
        }
    }

    /**
     * 覆盖导入本周课表：删除该学期第 weekNum 周内的所有历史课次。
     * 该周按 [学期开始日期 + (weekNum - 1) 周, 再加6天] 的日期范围计算。
     */
    int overwriteLessonsInWeek(Long semesterId, LocalDate semesterStartDate, Integer weekNum) {
        // weekNum 1 covers the start date and the six days after it; weekNum 3 runs from 14 to 20
        // days after the start date, both ends included if the mapper's range is inclusive.
        LocalDate weekStartDate = semesterStartDate.plusWeeks(weekNum - 1);
        LocalDate weekEndDate = weekStartDate.plusDays(6);
        return lessonMapper.deleteBySemesterAndDateRange(semesterId, weekStartDate, weekEndDate);
    }

    // ==================== 学生选课信息导入 ====================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponseVO<StudentEnrollmentImportResponseVO> importStudentEnrollment(
            MultipartFile studentEnrollmentFile, Integer semesterId, String roleKey) {

        // 1. 基础参数校验
        if (studentEnrollmentFile == null || studentEnrollmentFile.isEmpty()) {
            throw new IllegalRequestParameterException("Excel文件不能为空");
        }
        if (semesterId == null) {
            throw new IllegalRequestParameterException("学期ID不能为空");
        }
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }

        // Requires whole-school scope and a role resolving to STUDENT. The semester's enrollments
        // are deleted first, then the file is parsed and grouped by student number; users and
        // courses are preloaded in chunks of 1000, and a BATCH session writes in phases: users,
        // new student profiles, role and scope rows, enrollments. Later phases need the generated
        // ids of new users, so each phase ends with a flush.
        try {
            // 2. 权限校验：需要全校权限范围
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }

            // 检查是否具有全校权限
            Boolean hasGlobalPermission = userRoleScopeMapper.hasGlobalPermission(currentUserId);
            // A null flag counts as no permission.
            if (hasGlobalPermission == null || !hasGlobalPermission) {
                throw new BusinessException("权限不足：需要全校权限范围");
            }

            // 3. 验证学期是否存在
            AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId.longValue());
            if (semester == null) {
                throw new IllegalRequestParameterException("学期不存在");
            }

            // 4. 验证角色是否存在且属于学生模板
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            if (role == null) {
                throw new IllegalRequestParameterException("角色不存在: " + roleKey);
            }
            String templateRole = roleTemplateService.getTemplateRole(roleKey);
            // Template resolution is left to roleTemplateService, so child roles of STUDENT pass.
            if (!"STUDENT".equals(templateRole)) {
                throw new IllegalRequestParameterException("角色必须是学生模板角色或其子角色");
            }

            // 5. 删除该学期的所有选课信息
            int deletedCount = courseStudentEnrollmentMapper.deleteBySemesterId(semesterId.longValue());
            // Runs before the file is parsed, so an empty or malformed file reaches the throw
            // below only after the delete, which the transaction then undoes.
            logger.info("已清空学期 {} 的选课信息，删除记录数: {}", semesterId, deletedCount);

            // 6. 解析Excel数据
            List<StudentEnrollmentRowData> rows = parseStudentEnrollmentExcelFile(studentEnrollmentFile);
            if (rows.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            // Counts students who reach the enrollment phase, whether or not any enrollment row
            // was inserted for them.
            Set<String> processedUsernames = new HashSet<>();
            int courseEnrollmentNum = 0;

            // 7. 按学生ID（username）分组处理
            Map<String, List<StudentEnrollmentRowData>> studentGroups = rows.stream()
                    .collect(Collectors.groupingBy(row -> row.studentId));

            // 批量预查询：提取所有学生学号并分批查询
            Map<String, UserDAO> existingUserMap = new HashMap<>();
            List<String> usernames = studentGroups.keySet().stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(username -> !username.isEmpty())
                    .collect(Collectors.toList());

            if (!usernames.isEmpty()) {
                final int QUERY_BATCH_SIZE = 1000;
                // Chunks of 1000 keep each IN list bounded. Example: 2350 usernames take three
                // queries of 1000, 1000 and 350.
                for (int i = 0; i < usernames.size(); i += QUERY_BATCH_SIZE) {
                    int end = Math.min(i + QUERY_BATCH_SIZE, usernames.size());
                    List<String> batchUsernames = usernames.subList(i, end);
                    List<UserDAO> existingUsers = userMapper.selectByUsernames(batchUsernames);
                    for (UserDAO existingUser : existingUsers) {
                        if (existingUser.getUsername() != null) {
                            existingUserMap.put(existingUser.getUsername().trim(), existingUser);
                        }
                    }
                }
            }

            // 预查询：提取所有课程ID并分批查询，验证学期并创建映射
            Set<Long> courseIdsInExcel = new HashSet<>();

            // Non-numeric course ids are logged and kept out of the lookup; they are skipped again
            // when enrollments are written.
            for (StudentEnrollmentRowData row : rows) {
                if (row.courseId != null && !row.courseId.trim().isEmpty()) {
                    try {
                        Long courseId = Long.parseLong(row.courseId.trim());
                        courseIdsInExcel.add(courseId);
                    } catch (NumberFormatException e) {
                        logger.warn("开课通知单格式不正确: {}", row.courseId);
                    }
                }
            }

            // 查询课程信息
            Map<Long, CourseDAO> courseMap = new HashMap<>();
            if (!courseIdsInExcel.isEmpty()) {
                List<Long> courseIdList = new ArrayList<>(courseIdsInExcel);
                final int QUERY_BATCH_SIZE = 1000;
                for (int i = 0; i < courseIdList.size(); i += QUERY_BATCH_SIZE) {
                    int end = Math.min(i + QUERY_BATCH_SIZE, courseIdList.size());
                    List<Long> batchCourseIds = courseIdList.subList(i, end);
                    // Ids missing from the course table are simply absent from courseMap; such
                    // rows are still enrolled later, without the semester test.
                    List<CourseDAO> courses = courseMapper.selectByIds(batchCourseIds);
                    for (CourseDAO course : courses) {
                        courseMap.put(course.getId(), course);
                    }
                }
            }

            // 8. 使用 MyBatis BATCH 模式进行批量操作
            try (SqlSession sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false)) {
                // 预加载 Mapper
                UserMapper userMapper = sqlSession.getMapper(UserMapper.class);
                // These locals shadow the injected fields of the same name, so every write in this
                // block goes through the BATCH session.
                UserRoleMapper userRoleMapper = sqlSession.getMapper(UserRoleMapper.class);
                UserProfileStudentMapper userProfileStudentMapper = sqlSession.getMapper(UserProfileStudentMapper.class);
                UserRoleScopeMapper userRoleScopeMapper = sqlSession.getMapper(UserRoleScopeMapper.class);
                CourseStudentEnrollmentMapper courseStudentEnrollmentMapper = sqlSession.getMapper(CourseStudentEnrollmentMapper.class);

                try {
                    // a. 内存预处理：预查询所有学院信息
                    List<CollegeDAO> allColleges = collegeMapper.selectAll();
                    // toMap without a merge function throws IllegalStateException if two colleges
                    // share a name, whereas the other imports keep the first one.
                    Map<String, CollegeDAO> nameCollegeMap = allColleges.stream()
                        .collect(Collectors.toMap(CollegeDAO::getCollegeName, Function.identity()));

                    // 用于保存用户ID的映射
                    Map<String, UserDAO> userByUsername = new HashMap<>();
                    // 用于标记哪些用户需要创建学生画像（新创建的用户或没有学生画像的用户）
                    // 按学号标记：批量模式下新用户的ID要到 flush 之后才回填
                    Set<String> usernamesNeedStudentProfileInsert = new HashSet<>();
                    // Students who already hold roleKey are remembered so the scope phase does not
                    // add a second scope row for them.
                    Set<String> usernamesAlreadyHoldingRole = new HashSet<>();

                    // Starts at 1 so the first test does not flush; it advances once per processed
                    // student, so the first flush comes just before the 1000th student.
                    int operationCount = 1;
                    // 对所有要插入的新用户进行密码加密，使用默认密码
                    String defaultPasswd = passwordEncoder.encode("12345678");

                    // b. 第一阶段：批量插入或更新用户
                    for (Map.Entry<String, List<StudentEnrollmentRowData>> entry : studentGroups.entrySet()) {
                        if (operationCount % 1000 == 0) {
                            sqlSession.flushStatements();
                        }

                        String username = entry.getKey(); // 使用学号作为用户名
                        List<StudentEnrollmentRowData> studentRows = entry.getValue();

                        if (username == null || username.trim().isEmpty()) {
                            continue;
                        }
                        username = username.trim();
                        StudentEnrollmentRowData firstRow = studentRows.get(0);

                        // 检查用户是否存在
                        UserDAO user = existingUserMap.get(username);
                        // New students get the shared default password, a college found by name or
                        // none when the cell is blank, and no department; an unknown college name
                        // aborts the import with code 404 and the name as data.
                        if (user == null) {
                            // 新用户：创建
                            CollegeDAO college = null;
                            if (firstRow.collegeName != null && !firstRow.collegeName.trim().isEmpty()) {
                                String collegeNameTrimmed = firstRow.collegeName.trim();
                                college = nameCollegeMap.get(collegeNameTrimmed);
                                if (college == null) {
                                    Map<String, String> errorData = new HashMap<>();
                                    errorData.put("college_name", collegeNameTrimmed);
                                    throw new BusinessExceptionWithData(404, "学院不存在", errorData);
                                }
                            }

                            user = new UserDAO();
                            user.setUsername(username);
                            user.setPassword(defaultPasswd);
                            user.setFullName(firstRow.studentName != null ? firstRow.studentName.trim() : "");
                            user.setCollegeId(college != null ? college.getId() : null);
                            user.setDepartmentId(null);
                            user.setIsTempOpen(false);
                            user.setStatus(1);
                            user.setCreateBy(currentUserId);
                            user.setUpdateBy(currentUserId);
                            user.setCreateTime(LocalDateTime.now());
                            user.setUpdateTime(LocalDateTime.now());

                            // In BATCH mode the generated id is not available until the next
                            // flush.
                            userMapper.insert(user);
                            Long userId = user.getId();

                            // 记录需要创建学生画像的用户
                            usernamesNeedStudentProfileInsert.add(username);
                            logger.debug("创建新学生用户: username={}, userId={}", username, userId);
                        } else {
                            // 更新现有学生用户信息
                            Long userId = user.getId();
                            // Read through the injected mapper: a select on the BATCH session
                            // would flush the queued writes on every existing student.
                            if (this.userRoleMapper.hasRole(userId, roleKey)) {
                                usernamesAlreadyHoldingRole.add(username);
                            }

                            // 更新用户基本信息（姓名、学院等）
                            if (firstRow.studentName != null && !firstRow.studentName.trim().isEmpty()) {
                                user.setFullName(firstRow.studentName.trim());
                            }
                            if (firstRow.collegeName != null && !firstRow.collegeName.trim().isEmpty()) {
                                String collegeNameTrimmed = firstRow.collegeName.trim();
                                CollegeDAO college = nameCollegeMap.get(collegeNameTrimmed);
                                if (college == null) {
                                    Map<String, String> errorData = new HashMap<>();
                                    errorData.put("college_name", collegeNameTrimmed);
                                    throw new BusinessExceptionWithData(404, "学院不存在", errorData);
                                }
                                user.setCollegeId(college.getId());
                            }
                            // Existing students are written back on every import, even when name
                            // and college are unchanged.
                            user.setUpdateBy(currentUserId);
                            user.setUpdateTime(LocalDateTime.now());
                            userMapper.updateById(user);

                            // 查询学生画像，不存在则记录需要创建
                            UserProfileStudentDAO studentProfile = userProfileStudentMapper.selectByUserId(userId);
                            if (studentProfile != null) {
                                // 更新现有画像的班级名（如果Excel中有新值）
                                if (firstRow.className != null && !firstRow.className.trim().isEmpty()) {
                                    studentProfile.setClassName(firstRow.className.trim());
                                }
                                // The profile is rewritten even without a class value, so gender
                                // and grade keep their stored values.
                                userProfileStudentMapper.updateByUserId(studentProfile);
                            } else {
                                // 学生画像不存在，记录需要创建
                                usernamesNeedStudentProfileInsert.add(username);
                            }

                            logger.debug("更新现有学生用户: username={}, userId={}", username, userId);
                        }

                        // 保存用户ID映射
                        userByUsername.put(username, user);
                        operationCount++;
                    }
                    // 刷新批量操作（用户信息）
                    sqlSession.flushStatements();

                    // c. 第二阶段：在 flush 之后，使用真实的 userId 批量插入学生画像
                    // 避免重复插入：检查每个 userId 是否已经处理过
                    Set<String> enrollmentKeys = new HashSet<>();
                    
                    for (Map.Entry<String, List<StudentEnrollmentRowData>> entry : studentGroups.entrySet()) {
                        String username = entry.getKey();
                        List<StudentEnrollmentRowData> studentRows = entry.getValue();

                        if (username == null || username.trim().isEmpty()) {
                            continue;
                        }
                        username = username.trim();
                        StudentEnrollmentRowData firstRow = studentRows.get(0);

                        // 从 Map 中获取 userId
                        UserDAO userDAO = userByUsername.get(username);
                        // userByUsername holds every non-blank trimmed number from the first
                        // phase, so the get is non-null, and the flush above has filled in the ids
                        // of new users.
                        Long userId = userDAO.getId();
                        if (userId == null) {
                            continue;
                        }
                        // 只有标记为需要创建学生画像的用户才插入新画像
                        if (!usernamesNeedStudentProfileInsert.contains(username)) {
                            // 学生画像已存在，上面已更新，跳过
                            continue;
                        }

                        UserProfileStudentDAO studentProfile = new UserProfileStudentDAO();
                        studentProfile.setUserId(userId);
                        studentProfile.setGender(null);
                        studentProfile.setClassName(firstRow.className != null ? firstRow.className.trim() : "");
                        studentProfile.setGrade("暂无"); // 暂时按这么处理

                        // New profiles take the class from the first row of the student's group
                        // and a fixed placeholder grade.
                        userProfileStudentMapper.insert(studentProfile);
                        operationCount++;
                        if (operationCount % 1000 == 0) {
                            sqlSession.flushStatements();
                        }
                    }
                    sqlSession.flushStatements();

                    // d. 第三阶段：在 flush 之后，使用真实的 userId 批量插入用户角色和数据范围
                    // 批量插入用户-角色关联
                    operationCount = 0;
                    for (Map.Entry<String, List<StudentEnrollmentRowData>> entry : studentGroups.entrySet()) {
                        String username = entry.getKey();

                        if (username == null || username.trim().isEmpty()) {
                            continue;
                        }
                        username = username.trim();
                        // 从 Map 中获取 userId
                        UserDAO userDAO = userByUsername.get(username);
                        Long userId = userDAO.getId();
                        if (userId == null) {
                            continue;
                        }

                        UserRoleDAO userRole = new UserRoleDAO();
                        userRole.setUserId(userId);
                        userRole.setRoleId(role.getId());
                        userRole.setCreateBy(currentUserId);
                        userRole.setUpdateBy(currentUserId);
                        userRole.setCreateTime(LocalDateTime.now());
                        userRole.setUpdateTime(LocalDateTime.now());

                        userRoleMapper.insert(userRole);
                        operationCount++;

                        if (operationCount % 1000 == 0) {
                            sqlSession.flushStatements();
                        }
                    }
                    sqlSession.flushStatements();

                    // 批量插入用户-角色-数据范围关联
                    operationCount = 0;
                    for (Map.Entry<String, List<StudentEnrollmentRowData>> entry : studentGroups.entrySet()) {
                        String username = entry.getKey();

                        if (username == null || username.trim().isEmpty()) {
                            continue;
                        }
                        username = username.trim();
                        // 从 Map 中获取 userId
                        UserDAO userDAO = userByUsername.get(username);
                        Long userId = userDAO.getId();
                        if (userId == null) {
                            continue;
                        }
                        // Holders found earlier are skipped only here, so no second scope row is
                        // added for them.
                        if (usernamesAlreadyHoldingRole.contains(username)) {
                            continue;
                        }

                        UserRoleScopeDAO userRoleScope = new UserRoleScopeDAO();
                        userRoleScope.setUserId(userId);
                        userRoleScope.setRoleId(role.getId());
                        userRoleScope.setCollegeId(null); // 学生不设置学院范围
                        userRoleScope.setDepartmentId(null); // 学生不设置专业范围
                        userRoleScope.setCreateBy(currentUserId);
                        userRoleScope.setUpdateBy(currentUserId);
                        userRoleScope.setCreateTime(LocalDateTime.now());
                        userRoleScope.setUpdateTime(LocalDateTime.now());

                        userRoleScopeMapper.insert(userRoleScope);
                        operationCount++;

                        if (operationCount % 1000 == 0) {
                            sqlSession.flushStatements();
                        }
                    }
                    sqlSession.flushStatements();

                    // e. 第四阶段：在 flush 之后，使用真实的 userId 批量插入选课关系
                    operationCount = 0;
                    for (Map.Entry<String, List<StudentEnrollmentRowData>> entry : studentGroups.entrySet()) {
                        String username = entry.getKey();
                        List<StudentEnrollmentRowData> studentRows = entry.getValue();

                        if (username == null || username.trim().isEmpty()) {
                            continue;
                        }
                        username = username.trim();

                        // 从 Map 中获取 userId
                        UserDAO userDAO = userByUsername.get(username);
                        Long userId = userDAO.getId();
                        if (userId == null) {
                            continue;
                        }

                        // 处理选课关系（在同一个循环内完成）
                        for (StudentEnrollmentRowData row : studentRows) {
                            if (row.courseId != null && !row.courseId.trim().isEmpty()) {
                                Long courseId;
                                try {
                                    courseId = Long.parseLong(row.courseId.trim());
                                } catch (NumberFormatException e) {
                                    logger.warn("开课通知单格式不正确: {}", row.courseId);
                                    continue;
                                }

                                // 课程存在时，验证学期ID是否匹配
                                CourseDAO course = courseMap.get(courseId);
                                // A known course from another semester aborts the whole import;
                                // unknown course ids pass without this test.
                                if (course != null) {
                                    if (!course.getSemesterId().equals(semesterId.longValue())) {
                                        throw new IllegalRequestParameterException(
                                                String.format("课程ID %d 的学期ID (%d) 与输入的学期ID (%d) 不一致",
                                                        courseId, course.getSemesterId(), semesterId));
                                    }
                                }

                                // 避免重复插入：检查这个 userId+courseId 组合是否已经插入过
                                String enrollmentKey = courseId + "_" + userId;
                                // Example: rows (S1, 101), (S1, 101) and (S1, 102) insert two
                                // enrollments, because add returns false for the repeated key.
                                if (enrollmentKeys.add(enrollmentKey)) {
                                    // 插入选课关系
                                    CourseStudentEnrollmentDAO enrollment = new CourseStudentEnrollmentDAO();
                                    enrollment.setCourseId(courseId);
                                    enrollment.setStudentUserId(userId);
                                    enrollment.setSemesterId(semesterId.longValue());
                                    courseStudentEnrollmentMapper.insert(enrollment);
                                    courseEnrollmentNum++;
                                }

                                // The test runs before the increment and counts every row with a
                                // numeric course id, inserted or not; the first such row of the
                                // phase, at 0, flushes an already empty queue.
                                if (operationCount % 1000 == 0) {
                                    sqlSession.flushStatements();
                                }
                                operationCount++;
                            }
                        }

                        processedUsernames.add(username);
                    }
                    sqlSession.flushStatements();

                    // 提交批量操作
                    sqlSession.commit();
                } catch (Exception e) {
                    // The batch session is rolled back and the exception rethrown, so the outer
                    // transaction undoes the semester delete too.
                    sqlSession.rollback();
                    logger.error("处理学生选课数据失败: {}", e.getMessage(), e);
                    throw e;
                }
            }

            // 9. 构建返回结果
            StudentEnrollmentImportResponseVO result = StudentEnrollmentImportResponseVO.builder()
                    .studentNum(processedUsernames.size())
                    .courseEnrollmentNum(courseEnrollmentNum)
                    .build();

            logger.info("成功导入学生选课表: 学生数={}, 选课记录数={}", processedUsernames.size(), courseEnrollmentNum);

            return ApiResponseVO.success(result);
        } catch (BusinessExceptionWithData e) {
            // 业务异常（带数据）直接抛出
            logger.warn("导入学生选课表失败：{}", e.getMessage());
            // Errors carrying data keep their codes and payload for the caller.
            throw e;
        } catch (BusinessException | IllegalRequestParameterException e) {
            // 参数错误或业务异常直接抛出
            throw e;
        } catch (Exception e) {
            logger.error("导入学生选课表失败: {}", e.getMessage(), e);
            throw new BusinessException("导入学生选课表失败: " + e.getMessage());
        }
    }

    /**
     * 学生选课Excel行数据结构
     */
    private static class StudentEnrollmentRowData {
        /**
         * All fields hold raw cell text; courseId is parsed to a long only when it is used.
         */
        String studentId;
        String studentName;
        String className;
        String courseId;
        String collegeName;
    }

    /**
     * Reads the first sheet: the header is the first of rows 0 to 2 with a cell containing the
     * student-number label, and each later row with a non-blank student number becomes one record.
     * Optional columns absent from the header give null fields through getCell. File names not
     * ending in .xlsx are opened as legacy .xls workbooks.
     */
    private List<StudentEnrollmentRowData> parseStudentEnrollmentExcelFile(MultipartFile file) throws Exception {
        List<StudentEnrollmentRowData> rows = new ArrayList<>();
        
        try (InputStream inputStream = file.getInputStream()) {
            Workbook workbook;
            String fileName = file.getOriginalFilename();
            if (fileName != null && fileName.endsWith(".xlsx")) {
                workbook = new XSSFWorkbook(inputStream);
            } else {
                workbook = new HSSFWorkbook(inputStream);
            }

            try {
                Sheet sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到工作表");
                }

                // 查找包含"学号"的表头行（可能表头不在第0行）
                Row headerRow = null;
                int headerRowIndex = -1;
                // Only the first three rows are searched; a header further down fails the import.
                for (int i = 0; i <= 2; i++) {
                    Row row = sheet.getRow(i);
                    if (row != null) {
                        // 检查这一行是否包含"学号"列
                        for (int j = 0; j < row.getLastCellNum(); j++) {
                            Cell cell = row.getCell(j);
                            if (cell != null) {
                                String cellValue = getCellValueAsString(cell);
                                if (cellValue != null && cellValue.trim().contains("学号")) {
                                    headerRow = row;
                                    headerRowIndex = i;
                                    break;
                                }
                            }
                        }
                        if (headerRow != null) break;
                    }
                }

                if (headerRow == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到包含'学号'的表头行");
                }

                // 建立列名到索引的映射
                Map<String, Integer> columnIndexMap = new HashMap<>();
                int lastCellNum = headerRow.getLastCellNum();
                for (int i = 0; i < lastCellNum; i++) {
                    Cell cell = headerRow.getCell(i);
                    if (cell != null) {
                        String cellValue = getCellValueAsString(cell);
                        if (cellValue != null && !cellValue.trim().isEmpty()) {
                            String trimmedValue = cellValue.trim();
                            // When two header cells have the same text, the rightmost column wins,
                            // because later puts overwrite earlier ones.
                            columnIndexMap.put(trimmedValue, i);
                            logger.debug("找到表头列: [{}] = {}", i, trimmedValue);
                        }
                    }
                }

                logger.info("读取到表头行索引: {}, 列数: {}, 列名: {}", headerRowIndex, columnIndexMap.size(), columnIndexMap.keySet());

                // 验证必需列是否存在
                if (!columnIndexMap.containsKey("学号")) {
                    String errorMsg = String.format("Excel文件格式不正确：找不到'学号'列。实际读取到的列名: %s", columnIndexMap.keySet());
                    logger.error(errorMsg);
                    throw new IllegalRequestParameterException(errorMsg);
                }

                // 从表头行的下一行开始读取数据
                int dataStartRow = headerRowIndex + 1;
                for (int i = dataStartRow; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) {
                        continue;
                    }

                    StudentEnrollmentRowData data = new StudentEnrollmentRowData();
                    data.studentId = getCellValueAsString(row.getCell(columnIndexMap.get("学号")));
                    
                    // 跳过空行（学号为空）
                    if (data.studentId == null || data.studentId.trim().isEmpty()) {
                        continue;
                    }

                    data.studentName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("学生姓名", -1)));
                    data.className = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("学生班级", -1)));
                    data.courseId = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("开课通知单", -1)));
                    data.collegeName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("所属学院", -1)));

                    rows.add(data);
                }
            } finally {
                // Closed in finally so an exception thrown while reading still releases the
                // workbook.
                workbook.close();
            }
        }

        return rows;
    }

    /**
     * One parsed timetable row; numeric fields are null when the cell is blank or not integer
     * text.
     */
    private static class ExcelRowData {
        String notificationNumber;  // 通知单编号（课程ID）
        String location;            // 地点（教学楼-上课教室）
        String courseCode;          // 课程代码
        String courseName;          // 课程名称
        Integer credit;             // 学分
        Integer hours;              // 总学时
        String collegeName;        // 开课院系（学院名称）
        String teacherCode;         // 教工号
        String teacherName;         // 教师类别（姓名）
        String weekday;             // 星期
        String session;             // 节次
        String className;           // 上课班级
        Integer studentNum;         // 上课人数
        Long campusId;              // 校区号（校区ID）
    }

    /**
     * Same header search and column map as the enrollment parser, keyed on the notification-number
     * label. Building and classroom are joined into location; credit, hours and student count
     * parse as int and stay null on bad text; a bad campus number is only logged.
     */
    private List<ExcelRowData> parseExcelFile(MultipartFile file) throws Exception {
        List<ExcelRowData> rows = new ArrayList<>();
        
        try (InputStream inputStream = file.getInputStream()) {
            Workbook workbook;
            String fileName = file.getOriginalFilename();
            if (fileName != null && fileName.endsWith(".xlsx")) {
                workbook = new XSSFWorkbook(inputStream);
            } else {
                workbook = new HSSFWorkbook(inputStream);
            }

            try {
                Sheet sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到工作表");
                }

                // 查找包含"通知单编号"的表头行（可能表头不在第0行）
                Row headerRow = null;
                int headerRowIndex = -1;
                for (int i = 0; i <= 2; i++) {
                    Row row = sheet.getRow(i);
                    if (row != null) {
                        // 检查这一行是否包含"通知单编号"列
                        for (int j = 0; j < row.getLastCellNum(); j++) {
                            Cell cell = row.getCell(j);
                            if (cell != null) {
                                String cellValue = getCellValueAsString(cell);
                                if (cellValue != null && cellValue.trim().contains("通知单编号")) {
                                    headerRow = row;
                                    headerRowIndex = i;
                                    break;
                                }
                            }
                        }
                        if (headerRow != null) break;
                    }
                }

                if (headerRow == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到包含'通知单编号'的表头行");
                }

                // 建立列名到索引的映射
                Map<String, Integer> columnIndexMap = new HashMap<>();
                int lastCellNum = headerRow.getLastCellNum();
                for (int i = 0; i < lastCellNum; i++) {
                    Cell cell = headerRow.getCell(i);
                    if (cell != null) {
                        String cellValue = getCellValueAsString(cell);
                        if (cellValue != null && !cellValue.trim().isEmpty()) {
                            String trimmedValue = cellValue.trim();
                            columnIndexMap.put(trimmedValue, i);
                            logger.debug("找到表头列: [{}] = {}", i, trimmedValue);
                        }
                    }
                }

                logger.info("读取到表头行索引: {}, 列数: {}, 列名: {}", headerRowIndex, columnIndexMap.size(), columnIndexMap.keySet());

                // 验证必需列是否存在
                if (!columnIndexMap.containsKey("通知单编号")) {
                    String errorMsg = String.format("Excel文件格式不正确：找不到'通知单编号'列。实际读取到的列名: %s", columnIndexMap.keySet());
                    logger.error(errorMsg);
                    throw new IllegalRequestParameterException(errorMsg);
                }

                // 从表头行的下一行开始读取数据
                int dataStartRow = headerRowIndex + 1;
                for (int i = dataStartRow; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) {
                        continue;
                    }

                    ExcelRowData data = new ExcelRowData();
                    data.notificationNumber = getCellValueAsString(row.getCell(columnIndexMap.get("通知单编号")));
                    
                    // 跳过空行（通知单编号为空）
                    if (data.notificationNumber == null || data.notificationNumber.trim().isEmpty()) {
                        continue;
                    }

                    String building = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("教学楼", -1)));
                    String classroom = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("上课教室", -1)));
                    // 合并教学楼和上课教室为location，格式：教学楼-上课教室
                    if (building != null && classroom != null) {
                        // Example: building A and room 101 give A-101; either one alone is used as
                        // it is.
                        data.location = building + "-" + classroom;
                    } else if (building != null) {
                        data.location = building;
                    } else if (classroom != null) {
                        data.location = classroom;
                    }
                    
                    data.courseCode = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("课程代码", -1)));
                    data.courseName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("课程名称", -1)));
                    
                    String creditStr = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("学分", -1)));
                    if (creditStr != null && !creditStr.trim().isEmpty()) {
                        try {
                            // A cell holding 2.5 is returned as the text 2.5, which
                            // Integer.parseInt rejects, so credit stays null.
                            data.credit = Integer.parseInt(creditStr.trim());
                        } catch (NumberFormatException e) {
                            // 忽略格式错误
                        }
                    }
                    
                    String hoursStr = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("总学时", -1)));
                    if (hoursStr != null && !hoursStr.trim().isEmpty()) {
                        try {
                            data.hours = Integer.parseInt(hoursStr.trim());
                        } catch (NumberFormatException e) {
                            // 忽略格式错误
                        }
                    }
                    
                    data.collegeName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("开课院系", -1)));
                    data.teacherCode = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("教工号", -1)));
                    data.teacherName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("教师类别", -1)));
                    data.weekday = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("星期", -1)));
                    data.session = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("节次", -1)));
                    data.className = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("上课班级", -1)));
                    
                    String studentNumStr = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("上课人数", -1)));
                    if (studentNumStr != null && !studentNumStr.trim().isEmpty()) {
                        try {
                            data.studentNum = Integer.parseInt(studentNumStr.trim());
                        } catch (NumberFormatException e) {
                            // 忽略格式错误
                        }
                    }

                    // Parsed into campusId but not matched against the campus table by this
                    // parser.
                    String campusIdStr = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("校区号", -1)));
                    if (campusIdStr != null && !campusIdStr.trim().isEmpty()) {
                        try {
                            data.campusId = Long.parseLong(campusIdStr.trim());
                        } catch (NumberFormatException e) {
                            // 校区号格式错误，记录警告但不中断处理
                            logger.warn("校区号格式不正确: {}", campusIdStr);
                        }
                    }

                    rows.add(data);
                }
            } finally {
                workbook.close();
            }
        }

        return rows;
    }

    /**
     * 取表头中找到的列的单元格；表中没有该列（列号为-1）时为空，.xls 与 .xlsx 一样
     */
    private Cell getCell(Row row, int columnIndex) {
        return columnIndex < 0 ? null : row.getCell(columnIndex);
    }

    /**
     * Turns one cell into text: strings as they are, whole numbers without a decimal part (3.0
     * becomes 3), other numbers through Double.toString, date-formatted numbers through
     * Date.toString, booleans as true or false, formulas as their formula text, and blank or error
     * cells as null.
     */
    private String getCellValueAsString(Cell cell) {
        if (cell == null) {
            return null;
        }

        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue().toString();
                } else {
                    double numericValue = cell.getNumericCellValue();
                    // 如果是整数，去掉小数点
                    if (numericValue == (long) numericValue) {
                        return String.valueOf((long) numericValue);
                    } else {
                        return String.valueOf(numericValue);
                    }
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // A formula cell yields the formula itself, for example A1+B1, not its computed
                // value, so an id produced by a formula will not parse as a number.
                return cell.getCellFormula();
            default:
                return null;
        }
    }

    /**
     * 按通知单编号分组，保持数据顺序
     */
    private List<List<ExcelRowData>> groupByNotificationNumber(List<ExcelRowData> rows) {
        List<List<ExcelRowData>> groups = new ArrayList<>();
        if (rows.isEmpty()) {
            return groups;
        }

        // Only consecutive rows with the same number are merged: the sequence 1, 1, 2, 1 gives
        // three groups, the last a second group for 1.
        List<ExcelRowData> currentGroup = new ArrayList<>();
        String currentNotificationNumber = null;

        for (int i = 0; i < rows.size(); i++) {
            ExcelRowData row = rows.get(i);
            String notificationNumber = row.notificationNumber;

            if (currentNotificationNumber == null) {
                // 第一行或新组开始
                currentNotificationNumber = notificationNumber;
                currentGroup.add(row);
            } else if (notificationNumber != null && notificationNumber.equals(currentNotificationNumber)) {
                // 同组，继续添加
                currentGroup.add(row);
            } else {
                // 不同组，保存当前组并开始新组
                if (!currentGroup.isEmpty()) {
                    // A copy is stored because currentGroup is cleared and reused; the final group
                    // is added without copying since it is not reused.
                    groups.add(new ArrayList<>(currentGroup));
                }
                currentGroup.clear();
                currentNotificationNumber = notificationNumber;
                currentGroup.add(row);
            }
        }

        // 添加最后一组
        if (!currentGroup.isEmpty()) {
            groups.add(currentGroup);
        }

        return groups;
    }

    /**
     * Preloads what the three phases need: colleges by name with the first kept on duplicates,
     * existing courses by notification number, teachers by trimmed code, lesson keys already in
     * the target week, and existing course-teacher assignments with their roles. Id lists are
     * queried in chunks of 1000.
     */
    private CourseImportContext buildCourseImportContext(List<ExcelRowData> rows,
                                                         List<List<ExcelRowData>> groups,
                                                         AcademicSemestersDAO semester,
                                                         Integer weekNum) {
        Map<String, CollegeDAO> collegesByName = collegeMapper.selectAll().stream()
                .collect(Collectors.toMap(
                        CollegeDAO::getCollegeName, Function.identity(), (a, b) -> a));

        Set<Long> courseIds = new HashSet<>();
        for (List<ExcelRowData> group : groups) {
            if (group == null || group.isEmpty()) continue;
            String notificationNumber = group.get(0).notificationNumber;
            if (notificationNumber == null || notificationNumber.trim().isEmpty()) continue;
            // Non-numeric notification numbers are left out here; processCourse logs them and
            // returns null later.
            try {
                courseIds.add(Long.parseLong(notificationNumber.trim()));
            } catch (NumberFormatException ignored) {
            }
        }

        // 收集所有需要查询的 teacherCodes (username)
        Set<String> teacherCodes = rows.stream()
                .map(row -> row.teacherCode)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(code -> !code.isEmpty())
                .collect(java.util.stream.Collectors.toSet());

        Map<Long, CourseDAO> coursesById = new HashMap<>();
        final int queryBatchSize = 1000;
        if (!courseIds.isEmpty()) {
            List<Long> courseIdList = new ArrayList<>(courseIds);
            for (int i = 0; i < courseIdList.size(); i += queryBatchSize) {
                int end = Math.min(i + queryBatchSize, courseIdList.size());
                List<CourseDAO> existingCourses = courseMapper.selectByIds(courseIdList.subList(i, end));
                for (CourseDAO course : existingCourses) {
                    coursesById.put(course.getId(), course);
                }
            }
        }

        // 使用 username 查询教师
        Map<String, UserDAO> teachersByCode = new HashMap<>();
        if (!teacherCodes.isEmpty()) {
            List<String> teacherCodeList = new ArrayList<>(teacherCodes);
            for (int i = 0; i < teacherCodeList.size(); i += queryBatchSize) {
                int end = Math.min(i + queryBatchSize, teacherCodeList.size());
                List<UserDAO> teachers = userMapper.selectByUsernames(teacherCodeList.subList(i, end));
                for (UserDAO teacher : teachers) {
                    teachersByCode.put(teacher.getUsername(), teacher);
                }
            }
        }

        Set<String> lessonKeys = new HashSet<>();
        if (!courseIds.isEmpty() && semester != null && semester.getStartDate() != null && weekNum != null) {
            // The week starts at the semester start plus (weekNum - 1) * 7 days and ends six days
            // later; for example weekNum 2 covers days 7 to 13 after the start.
            LocalDate startDate = semester.getStartDate().plusDays((weekNum - 1) * 7L);
            LocalDate endDate = startDate.plusDays(6);
            List<Long> courseIdList = new ArrayList<>(courseIds);
            for (int i = 0; i < courseIdList.size(); i += queryBatchSize) {
                int end = Math.min(i + queryBatchSize, courseIdList.size());
                List<LessonDAO> existingLessons = lessonMapper.selectByCourseIdsAndDateRange(
                        courseIdList.subList(i, end), startDate, endDate);
                for (LessonDAO lesson : existingLessons) {
                    lessonKeys.add(buildLessonKey(
                            lesson.getCourseId(), lesson.getTeacherId(), lesson.getLessonDate(),
                            lesson.getStartSession(), lesson.getEndSession()));
                }
            }
        }

        Set<String> assignmentKeys = new HashSet<>();
        Map<String, String> assignmentRoleByKey = new HashMap<>();
        if (!courseIds.isEmpty()) {
            List<Long> courseIdList = new ArrayList<>(courseIds);
            for (int i = 0; i < courseIdList.size(); i += queryBatchSize) {
                int end = Math.min(i + queryBatchSize, courseIdList.size());
                List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper
                        .selectByCourseIds(courseIdList.subList(i, end));
                for (CourseTeacherAssignmentDAO assignment : assignments) {
                    String assignmentKey = buildAssignmentKey(
                            assignment.getCourseId(), assignment.getTeacherUserId());
                    // Assignment keys mark pairs already stored; the stored role lets the
                    // assignment phase skip pairs that already have the lead-teacher role.
                    assignmentKeys.add(assignmentKey);
                    assignmentRoleByKey.put(assignmentKey, assignment.getRoleInCourse());
                }
            }
        }

        // The last set starts empty and records the pairs handled during this import.
        return new CourseImportContext(coursesById, teachersByCode, collegesByName, lessonKeys,
                assignmentKeys, assignmentRoleByKey, new HashSet<>());
    }

    private String buildLessonKey(Long courseId, Long teacherUserId, LocalDate lessonDate,
                                  Integer startSession, Integer endSession) {
        // Underscore-joined key built from the same fields for stored and new lessons. Example:
        // course 5, teacher 9 and sessions 1 to 2 give 5_9_<date>_1_2.
        return courseId + "_" + teacherUserId + "_" + lessonDate + "_" + startSession + "_" + endSession;
    }

    private String buildAssignmentKey(Long courseId, Long teacherUserId) {
        // Course id and teacher id joined by an underscore, e.g. 5_9.
        return courseId + "_" + teacherUserId;
    }

    /**
     * Outcome of one course row: its id, whether it was new, and whether an update statement was
     * queued.
     */
    private static class ProcessCourseResult {
        private final Long courseId;
        private final boolean newCourse;
        private final boolean wroteDb;

        private ProcessCourseResult(Long courseId, boolean newCourse, boolean wroteDb) {
            this.courseId = courseId;
            this.newCourse = newCourse;
            this.wroteDb = wroteDb;
        }
    }

    /**
     * Lookup state shared by the three import phases; the lesson key set, assignment key set and
     * role map are updated as rows are written, so later rows of the same file see earlier ones.
     */
    private static class CourseImportContext {
        private final Map<Long, CourseDAO> coursesById;
        private final Map<String, UserDAO> teachersByCode;  // 以 username 为 key
        private final Map<String, CollegeDAO> collegesByName;
        private final Set<String> lessonKeys;
        private final Set<String> assignmentKeys;
        private final Map<String, String> assignmentRoleByKey;
        /**
         * Pairs inserted, updated or confirmed during this import; further rows for the same pair
         * do nothing.
         */
        private final Set<String> assignmentHandledInCurrentImport;

        private CourseImportContext(Map<Long, CourseDAO> coursesById,
                                    Map<String, UserDAO> teachersByCode,
                                    Map<String, CollegeDAO> collegesByName,
                                    Set<String> lessonKeys,
                                    Set<String> assignmentKeys,
                                    Map<String, String> assignmentRoleByKey,
                                    Set<String> assignmentHandledInCurrentImport) {
            this.coursesById = coursesById;
            this.teachersByCode = teachersByCode;
            this.collegesByName = collegesByName;
            this.lessonKeys = lessonKeys;
            this.assignmentKeys = assignmentKeys;
            this.assignmentRoleByKey = assignmentRoleByKey;
            this.assignmentHandledInCurrentImport = assignmentHandledInCurrentImport;
        }
    }

    /**
     * Looks up the course for a notification number and updates its class, credit, hours, code and
     * student count from the row, keeping the stored value wherever the row is blank. A
     * non-numeric number returns null so the group is skipped; an unknown college name throws code
     * 2 and an unknown course throws code 3.
     */
    private ProcessCourseResult processCourse(ExcelRowData row, Long semesterId, Long courseTypeId, Long currentUserId, CourseImportContext importContext, CourseMapper batchCourseMapper) {
        Long courseId;
        try {
            courseId = Long.parseLong(row.notificationNumber.trim());
        } catch (NumberFormatException e) {
            logger.warn("通知单编号格式不正确: {}", row.notificationNumber);
            return null;
        }

        CourseDAO existingCourse = importContext.coursesById.get(courseId);
        boolean isNewCourse = existingCourse == null;
        Long courseCollegeId = null;
        if (row.collegeName != null && !row.collegeName.trim().isEmpty()) {
            CollegeDAO college = importContext.collegesByName.get(row.collegeName.trim());
            if (college == null) {
                List<String> notFoundCollegeList = new ArrayList<>();
                notFoundCollegeList.add(row.collegeName.trim());
                throw new BusinessExceptionWithData(2, "开课院系不存在", notFoundCollegeList);
            }
            courseCollegeId = college.getId();
        }

        LocalDateTime now = LocalDateTime.now();

        if (existingCourse == null) {
            // A course that does not exist yet is not created by this import.
            throw new BusinessExceptionWithData(3, "课程不存在 " + courseId, null);
        } else {
            String targetClassName = row.className != null ? row.className.trim() : existingCourse.getClassName();
            Integer targetCredit = row.credit != null ? row.credit : existingCourse.getCredit();
            Integer targetHours = row.hours != null ? row.hours : existingCourse.getHours();
            String targetCourseCode = row.courseCode != null ? row.courseCode.trim() : existingCourse.getCourseCode();
            Integer targetStudentNum = row.studentNum != null ? row.studentNum : existingCourse.getStudentNum();

            // Objects.equals treats two nulls as equal, so only a real difference queues an update
            // and counts as a write.
            boolean changed = !Objects.equals(existingCourse.getClassName(), targetClassName)
                    || !Objects.equals(existingCourse.getCredit(), targetCredit)
                    || !Objects.equals(existingCourse.getHours(), targetHours)
                    || !Objects.equals(existingCourse.getCourseCode(), targetCourseCode)
                    || !Objects.equals(existingCourse.getStudentNum(), targetStudentNum);
            if (changed) {
                existingCourse.setClassName(targetClassName);
                existingCourse.setCredit(targetCredit);
                existingCourse.setHours(targetHours);
                existingCourse.setCourseCode(targetCourseCode);
                existingCourse.setStudentNum(targetStudentNum);
                existingCourse.setUpdateBy(currentUserId);
                existingCourse.setUpdateTime(now);
                batchCourseMapper.updateById(existingCourse);
                return new ProcessCourseResult(courseId, isNewCourse, true);
            }
        }
        return new ProcessCourseResult(courseId, isNewCourse, false);
    }

    /**
     * Builds one lesson for the row's weekday and session range in the target week and queues an
     * insert. Returns false without writing when the weekday or session does not parse, the
     * teacher code is blank, or the teacher is unknown (recorded once per code); a lesson already
     * in the context throws 400.
     */
    private boolean processLesson(ExcelRowData row, Long courseId, AcademicSemestersDAO semester, Integer weekNum, List<TeacherNotFoundVO> notFoundTeachers, Set<String> notFoundTeacherCodes, CourseImportContext importContext, LessonMapper batchLessonMapper) {
        Integer weekday = parseWeekday(row.weekday);
        if (weekday == null) {
            logger.warn("无法解析星期: {}", row.weekday);
            return false;
        }

        int[] sessions = parseSession(row.session);
        if (sessions == null || sessions.length != 2) {
            logger.warn("无法解析节次: {}", row.session);
            return false;
        }

        int startSession = sessions[0];
        int endSession = sessions[1];

        // 填入保存lesson
        LocalDate semesterStartDate = semester.getStartDate();
        // Example: weekNum 2 and weekday 3 give the semester start plus 7 + 2 = 9 days.
        LocalDate lessonDate = semesterStartDate.plusDays((weekNum - 1) * 7L + (weekday - 1));
        Long teacherId = null;

        // 查找教师
        if (row.teacherCode != null && !row.teacherCode.trim().isEmpty()) {
            String teacherCode = row.teacherCode.trim();
            UserDAO teacher = importContext.teachersByCode.get(teacherCode);
            if (teacher == null) {
                if (!notFoundTeacherCodes.contains(teacherCode)) {
                    TeacherNotFoundVO notFoundTeacher = TeacherNotFoundVO.builder()
                            .teacherCode(teacherCode)
                            .build();
                    notFoundTeachers.add(notFoundTeacher);
                    notFoundTeacherCodes.add(teacherCode);
                }
                return false;
            } else {
                teacherId = teacher.getId();
            }
        } else {
            logger.warn("教工号为空，跳过该lesson");
            return false;
        }

        String lessonKey = buildLessonKey(courseId, teacherId, lessonDate, startSession, endSession);
        // The key set holds both stored lessons and lessons queued earlier in this import, so the
        // same course, teacher, date and sessions twice in one file also throws.
        if (importContext.lessonKeys.contains(lessonKey)) {
            throw new BusinessException(
                    400,
                    "该学期该周次已存在lesson: courseId=" + courseId + ", teacherId=" + teacherId +
                            ", date=" + lessonDate + ", session=" + startSession + "-" + endSession);
        }
        LessonDAO newLesson = new LessonDAO();
        newLesson.setCourseId(courseId);
        newLesson.setTeacherId(teacherId);
        newLesson.setLessonDate(lessonDate);
        newLesson.setStartSession(startSession);
        newLesson.setEndSession(endSession);
        newLesson.setLocation(row.location != null ? row.location.trim() : null);
        batchLessonMapper.insert(newLesson);
        // Recording the key right after queuing the insert is what lets duplicates later in the
        // file be detected.
        importContext.lessonKeys.add(lessonKey);
        return true;
    }

    /**
     * Makes sure the row's teacher is linked to the course as lead teacher: inserts a missing
     * link, updates a link with another role, and leaves a correct one alone. Returns true only
     * when a statement was queued, which is what the flush counter counts.
     */
    private boolean processCourseTeacherAssignment(ExcelRowData row, Long courseId, List<TeacherNotFoundVO> notFoundTeachers, Set<String> notFoundTeacherCodes, CourseImportContext importContext, CourseTeacherAssignmentMapper batchAssignmentMapper) {
        if (row.teacherCode == null || row.teacherCode.trim().isEmpty()) {
            return false;
        }
        String teacherCode = row.teacherCode.trim();
        UserDAO teacher = importContext.teachersByCode.get(teacherCode);
        if (teacher == null) {
            if (!notFoundTeacherCodes.contains(teacherCode)) {
                TeacherNotFoundVO notFoundTeacher = TeacherNotFoundVO.builder()
                        .teacherCode(teacherCode)
                        .build();
                notFoundTeachers.add(notFoundTeacher);
                notFoundTeacherCodes.add(teacherCode);
            }
            return false;
        }

        Long teacherId = teacher.getId();
        String assignmentKey = buildAssignmentKey(courseId, teacherId);
        // Each pair is handled once per import, however many rows name it.
        if (importContext.assignmentHandledInCurrentImport.contains(assignmentKey)) {
            return false;
        }

        // 如果不存在老师-课程关联，则关联并指定为主讲老师
        if (!importContext.assignmentKeys.contains(assignmentKey)) {
            CourseTeacherAssignmentDAO newAssignment = new CourseTeacherAssignmentDAO();
            newAssignment.setCourseId(courseId);
            newAssignment.setTeacherUserId(teacherId);
            newAssignment.setRoleInCourse("主讲教师");
            batchAssignmentMapper.insert(newAssignment);
            importContext.assignmentKeys.add(assignmentKey);
            importContext.assignmentRoleByKey.put(assignmentKey, "主讲教师");
            importContext.assignmentHandledInCurrentImport.add(assignmentKey);
            return true;
        }

        // 如果存在则更新为主讲老师
        String existingRoleInCourse = importContext.assignmentRoleByKey.get(assignmentKey);
        // Objects.equals also treats a stored null role as different, so such a link is updated.
        if (!Objects.equals(existingRoleInCourse, "主讲教师")) {
            CourseTeacherAssignmentDAO assignment = new CourseTeacherAssignmentDAO();
            assignment.setCourseId(courseId);
            assignment.setTeacherUserId(teacherId);
            assignment.setRoleInCourse("主讲教师");
            batchAssignmentMapper.update(assignment);
            importContext.assignmentRoleByKey.put(assignmentKey, "主讲教师");
            importContext.assignmentHandledInCurrentImport.add(assignmentKey);
            return true;
        }
        importContext.assignmentHandledInCurrentImport.add(assignmentKey);
        return false;
    }

    /**
     * 解析星期
     */
    private Integer parseWeekday(String weekday) {
        // Returns 1 to 7 with Sunday as 7, matching the day offset weekday - 1 used in
        // processLesson. The numeral characters are tested from one to six before the Sunday
        // forms, so the first match in that order wins.
        if (weekday == null || weekday.trim().isEmpty()) {
            return null;
        }
        String weekdayStr = weekday.trim();
        if (weekdayStr.contains("一")) return 1;
        if (weekdayStr.contains("二")) return 2;
        if (weekdayStr.contains("三")) return 3;
        if (weekdayStr.contains("四")) return 4;
        if (weekdayStr.contains("五")) return 5;
        if (weekdayStr.contains("六")) return 6;
        if (weekdayStr.contains("日") || weekdayStr.contains("天")) return 7;
        return null;
    }

    /**
     * 解析节次
     * 返回数组[startSession, endSession]
     */
    private int[] parseSession(String session) {
        // Reads the first two and the last two characters after removing the session character, so
        // both numbers need two digits: 01-02 gives [1, 2] and 03 gives [3, 3], while 1-2 returns
        // null because its first two characters are 1-.
        if (session == null || session.trim().isEmpty()) {
            return null;
        }
        String sessionStr = session.trim();
        // 移除"节"字
        sessionStr = sessionStr.replace("节", "");

        try {
            // 取前两位为开始节次
            int startSession = Integer.parseInt(sessionStr.substring(0, 2).trim());
            // 取后两位为结束节次
            int endSession = Integer.parseInt(sessionStr.substring(sessionStr.length() - 2).trim());
            return new int[]{startSession, endSession};
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Imports staff users with roles. Rows are grouped by trimmed work number; conflicts are
     * existing usernames and users whose rows give one role several scopes. Without an action any
     * conflict aborts with a report; OVERWRITE aborts only on scope conflicts; SKIP leaves
     * conflicting users out. Accepted users are written through a BATCH session in three phases:
     * user rows, staff titles, role scope rows.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponseVO<UserImportResponseVO> importUsers(MultipartFile userFile, Boolean isForce, String conflictAction) {
        if (userFile == null || userFile.isEmpty()) {
            throw new IllegalRequestParameterException("Excel文件不能为空");
        }
        
        // 校验force参数
        if (isForce == null) {
            throw new IllegalRequestParameterException("is_force参数不能为空");
        }
        
        try {
            // 获取当前用户身份
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }
            
            List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);
            // A null list becomes an empty set, so a caller without college scope passes only
            // through the whole-school flag.
            Set<Long> accessibleCollegeIdSet = accessibleCollegeIds == null ? Collections.emptySet() : new HashSet<>(accessibleCollegeIds);
            Boolean hasGlobalPermissionResult = userRoleScopeMapper.hasGlobalPermission(currentUserId);
            boolean hasGlobalPermission = hasGlobalPermissionResult != null && hasGlobalPermissionResult;

            List<UserImportRowData> rows = parseUserImportExcelFile(userFile);
            if (rows.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            // Grouping trims usernames, so " T01" and "T01" form one user; the group's first row
            // supplies name, college, department and title.
            Map<String, List<UserImportRowData>> userGroups = rows.stream()
                    .filter(row -> row.username != null && !row.username.trim().isEmpty())
                    .collect(Collectors.groupingBy(row -> row.username.trim()));
            if (userGroups.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            try (SqlSession batchSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false)) {
                UserMapper batchUserMapper = batchSession.getMapper(UserMapper.class);
                UserRoleScopeMapper batchUserRoleScopeMapper = batchSession.getMapper(UserRoleScopeMapper.class);
                UserProfileStaffMapper batchUserProfileStaffMapper = batchSession.getMapper(UserProfileStaffMapper.class);
                CollegeMapper batchCollegeMapper = batchSession.getMapper(CollegeMapper.class);
                DepartmentMapper batchDepartmentMapper = batchSession.getMapper(DepartmentMapper.class);
                RoleMapper batchRoleMapper = batchSession.getMapper(RoleMapper.class);

                // These reads run on the BATCH session before anything is queued, so the flush
                // MyBatis does before each select finds an empty queue.
                List<CollegeDAO> allColleges = batchCollegeMapper.selectAll();
                Map<String, CollegeDAO> collegeNameMap = allColleges.stream()
                        .collect(Collectors.toMap(CollegeDAO::getCollegeName, Function.identity(), (a, b) -> a));
                List<DepartmentDAO> allDepartments = batchDepartmentMapper.selectAll();
                Map<String, DepartmentDAO> departmentNameMap = allDepartments.stream()
                        .collect(Collectors.toMap(DepartmentDAO::getDepartmentName, Function.identity(), (a, b) -> a));
                // Departments are keyed by name and then by parent college id, so the same
                // department name under two colleges is resolved by the user's college.
                Map<String, Map<Long, DepartmentDAO>> deptNameParentMap = allDepartments.stream()
                        .filter(d -> d.getParentId() != null)
                        .collect(Collectors.groupingBy(DepartmentDAO::getDepartmentName, Collectors.toMap(DepartmentDAO::getParentId, Function.identity(), (a, b) -> a)));
                List<RoleDAO> allRoles = batchRoleMapper.selectAll();
                // Roles are matched by display name, not by key; duplicate names keep the first
                // role.
                Map<String, RoleDAO> roleNameMap = allRoles.stream()
                        .collect(Collectors.toMap(RoleDAO::getRoleName, Function.identity(), (a, b) -> a));
                Set<String> existingUsernames = new HashSet<>(batchUserMapper.selectAllUsernames());

                List<UserImportConflictResponseVO.UserConflictInfo> duplicateUserList = new ArrayList<>();
                List<UserImportConflictResponseVO.ScopeConflictInfo> scopeConflictList = new ArrayList<>();
                Set<String> scopeConflictUsernames = new HashSet<>();

                for (Map.Entry<String, List<UserImportRowData>> entry : userGroups.entrySet()) {
                    String username = entry.getKey();
                    List<UserImportRowData> userRows = entry.getValue();
                    UserImportRowData firstRow = userRows.get(0);
                    // Existing users are loaded one by one only to describe their old values in
                    // the conflict report.
                    if (existingUsernames.contains(username)) {
                        UserDAO existingUser = batchUserMapper.selectByUsername(username);
                        String oldCollegeName = null;
                        String oldDepartmentName = null;
                        if (existingUser != null) {
                            if (existingUser.getCollegeId() != null) {
                                CollegeDAO oldCollege = allColleges.stream()
                                    .filter(c -> existingUser.getCollegeId().equals(c.getId()))
                                    .findFirst().orElse(null);
                                oldCollegeName = oldCollege == null ? null : oldCollege.getCollegeName();
                            }
                            if (existingUser.getDepartmentId() != null) {
                                DepartmentDAO oldDepartment = allDepartments.stream()
                                    .filter(d -> existingUser.getDepartmentId().equals(d.getId()))
                                    .findFirst().orElse(null);
                                oldDepartmentName = oldDepartment == null ? null : oldDepartment.getDepartmentName();
                            }
                        }
                        duplicateUserList.add(UserImportConflictResponseVO.UserConflictInfo.builder()
                            .username(username)
                            .oldFullName(existingUser == null ? "" : existingUser.getFullName())
                            .oldCollegeName(oldCollegeName)
                            .oldDepartmentName(oldDepartmentName)
                            .newFullName(firstRow.fullName)
                            .newCollegeName(firstRow.collegeName)
                            .newDepartmentName(firstRow.departmentName)
                            .build());
                    }

                    Map<String, Set<String>> roleScopes = new HashMap<>();
                    for (UserImportRowData row : userRows) {
                        if (row.roleName == null || row.roleName.trim().isEmpty()) {
                            continue;
                        }
                        String roleName = row.roleName.trim();
                        // The scope key joins the college and department names with a bar, blanks
                        // as empty: college X with no department gives X|. Two different keys for
                        // one role name mark a scope conflict.
                        String scopeKey = (row.roleCollegeName == null ? "" : row.roleCollegeName.trim())
                            + "|"
                            + (row.roleDepartmentName == null ? "" : row.roleDepartmentName.trim());
                        roleScopes.computeIfAbsent(roleName, k -> new HashSet<>()).add(scopeKey);
                    }
                    for (Map.Entry<String, Set<String>> roleEntry : roleScopes.entrySet()) {
                        if (roleEntry.getValue().size() > 1) {
                            scopeConflictUsernames.add(username);
                            scopeConflictList.add(UserImportConflictResponseVO.ScopeConflictInfo.builder()
                                .username(username)
                                .fullName(firstRow.fullName)
                                .roleName(roleEntry.getKey())
                                .scopeOptions(new ArrayList<>(roleEntry.getValue()))
                                .build());
                        }
                    }
                }

                // The action is trimmed and upper-cased; blank means check only, so skip and
                // overwrite are also accepted in lower case.
                String normalizedAction = conflictAction == null ? "" : conflictAction.trim().toUpperCase();
                boolean hasConflict = !duplicateUserList.isEmpty() || !scopeConflictList.isEmpty();
                boolean checkOnly = normalizedAction.isEmpty();
                boolean overwrite = "OVERWRITE".equals(normalizedAction);
                boolean skip = "SKIP".equals(normalizedAction);

                if (!(checkOnly || overwrite || skip)) {
                    throw new IllegalRequestParameterException("conflict_action参数非法，只允许SKIP或OVERWRITE");
                }

                // Check-only blocks on any conflict, OVERWRITE only on scope conflicts, and SKIP
                // never blocks.
                boolean shouldBlockForConflict = (checkOnly && hasConflict) || (overwrite && !scopeConflictList.isEmpty());
                if (shouldBlockForConflict) {
                    Set<String> conflictUsers = new HashSet<>();
                    duplicateUserList.forEach(c -> conflictUsers.add(c.getUsername()));
                    conflictUsers.addAll(scopeConflictUsernames);
                    UserImportConflictResponseVO conflictData = UserImportConflictResponseVO.builder()
                        .duplicateUserList(duplicateUserList)
                        .scopeConflictList(scopeConflictList)
                        .summary(UserImportConflictResponseVO.ConflictSummary.builder()
                            .totalRows(rows.size())
                            .conflictUserCount(conflictUsers.size())
                            .duplicateUserCount(duplicateUserList.size())
                            .scopeConflictCount(scopeConflictList.size())
                            .build())
                        .userList(duplicateUserList)
                        .userRoleList(new ArrayList<>())
                        .build();
                    // Code 400 carries the full report; userList repeats duplicateUserList and
                    // userRoleList is always empty.
                    throw new BusinessExceptionWithData(400, "导入过程中发现用户信息冲突", conflictData);
                }

                Set<String> blockedUsers = new HashSet<>();
                // SKIP leaves out both duplicate users and scope-conflict users; under OVERWRITE
                // scope conflicts have already blocked, so only duplicates remain and they are
                // updated.
                if (skip) {
                    duplicateUserList.forEach(c -> blockedUsers.add(c.getUsername()));
                    blockedUsers.addAll(scopeConflictUsernames);
                }

                // 批处理计数器
                int batchCounter = 0;
                final int BATCH_SIZE = 1000;
                // Encoded once and shared by every new user of this import.
                String defaultPasswd = passwordEncoder.encode("12345678");

                // 统计变量
                int createdCount = 0;
                int updatedCount = 0;
                int skippedCount = 0;
                List<UserImportResponseVO.PermissionDeniedInfo> permissionDeniedList = new ArrayList<>();

                // ==================== 阶段1和2：批量创建用户 ====================
                List<List<UserRoleScopeDAO>> dbRoleScopesList = new ArrayList<>();
                List<UserDAO> addedUsers = new ArrayList<>();
                List<List<UserImportRowData>> processedRows = new ArrayList<>();

                for (Map.Entry<String, List<UserImportRowData>> entry : userGroups.entrySet()) {
                    String username = entry.getKey();
                    if (blockedUsers.contains(username)) {
                        skippedCount++;
                        continue;
                    }
                    List<UserImportRowData> userRows = entry.getValue();
                    UserImportRowData firstRow = userRows.get(0);

                    Long collegeId = null;
                    if (firstRow.collegeName != null && !firstRow.collegeName.trim().isEmpty()) {
                        CollegeDAO college = collegeNameMap.get(firstRow.collegeName.trim());
                        // An unknown college aborts the whole import with code 1, whereas a known
                        // college outside the caller's scope only skips that user.
                        if (college == null) {
                            Map<String, String> errorData = new HashMap<>();
                            errorData.put("college_or_department_name", firstRow.collegeName.trim());
                            throw new BusinessExceptionWithData(1, "存在未创建的院系名称", errorData);
                        }
                        collegeId = college.getId();
                    }

                    // Callers without whole-school scope may import only users of their own
                    // colleges; users without a college are skipped and reported for them.
                    if (!hasGlobalPermission) {
                        if (collegeId == null) {
                            permissionDeniedList.add(UserImportResponseVO.PermissionDeniedInfo.builder()
                                .rowNum(firstRow.rowNum)
                                .username(username)
                                .collegeName(firstRow.collegeName)
                                .reason("院级管理员仅可录入本院人员，所属学院不能为空")
                                .build());
                            skippedCount++;
                            continue;
                        }
                        if (!accessibleCollegeIdSet.contains(collegeId)) {
                            permissionDeniedList.add(UserImportResponseVO.PermissionDeniedInfo.builder()
                                .rowNum(firstRow.rowNum)
                                .username(username)
                                .collegeName(firstRow.collegeName)
                                .reason("当前管理员无该学院录入权限，本条已跳过")
                                .build());
                            skippedCount++;
                            continue;
                        }
                    }

                    Long departmentId = null;
                    if (firstRow.departmentName != null && !firstRow.departmentName.trim().isEmpty()) {
                        // A department needs a college, must exist by name and must belong to that
                        // college; these failures abort with code 2, 1 and 2 in that order.
                        if (collegeId == null) {
                            Map<String, String> errorData = new HashMap<>();
                            errorData.put("username", username);
                            errorData.put("college_name", firstRow.collegeName != null ? firstRow.collegeName.trim() : "");
                            errorData.put("department_name", firstRow.departmentName.trim());
                            throw new BusinessExceptionWithData(2, "存在错误的院系隶属关系", errorData);
                        }
                        if (departmentNameMap.get(firstRow.departmentName.trim()) == null) {
                            Map<String, String> errorData = new HashMap<>();
                            errorData.put("college_or_department_name", firstRow.departmentName.trim());
                            throw new BusinessExceptionWithData(1, "存在未创建的院系名称", errorData);
                        }
                        DepartmentDAO dept = deptNameParentMap.getOrDefault(firstRow.departmentName.trim(), Collections.emptyMap()).get(collegeId);
                        if (dept == null) {
                            Map<String, String> errorData = new HashMap<>();
                            errorData.put("username", username);
                            errorData.put("college_name", firstRow.collegeName.trim());
                            errorData.put("department_name", firstRow.departmentName.trim());
                            throw new BusinessExceptionWithData(2, "存在错误的院系隶属关系", errorData);
                        }
                        departmentId = dept.getId();
                    }

                    List<UserRoleScopeDAO> dbRoleScopes = new ArrayList<>();
                    UserDAO user;
                    
                    if (!existingUsernames.contains(username)) {
                        // 新用户：创建用户
                        user = new UserDAO();
                        user.setUsername(username);
                        user.setPassword(defaultPasswd);
                        user.setFullName(firstRow.fullName != null ? firstRow.fullName.trim() : "");
                        user.setCollegeId(collegeId);
                        user.setDepartmentId(departmentId);
                        user.setIsTempOpen(false);
                        user.setStatus(1);
                        user.setCreateBy(currentUserId);
                        user.setUpdateBy(currentUserId);
                        user.setCreateTime(LocalDateTime.now());
                        user.setUpdateTime(LocalDateTime.now());
                        // In BATCH mode user.getId() is filled only by the flush at the end of
                        // this phase; the later phases read the users back from addedUsers.
                        batchUserMapper.insert(user);
                        existingUsernames.add(username);
                        createdCount++;
                    } else {
                        // 更新用户
                        user = batchUserMapper.selectByUsername(username);
                        Long userId = user.getId();
                        // The name counts as changed only when sent and different after trimming;
                        // college and department count whenever the ids differ, including a blank
                        // cell clearing a stored id.
                        boolean userInfoChanged = firstRow.fullName != null && !firstRow.fullName.trim().equals(user.getFullName() != null ? user.getFullName() : "");
                        if (!Objects.equals(collegeId, user.getCollegeId())) { userInfoChanged = true; }
                        if (!Objects.equals(departmentId, user.getDepartmentId())) { userInfoChanged = true; }
                        
                        // Read only for existing users; new users keep an empty list, so the scope
                        // phase adds every role row of their file.
                        dbRoleScopes = batchUserRoleScopeMapper.selectByUserId(userId);
                        if (!userInfoChanged) {
                            List<RoleScopeInfo> excelRoleScopes = new ArrayList<>();
                            for (UserImportRowData row : userRows) {
                                if (row.roleName == null || row.roleName.trim().isEmpty()) continue;
                                RoleDAO role = roleNameMap.get(row.roleName.trim());
                                if (role == null) continue;
                                Long rCollegeId = null;
                                if (row.roleCollegeName != null && !row.roleCollegeName.trim().isEmpty()) {
                                    CollegeDAO rc = collegeNameMap.get(row.roleCollegeName.trim());
                                    if (rc != null) rCollegeId = rc.getId();
                                }
                                Long rDepartmentId = null;
                                if (row.roleDepartmentName != null && !row.roleDepartmentName.trim().isEmpty() && rCollegeId != null) {
                                    DepartmentDAO rd = deptNameParentMap.getOrDefault(row.roleDepartmentName.trim(), Collections.emptyMap()).get(rCollegeId);
                                    if (rd != null) rDepartmentId = rd.getId();
                                }
                                excelRoleScopes.add(new RoleScopeInfo(role.getId(), rCollegeId, rDepartmentId));
                            }
                            List<RoleScopeInfo> dbRoleScopeInfos = dbRoleScopes.stream()
                                .map(s -> new RoleScopeInfo(s.getRoleId(), s.getCollegeId(), s.getDepartmentId()))
                                .toList();
                            // With unchanged base fields, identical role scopes in file and
                            // database (same size and same set) skip the user entirely; such a
                            // user is counted neither as updated nor as skipped.
                            if (excelRoleScopes.size() == dbRoleScopeInfos.size() &&
                                new HashSet<>(excelRoleScopes).equals(new HashSet<>(dbRoleScopeInfos))) {
                                logger.info("跳过完全相同的用户信息: username={}, userId={}", username, userId);
                                continue;
                            }
                        }
                        if (userInfoChanged) {
                            applyLatestImportedUserFields(user, firstRow.fullName, collegeId, departmentId, currentUserId);
                            batchUserMapper.updateById(user);
                            batchCounter++;
                            updatedCount++;
                            logger.info("更新用户信息(最后一次导入为准): username={}, userId={}", username, userId);
                        }
                    }
                    // These three lists stay index-aligned; the title and scope phases walk them
                    // together.
                    dbRoleScopesList.add(dbRoleScopes);
                    addedUsers.add(user);
                    processedRows.add(userRows);
                    if (batchCounter >= BATCH_SIZE) { batchSession.flushStatements(); batchCounter = 0; }
                }
                batchSession.flushStatements();


                // ==================== 阶段3：批量处理用户职务信息 ====================
                int idx = 0;
                batchCounter = 0;
                for (List<UserImportRowData> userRows : processedRows) {
                    UserImportRowData firstRow = userRows.get(0);
                    UserDAO user = addedUsers.get(idx++);
                    
                    // Only users with a title touch the staff profile; the select runs on the
                    // BATCH session, so queued statements are flushed before it.
                    if (firstRow.title != null && !firstRow.title.trim().isEmpty()) {
                        UserProfileStaffDAO staffProfile = batchUserProfileStaffMapper.selectByUserId(user.getId());
                        if (staffProfile == null) {
                            staffProfile = new UserProfileStaffDAO();
                            staffProfile.setUserId(user.getId());
                            staffProfile.setTitle(firstRow.title.trim());
                            batchUserProfileStaffMapper.insert(staffProfile);
                        } else {
                            staffProfile.setTitle(firstRow.title.trim());
                            batchUserProfileStaffMapper.updateByUserId(staffProfile);
                        }
                        batchCounter++;
                        if (batchCounter >= BATCH_SIZE) { batchSession.flushStatements(); batchCounter = 0; }
                    }
                }
                batchSession.flushStatements();

                // ==================== 阶段4：批量处理用户角色域 ====================
                idx = 0;
                batchCounter = 0;
                for (List<UserImportRowData> userRows : processedRows) {
                    UserDAO user = addedUsers.get(idx);
                    List<UserRoleScopeDAO> dbRoleScopes = dbRoleScopesList.get(idx);
                    idx++;

                    for (UserImportRowData row : userRows) {
                        if (row.roleName == null || row.roleName.trim().isEmpty()) continue;
                        RoleDAO role = roleNameMap.get(row.roleName.trim());
                        // An unknown role name aborts the whole import here.
                        if (role == null) throw new BusinessException("角色不存在: " + row.roleName.trim());
                        
                        Long rCollegeId = null;
                        if (row.roleCollegeName != null && !row.roleCollegeName.trim().isEmpty()) {
                            CollegeDAO rc = collegeNameMap.get(row.roleCollegeName.trim());
                            if (rc == null) {
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("college_or_department_name", row.roleCollegeName.trim());
                                throw new BusinessExceptionWithData(1, "存在未创建的院系名称", errorData);
                            }
                            rCollegeId = rc.getId();
                        }
                        
                        Long rDepartmentId = null;
                        if (row.roleDepartmentName != null && !row.roleDepartmentName.trim().isEmpty()) {
                            if (rCollegeId == null) {
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("username", user.getUsername());
                                errorData.put("college_name", row.roleCollegeName != null ? row.roleCollegeName.trim() : "");
                                errorData.put("department_name", row.roleDepartmentName.trim());
                                throw new BusinessExceptionWithData(2, "存在错误的院系隶属关系", errorData);
                            }
                            if (departmentNameMap.get(row.roleDepartmentName.trim()) == null) {
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("college_or_department_name", row.roleDepartmentName.trim());
                                throw new BusinessExceptionWithData(1, "存在未创建的院系名称", errorData);
                            }
                            DepartmentDAO rd = deptNameParentMap.getOrDefault(row.roleDepartmentName.trim(), Collections.emptyMap()).get(rCollegeId);
                            if (rd == null) {
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("username", user.getUsername());
                                errorData.put("college_name", row.roleCollegeName.trim());
                                errorData.put("department_name", row.roleDepartmentName.trim());
                                throw new BusinessExceptionWithData(2, "存在错误的院系隶属关系", errorData);
                            }
                            rDepartmentId = rd.getId();
                        }

                        // Out-of-scope role rows are skipped one by one and reported; the user row
                        // itself has already been written.
                        if (!hasGlobalPermission && (rCollegeId == null || !accessibleCollegeIdSet.contains(rCollegeId))) {
                            permissionDeniedList.add(UserImportResponseVO.PermissionDeniedInfo.builder()
                                .rowNum(row.rowNum)
                                .username(user.getUsername())
                                .collegeName(row.roleCollegeName)
                                .reason("当前管理员无该学院角色授权权限，本条角色已跳过")
                                .build());
                            continue;
                        }

                        Long finalRCollegeId = rCollegeId;
                        Long finalRDepartmentId = rDepartmentId;
                        List<UserRoleScopeDAO> existingScopes = dbRoleScopes.stream()
                            .filter(s -> s.getRoleId().equals(role.getId()))
                            .toList();
                        boolean hasExactScope = existingScopes.stream().anyMatch(s -> 
                            Objects.equals(s.getCollegeId(), finalRCollegeId) && 
                            Objects.equals(s.getDepartmentId(), finalRDepartmentId));
                        // An exact match is a no-op; otherwise every stored scope of that role for
                        // the user is deleted and replaced by this one. Example: stored (R,
                        // college A) with file row (R, college B) ends with only college B.
                        if (hasExactScope) continue;
                        if (!existingScopes.isEmpty()) {
                            batchUserRoleScopeMapper.deleteByUserIdAndRoleId(user.getId(), role.getId());
                            batchCounter++;
                            dbRoleScopes.removeIf(s -> s.getRoleId().equals(role.getId()));
                        }
                        UserRoleScopeDAO userRoleScope = new UserRoleScopeDAO();
                        userRoleScope.setUserId(user.getId());
                        userRoleScope.setRoleId(role.getId());
                        userRoleScope.setCollegeId(rCollegeId);
                        userRoleScope.setDepartmentId(rDepartmentId);
                        userRoleScope.setCreateBy(currentUserId);
                        userRoleScope.setUpdateBy(currentUserId);
                        userRoleScope.setCreateTime(LocalDateTime.now());
                        userRoleScope.setUpdateTime(LocalDateTime.now());
                        batchUserRoleScopeMapper.insert(userRoleScope);
                        batchCounter++;
                        // The in-memory list is updated so later rows of the same user see this
                        // insert.
                        dbRoleScopes.add(userRoleScope);
                    }
                    if (batchCounter >= BATCH_SIZE) { batchSession.flushStatements(); batchCounter = 0; }
                }
                // commit flushes the statements still queued in the batch session before
                // committing.
                batchSession.commit();

                // userNum equals createdCount; updated users are reported only through
                // updatedCount.
                UserImportResponseVO result = UserImportResponseVO.builder()
                    .userNum(createdCount)
                    .createdCount(createdCount)
                    .updatedCount(updatedCount)
                    .skippedCount(skippedCount)
                    .permissionDeniedCount(permissionDeniedList.size())
                    .permissionDeniedList(permissionDeniedList)
                    .build();
                logger.info("成功导入用户: 新增={}, 更新={}, 跳过={}", createdCount, updatedCount, skippedCount);
                return ApiResponseVO.success(result);
            }
        } catch (BusinessExceptionWithData e) {
            logger.warn("导入用户失败：{}", e.getMessage());
            throw e;
        } catch (BusinessException | IllegalRequestParameterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("导入用户失败: {}", e.getMessage(), e);
            throw new BusinessException("导入用户失败: " + e.getMessage());
        }
    }

    /**
     * 更新最后一次导入的用户字段：姓名（非空时）、学院、系及更新人、更新时间。
     */
    void applyLatestImportedUserFields(UserDAO user, String fullName, Long collegeId, Long departmentId,
                                       Long currentUserId) {
        // 如果提供了姓名，更新姓名（但不强制要求）
        // 注意：如果Excel中没有姓名列，不应该将姓名设置为空字符串
        if (fullName != null && !fullName.trim().isEmpty()) {
            user.setFullName(fullName.trim());
        }
        // 如果Excel中没有姓名，保持原有姓名不变
        user.setCollegeId(collegeId);
        // College and department are set unconditionally, so null ids clear stored ones.
        user.setDepartmentId(departmentId);
        user.setUpdateBy(currentUserId);
        user.setUpdateTime(java.time.LocalDateTime.now());
    }

    /**
     * 用户导入数据内部类
     */
    private static class UserImportRowData {
        /**
         * rowNum is the 1-based sheet row of the record, used in permission-denied reports.
         */
        Integer rowNum;
        String username; // 教工号
        String fullName; // 姓名
        String collegeName; // 所属学院
        String departmentName; // 所属系
        String title; // 职务（职称、职务）
        String roleName; // 角色名称
        String roleCollegeName; // 角色管理/听课学院
        String roleDepartmentName; // 角色管理/听课系
    }

    /**
     * 角色范围信息（用于去重）
     */
    private static class RoleScopeInfo {
        /**
         * Value object compared as a whole: equals and hashCode both use all three ids with null
         * equal to null, which is what the HashSet comparison in importUsers relies on.
         */
        Long roleId;
        Long collegeId;
        Long departmentId;

        RoleScopeInfo(Long roleId, Long collegeId, Long departmentId) {
            this.roleId = roleId;
            this.collegeId = collegeId;
            this.departmentId = departmentId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            RoleScopeInfo that = (RoleScopeInfo) obj;
            // 逐字段比较，两者均为null时视为相等
            boolean roleIdEqual = (roleId != null && roleId.equals(that.roleId)) || (roleId == null && that.roleId == null);
            boolean collegeIdEqual = (collegeId != null && collegeId.equals(that.collegeId)) || (collegeId == null && that.collegeId == null);
            boolean departmentIdEqual = (departmentId != null && departmentId.equals(that.departmentId)) || (departmentId == null && that.departmentId == null);
            return roleIdEqual && collegeIdEqual && departmentIdEqual;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination; null contributes 0, so objects that are equal
            // under equals always get equal hashes.
            int result = roleId != null ? roleId.hashCode() : 0;
            result = 31 * result + (collegeId != null ? collegeId.hashCode() : 0);
            result = 31 * result + (departmentId != null ? departmentId.hashCode() : 0);
            return result;
        }
    }

    /**
     * 解析用户导入Excel文件
     */
    private List<UserImportRowData> parseUserImportExcelFile(MultipartFile file) throws Exception {
        List<UserImportRowData> rows = new ArrayList<>();
        // 输入流由try-with-resources关闭，Workbook在内层finally中关闭
        try (InputStream inputStream = file.getInputStream()) {
            // The header is the first of rows 0 to 2 with a cell containing either work-number
            // label; data starts on the row after it.
            String fileName = file.getOriginalFilename();
            Workbook workbook;

            if (fileName != null && fileName.endsWith(".xlsx")) {
                workbook = new XSSFWorkbook(inputStream);
            } else {
                workbook = new HSSFWorkbook(inputStream);
            }

            try {
                Sheet sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到工作表");
                }

                // 查找表头行（可能是第0、1、2行）
                Row headerRow = null;
                int headerRowIndex = -1;
                for (int i = 0; i <= 2; i++) {
                    Row row = sheet.getRow(i);
                    if (row != null) {
                        // 检查是否包含"教工号"或"工号"字段
                        for (int j = 0; j < row.getLastCellNum(); j++) {
                            Cell cell = row.getCell(j);
                            if (cell != null) {
                                String cellValue = getCellValueAsString(cell);
                                if (cellValue != null && (cellValue.trim().contains("教工号") || cellValue.trim().contains("工号"))) {
                                    headerRow = row;
                                    headerRowIndex = i;
                                    break;
                                }
                            }
                        }
                        if (headerRow != null) {
                            break;
                        }
                    }
                }

                if (headerRow == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确：找不到包含'教工号'或'工号'的表头行");
                }

                // 读取表头，构建列名到列索引的映射
                Map<String, Integer> columnIndexMap = new HashMap<>();
                int lastCellNum = headerRow.getLastCellNum();
                // 遍历表头行的所有单元格，包括非连续的列
                for (int i = 0; i < lastCellNum; i++) {
                    Cell cell = headerRow.getCell(i);
                    if (cell != null) {
                        String cellValue = getCellValueAsString(cell);
                        if (cellValue != null && !cellValue.trim().isEmpty()) {
                            String trimmedValue = cellValue.trim();
                            columnIndexMap.put(trimmedValue, i);
                            logger.debug("找到表头列: [{}] = {}", i, trimmedValue);
                        }
                    }
                }
                logger.info("读取到表头行索引: {}, 列数: {}, 列名: {}", headerRowIndex, columnIndexMap.size(), columnIndexMap.keySet());

                // 表头行只用于读取列名，从表头行的下一行开始是数据
                // 教工号列必须存在
                boolean hasUsernameColumn = false;
                for (String key : columnIndexMap.keySet()) {
                    // The username column is the first map entry whose name contains a work-number
                    // label; when several headers match, HashMap iteration order picks one.
                    if (key.contains("教工号") || key.contains("工号")) {
                        hasUsernameColumn = true;
                        break;
                    }
                }

                if (!hasUsernameColumn) {
                    String errorMsg = String.format("Excel文件格式不正确：找不到'教工号'或'工号'列。实际读取到的列名: %s", columnIndexMap.keySet());
                    logger.error(errorMsg);
                    throw new IllegalRequestParameterException(errorMsg);
                }

                int dataStartRow = headerRowIndex + 1;
                for (int i = dataStartRow; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) continue;

                    UserImportRowData data = new UserImportRowData();
                    String username = null;

                    // 查找教工号列
                    for (java.util.Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
                        // Iterates the same unchanged map as the header check, so every row reads
                        // the username from the same column.
                        if (entry.getKey().contains("教工号") || entry.getKey().contains("工号")) {
                            Cell cell = row.getCell(entry.getValue());
                            username = getCellValueAsString(cell);
                            break;
                        }
                    }

                    if (username == null || username.trim().isEmpty()) {
                        continue; // 跳过无效行
                    }

                    data.rowNum = i + 1; // Excel行号从1开始
                    data.username = username.trim();
                    data.fullName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("姓名", -1)));
                    data.collegeName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("所属学院", -1)));
                    data.departmentName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("所属系", -1)));

                    // 查找职务列（列名包含"职称"或"职务"）
                    String titleKey = null;
                    // The title column is the first header containing either title label, again in
                    // HashMap iteration order.
                    for (String key : columnIndexMap.keySet()) {
                        if (key.contains("职称") || key.contains("职务")) {
                            titleKey = key;
                            break;
                        }
                    }
                    if (titleKey != null) {
                        data.title = getCellValueAsString(row.getCell(columnIndexMap.get(titleKey)));
                    }

                    data.roleName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("角色名称", -1)));
                    data.roleCollegeName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("角色管理/听课学院", -1)));
                    data.roleDepartmentName = getCellValueAsString(getCell(row, columnIndexMap.getOrDefault("角色管理/听课系", -1)));

                    rows.add(data);
                }
            } finally {
                // 确保Workbook在finally块中关闭，避免资源泄漏
                workbook.close();
            }
        }

        return rows;
    }

    /**
     * 导入课程学院对应表（第1列课程ID、第2列课程名称、第3列所属学院）
     * 满足条件的课程：覆盖已有课程的学院，或创建课程数据
     * 1. 非全局管理员按当前登录用户可操作学院范围的并集校验每行学院；超出范围的行跳过并记录
     * 2. 存在未创建的学院名称时拒绝并提示未创建学院名称
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponseVO<Map<String, Object>> importCourseCollegeMapping(
            org.springframework.web.multipart.MultipartFile file,
            Integer semesterId) {
        if (file == null || file.isEmpty()) {
            throw new IllegalRequestParameterException("Excel文件不能为空");
        }
        if (semesterId == null) {
            throw new IllegalRequestParameterException("学期ID不能为空");
        }
        // The semester is checked before parsing; its id is used only for courses created here.
        AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId.longValue());
        if (semester == null) {
            throw new IllegalRequestParameterException("学期不存在");
        }
        try {
            List<String[]> rows = parseCourseCollegeExcel(file);
            if (rows.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            // 获取所有学院，按名称建立映射（用于校验"未创建的学院名称"）
            List<CollegeDAO> allColleges = collegeMapper.selectAll();
            Map<String, CollegeDAO> collegesByName = allColleges.stream()
                    .collect(Collectors.toMap(CollegeDAO::getCollegeName, Function.identity(), (a, b) -> a));

            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }

            // 获取当前用户可操作的所有学院ID并集（院级/系级管理员用学院集合，全局管理员不限制）
            List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);
            boolean hasGlobalPermission = Boolean.TRUE.equals(userRoleScopeMapper.hasGlobalPermission(currentUserId));
            Set<Long> accessibleCollegeIdSet = accessibleCollegeIds != null ? new HashSet<>(accessibleCollegeIds) : Collections.emptySet();

            // 获取默认校区ID（取第一个校区）
            List<CampusDAO> campuses = campusMapper.selectAll();
            if (campuses == null || campuses.isEmpty()) {
                throw new BusinessException("系统中不存在可用校区");
            }
            // Every course this import touches is set to the first campus the mapper returns.
            Long defaultCampusId = campuses.get(0).getId();

            int courseNum = 0;
            int mappingNum = 0;
            int permissionDeniedCount = 0;
            List<Map<String, Object>> permissionDeniedList = new ArrayList<>();
            LocalDateTime now = LocalDateTime.now();

            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                String[] row = rows.get(rowIndex);
                String courseIdStr = row[0] != null ? row[0].trim() : "";
                String courseName = row.length > 1 && row[1] != null ? row[1].trim() : "";
                String collegeName = row.length > 2 && row[2] != null ? row[2].trim() : "";
                if (courseIdStr.isEmpty()) {
                    continue;
                }
                // mappingNum counts every row with an id, including rows later skipped for bad ids
                // or scope; courseNum counts only rows written.
                mappingNum++;

                Long courseId;
                try {
                    courseId = Long.parseLong(courseIdStr);
                } catch (NumberFormatException e) {
                    logger.warn("课程ID格式不正确: {}", courseIdStr);
                    continue;
                }

                Long courseCollegeId = null;
                if (!collegeName.isEmpty()) {
                    CollegeDAO college = collegesByName.get(collegeName);
                    if (college == null) {
                        Map<String, String> errorData = new HashMap<>();
                        errorData.put("college_name", collegeName);
                        throw new BusinessExceptionWithData(1, "存在未创建的学院名称", errorData);
                    }
                    courseCollegeId = college.getId();
                }

                // 非全局管理员：按当前用户学院并集校验，超出范围则本条跳过并收集到结果中
                if (!hasGlobalPermission) {
                    if (courseCollegeId == null) {
                        Map<String, Object> denied = new HashMap<>();
                        // The reported number adds 2, one for the 1-based sheet and one for a
                        // header, so it matches the sheet row only when the header is the first
                        // row and the parser skipped no rows before this one.
                        denied.put("row_num", rowIndex + 2);
                        denied.put("course_id", courseIdStr);
                        denied.put("college_name", collegeName);
                        denied.put("reason", "院级管理员仅可导入本院课程，所属学院不能为空");
                        permissionDeniedList.add(denied);
                        permissionDeniedCount++;
                        continue;
                    }
                    if (!accessibleCollegeIdSet.contains(courseCollegeId)) {
                        Map<String, Object> denied = new HashMap<>();
                        denied.put("row_num", rowIndex + 2);
                        denied.put("course_id", courseIdStr);
                        denied.put("college_name", collegeName);
                        denied.put("reason", "当前管理员无该学院导入权限，本条已跳过");
                        permissionDeniedList.add(denied);
                        permissionDeniedCount++;
                        continue;
                    }
                }

                // One select and one write per row, through the injected mapper rather than a
                // batch session.
                CourseDAO existing = courseMapper.selectById(courseId);
                if (existing != null) {
                    if (!courseName.isEmpty()) {
                        existing.setCourseName(courseName);
                    }
                    // The college is always written, so a blank college cell clears an existing
                    // course's college; only whole-school callers reach this with a null id.
                    existing.setCourseCollegeId(courseCollegeId);
                    existing.setCampusId(defaultCampusId);
                    existing.setUpdateBy(currentUserId);
                    existing.setUpdateTime(now);
                    courseMapper.updateById(existing);
                } else {
                    CourseDAO newCourse = new CourseDAO();
                    // A new course takes the file's id as its primary key, course type 1, zero
                    // credit and student count, and evaluation start and end both set to the same
                    // import time.
                    newCourse.setId(courseId);
                    newCourse.setCourseName(courseName);
                    newCourse.setClassName("");
                    newCourse.setCredit(0);
                    newCourse.setStudentNum(0);
                    newCourse.setCourseTypeId(1L);
                    newCourse.setCampusId(defaultCampusId);
                    newCourse.setCourseCollegeId(courseCollegeId);
                    newCourse.setSemesterId(semesterId.longValue());
                    newCourse.setEvaluationStartTime(now);
                    newCourse.setEvaluationEndTime(now);
                    newCourse.setCreateBy(currentUserId);
                    newCourse.setUpdateBy(currentUserId);
                    newCourse.setCreateTime(now);
                    newCourse.setUpdateTime(now);
                    courseMapper.insert(newCourse);
                }
                courseNum++;
            }

            Map<String, Object> result = new HashMap<>();
            result.put("course_num", courseNum);
            result.put("mapping_num", mappingNum);
            result.put("permission_denied_count", permissionDeniedCount);
            result.put("permission_denied_list", permissionDeniedList);
            logger.info("导入课程学院对应表完成: 有效课程数={}, 映射总数={}", courseNum, mappingNum);
            return ApiResponseVO.success(result);

        } catch (BusinessExceptionWithData e) {
            throw e;
        } catch (BusinessException | IllegalRequestParameterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("导入课程学院对应表失败: {}", e.getMessage(), e);
            throw new BusinessException("导入课程学院对应表失败: " + e.getMessage());
        }
    }

    /**
     * 解析课程学院对应表Excel（第1列课程ID、第2列课程名称、第3列所属学院）
     */
    private List<String[]> parseCourseCollegeExcel(MultipartFile file) throws Exception {
        // Looks for a header in rows 0 to 2 by any of three labels and falls back to row 0, so
        // data always starts after it. Each data row with a non-blank first cell becomes an array
        // with one entry per column up to the row's last cell.
        List<String[]> rows = new ArrayList<>();
        try (InputStream inputStream = file.getInputStream()) {
            String fileName = file.getOriginalFilename();
            Workbook workbook = fileName != null && fileName.endsWith(".xlsx")
                    ? new XSSFWorkbook(inputStream)
                    : new HSSFWorkbook(inputStream);
            try {
                Sheet sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new IllegalRequestParameterException("Excel文件格式不正确");
                }
                // 在前三行中查找表头行，找不到时默认第0行
                int headerRowIndex = -1;
                for (int i = 0; i <= 2; i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) continue;
                    for (int j = 0; j < row.getLastCellNum(); j++) {
                        Cell cell = row.getCell(j);
                        if (cell != null) {
                            String val = getCellValueAsString(cell);
                            if (val != null && (val.trim().contains("通知单编号") || val.trim().contains("课程ID") || val.trim().contains("课程编号"))) {
                                headerRowIndex = i;
                                break;
                            }
                        }
                    }
                    if (headerRowIndex >= 0) break;
                }
                if (headerRowIndex < 0) headerRowIndex = 0;
                for (int i = headerRowIndex + 1; i <= sheet.getLastRowNum(); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) continue;
                    String col0 = getCellValueAsString(row.getCell(0));
                    if (col0 == null || col0.trim().isEmpty()) continue;
                    // At least three entries, so row[1] and row[2] can be read even for a
                    // one-column row; missing cells come back as null.
                    String[] data = new String[Math.max(3, row.getLastCellNum())];
                    for (int j = 0; j < data.length; j++) {
                        data[j] = getCellValueAsString(row.getCell(j));
                    }
                    rows.add(data);
                }
            } finally {
                workbook.close();
            }
        }
        return rows;
    }
}
