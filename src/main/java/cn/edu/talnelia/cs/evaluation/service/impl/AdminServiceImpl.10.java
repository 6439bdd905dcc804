package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStudentMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.BusinessExceptionWithData;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.RoleTemplateService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.StudentEnrollmentImportResponseVO;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Admin operations. The enrollment import runs as one unit: any failure after the delete throws,
 * and the method's transaction rolls back.
 */
@Service
public class AdminServiceImpl implements AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    @Autowired private UserMapper userMapper;

    @Autowired private RoleMapper roleMapper;

    @Autowired private UserRoleMapper userRoleMapper;

    @Autowired private UserProfileStudentMapper userProfileStudentMapper;

    @Autowired private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired private RoleTemplateService roleTemplateService;

    @Autowired private CollegeMapper collegeMapper;

    @Autowired private PasswordEncoder passwordEncoder;

    @Autowired private AcademicSemestersMapper academicSemestersMapper;

    @Autowired private SqlSessionFactory sqlSessionFactory;

    @Autowired private CourseMapper courseMapper;

    @Autowired private CourseStudentEnrollmentMapper courseStudentEnrollmentMapper;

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

        try {
            // 2. 权限校验：需要全校权限范围
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }

            // 检查是否具有全校权限
            Boolean hasGlobalPermission = userRoleScopeMapper.hasGlobalPermission(currentUserId);
            // A null result from the permission query counts as no permission.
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
            // A role is accepted only when its template resolves to STUDENT; an existing role with
            // any other template is rejected.
            if (!"STUDENT".equals(templateRole)) {
                throw new IllegalRequestParameterException("角色必须是学生模板角色或其子角色");
            }

            // 5. 删除该学期的所有选课信息
            int deletedCount = courseStudentEnrollmentMapper.deleteBySemesterId(semesterId.longValue());
            logger.info("已清空学期 {} 的选课信息，删除记录数: {}", semesterId, deletedCount);

            // 6. 解析Excel数据
            List<StudentEnrollmentRowData> rows = parseStudentEnrollmentExcelFile(studentEnrollmentFile);
            if (rows.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            Set<String> processedUsernames = new HashSet<>();
            // Counts inserted enrollment rows after de-duplication, not rows in the file.
            int courseEnrollmentNum = 0;

            // 7. 按学生ID（username）分组处理
            Map<String, List<StudentEnrollmentRowData>> studentGroups = rows.stream()
                    .collect(Collectors.groupingBy(row -> row.studentId));

            // 批量预查询：提取所有学生学号并分批查询
            Map<String, UserDAO> existingUserMap = new HashMap<>();
            // Group keys keep their original spacing, so they are trimmed here and blank ones
            // dropped. A row with a null studentId already made groupingBy throw
            // NullPointerException, which the outer catch reports as a failed import.
            List<String> usernames = studentGroups.keySet().stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(username -> !username.isEmpty())
                    .collect(Collectors.toList());

            if (!usernames.isEmpty()) {
                // At most 1000 usernames go into one IN query; 2500 usernames run as 1000, 1000
                // and 500.
                final int QUERY_BATCH_SIZE = 1000;
                for (int i = 0; i < usernames.size(); i += QUERY_BATCH_SIZE) {
                    int end = Math.min(i + QUERY_BATCH_SIZE, usernames.size());
                    List<String> batchUsernames = usernames.subList(i, end);
                    List<UserDAO> existingUsers = userMapper.selectByUsernames(batchUsernames);
                    for (UserDAO existingUser : existingUsers) {
                        if (existingUser.getUsername() != null) {
                            // Keyed by the trimmed username so phase one can look users up with
                            // its trimmed keys.
                            existingUserMap.put(existingUser.getUsername().trim(), existingUser);
                        }
                    }
                }
            }

            // 预查询：提取所有课程ID并分批查询，验证学期并创建映射
            Set<Long> courseIdsInExcel = new HashSet<>();

            // Non-numeric course ids are only logged here; phase four logs and skips them again
            // row by row.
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
                // These locals shadow the injected mapper fields, so every write below is queued
                // in the BATCH session and reaches the database only at flushStatements. With
                // autoCommit false, nothing is durable until the single commit at the end.
                UserRoleMapper userRoleMapper = sqlSession.getMapper(UserRoleMapper.class);
                UserProfileStudentMapper userProfileStudentMapper = sqlSession.getMapper(UserProfileStudentMapper.class);
                UserRoleScopeMapper userRoleScopeMapper = sqlSession.getMapper(UserRoleScopeMapper.class);
                CourseStudentEnrollmentMapper courseStudentEnrollmentMapper = sqlSession.getMapper(CourseStudentEnrollmentMapper.class);

                try {
                    // a. 内存预处理：预查询所有学院信息
                    List<CollegeDAO> allColleges = collegeMapper.selectAll();
                    // Keys are the exact stored names, while lookups use the trimmed cell.
                    // Collectors.toMap throws IllegalStateException if two colleges share a name.
                    Map<String, CollegeDAO> nameCollegeMap = allColleges.stream()
                        .collect(Collectors.toMap(CollegeDAO::getCollegeName, Function.identity()));

                    // 用于保存用户ID的映射
                    Map<String, UserDAO> userIdByUsername = new HashMap<>();
                    // 用于标记哪些用户需要创建学生画像（新创建的用户或没有学生画像的用户）
                    Set<Long> userIdsNeedStudentProfileInsert = new HashSet<>();

                    // Starts at 1, so the check at the top of the loop flushes just before the
                    // 1000th student, once 999 users are queued.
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
                        // Only the first row of each student supplies name, college and class; the
                        // other rows contribute course ids only.
                        StudentEnrollmentRowData firstRow = studentRows.get(0);

                        // 检查用户是否存在
                        UserDAO user = existingUserMap.get(username);
                        if (user == null) {
                            // 新用户：创建
                            CollegeDAO college = null;
                            // A blank college leaves the new user without a college. A non-blank
                            // name that matches no college aborts the import with code 404 and the
                            // name under "college_name".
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

                            userMapper.insert(user);
                            Long userId = user.getId();

                            // 记录需要创建学生画像的用户
                            userIdsNeedStudentProfileInsert.add(userId);
                            logger.debug("创建新学生用户: username={}, userId={}", username, userId);
                        } else {
                            // 更新现有学生用户信息
                            Long userId = user.getId();

                            // 更新用户基本信息（姓名、学院等）
                            if (firstRow.studentName != null && !firstRow.studentName.trim().isEmpty()) {
                                user.setFullName(firstRow.studentName.trim());
                            }
                            // For an existing user, a blank name or college keeps the stored
                            // value. An unknown college name aborts the import just as it does for
                            // new users.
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
                                // Runs whenever a profile exists, even when the class cell is
                                // blank and nothing changed.
                                userProfileStudentMapper.updateByUserId(studentProfile);
                            } else {
                                // 学生画像不存在，记录需要创建
                                userIdsNeedStudentProfileInsert.add(userId);
                            }

                            logger.debug("更新现有学生用户: username={}, userId={}", username, userId);
                        }

                        // 保存用户ID映射
                        userIdByUsername.put(username, user);
                        operationCount++;
                    }
                    // 刷新批量操作（用户信息）
                    sqlSession.flushStatements();

                    // c. 第二阶段：在 flush 之后，使用真实的 userId 批量插入学生画像
                    // 避免重复插入：检查每个 userId 是否已经处理过
                    Set<String> enrollmentKeys = new HashSet<>();
                    
                    // Only users marked in phase one get a new profile. Grade is fixed to the
                    // placeholder, and a missing class becomes an empty string.
                    for (Map.Entry<String, List<StudentEnrollmentRowData>> entry : studentGroups.entrySet()) {
                        String username = entry.getKey();
                        List<StudentEnrollmentRowData> studentRows = entry.getValue();

                        if (username == null || username.trim().isEmpty()) {
                            continue;
                        }
                        username = username.trim();
                        StudentEnrollmentRowData firstRow = studentRows.get(0);

                        // 从 Map 中获取 userId
                        UserDAO userDAO = userIdByUsername.get(username);
                        // Phase one put an entry for every non-blank key, so the lookup is
                        // non-null here. A user without an id is skipped in every later phase.
                        Long userId = userDAO.getId();
                        if (userId == null) {
                            continue;
                        }
                        // 只有标记为需要创建学生画像的用户才插入新画像
                        if (!userIdsNeedStudentProfileInsert.contains(userId)) {
                            // 学生画像已存在，上面已更新，跳过
                            continue;
                        }

                        UserProfileStudentDAO studentProfile = new UserProfileStudentDAO();
                        studentProfile.setUserId(userId);
                        studentProfile.setGender(null);
                        studentProfile.setClassName(firstRow.className != null ? firstRow.className.trim() : "");
                        studentProfile.setGrade("暂无"); // 暂时按这么处理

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
                    // Every student in the file, new or existing, gets a user-role row for the
                    // requested role, written after the profiles have been flushed.
                    for (Map.Entry<String, List<StudentEnrollmentRowData>> entry : studentGroups.entrySet()) {
                        String username = entry.getKey();

                        if (username == null || username.trim().isEmpty()) {
                            continue;
                        }
                        username = username.trim();
                        // 从 Map 中获取 userId
                        UserDAO userDAO = userIdByUsername.get(username);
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
                        UserDAO userDAO = userIdByUsername.get(username);
                        Long userId = userDAO.getId();
                        if (userId == null) {
                            continue;
                        }

                        UserRoleScopeDAO userRoleScope = new UserRoleScopeDAO();
                        userRoleScope.setUserId(userId);
                        userRoleScope.setRoleId(role.getId());
                        // Student scope rows carry the role only, with no college or department
                        // bound.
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
                        UserDAO userDAO = userIdByUsername.get(username);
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
                                if (course != null) {
                                    // A course found in courseMap but belonging to another
                                    // semester aborts the whole import. Course ids with no entry
                                    // in courseMap skip this check and are still inserted.
                                    if (!course.getSemesterId().equals(semesterId.longValue())) {
                                        throw new IllegalRequestParameterException(
                                                String.format("课程ID %d 的学期ID (%d) 与输入的学期ID (%d) 不一致",
                                                        courseId, course.getSemesterId(), semesterId));
                                    }
                                }

                                // 避免重复插入：检查这个 userId+courseId 组合是否已经插入过
                                String enrollmentKey = courseId + "_" + userId;
                                // Set.add returns false for a repeat. A course listed twice for
                                // the same student, e.g. key "42_7" for course 42 and user 7, is
                                // therefore inserted and counted once.
                                if (enrollmentKeys.add(enrollmentKey)) {
                                    // 插入选课关系
                                    CourseStudentEnrollmentDAO enrollment = new CourseStudentEnrollmentDAO();
                                    enrollment.setCourseId(courseId);
                                    enrollment.setStudentUserId(userId);
                                    enrollment.setSemesterId(semesterId.longValue());
                                    courseStudentEnrollmentMapper.insert(enrollment);
                                    courseEnrollmentNum++;
                                }

                                // The check runs before the increment and counts every row with a
                                // numeric course id, repeats included. Flushes therefore happen at
                                // counts 0, 1000, 2000 and so on.
                                if (operationCount % 1000 == 0) {
                                    sqlSession.flushStatements();
                                }
                                operationCount++;
                            }
                        }

                        // A student is counted once their group is reached, even when none of
                        // their rows had a usable course id.
                        processedUsernames.add(username);
                    }
                    sqlSession.flushStatements();

                    // 提交批量操作
                    sqlSession.commit();
                } catch (Exception e) {
                    // Discards the statements queued in the batch session; the outer handler then
                    // classifies and rethrows the exception.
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
            throw e;
        } catch (BusinessException | IllegalRequestParameterException e) {
            // 参数错误或业务异常直接抛出
            throw e;
        } catch (Exception e) {
            logger.error("导入学生选课表失败: {}", e.getMessage(), e);
            // Any other failure, such as the NullPointerException from grouping, reaches the
            // caller as a BusinessException carrying the original message.
            throw new BusinessException("导入学生选课表失败: " + e.getMessage());
        }
    }

    /**
     * 学生选课Excel行数据结构
     */
    private static class StudentEnrollmentRowData {
        /**
         * The student number doubles as the username and is the key that groups rows per student.
         */
        String studentId;
        String studentName;
        String className;
        /**
         * Kept as text and parsed to Long wherever it is used; a blank cell means the row carries
         * no course.
         */
        String courseId;
        String collegeName;
    }
}
