/*
 * Answers the read-only queries of a course evaluation system. It serves lookup lists (colleges,
 * departments, campuses, course types, templates, template questions) and per-course views: detail
 * with lessons, score averages, comments, images, attendance and per-question answer statistics.
 * Every public method reads through the injected mappers and reshapes rows into builder-made
 * response objects; no request data is kept in fields. The scoped variants first load the caller's
 * accessible college ids and then call the plain methods, with an empty scope meaning global
 * access. Stored image names go through a shared extract-then-presign path to become time-limited
 * MinIO links, and two role-tree helpers map role keys to and from their parent template roles.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseDetailDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseWithTeachersDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationCommentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationImageDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationScoreStatsDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigDAO;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.CommonService;
import cn.edu.talnelia.cs.evaluation.service.ScheduleService;
import cn.edu.talnelia.cs.evaluation.vo.common.AttendanceResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CollegeListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseCommentsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseListItemResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseListPageResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseQuestionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.DepartmentListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.EvaluationImagesResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.EvaluationScoresResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TeacherCourseResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TeacherInfoResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TemplateListItemVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TemplateQuestionItemVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO;

import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.http.Method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 通用服务实现类
 */
@Service
public class CommonServiceImpl implements CommonService {
    
    private static final Logger logger = LoggerFactory.getLogger(CommonServiceImpl.class);
    
    @Autowired
    private CollegeMapper collegeMapper;
    
    @Autowired
    private DepartmentMapper departmentMapper;
    
    @Autowired
    private CourseMapper courseMapper;
    
    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;
    
    @Autowired
    private CourseStudentEnrollmentMapper courseStudentEnrollmentMapper;
    
    @Autowired
    private UserMapper userMapper;
    
    @Autowired
    private UserProfileStaffMapper userProfileStaffMapper;
    
    @Autowired
    private LessonMapper lessonMapper;
    
    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;
    
    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;
    
    @Autowired
    private EvaluationAttachmentMapper evaluationAttachmentMapper;
    
    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;
    
    @Autowired
    private EvaluationTemplateMapper evaluationTemplateMapper;
    
    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;
    
    @Autowired
    private EvaluationAnswerTextMapper evaluationAnswerTextMapper;
    
    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;
    
    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;
    
    @Autowired
    private CourseTypeMapper courseTypeMapper;
    @Autowired
    private UserRoleMapper userRoleMapper;
    @Autowired
    private RoleMapper roleMapper;
    /**
     * Source of the per-user access scope: accessible college ids, accessible department ids and
     * scope rows carrying a role key. getAllColleges, the ByScope methods and checkCourseScope all
     * read from it.
     */
    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;
    
    /**
     * Supplies the timed lesson list that getCourseDetail turns into LessonInfo entries with week
     * number and weekday.
     */
    @Autowired
    private ScheduleService scheduleService;
    
    @Autowired
    private CourseObservationScheduleMapper courseObservationScheduleMapper;
    
    /**
     * Optional bean, so it is null when no MinIO client is configured. generatePresignedUrl then
     * returns the stored string unchanged, while generatePresignedUrlOrThrow raises a
     * BusinessException.
     */
    @Autowired(required = false)
    private MinioClient minioClient;
    
    /**
     * Read only for the required.appointment key, which both course-list methods copy into their
     * page response.
     */
    @Autowired
    private SystemConfigMapper systemConfigMapper;
    
    /**
     * Lists the colleges the current token's user may see. It loads every college and filters it
     * in memory against that user's scope ids, so the result keeps selectAll's order.
     */
    @Override
    public List<CollegeListResponseVO> getAllColleges() {
        // 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        // The user id comes from the JWT of the current request. Without one the request is
        // rejected before any query runs.
        if (userId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 查询用户有权限的学院ID列表（通过user_role_scope）
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);

        // 查询所有学院
        List<CollegeDAO> colleges = collegeMapper.selectAll();
        
        // 过滤出用户有权限的学院（如果scope为空，表示全局权限）
        return colleges.stream()
                .filter(college -> {
                    // A null or empty scope list means global access, so every college passes.
                    // Otherwise only listed ids pass: with scope [3, 5] and colleges 1 to 5, only
                    // colleges 3 and 5 are returned.
                    if (accessibleCollegeIds == null || accessibleCollegeIds.isEmpty()) {
                        // 如果scope为空，表示用户有全局权限
                        return true;
                    }
                    // 否则只返回用户有权限的学院
                    return accessibleCollegeIds.contains(college.getId());
                })
                .map(college -> CollegeListResponseVO.builder()
                        .collegeId(college.getId())
                        .collegeName(college.getCollegeName())
                        .build())
                .collect(Collectors.toList());
    }
    
    @Override
    public List<String> getCampusList() {
        // Returns whatever the course mapper reports as campus names. No filtering, ordering or
        // de-duplication happens here.
        return courseMapper.selectCampusNames();
    }
    
    @Override
    public List<String> getCourseTypes() {
        // Keeps only each type's name, in the order selectAll returns them, so callers get plain
        // strings rather than ids.
        List<CourseTypeDAO> courseTypes = courseTypeMapper.selectAll();
        return courseTypes.stream()
                .map(CourseTypeDAO::getTypeName)
                .collect(Collectors.toList());
    }
    
    /**
     * Lists the departments whose parent is the given college. Only the id and name of each
     * department are returned.
     */
    @Override
    public List<DepartmentListResponseVO> getDepartmentsByCollege(Long collegeId) {
        if (collegeId == null) {
            throw new IllegalRequestParameterException("学院ID不能为空");
        }
        
        // Departments are linked to their college through a parent id, so the college id is used
        // as that parent id.
        List<cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO> departments = departmentMapper.selectByParentId(collegeId);
        
        return departments.stream()
                .map(department -> DepartmentListResponseVO.builder()
                        .departmentId(department.getId())
                        .departmentName(department.getDepartmentName())
                        .build())
                .collect(Collectors.toList());
    }
    
    @Override
    public List<DepartmentListResponseVO> getAllDepartments() {
        // 查询所有的系（department表中的所有记录）
        List<cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO> departments = departmentMapper.selectAll();
        
        return departments.stream()
                .map(department -> DepartmentListResponseVO.builder()
                        .departmentId(department.getId())
                        .departmentName(department.getDepartmentName())
                        .build())
                .collect(Collectors.toList());
    }
    
    /**
     * Builds the full course view from several sources. The detail row gives course fields, the
     * course row leads to the semester start date, the enrolment mapper gives the student count,
     * and assignments plus user and staff rows give the teachers. The schedule service gives
     * lessons, each annotated with a week number and weekday. An unknown course yields null
     * instead of an error.
     */
    @Override
    public CourseDetailResponseVO getCourseDetail(Long courseId) {
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        
        CourseDetailDAO courseDetail = courseMapper.selectDetailById(courseId);
        if (courseDetail == null) {
            // Returning null lets callers such as filterEvaluatedTeachers and
            // filterReservedLessons pass the result straight through, since both accept null.
            return null;
        }
        
        // 查询课程以获取学期ID
        CourseDAO course = courseMapper.selectById(courseId);
        // Stays null when the course, its semester id, the semester row or its start date is
        // missing. Every lesson then falls back to week 1 below.
        LocalDate semesterStartDate = null;
        if (course != null && course.getSemesterId() != null) {
            AcademicSemestersDAO semester = academicSemestersMapper.selectById(course.getSemesterId());
            if (semester != null && semester.getStartDate() != null) {
                semesterStartDate = semester.getStartDate();
            }
        }
        
        // 统计选课学生人数
        int enrolledStudentCount = courseStudentEnrollmentMapper.countByCourseId(courseId);
        
        // 查询课程教师列表
        List<CourseTeacherAssignmentDAO> teacherAssignments = courseTeacherAssignmentMapper.selectByCourseId(courseId);
        // One TeacherInfo is built per assignment row, in the mapper's order. Each needs two
        // lookups, so n teachers cost 2n extra queries.
        List<CourseDetailResponseVO.TeacherInfo> teachers = new ArrayList<>();
        for (CourseTeacherAssignmentDAO assignment : teacherAssignments) {
            // The user row supplies the teacher's code (username) and full name. The staff profile
            // supplies the title, and a teacher without a profile gets an empty title rather than
            // null.
            UserDAO user = userMapper.selectById(assignment.getTeacherUserId());
            UserProfileStaffDAO staffProfile = userProfileStaffMapper.selectByUserId(assignment.getTeacherUserId());
            
            CourseDetailResponseVO.TeacherInfo teacher = CourseDetailResponseVO.TeacherInfo.builder()
                    .teacherCode(user.getUsername())
                    .teacherName(user.getFullName())
                    .teacherTitle(staffProfile != null ? staffProfile.getTitle() : "")
                    .teacherRoleInCourse(assignment.getRoleInCourse())
                    .build();
            teachers.add(teacher);
        }
        
        // 查询课程排课信息（使用通用排课方法）
        List<ScheduleService.LessonWithTimeDAO> lessonsWithTime = scheduleService.getCourseScheduleTimes(courseId);
        // The lambda below needs an effectively final variable, and semesterStartDate is
        // reassigned above, so its value is copied here.
        final LocalDate finalSemesterStartDate = semesterStartDate;
        // Each lesson also looks up its own teacher by id, so a course with many lessons issues
        // one user query per lesson.
        List<CourseDetailResponseVO.LessonInfo> lessonInfos = lessonsWithTime.stream()
                .map(lesson -> {
                    // 获取教师信息
                    UserDAO teacher = userMapper.selectById(lesson.getTeacherId());
                    // A lesson whose teacher id matches no user still appears, with an empty code
                    // and name. Note that filterEvaluatedTeachers compares against these codes.
                    String teacherCode = teacher != null ? teacher.getUsername() : "";
                    String teacherName = teacher != null ? teacher.getFullName() : "";
                    
                    // 使用 startDateTime 计算 dayOfWeek，使用 lessonDate 计算 weekNumber
                    java.time.LocalDateTime startDateTime = lesson.getStartDateTime();
                    java.time.LocalDate lessonDate = lesson.getLessonDate();
                    Integer weekNumber = null;
                    // Week numbers need both the lesson date and the semester start;
                    // calculateWeekNumber also returns null for lessons dated before the start.
                    if (lessonDate != null && finalSemesterStartDate != null) {
                        weekNumber = calculateWeekNumber(lessonDate, finalSemesterStartDate);
                    }
                    // Any lesson whose week cannot be computed is reported as week 1, so the field
                    // is never null in the response.
                    if (weekNumber == null) {
                        // 如果无法从 lesson_date 计算 weekNumber，使用默认值
                        weekNumber = 1;
                    }
                    
                    // 从 startDatetime 获取星期几（1=周一, 7=周日）
                    int dayOfWeek = startDateTime.getDayOfWeek().getValue();
                    
                    // dayOfWeek comes from startDateTime's ISO weekday (1 = Monday, 7 = Sunday),
                    // not from lessonDate. Dates are formatted yyyy-MM-dd and times HH:mm:ss. For
                    // example, a lesson 9 days after the semester start falls in week 2.
                    return CourseDetailResponseVO.LessonInfo.builder()
                            .lessonId(lesson.getId())
                            .teacherCode(teacherCode)
                            .teacherName(teacherName)
                            .weekNumber(weekNumber)
                            .dayOfWeek(dayOfWeek)
                            .day(lesson.getLessonDate().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                            .startTime(lesson.getStartTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")))
                            .endTime(lesson.getEndTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")))
                            .startSession(lesson.getStartSession())
                            .endSession(lesson.getEndSession())
                            .location(lesson.getLocation())
                            .build();
                })
                .collect(Collectors.toList());
        
        // 构建响应对象
        return CourseDetailResponseVO.builder()
                .courseName(courseDetail.getCourseName())
                .courseCode(courseDetail.getCourseCode())
                .className(courseDetail.getClassName())
                .semester(courseDetail.getSemester())
                .credit(courseDetail.getCredit())
                .hours(courseDetail.getHours() != null ? courseDetail.getHours().intValue() : 0)
                .collegeName(courseDetail.getCollegeName())
                .campusName(courseDetail.getCampusName())
                .courseTypeName(courseDetail.getCourseTypeName())
                .studentEvaluationStartTime(courseDetail.getEvaluationStartTime() != null ? 
                        courseDetail.getEvaluationStartTime().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : null)
                .studentEvaluationEndTime(courseDetail.getEvaluationEndTime() != null ? 
                        courseDetail.getEvaluationEndTime().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : null)
                .enrolledStudentCount(enrolledStudentCount)
                .teachers(teachers)
                .lessons(lessonInfos)
                .build();
    }
    
    /**
     * 计算第几周
     * 根据课程日期计算属于第几周（从开学第一周开始算）
     * 
     * @param lessonDate 课程日期
     * @param semesterStartDate 学期开始日期
     * @return 周次（第几周），如果无法计算则返回 null
     */
    private Integer calculateWeekNumber(java.time.LocalDate lessonDate, java.time.LocalDate semesterStartDate) {
        // Week numbers are 1-based and each week is seven days long, counted from the semester
        // start date itself. It computes ceil((days + 1) / 7): 0 days gives 1, 6 gives 1, 7 gives
        // ceil(8/7) = 2, 13 gives 2, and 14 gives ceil(15/7) = 3.
        try {
            if (lessonDate == null || semesterStartDate == null) {
                return null;
            }
            
            // 如果课程日期在学期开始日期之前，返回 null
            if (lessonDate.isBefore(semesterStartDate)) {
                // A lesson before the semester start has no week. The null makes getCourseDetail
                // fall back to week 1.
                return null;
            }
            
            // 计算课程日期与学期开始日期之间的天数差
            long daysBetween = java.time.temporal.ChronoUnit.DAYS.between(semesterStartDate, lessonDate);
            
            // 计算第几周：天数 / 7 + 1（因为第一周从第0天开始算）
            // 例如：第0-6天是第1周，第7-13天是第2周，以此类推
            int weekNum = (int) Math.ceil((daysBetween + 1.0) / 7.0);
            
            // 周次必须为正数
            return weekNum > 0 ? weekNum : null;
        } catch (Exception e) {
            // Any unexpected failure is logged and turned into null, so a bad date never aborts
            // the course detail response.
            logger.error("计算周次失败", e);
            return null;
        }
    }
    
    /**
     * Lists the courses assigned to the teacher with the given username, optionally filtered by
     * semester text. It takes one detail query per assignment and keeps the assignment order, so a
     * course appears once for each assignment row that survives the filters.
     */
    @Override
    public List<TeacherCourseResponseVO> getTeacherCourses(String teacherCode, String semester) {
        if (teacherCode == null || teacherCode.trim().isEmpty()) {
            throw new IllegalRequestParameterException("教师工号不能为空");
        }
        
        // 1. 根据teacher_code查询用户，获取教师ID
        UserDAO teacher = userMapper.selectByUsername(teacherCode);
        if (teacher == null) {
            // Unlike getCourseQuestions, which treats an unknown teacher code as "all teachers",
            // an unknown code here fails the request.
            throw new BusinessException("教师不存在");
        }
        
        Long teacherId = teacher.getId();
        
        // 2. 根据教师ID查询该教师负责的所有课程
        List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByTeacherId(teacherId);
        
        List<TeacherCourseResponseVO> result = new ArrayList<>();
        // Assignments whose course has no detail row are skipped silently, so the list may be
        // shorter than the assignment count.
        for (CourseTeacherAssignmentDAO assignment : assignments) {
            // 3. 根据课程ID查询课程的详细信息（包含 semester、courseCode、className 等字段）
            CourseDetailDAO courseDetail = courseMapper.selectDetailById(assignment.getCourseId());
            if (courseDetail == null) {
                continue;
            }
            
            // 4. 如果提供了semester参数，对学期信息进行过滤
            if (semester != null && !semester.trim().isEmpty()) {
                // The filter only applies to a non-blank semester argument, which is trimmed
                // before matching. A course with no semester text is dropped whenever a filter is
                // given.
                String courseSemester = courseDetail.getSemester();
                if (courseSemester == null || !isSemesterMatch(semester.trim(), courseSemester)) {
                    continue;
                }
            }
            
            // 5. 构建响应对象
            TeacherCourseResponseVO courseResponse = TeacherCourseResponseVO.builder()
                    .courseId(courseDetail.getId())
                    .courseName(courseDetail.getCourseName())
                    .className(courseDetail.getClassName())
                    .courseCode(courseDetail.getCourseCode())
                    .collegeName(courseDetail.getCollegeName())
                    .semester(courseDetail.getSemester())
                    .campusName(courseDetail.getCampusName())
                    // department 字段使用 collegeName 作为默认值
                    .department(courseDetail.getCollegeName())
                    // 课程顺序默认为1
                    .courseOrder(1)
                    .build();
            
            // The department field is filled from the college name and courseOrder is always 1;
            // neither is read from the data.
            result.add(courseResponse);
        }
        
        return result;
    }
    
    /**
     * 检查学期是否匹配（支持多种格式）
     * @param searchSemester 查询的学期（如"2025秋"）
     * @param courseSemester 课程的学期（如"2025-2026学年(秋)"）
     * @return 是否匹配
     */
    private boolean isSemesterMatch(String searchSemester, String courseSemester) {
        // Tolerant comparison of a user-typed semester with a stored semester name. Both sides
        // lose whitespace and the 年 character and are lower-cased, then equality, substring
        // containment and a year-plus-season rule are tried in that order. For example, search
        // 2025秋 against 2025-2026学年(秋) fails the first three checks, then matches because the
        // stored text starts with 2025 and contains 秋.
        if (searchSemester == null || courseSemester == null) {
            return false;
        }
        
        // 标准化处理：去除空白字符和"年"，转换为小写
        String normalizedSearch = searchSemester.replaceAll("[\\s年]", "").toLowerCase();
        String normalizedCourse = courseSemester.replaceAll("[\\s年]", "").toLowerCase();
        
        // 直接匹配
        if (normalizedSearch.equals(normalizedCourse)) {
            // Identical text after normalisation is an immediate match.
            return true;
        }
        
        // 模糊匹配：任一方包含另一方
        if (normalizedCourse.contains(normalizedSearch)) {
            // Containment is broad: a bare 2025 is found inside both 2024-2025 and 2025-2026
            // names, so it matches semesters of two academic years.
            return true;
        }
        
        // The reverse case lets a longer search string match a shorter stored name it contains.
        if (normalizedSearch.contains(normalizedCourse)) {
            return true;
        }
        
        // 提取关键信息进行匹配
        // 例如："2025秋" 应该匹配"2025-2026学年"的秋季学期，"2025春"与"2024-2025春" 应该匹配"2024-2025学年"的春季学期
        java.util.regex.Matcher yearMatcher = java.util.regex.Pattern.compile("(\\d{4})(-\\d{4})?").matcher(normalizedSearch);
        // The first four-digit year in the search decides the academic year. An optional -YYYY
        // part marks that the search already names a full academic year.
        String year = null;
        // A lone year with 春 is moved back one year, because spring belongs to the year that
        // started the previous autumn: 2025春 becomes 2024 and matches 2024-2025学年(春). For
        // 2024-2025春, group 2 is present, so the year stays 2024.
        if (yearMatcher.find()) {
            // 单独年份的春季属于上一学年
            year = yearMatcher.group(2) == null && normalizedSearch.contains("春")
                    ? String.valueOf(Integer.parseInt(yearMatcher.group(1)) - 1) : yearMatcher.group(1);
        }
        // The autumn rule needs the stored name to begin with the computed year and also contain
        // 秋.
        if (year != null && normalizedSearch.contains("秋")) {
            if (normalizedCourse.startsWith(year) && normalizedCourse.contains("秋")) {
                return true;
            }
        }
        
        // The spring rule works the same way with 春. After the year shift above, 2025春 and
        // 2024-2025春 both look for names starting with 2024.
        if (year != null && normalizedSearch.contains("春")) {
            if (normalizedCourse.startsWith(year) && normalizedCourse.contains("春")) {
                return true;
            }
        }
        
        // Text without a four-digit year, or without a season marker on a non-contained value,
        // ends here unmatched.
        return false;
    }
    
    /**
     * Combines per-role score rows from one grouped query into a single response. Every field
     * starts at zero, each recognised role key (lower-case student, teacher, supervisor, leader)
     * fills its own pair, and the overall average is weighted by record count.
     */
    @Override
    public EvaluationScoresResponseVO getEvaluationScores(Long courseId) {
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        
        // 使用单个查询获取所有角色的评分统计
        List<EvaluationScoreStatsDAO> allStats = evaluationRecordMapper.selectAllScoreStatsByCourseId(courseId);
        
        // 初始化默认值
        EvaluationScoresResponseVO.EvaluationScoresResponseVOBuilder builder = 
            EvaluationScoresResponseVO.builder()
                .studentsAverage(0.0f)
                .studentRecords(0)
                .teacherAverage(0.0f)
                .teacherRecords(0)
                .supervisorAverage(0.0f)
                .supervisorRecords(0)
                .leaderAverage(0.0f)
                .leaderRecords(0)
                .totalAverage(0.0f)
                .totalRecords(0);
        
        // 填充各角色的统计数据
        int totalRecords = 0;
        // The total is a record-weighted mean, not a mean of role averages. For example, students
        // averaging 4.0 over 30 records and teachers averaging 5.0 over 10 give 120 + 50 = 170
        // over 40 records, which is 4.25.
        double totalScore = 0.0;
        
        for (EvaluationScoreStatsDAO stats : allStats) {
            String roleKey = stats.getRoleKey();
            Double averageScore = stats.getAverageScore();
            Integer recordCount = stats.getRecordCount();
            
            // A row missing either its average or its count is ignored completely: it adds nothing
            // to the totals and sets no role field.
            if (averageScore != null && recordCount != null) {
                totalRecords += recordCount;
                totalScore += averageScore * recordCount;
                
                // Role keys outside the four cases still count toward the overall total but fill
                // no per-role field.
                switch (roleKey) {
                    case "student":
                        builder.studentsAverage(averageScore.floatValue())
                               .studentRecords(recordCount);
                        break;
                    case "teacher":
                        builder.teacherAverage(averageScore.floatValue())
                               .teacherRecords(recordCount);
                        break;
                    case "supervisor":
                        builder.supervisorAverage(averageScore.floatValue())
                               .supervisorRecords(recordCount);
                        break;
                    case "leader":
                        builder.leaderAverage(averageScore.floatValue())
                               .leaderRecords(recordCount);
                        break;
                }
            }
        }
        
        // 计算综合平均分
        if (totalRecords > 0) {
            // The total fields keep their zero defaults when no row was usable, which also avoids
            // dividing by zero.
            builder.totalAverage((float)(totalScore / totalRecords))
                   .totalRecords(totalRecords);
        }
        
        return builder.build();
    }
    
    /**
     * Returns one page of comments for a course, optionally narrowed to a role key. The page list
     * and the total come from two separate mapper calls with the same filter.
     */
    @Override
    public CourseCommentsResponseVO getCourseComments(Long courseId, String roleKey, Integer currentPage, Integer pageSize) {
        // 参数验证和默认值
        if (currentPage == null || currentPage < 1) {
            // Missing or non-positive page numbers become 1 and page sizes become 10. For page 3
            // with size 10, the offset is (3 - 1) * 10 = 20.
            currentPage = 1;
        }
        if (pageSize == null || pageSize < 1) {
            pageSize = 10;
        }
        
        // 计算偏移量
        int offset = (currentPage - 1) * pageSize;
        
        // 查询评论列表（通过评价记录）
        List<EvaluationCommentDAO> commentDAOs = evaluationRecordMapper.selectCommentsByCourseIdAndRole(
                courseId, roleKey, offset, pageSize);
        
        // 查询总数
        int total = evaluationRecordMapper.countCommentsByCourseIdAndRole(courseId, roleKey);
        
        // 转换为VO对象
        List<CourseCommentsResponseVO.CommentInfo> comments = commentDAOs.stream()
                .map(dao -> CourseCommentsResponseVO.CommentInfo.builder()
                        .commentator(dao.getCommentator())
                        .isAnonymous(dao.getIsAnonymous())
                        .comment(dao.getComment())
                        .build())
                .collect(Collectors.toList());
        
        // 构建响应对象
        return CourseCommentsResponseVO.builder()
                .total(total)
                .currentPage(currentPage)
                .pageSize(pageSize)
                .comments(comments)
                .build();
    }
    
    /**
     * Lists the images of a course, optionally by type. Each stored object name becomes a
     * presigned link, but generatePresignedUrl is lenient: it returns the stored string when
     * signing is impossible, so one bad entry never fails the list.
     */
    @Override
    public EvaluationImagesResponseVO getEvaluationImages(Long courseId, String imageType) {
        // 查询图片信息
        List<EvaluationImageDAO> imageDAOs = evaluationAttachmentMapper.selectImagesByCourseIdAndType(courseId, imageType);
        
        // 转换为VO对象，并为每个objectName生成预签名URL
        List<EvaluationImagesResponseVO.ImageInfo> images = imageDAOs.stream()
                .map(dao -> {
                    // A fresh link is signed on every call, so the returned URLs expire seven days
                    // after this request rather than after upload.
                    String presignedUrl = generatePresignedUrl(dao.getObjectName());
                    return EvaluationImagesResponseVO.ImageInfo.builder()
                            .uploaderName(dao.getUploaderName())
                            .uploaderRoleKey(dao.getUploaderRoleKey())
                            .imageUrl(presignedUrl)
                            .build();
                })
                .collect(Collectors.toList());
        
        // 构建响应对象
        return EvaluationImagesResponseVO.builder()
                .images(images)
                .build();
    }
    
    /**
     * Reports how many evaluations the current user must do (the highest quota among their roles)
     * and how many they have finished in the current or most recently ended semester. The whole
     * body is guarded, so any failure yields 0 and 0.
     */
    @Override
    public EvaluationTasksResponseVO getEvaluationTasks() {
        // The outer catch also catches the not-logged-in exception thrown below, so a caller
        // without a token receives zeros rather than an error.
        try {
            // 1. 获取当前用户ID
            Long userId = JwtUtil.getCurrentUserId();
            if (userId == null) {
                throw new IllegalRequestParameterException("用户未登录");
            }
            
            logger.debug("当前用户ID = {}", userId);
            
            // 2. 查询用户角色信息
            List<UserRoleDAO> userRoles = userRoleMapper.selectByUserId(userId);
            // The quota is the maximum over all the user's roles, with null quotas ignored. Roles
            // with quotas 2, 5 and null give 5, and a user without roles gets 0.
            Integer userEvaluationTasks = 0;
            if (userRoles != null && !userRoles.isEmpty()) {
                // 获取用户的最高评教任务数
                for (UserRoleDAO userRole : userRoles) {
                    RoleDAO role = roleMapper.selectById(userRole.getRoleId());
                    if (role != null && role.getEvaluationTasks() != null) {
                        userEvaluationTasks = Math.max(userEvaluationTasks, role.getEvaluationTasks());
                    }
                }
                logger.debug("用户评教任务数 = {}", userEvaluationTasks);
            } else {
                logger.debug("用户没有角色信息");
            }
            
            // 3. 获取当前学期ID（根据当前日期查询）
            String currentDate = LocalDate.now().toString();
            logger.debug("当前日期 = {}", currentDate);
            // LocalDate.toString gives an ISO yyyy-MM-dd string, which is passed to the mapper to
            // find the semester containing today.
            Long currentSemesterId = academicSemestersMapper.selectCurrentSemesterId(currentDate);
            logger.debug("当前学期ID = {}", currentSemesterId);
            
            // 如果当前日期不在任何学期内，尝试获取最近结束的学期
            if (currentSemesterId == null) {
                logger.debug("当前日期不在任何学期内，尝试获取最近结束的学期");
                // Between semesters, the most recently ended semester is used instead, so the
                // finished count still refers to a real term.
                currentSemesterId = academicSemestersMapper.selectRecentSemesterId(currentDate);
                logger.debug("最近结束的学期ID = {}", currentSemesterId);
            }
            
            Integer evaluationNum = 0;
            // Without any semester the finished count stays 0 and only the quota is reported.
            if (currentSemesterId != null) {
                // 4. 根据用户ID查询在当前学期已完成的评教记录数量
                try {
                    // 查询用户的所有学校级评教记录
                    List<EvaluationRecordSchoolDAO> schoolRecords = 
                            evaluationRecordSchoolMapper.selectByEvaluatorId(userId);
                    
                    if (schoolRecords != null && !schoolRecords.isEmpty()) {
                        // 过滤出在当前学期且已完成的评教记录
                        int filteredCount = 0;
                        // Only records whose finished flag equals 1 count. Each such record costs
                        // a course lookup to compare the course's semester id with the current
                        // one.
                        for (EvaluationRecordSchoolDAO record : schoolRecords) {
                            if (record.getIsFinished() != null && record.getIsFinished() == 1) {
                                CourseDAO course = courseMapper.selectById(record.getCourseId());
                                if (course != null && currentSemesterId.equals(course.getSemesterId())) {
                                    filteredCount++;
                                }
                            }
                        }
                        // The filtered count replaces the default; records for courses in other
                        // semesters or for missing courses are left out.
                        evaluationNum = filteredCount;
                    } else {
                        evaluationNum = 0;
                    }
                    logger.debug("评教记录数量 = {}", evaluationNum);
                } catch (Exception e) {
                    // 如果查询评教记录失败，不影响主流程，返回0
                    logger.error("查询评教记录失败", e);
                    // A failure while counting keeps the quota already computed and reports 0
                    // finished.
                    evaluationNum = 0;
                }
            } else {
                logger.debug("未找到当前学期");
            }
            
            return EvaluationTasksResponseVO.builder()
                    .userEvaluationTasks(userEvaluationTasks)
                    .evaluationNum(evaluationNum)
                    .build();
        } catch (Exception e) {
            // 如果方法执行失败，返回默认值，不抛出异常
            logger.error("getEvaluationTasks方法执行失败", e);
            // Any other failure returns the same zero-filled response as a user with no roles and
            // no records.
            return EvaluationTasksResponseVO.builder()
                    .userEvaluationTasks(0)
                    .evaluationNum(0)
                    .build();
        }
    }
    
    /**
     * Lists the name and code of courses, filtered by semester text and by the course's owning
     * college. Both filters run in memory over every course row.
     */
    @Override
    public List<CourseListResponseVO> getAllCourses(String semester, Long collegeId) {
        // A non-blank semester is matched with isSemesterMatch against every semester name,
        // producing a set of semester ids; a blank one disables the filter. If no semester name
        // matches, the set is empty and no course passes.
        logger.info("========== getAllCourses 开始 ==========");
        logger.info("学期: {}, 学院ID: {}", semester, collegeId);
        
        // 查询所有课程
        List<CourseDAO> courses = courseMapper.selectAll();
        logger.info("数据库查询到的课程总数: {}", courses.size());
        
        // 给出学期时，只保留名称与之匹配的学期（与 getTeacherCourses 相同的匹配方式）
        Set<Long> semesterIds = semester == null || semester.trim().isEmpty() ? null
                : academicSemestersMapper.selectAll().stream()
                        .filter(s -> isSemesterMatch(semester.trim(), s.getSemesterName()))
                        .map(AcademicSemestersDAO::getId)
                        .collect(Collectors.toSet());
        
        // 按学期和开课学院筛选后转换为响应对象
        List<CourseListResponseVO> result = courses.stream()
                .filter(course -> semesterIds == null || semesterIds.contains(course.getSemesterId()))
                .filter(course -> collegeId == null || collegeId.equals(course.getCourseCollegeId()))
                .map(course -> CourseListResponseVO.builder()
                        .courseName(course.getCourseName())
                        .courseCode(course.getCourseCode())
                        .build())
                .collect(java.util.stream.Collectors.toList());
        
        // The logged count is after both filters; a null collegeId leaves the college filter off.
        logger.info("最终返回的课程数: {}", result.size());
        logger.info("========== getAllCourses 结束 ==========");
        
        return result;
    }
    
    /**
     * Checks whether the user has any school-level evaluation record for the course. Every record
     * of that evaluator is loaded and scanned, and the finished flag is not consulted.
     */
    @Override
    public boolean hasUserEvaluatedCourse(Long userId, Long courseId) {
        logger.info("检查用户 {} 是否已评教课程 {}", userId, courseId);
        
        // 查询用户的所有评教记录
        List<EvaluationRecordSchoolDAO> records = evaluationRecordSchoolMapper.selectByEvaluatorId(userId);
        
        // 检查是否有对该课程的评教记录
        boolean hasEvaluated = records.stream()
                .anyMatch(record -> record.getCourseId().equals(courseId));
        
        logger.info("用户 {} 对课程 {} 的评教状态: {}", userId, courseId, hasEvaluated ? "已评教" : "未评教");
        
        return hasEvaluated;
    }
    
    /**
     * Removes from a course detail the lessons taught by teachers this user has already evaluated
     * in this course. The passed object is modified in place and also returned.
     */
    @Override
    public CourseDetailResponseVO filterEvaluatedTeachers(CourseDetailResponseVO courseDetail, Long userId, Long courseId) {
        if (courseDetail == null) {
            // A null detail, as getCourseDetail returns for unknown courses, passes through
            // unchanged.
            return courseDetail;
        }
        
        logger.info("过滤课程 {} 中用户 {} 已评教的课次", courseId, userId);
        
        // 查询用户的所有评教记录
        List<EvaluationRecordSchoolDAO> records = evaluationRecordSchoolMapper.selectByEvaluatorId(userId);
        
        // 提取已评教的教师ID（只考虑该课程的评教记录）
        List<Long> evaluatedTeacherIds = records.stream()
                .filter(record -> record.getCourseId().equals(courseId))
                .map(EvaluationRecordSchoolDAO::getEvaluatedTeacherId)
                .collect(java.util.stream.Collectors.toList());
        
        logger.info("用户 {} 在课程 {} 中已评教的教师ID: {}", userId, courseId, evaluatedTeacherIds);
        
        // 转换为教师编码（工号），因为 lessons 中使用的是 teacherCode
        List<String> evaluatedTeacherCodes = new java.util.ArrayList<>();
        // The evaluated teacher ids are turned into usernames because LessonInfo only carries
        // teacherCode. Ids with no user row are dropped and so filter nothing.
        for (Long teacherId : evaluatedTeacherIds) {
            UserDAO teacher = userMapper.selectById(teacherId);
            if (teacher != null) {
                evaluatedTeacherCodes.add(teacher.getUsername());
            }
        }
        
        logger.info("用户 {} 在课程 {} 中已评教的教师工号: {}", userId, courseId, evaluatedTeacherCodes);
        
        // 过滤掉已评教的教师的课次
        if (courseDetail.getLessons() != null) {
            // Lessons are matched by teacher code. A lesson with an empty code, from a missing
            // teacher, is removed only if an empty code was collected.
            List<CourseDetailResponseVO.LessonInfo> filteredLessons = courseDetail.getLessons().stream()
                    .filter(lesson -> !evaluatedTeacherCodes.contains(lesson.getTeacherCode()))
                    .collect(java.util.stream.Collectors.toList());
            
            logger.info("过滤前课次数: {}, 过滤后课次数: {}", courseDetail.getLessons().size(), filteredLessons.size());
            
            // The caller's object now holds the shorter list; no copy of the detail is made.
            courseDetail.setLessons(filteredLessons);
        }
        
        return courseDetail;
    }
    
    /**
     * Returns presigned links to one user's images of one type for a course and teacher. The
     * teacher is resolved by username and the current token supplies the uploader filter. Unlike
     * getEvaluationImages, any signing failure aborts the whole request.
     */
    @Override
    public List<String> getHistoryImages(Long courseId, String teacherCode, String imageType) {
        // 1. 参数验证
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        if (teacherCode == null || teacherCode.trim().isEmpty()) {
            throw new IllegalRequestParameterException("教师工号不能为空");
        }
        if (imageType == null || imageType.trim().isEmpty()) {
            throw new IllegalRequestParameterException("图片类型不能为空");
        }
        
        // 2. 根据teacherCode查询用户获取teacherId
        UserDAO teacher = userMapper.selectByUsername(teacherCode);
        if (teacher == null) {
            // An unknown teacher code is a business error here, not a silent widening of the
            // query.
            throw new BusinessException("教师工号不存在: " + teacherCode);
        }
        Long teacherId = teacher.getId();
        
        // 3. 从JWT token中获取userId
        Long userId = JwtUtil.getCurrentUserId();
        // The current user id is passed to the mapper as its fourth argument, so the result
        // depends on who calls, not only on the course and teacher.
        if (userId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }
        
        // 4. 根据图片类型查询图片URL
        List<String> imageUrls = new ArrayList<>();
        
        // Only CLASSROOM_PHOTO and PAPER_EVALUATION are queried. Any other non-blank type passes
        // validation and returns an empty list.
        if ("CLASSROOM_PHOTO".equals(imageType)) {
            // 查询课堂随堂照片
            List<EvaluationImageDAO> images = evaluationAttachmentMapper.selectImagesByCourseIdAndTeacherIdAndType(
                    courseId, teacherId, "CLASSROOM_PHOTO", userId);
            // 为每个图片URL生成预签名URL
            for (EvaluationImageDAO image : images) {
                String presignedUrl = generatePresignedUrlOrThrow(image.getObjectName());
                imageUrls.add(presignedUrl);
            }
        } else if ("PAPER_EVALUATION".equals(imageType)) {
            // 查询纸质评教图片
            List<EvaluationImageDAO> images = evaluationAttachmentMapper.selectImagesByCourseIdAndTeacherIdAndType(
                    courseId, teacherId, "PAPER_EVALUATION", userId);
            // 为每个图片URL生成预签名URL
            for (EvaluationImageDAO image : images) {
                String presignedUrl = generatePresignedUrlOrThrow(image.getObjectName());
                imageUrls.add(presignedUrl);
            }
        }
        
        return imageUrls;
    }
    
    /**
     * 生成预签名URL（用于访问MinIO中的图片）
     * @param objectNameOrUrl objectName（文件名）或旧的完整URL
     * @return 带签名的URL，失败时返回原字符串
     */
    private String generatePresignedUrl(String objectNameOrUrl) {
        // Lenient signer used by getEvaluationImages. It extracts the object name, then asks MinIO
        // for a GET link on the evaluation bucket. Every failure path returns the input string
        // unchanged instead of throwing.
        try {
            // Without a MinIO bean the stored value is returned as is, which works only if it is
            // already a usable URL.
            if (minioClient == null) {
                // 如果MinIO客户端不可用，返回原URL
                return objectNameOrUrl;
            }
            
            // 从URL中提取objectName（如果传入的是URL）
            String objectName = extractObjectNameFromUrl(objectNameOrUrl);
            // A value that cannot be parsed into an object name is returned unchanged as well.
            if (objectName == null) {
                // 如果无法提取，返回原URL
                return objectNameOrUrl;
            }
            
            // 生成7天有效期的预签名URL
            String presignedUrl = minioClient.getPresignedObjectUrl(
                GetPresignedObjectUrlArgs.builder()
                    .method(Method.GET)
                    .bucket("evaluation")
                    .object(objectName)
                    .expiry(7 * 24 * 60 * 60) // 7天有效期
                    .build()
            );
            
            return presignedUrl;
        } catch (Exception e) {
            // 如果生成预签名URL失败，返回原URL
            return objectNameOrUrl;
        }
    }
    
    /**
     * 生成预签名URL（必须成功，否则抛出异常）
     * @param objectNameOrUrl objectName（文件名）或旧的完整URL
     * @return 带签名的URL
     * @throws BusinessException 如果生成预签名URL失败
     */
    private String generatePresignedUrlOrThrow(String objectNameOrUrl) {
        // Strict counterpart of generatePresignedUrl, used by getHistoryImages. It performs the
        // same extraction and signing on the same bucket, but each failure raises a
        // BusinessException instead of returning the input.
        if (minioClient == null) {
            throw new BusinessException("MinIO客户端不可用，无法生成预签名URL");
        }
        
        // 从URL中提取objectName（如果传入的是URL）
        String objectName = extractObjectNameFromUrl(objectNameOrUrl);
        // A URL without an /evaluation/ segment yields null from the extractor and is reported
        // with the offending value.
        if (objectName == null) {
            throw new BusinessException("无法从URL中提取对象名称: " + objectNameOrUrl);
        }
        
        // The expiry is 7 * 24 * 60 * 60 = 604800 seconds, the same seven days the lenient signer
        // uses.
        try {
            // 生成7天有效期的预签名URL
            String presignedUrl = minioClient.getPresignedObjectUrl(
                GetPresignedObjectUrlArgs.builder()
                    .method(Method.GET)
                    .bucket("evaluation")
                    .object(objectName)
                    .expiry(7 * 24 * 60 * 60) // 7天有效期
                    .build()
            );
            
            return presignedUrl;
        } catch (Exception e) {
            logger.error("生成预签名URL失败 - objectName: {}", objectName, e);
            // The MinIO error is logged with the object name, and only its message is carried into
            // the BusinessException.
            throw new BusinessException("生成预签名URL失败: " + e.getMessage());
        }
    }
    
    /**
     * 从URL中提取objectName
     * 支持以下格式：
     * 1. 直接的objectName（不含http）
     * 2. 旧的预签名URL：http://127.0.0.1:9000/evaluation/evaluation/xxx?...
     * 3. 正常的URL：http://127.0.0.1:9000/evaluation/objectName
     */
    private String extractObjectNameFromUrl(String objectNameOrUrl) {
        try {
            // Plain keys return unchanged. A null argument fails inside the try and ends in the
            // catch below as null.
            if (!objectNameOrUrl.startsWith("http")) {
                // 不是URL格式，可能已经是objectName
                return objectNameOrUrl;
            }
            
            // 处理旧的预签名URL格式：http://127.0.0.1:9000/evaluation/evaluation/xxx?...
            // 或正常的URL格式：http://127.0.0.1:9000/evaluation/evaluation/xxx
            if (objectNameOrUrl.contains("/evaluation/")) {
                // 找到bucket后的路径部分
                int index = objectNameOrUrl.indexOf("/evaluation/");
                // The +1 skips the leading slash, so the path begins with evaluation/ and the
                // bucket segment is removed next.
                String path = objectNameOrUrl.substring(index + 1); // +1 跳过斜杠
                
                // 如果是 evaluation/xxx 格式，提取 xxx
                if (path.startsWith("evaluation/")) {
                    return path.substring("evaluation/".length());
                }
                return path;
            }
            
            // 如果无法解析，检查是否包含问号（查询参数）
            if (objectNameOrUrl.contains("?")) {
                String urlWithoutParams = objectNameOrUrl.substring(0, objectNameOrUrl.indexOf("?"));
                if (urlWithoutParams.contains("/evaluation/")) {
                    int index = urlWithoutParams.indexOf("/evaluation/");
                    String path = urlWithoutParams.substring(index + 1);
                    if (path.startsWith("evaluation/")) {
                        return path.substring("evaluation/".length());
                    }
                    return path;
                }
            }
            
            // Null tells both signers that no key could be found: the lenient one then returns the
            // input, and the strict one throws.
            return null;
        } catch (Exception e) {
            // Parsing errors, including a null input, are reported the same way as an unparseable
            // URL.
            return null;
        }
    }
    
    /**
     * Pages the course list with all filters, sort options and the appointment flag passed
     * through. The mapper returns one flat row per course and teacher pair, which is folded into
     * one entry per course with its teachers nested. currentPage and pageSize are used as given,
     * with no defaults.
     */
    @Override
    public CourseListPageResponseVO getCourseList(String campusName, String location, String lessonDate, 
                                                   Integer lessonSession, String courseCode, Long collegeId, 
                                                   String semester, String teacherName, Integer currentPage, 
                                                   Integer pageSize, String sortBy, String sortOrder) {
        // 计算偏移量
        int offset = (currentPage - 1) * pageSize;
        
        // 查询课程列表（包含教师信息）
        List<CourseWithTeachersDAO> courseWithTeachers = courseMapper.selectCourseWithTeachers(
                campusName, location, lessonDate, lessonSession,
                courseCode, collegeId, semester, teacherName, offset, pageSize, sortBy, sortOrder);
        
        // 将扁平的查询结果转换为嵌套的课程列表
        // 使用LinkedHashMap保持顺序
        java.util.Map<Long, CourseListItemResponseVO> courseMap = new java.util.LinkedHashMap<>();
        
        // Rows are grouped by course id. For example, rows (c1, tA), (c1, tB), (c2, tA) become c1
        // with teachers [tA, tB] and c2 with [tA].
        for (CourseWithTeachersDAO item : courseWithTeachers) {
            Long courseId = item.getCourseId();
            
            // 如果课程还不在Map中，创建新的课程项
            if (!courseMap.containsKey(courseId)) {
                // The course fields are taken from the first row seen for that course; later rows
                // only add teachers.
                CourseListItemResponseVO course = CourseListItemResponseVO.builder()
                        .courseId(courseId)
                        .collegeName(item.getCollegeName())
                        .courseCode(item.getCourseCode())
                        .courseName(item.getCourseName())
                        .className(item.getClassName())
                        .campusName(item.getCampusName())
                        .teachers(new ArrayList<>())
                        .build();
                courseMap.put(courseId, course);
            }
            
            // 添加教师信息到课程的教师列表中
            TeacherInfoResponseVO teacher = TeacherInfoResponseVO.builder()
                    .teacherCode(item.getTeacherCode())
                    .teacherName(item.getTeacherName())
                    .teacherRoleInCourse(item.getTeacherRoleInCourse())
                    .build();
            
            // The LinkedHashMap keeps first-seen order, so courses keep the SQL sort and teachers
            // keep their row order within each course.
            courseMap.get(courseId).getTeachers().add(teacher);
        }
        
        // 转换为列表
        List<CourseListItemResponseVO> courses = new ArrayList<>(courseMap.values());
        
        // 查询总数
        int total = courseMapper.countCourseListWithDetails(
                campusName, location, lessonDate, lessonSession,
                courseCode, collegeId, semester, teacherName);
        
        // 查询预约设置（required.appointment配置项）
        Boolean requiredAppointment = false;
        // The appointment flag defaults to false, and any failure reading the config only logs a
        // warning.
        try {
            SystemConfigDAO config = systemConfigMapper.selectByConfigKey("required.appointment");
            logger.info("查询required.appointment配置: {}", config);
            if (config != null && config.getConfigValue() != null) {
                // Boolean.parseBoolean is true only for "true" in any letter case; any other
                // value, such as "1" or "yes", gives false.
                requiredAppointment = Boolean.parseBoolean(config.getConfigValue());
                logger.info("解析后的required.appointment值: {}", requiredAppointment);
            } else {
                logger.warn("未找到required.appointment配置或配置值为空");
            }
        } catch (Exception e) {
            // 如果查询配置失败，使用默认值false
            logger.warn("获取required.appointment配置失败，使用默认值false", e);
        }
        
        // 构建响应
        return CourseListPageResponseVO.builder()
                .total(total)
                .currentPage(currentPage)
                .pageSize(pageSize)
                .courses(courses)
                .requiredAppointment(requiredAppointment)
                .build();
    }
    
    /**
     * Scoped version of the course list. The user's accessible college and department ids are
     * passed into the queries, and supervisors get a separate list query. The count query receives
     * the supervisor flag, the folding into courses with teachers matches getCourseList, and the
     * same appointment flag is read.
     */
    public CourseListPageResponseVO getCourseListByScope(String campusName, String location, String lessonDate, 
                                                           Integer lessonSession, String courseCode, Long collegeId, 
                                                           String semester, String teacherName, Integer currentPage, 
                                                           Integer pageSize, String sortBy, String sortOrder, Long userId) {
        // 从user_role_scope表获取用户的权限
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        // Both id lists come from the scope table and go unchanged into the list and count
        // queries; their effect on filtering lives in the mapper queries.
        List<Long> accessibleDepartmentIds = userRoleScopeMapper.selectAccessibleDepartmentIds(userId);

        logger.info("用户ID: {}, 可访问学院ID: {}, 可访问系ID: {}", 
                userId, accessibleCollegeIds, accessibleDepartmentIds);

        // 权限为空时仅记录警告
        if ((accessibleCollegeIds == null || accessibleCollegeIds.isEmpty())) {
            // Empty scopes are only logged here; no early return happens, and the mapper queries
            // decide what an empty list means.
            logger.warn("用户 {} 没有学院权限，将返回空结果", userId);
        }

        if ((accessibleDepartmentIds == null || accessibleDepartmentIds.isEmpty())) {
            logger.warn("用户 {} 没有系权限，将返回空结果", userId);
        }
        
        // 计算偏移量
        int offset = (currentPage - 1) * pageSize;
        
        // 检查用户是否有SUPERVISOR角色
        boolean isSupervisor = userRoleScopeMapper.selectByUserId(userId).stream()
                .anyMatch(scope -> "SUPERVISOR".equals(scope.getRoleKey()));
        
        // 查询课程列表（包含教师信息）
        List<CourseWithTeachersDAO> courseWithTeachers;
        // Supervisor status is true when any scope row of the user has the exact key SUPERVISOR.
        // It picks the list query here and is also passed to the count query.
        if (isSupervisor) {
            // 如果是SUPERVISOR角色，使用特殊的查询方法
            courseWithTeachers = courseMapper.selectCourseWithTeachersForSupervisor(
                    campusName, location, lessonDate, lessonSession,
                    courseCode, collegeId, semester, teacherName, 
                    accessibleCollegeIds, accessibleDepartmentIds,
                    offset, pageSize, sortBy, sortOrder);
        } else {
            // 普通角色使用原有查询方法
            courseWithTeachers = courseMapper.selectCourseWithTeachersByScope(
                    campusName, location, lessonDate, lessonSession,
                    courseCode, collegeId, semester, teacherName, 
                    accessibleCollegeIds, accessibleDepartmentIds,
                    offset, pageSize, sortBy, sortOrder);
        }
        // The total comes from its own query with the same filters, scopes and supervisor flag,
        // independent of how many rows the page returned.
        int total = courseMapper.countCourseWithTeachersByScope(
                campusName, location, lessonDate, lessonSession,
                courseCode, collegeId, semester, teacherName,
                accessibleCollegeIds, accessibleDepartmentIds, isSupervisor);
        
        // 将扁平的查询结果转换为嵌套的课程列表（保持查询顺序）
        Map<Long, CourseListItemResponseVO> courseMap = new LinkedHashMap<>();
        
        // Same grouping as getCourseList: the first row of a course builds its entry and each row
        // appends one teacher.
        for (CourseWithTeachersDAO item : courseWithTeachers) {
            Long courseId = item.getCourseId();
            
            // 如果课程还不在Map中，创建新的课程项
            if (!courseMap.containsKey(courseId)) {
                CourseListItemResponseVO courseItem = CourseListItemResponseVO.builder()
                        .courseId(courseId)
                        .collegeName(item.getCollegeName())
                        .courseCode(item.getCourseCode())
                        .courseName(item.getCourseName())
                        .className(item.getClassName())
                        .campusName(item.getCampusName())
                        .teachers(new ArrayList<>())
                        .build();
                courseMap.put(courseId, courseItem);
            }
            
            // 添加教师信息到课程的教师列表中
            CourseListItemResponseVO courseItem = courseMap.get(courseId);
            TeacherInfoResponseVO teacher = TeacherInfoResponseVO.builder()
                    .teacherCode(item.getTeacherCode())
                    .teacherName(item.getTeacherName())
                    .teacherRoleInCourse(item.getTeacherRoleInCourse())
                    .build();
            courseItem.getTeachers().add(teacher);
        }
        
        List<CourseListItemResponseVO> courses = new ArrayList<>(courseMap.values());
        
        // 查询预约设置（required.appointment配置项）
        Boolean requiredAppointment = false;
        // Same lenient read of required.appointment as in getCourseList: missing, empty or failing
        // config gives false.
        try {
            SystemConfigDAO config = systemConfigMapper.selectByConfigKey("required.appointment");
            logger.info("查询required.appointment配置: {}", config);
            if (config != null && config.getConfigValue() != null) {
                requiredAppointment = Boolean.parseBoolean(config.getConfigValue());
                logger.info("解析后的required.appointment值: {}", requiredAppointment);
            } else {
                logger.warn("未找到required.appointment配置或配置值为空");
            }
        } catch (Exception e) {
            // 如果查询配置失败，使用默认值false
            logger.warn("获取required.appointment配置失败，使用默认值false", e);
        }
        
        // 构建响应对象
        return CourseListPageResponseVO.builder()
                .courses(courses)
                .currentPage(currentPage)
                .pageSize(pageSize)
                .total(total)
                .requiredAppointment(requiredAppointment)
                .build();
    }
    
    /**
     * Runs checkCourseScope for this user, then returns the unscoped score summary.
     */
    public EvaluationScoresResponseVO getEvaluationScoresByScope(Long courseId, Long userId) {
        // 从user_role_scope表获取用户的权限
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        checkCourseScope(courseId, accessibleCollegeIds);
        
        // 调用原有方法获取数据
        return getEvaluationScores(courseId);
    }
    
    /**
     * Runs checkCourseScope for this user, then returns the unscoped comment page with the same
     * paging defaults.
     */
    public CourseCommentsResponseVO getCourseCommentsByScope(Long courseId, String roleKey, 
                                                             Integer currentPage, Integer pageSize, Long userId) {
        // 从user_role_scope表获取用户的权限
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        checkCourseScope(courseId, accessibleCollegeIds);
        
        // 调用原有方法获取数据
        return getCourseComments(courseId, roleKey, currentPage, pageSize);
    }
    
    /**
     * Runs checkCourseScope for this user, then returns the lenient image list.
     */
    public EvaluationImagesResponseVO getEvaluationImagesByScope(Long courseId, String imageType, Long userId) {
        // 从user_role_scope表获取用户的权限
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        checkCourseScope(courseId, accessibleCollegeIds);
        
        // 调用原有方法获取数据
        return getEvaluationImages(courseId, imageType);
    }
    
    /**
     * 检查课程是否在用户可访问的学院范围内（scope为空表示全局权限）
     */
    private void checkCourseScope(Long courseId, List<Long> accessibleCollegeIds) {
        // Returns without checking when the scope is empty (global access) or no course id is
        // given. The check therefore limits only users with at least one accessible college.
        if (accessibleCollegeIds == null || accessibleCollegeIds.isEmpty() || courseId == null) {
            return;
        }
        CourseDAO course = courseMapper.selectById(courseId);
        // An unknown course and a course outside the scope are both refused with the same message.
        // For example, scope [2] with a course owned by college 3 is refused.
        if (course == null || !accessibleCollegeIds.contains(course.getCourseCollegeId())) {
            throw new BusinessException("无权访问该课程");
        }
    }
    
    /**
     * The result comes from getEvaluationTasks, which identifies the user from the current token
     * rather than from the userId argument.
     */
    public EvaluationTasksResponseVO getEvaluationTasksByScope(Long userId) {
        // 从user_role_scope表获取用户的权限
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        
        // 调用原有方法获取数据
        return getEvaluationTasks();
    }
    
    /**
     * Passes all six optional filters to one mapper query and keeps only each template's id and
     * name, in the mapper's order.
     */
    @Override
    public List<TemplateListItemVO> getEvaluationTemplates(Long courseId, String teacherCode, 
                                                           String templateName, String parentRoleKey, 
                                                           String roleKey, String courseTypeName) {
        logger.info("获取评教模板列表 - courseId: {}, teacherCode: {}, templateName: {}, parentRoleKey: {}, roleKey: {}, courseTypeName: {}",
                courseId, teacherCode, templateName, parentRoleKey, roleKey, courseTypeName);
        
        // 调用Mapper方法查询数据库
        List<EvaluationTemplateDAO> templates = evaluationTemplateMapper.selectByFilters(
                courseId, teacherCode, templateName, parentRoleKey, roleKey, courseTypeName);
        
        // 转换为VO对象
        return templates.stream()
                .map(template -> TemplateListItemVO.builder()
                        .templateId(template.getId())
                        .templateName(template.getTemplateName())
                        .build())
                .collect(Collectors.toList());
    }
    
    /**
     * Maps a template type key to a fixed path under /templates/. The key must match exactly, with
     * no trimming or case folding, so a padded or upper-case key is rejected as unsupported.
     */
    @Override
    public String downloadTemplate(String type) {
        // 参数验证
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalRequestParameterException("模板类型不能为空");
        }
        
        // 根据type判断返回哪个模板文件路径
        switch (type) {
            // Four keys are supported; each returns a path string only, and no file is read here.
            case "weekly_schedule":
                return "/templates/每周课表模板.xls";
            case "student_course_selection":
                return "/templates/学生选课表模板.xlsx";
            case "teacher_college_mapping":
                return "/templates/学院课程关联表模板.xlsx";
            case "staff_data_import":
                return "/templates/教职工人员导入表.xlsx";
            // Unknown keys fail with the rejected value in the message.
            default:
                throw new IllegalRequestParameterException("不支持的模板类型: " + type);
        }
    }
    
    /**
     * Returns a template's questions with every TEXT_ANSWER question first. Stream.sorted is
     * stable on an ordered list, and the comparator returns 0 for any same-group pair, so each
     * group keeps the mapper's order. For example, [choice a, text b, choice c, text d] becomes
     * [b, d, a, c].
     */
    @Override
    public List<TemplateQuestionItemVO> getEvaluationTemplateStructure(Long templateId) {
        if (templateId == null) {
            throw new IllegalRequestParameterException("模板ID不能为空");
        }
        
        logger.info("获取评教模板结构 - templateId: {}", templateId);
        
        // 根据templateId查询问题列表
        List<TemplateQuestionDAO> questions = templateQuestionMapper.selectByTemplateId(templateId);
        
        // 对问题列表进行排序：TEXT_ANSWER类型放在最前，其余保持原有顺序
        List<TemplateQuestionDAO> sortedQuestions = questions.stream()
                .sorted((q1, q2) -> {
                    String type1 = q1.getQuestionType();
                    String type2 = q2.getQuestionType();
                    
                    // 如果q1是TEXT_ANSWER，q2不是，q1排在前面
                    if ("TEXT_ANSWER".equals(type1) && !"TEXT_ANSWER".equals(type2)) {
                        // Only the text-versus-non-text distinction matters; all other question
                        // types share one group.
                        return -1;
                    }
                    // 如果q2是TEXT_ANSWER，q1不是，q1排在后面
                    if (!"TEXT_ANSWER".equals(type1) && "TEXT_ANSWER".equals(type2)) {
                        return 1;
                    }
                    // 否则保持原有顺序
                    return 0;
                })
                .collect(Collectors.toList());
        
        // 转换为VO对象
        return sortedQuestions.stream()
                .map(question -> TemplateQuestionItemVO.builder()
                        .questionId(question.getId())
                        .questionName(question.getQuestionName())
                        .questionType(question.getQuestionType())
                        .build())
                .collect(Collectors.toList());
    }
    
    /**
     * Estimates average attendance for a course from non-student evaluation records. The
     * attendance rates, treated as percentages, are averaged and applied to the course's
     * student_num. The response carries the rounded head count and that total.
     */
    @Override
    public AttendanceResponseVO getCourseAttendance(Long courseId) {
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }

        logger.info("获取课程出勤率 - courseId: {}", courseId);

        // 查询该课程非学生角色评教记录的 attendance_rate
        List<EvaluationRecordSchoolDAO> schoolRecords =
                evaluationRecordSchoolMapper.selectByCourseIdExcludingStudent(courseId);

        // 计算平均出勤率
        BigDecimal averageAttendanceRate = BigDecimal.ZERO;
        // Only records with a non-null rate count toward the average, so null rates neither lower
        // it nor add to the divisor.
        int validRecordCount = 0;

        if (schoolRecords != null && !schoolRecords.isEmpty()) {
            BigDecimal totalAttendanceRate = BigDecimal.ZERO;
            for (EvaluationRecordSchoolDAO record : schoolRecords) {
                // For example, rates 80, 90 and null sum to 170 over 2 valid records.
                if (record.getAttendanceRate() != null) {
                    totalAttendanceRate = totalAttendanceRate.add(record.getAttendanceRate());
                    validRecordCount++;
                }
            }

            if (validRecordCount > 0) {
                // The mean is kept to four decimals with HALF_UP rounding: 170 / 2 = 85.0000.
                averageAttendanceRate = totalAttendanceRate.divide(
                        BigDecimal.valueOf(validRecordCount), 4, java.math.RoundingMode.HALF_UP);
            }

            logger.info("出勤率统计 - courseId: {}, 有效记录数: {}, 平均出勤率: {}%",
                    courseId, validRecordCount, averageAttendanceRate);
        } else {
            logger.info("课程暂无评教记录 - courseId: {}", courseId);
        }

        // 通过 course 表的 student_num 字段获取该课程的选课人数
        CourseDAO course = courseMapper.selectById(courseId);
        // The total comes from the course row's student_num, not from enrolment rows, and is 0
        // when the course or the field is missing.
        int totalStudents = 0;
        if (course != null && course.getStudentNum() != null) {
            totalStudents = course.getStudentNum();
        }

        logger.info("课程选课人数 - courseId: {}, total: {}", courseId, totalStudents);

        // 计算出勤人数 = 平均出勤率 * 总人数 / 100
        int averageAttendance = 0;
        // A head count needs valid records, students and a positive average; otherwise attendance
        // stays 0. With 85.0000 and 40 students, 85 * 40 / 100 = 34, rounded HALF_UP to a whole
        // number.
        if (validRecordCount > 0 && totalStudents > 0 && averageAttendanceRate.compareTo(BigDecimal.ZERO) > 0) {
            averageAttendance = averageAttendanceRate
                    .multiply(BigDecimal.valueOf(totalStudents))
                    .divide(BigDecimal.valueOf(100), 0, java.math.RoundingMode.HALF_UP)
                    .intValue();
            logger.info("计算出勤人数 - courseId: {}, 平均出勤率: {}%, 总人数: {}, 平均出勤人数: {}",
                    courseId, averageAttendanceRate, totalStudents, averageAttendance);
        }

        return AttendanceResponseVO.builder()
                .attendance(averageAttendance)
                .total(totalStudents)
                .build();
    }
    
    /**
     * Shows the answers to one template question for a course. Text questions return a page of
     * comments with author and template role. Single and multiple choice questions return
     * per-option counts beside the participant total. Both can be narrowed by teacher code and by
     * a parent role key that expands to its direct children. Any other question type returns a
     * response with both parts null.
     */
    @Override
    public CourseQuestionResponseVO getCourseQuestions(Long courseId, String teacherCode, Long templateId, 
                                                         Long questionId, Integer currentPage, Integer pageSize, String parentRoleKey) {
        // 1. 参数验证
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        if (templateId == null) {
            throw new IllegalRequestParameterException("模板ID不能为空");
        }
        if (questionId == null) {
            throw new IllegalRequestParameterException("问题ID不能为空");
        }
        
        logger.info("查看课程的非计分内容 - courseId: {}, teacherCode: {}, templateId: {}, questionId: {}, parentRoleKey: {}",
                courseId, teacherCode, templateId, questionId, parentRoleKey);
        
        // 2. 处理教师工号，转换为教师ID
        Long finalTeacherId = null;
        // An unknown or blank teacher code leaves the teacher id null, and the mappers then cover
        // all teachers of the course.
        if (teacherCode != null && !teacherCode.trim().isEmpty()) {
            UserDAO teacher = userMapper.selectByUsername(teacherCode);
            if (teacher != null) {
                finalTeacherId = teacher.getId();
            }
        }
        // 如果 finalTeacherId 为 null，表示查询所有教师的数据
        logger.info("最终使用的教师ID: {} (null表示查询所有教师)", finalTeacherId);
        
        // 3. 根据questionId获取问题类型
        TemplateQuestionDAO question = templateQuestionMapper.selectById(questionId);
        // A question id with no row fails the request before any answer query runs.
        if (question == null) {
            logger.error("问题不存在 - questionId: {}", questionId);
            throw new BusinessException("问题不存在");
        }
        
        String questionType = question.getQuestionType();
        logger.info("问题类型: {}, 问题名称: {}", questionType, question.getQuestionName());
        
        // 4. 获取参与评教的总人数（用于选择题统计）
        int totalParticipants = getTotalEvaluationRecords(courseId, finalTeacherId, templateId, parentRoleKey);
        // The participant total counts records for the course, teacher, template and roles. It is
        // computed for every question type but only used in the choice response.
        logger.info("参与评教总人数: {}", totalParticipants);
        
        // 5. 根据问题类型返回不同的数据
        CourseQuestionResponseVO response = new CourseQuestionResponseVO();
        
        // Paging applies only to text answers: non-positive or missing values become page 1 and
        // size 10, so page 2 of size 10 has offset 10.
        if ("TEXT_ANSWER".equals(questionType)) {
            // 文本题：查询文本答案
            int page = (currentPage != null && currentPage > 0) ? currentPage : 1;
            int size = (pageSize != null && pageSize > 0) ? pageSize : 10;
            int offset = (page - 1) * size;
            
            logger.info("文本题查询参数 - page: {}, size: {}, offset: {}, parentRoleKey: {}", page, size, offset, parentRoleKey);
            
            // 查询文本答案（根据角色过滤）
            List<cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextDAO> textAnswers;
            // With a parent role key, answers are limited to that role and its direct children. An
            // unknown parent yields no answers instead of an unfiltered list.
            if (parentRoleKey != null && !parentRoleKey.trim().isEmpty()) {
                // 如果提供了 parentRoleKey，获取该角色及其所有子角色
                List<String> roleKeys = getRoleKeysWithChildren(parentRoleKey);
                if (roleKeys.isEmpty()) {
                    logger.warn("未找到模板角色或子角色: {}", parentRoleKey);
                    textAnswers = new java.util.ArrayList<>();
                } else {
                    textAnswers = evaluationAnswerTextMapper.selectByCourseTeacherQuestionAndRoles(
                            courseId, finalTeacherId, questionId, roleKeys, offset, size);
                    logger.info("按角色过滤 - parentRoleKey: {}, roleKeys: {}", parentRoleKey, roleKeys);
                }
            } else {
                textAnswers = evaluationAnswerTextMapper.selectByCourseTeacherQuestion(
                        courseId, finalTeacherId, questionId, offset, size);
            }
            logger.info("查询到的文本题答案数量: {}", textAnswers != null ? textAnswers.size() : 0);
            
            // 查询总条数（根据角色过滤）
            int totalTextAnswers;
            // The role list is resolved again for the count query, so both the page and its total
            // use the same role filter.
            if (parentRoleKey != null && !parentRoleKey.trim().isEmpty()) {
                List<String> roleKeys = getRoleKeysWithChildren(parentRoleKey);
                if (roleKeys.isEmpty()) {
                    logger.warn("未找到模板角色或子角色: {}", parentRoleKey);
                    totalTextAnswers = 0;
                } else {
                    totalTextAnswers = evaluationAnswerTextMapper.countByCourseTeacherQuestionAndRoles(
                            courseId, finalTeacherId, questionId, roleKeys);
                }
            } else {
                totalTextAnswers = evaluationAnswerTextMapper.countByCourseTeacherQuestion(
                        courseId, finalTeacherId, questionId);
            }
            logger.info("文本答案总条数: {}", totalTextAnswers);
            
            // 转换为VO对象
            List<CourseQuestionResponseVO.TextContentItem> contents = new ArrayList<>();
            // Each answer costs up to three lookups (school record, evaluation record, evaluator),
            // so a page of n answers issues up to 3n queries.
            for (cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextDAO textAnswer : textAnswers) {
                Long recordId = textAnswer.getRecordId();
                // 获取评教记录信息
                EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByRecordId(recordId);
                // Defaults shown when nothing better is found: an anonymous author label and an
                // empty role key.
                String commentator = "匿名";
                String roleKey = "";
                
                // A missing school record keeps both defaults. The evaluator is then unknown, so
                // the name cannot be shown either.
                if (schoolRecord != null) {
                    // 获取评教记录的角色
                    EvaluationRecordDAO record = evaluationRecordMapper.selectById(recordId);
                    if (record != null) {
                        roleKey = record.getRoleKey();
                        // 处理角色key的父子关系：如果是子角色，返回其父角色的key，其他角色返回本身
                        roleKey = getTemplateRoleKey(roleKey);
                    }
                    
                    // 非匿名时获取评教人姓名
                    if (textAnswer.getIsAnonymous() != null && textAnswer.getIsAnonymous() == 0) {
                        // The name is revealed only when the answer's anonymous flag is exactly 0;
                        // a null flag keeps the anonymous label.
                        UserDAO evaluator = userMapper.selectById(schoolRecord.getEvaluatorId());
                        if (evaluator != null) {
                            commentator = evaluator.getFullName();
                        }
                    }
                }
                
                // The returned role is the template role from getTemplateRoleKey, so a child
                // role's answer is shown under its parent's key. isAnonymous is true only for a
                // flag of exactly 1.
                CourseQuestionResponseVO.TextContentItem item = CourseQuestionResponseVO.TextContentItem.builder()
                        .commentator(commentator)
                        .parentRoleKey(roleKey)
                        .isAnonymous(textAnswer.getIsAnonymous() != null && textAnswer.getIsAnonymous() == 1)
                        .comment(textAnswer.getAnswerContent())
                        .build();
                contents.add(item);
            }
            
            CourseQuestionResponseVO.TextContents textContents = CourseQuestionResponseVO.TextContents.builder()
                    .total(totalTextAnswers)
                    .currentPage(page)
                    .pageSize(size)
                    .contents(contents)
                    .build();
            
            response.setTextContents(textContents);
            logger.info("文本题响应构建完成 - total: {}, contents.size: {}", totalTextAnswers, contents.size());
            
        } else if ("SINGLE_CHOICE".equals(questionType) || "MULTIPLE_CHOICE".equals(questionType)) {
            // 选择题：按选项统计人数
            logger.info("查询选择题答案统计 - courseId: {}, finalTeacherId: {}, questionId: {}, parentRoleKey: {}",
                    courseId, finalTeacherId, questionId, parentRoleKey);
            
            // 查询选择题答案统计（根据角色过滤）
            List<Map<String, Object>> choiceStats;
            // Choice counts use the same role expansion as text answers. An unknown parent role
            // gives no options instead of unfiltered counts.
            if (parentRoleKey != null && !parentRoleKey.trim().isEmpty()) {
                // 如果提供了 parentRoleKey，获取该角色及其所有子角色
                List<String> roleKeys = getRoleKeysWithChildren(parentRoleKey);
                if (roleKeys.isEmpty()) {
                    logger.warn("未找到模板角色或子角色: {}", parentRoleKey);
                    choiceStats = new ArrayList<>();
                } else {
                    choiceStats = evaluationAnswerChoiceMapper.countChoicesByCourseTeacherQuestionAndRoles(
                            courseId, finalTeacherId, questionId, roleKeys);
                    logger.info("按角色过滤选择题 - parentRoleKey: {}, roleKeys: {}", parentRoleKey, roleKeys);
                }
            } else {
                choiceStats = evaluationAnswerChoiceMapper.countChoicesByCourseTeacherQuestion(
                        courseId, finalTeacherId, questionId);
            }
            logger.info("选择题统计结果数量: {}", choiceStats != null ? choiceStats.size() : 0);
            
            // 转换为VO对象
            List<CourseQuestionResponseVO.ChoiceOption> options = new ArrayList<>();
            // Each statistics row is a map read by the keys choiceName and num, so those column
            // aliases must match the mapper's query.
            for (Map<String, Object> stat : choiceStats) {
                String choiceName = (String) stat.get("choiceName");
                Object numObj = stat.get("num");
                int num = 0;
                // The count may come back as Long or Integer depending on the driver; any other
                // type leaves the option's count at 0.
                if (numObj instanceof Long) {
                    num = ((Long) numObj).intValue();
                } else if (numObj instanceof Integer) {
                    num = (Integer) numObj;
                }
                
                CourseQuestionResponseVO.ChoiceOption option = CourseQuestionResponseVO.ChoiceOption.builder()
                        .choiceName(choiceName)
                        .num(num)
                        .build();
                options.add(option);
            }
            
            // Option counts are returned with the participant total, so the caller can compute
            // shares; for multiple choice the counts can sum to more than that total.
            CourseQuestionResponseVO.ChoiceContents choiceContents = CourseQuestionResponseVO.ChoiceContents.builder()
                    .total(totalParticipants)
                    .options(options)
                    .build();
            
            response.setChoiceContents(choiceContents);
            logger.info("选择题响应构建完成 - 参与人数: {}, options.size: {}", totalParticipants, options.size());
        } else {
            // Other question types only log a warning; the response is returned with both content
            // parts null.
            logger.warn("未识别的问题类型: {}", questionType);
        }
        
        logger.info("getCourseQuestions 完成 - 返回响应: textContents={}, choiceContents={}", 
                response.getTextContents() != null ? "有数据" : "null", 
                response.getChoiceContents() != null ? "有数据" : "null");
        
        return response;
    }
    
    /**
     * Returns the name of the first semester, in selectAll order, whose start and end dates both
     * include today. Otherwise it returns null, with no fallback to a recent semester, unlike
     * getEvaluationTasks.
     */
    @Override
    public String getCurrentSemester() {
        logger.info("获取当前学期");
        
        // 获取当前日期
        LocalDate today = LocalDate.now();
        
        // 查询所有学期
        List<AcademicSemestersDAO> semesters = academicSemestersMapper.selectAll();
        
        // 找到当前学期（当前日期在学期的开始日期和结束日期之间）
        for (AcademicSemestersDAO semester : semesters) {
            LocalDate startDate = semester.getStartDate();
            LocalDate endDate = semester.getEndDate();
            
            // Both bounds are inclusive: a semester starting or ending today counts as current.
            if (!today.isBefore(startDate) && !today.isAfter(endDate)) {
                logger.info("找到当前学期: {}", semester.getSemesterName());
                return semester.getSemesterName();
            }
        }
        
        // 如果当前日期不在任何学期范围内，返回null
        logger.info("当前不处于任何学期范围内");
        return null;
    }

    /**
     * Checks whether one observation booking exists for the course and observer, through a
     * single-row lookup.
     */
    @Override
    public boolean hasUserReservedCourse(Long userId, Long courseId) {
        logger.info("检查用户{}是否已预约课程{}", userId, courseId);

        // 查询是否存在该课程的预约记录
        CourseObservationScheduleDAO reservation = courseObservationScheduleMapper.selectByCourseIdAndObserverUserId(
            courseId, userId);

        // Any returned row counts as reserved; no status on the booking is checked.
        boolean hasReserved = reservation != null;
        logger.info("用户{}对课程{}的预约状态: {}", userId, courseId, hasReserved ? "已预约" : "未预约");

        return hasReserved;
    }

    /**
     * Removes from a course detail the lessons this user has already booked for observation. It
     * works like filterEvaluatedTeachers, but matches by lesson id and modifies the passed object
     * in place.
     */
    @Override
    public CourseDetailResponseVO filterReservedLessons(CourseDetailResponseVO courseDetail, Long userId, Long courseId) {
        // A null detail or a detail without lessons is returned untouched, so no booking query is
        // made.
        if (courseDetail == null || courseDetail.getLessons() == null) {
            return courseDetail;
        }

        logger.info("过滤课程{}中用户{}已预约的课次 - 课次总数: {}", courseId, userId, courseDetail.getLessons().size());

        // 查询用户已预约的记录列表
        List<CourseObservationScheduleDAO> reservations = courseObservationScheduleMapper.selectListByCourseIdAndObserverUserId(courseId, userId);
        
        // 提取已预约的课次ID集合
        Set<Long> reservedLessonIds = reservations.stream()
                .map(CourseObservationScheduleDAO::getScheduledLessonId)
                .collect(Collectors.toSet());

        // The booked lesson ids are collected into a set, and any lesson whose id is in it is
        // dropped. For example, lessons [1, 2, 3] with bookings for 2 leave [1, 3].
        logger.info("用户{}在课程{}中已预约的课次ID集合: {}", userId, courseId, reservedLessonIds);

        // 过滤掉已预约的课次
        List<CourseDetailResponseVO.LessonInfo> filteredLessons = courseDetail.getLessons().stream()
                .filter(lesson -> !reservedLessonIds.contains(lesson.getLessonId()))
                .collect(Collectors.toList());

        logger.info("过滤后的课次数量: {} (原始: {})", filteredLessons.size(), courseDetail.getLessons().size());
        
        // 设置过滤后的课次列表
        courseDetail.setLessons(filteredLessons);

        return courseDetail;
    }
    
    /**
     * 处理角色key的父子关系，返回模板创建者的标准角色key
     * 如果是子角色，返回其父角色的key；如果是模板创建者角色或其他角色，返回本身
     */
    private String getTemplateRoleKey(String roleKey) {
        // 模板创建者的角色集合
        final java.util.Set<String> TEMPLATE_ROLES = java.util.Set.of("STUDENT", "TEACHER", "SUPERVISOR", "LEADER", "ENTERPRISE", "ADMIN");
        
        // 如果roleKey是模板角色之一，直接返回
        if (TEMPLATE_ROLES.contains(roleKey)) {
            // The six template-creator keys are returned as they are, with no query; the check is
            // case-sensitive.
            return roleKey;
        }
        
        try {
            // 查询该角色
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            if (role == null) {
                logger.warn("角色不存在: {}", roleKey);
                return roleKey;
            }
            
            // A top-level role that is not one of the six template keys is still returned as
            // itself.
            if (role.getParentId() == null) {
                // 没有父角色，返回本身
                return roleKey;
            }
            
            // 查询父角色
            RoleDAO parentRole = roleMapper.selectById(role.getParentId());
            // Only one level is climbed: a grandchild role yields its direct parent's key, even if
            // that parent is not a template role.
            if (parentRole != null) {
                logger.debug("角色 {} 的父角色为: {}", roleKey, parentRole.getRoleKey());
                return parentRole.getRoleKey();
            } else {
                logger.warn("父角色不存在 - roleKey: {}, parentId: {}", roleKey, role.getParentId());
                return roleKey;
            }
        } catch (Exception e) {
            // Lookup failures fall back to the input key, so the text-answer view always gets a
            // role key.
            logger.error("获取模板角色失败 - roleKey: {}", roleKey, e);
            return roleKey;
        }
    }
    
    /**
     * 获取模板角色及其所有直接子角色的 roleKey 列表
     */
    private List<String> getRoleKeysWithChildren(String parentRoleKey) {
        // Builds the role filter from a parent key: the parent's own key first, then the keys of
        // its direct children, but not grandchildren. For example, a parent with children X and Y
        // gives [parent, X, Y].
        try {
            List<String> roleKeys = new ArrayList<>();
            
            // 1. 查询模板创建者角色
            RoleDAO parentRole = roleMapper.selectByRoleKey(parentRoleKey);
            // An unknown parent gives an empty list, which every caller treats as "no matching
            // data" rather than "no filter".
            if (parentRole == null) {
                logger.warn("模板角色不存在: {}", parentRoleKey);
                return roleKeys;
            }
            
            // 2. 添加模板创建者角色本身
            roleKeys.add(parentRole.getRoleKey());
            
            // 3. 查询该角色的所有子角色
            List<RoleDAO> childRoles = roleMapper.selectByParentId(parentRole.getId());
            // A parent without children still yields a one-element list, so its own records are
            // matched.
            if (childRoles != null && !childRoles.isEmpty()) {
                for (RoleDAO childRole : childRoles) {
                    roleKeys.add(childRole.getRoleKey());
                }
            }
            
            logger.info("模板角色 {} 及其子角色: {}", parentRoleKey, roleKeys);
            return roleKeys;
        } catch (Exception e) {
            logger.error("获取角色及其子角色失败: {}", parentRoleKey, e);
            // Errors also return an empty list, which callers report as zero results.
            return new ArrayList<>();
        }
    }
    
    /**
     * 获取满足条件的评教记录总数
     * @param courseId 课程ID
     * @param teacherId 教师ID（可为null）
     * @param templateId 模板ID
     * @param parentRoleKey 模板角色（可为null）
     * @return 评教记录总数
     */
    private int getTotalEvaluationRecords(Long courseId, Long teacherId, Long templateId, String parentRoleKey) {
        // Counts evaluation records for a course and template, optionally for one teacher. With a
        // parent role key, the count is limited to that role and its direct children; an unknown
        // role gives 0.
        try {
            if (parentRoleKey != null && !parentRoleKey.trim().isEmpty()) {
                // 如果提供了模板角色，获取该角色及其所有子角色
                List<String> roleKeys = getRoleKeysWithChildren(parentRoleKey);
                if (roleKeys.isEmpty()) {
                    logger.warn("未找到模板角色或子角色: {}", parentRoleKey);
                    return 0;
                }
                // 使用支持多个角色的查询方法
                return evaluationRecordSchoolMapper.countByCourseTeacherTemplateAndRoles(
                        courseId, teacherId, templateId, roleKeys);
            } else {
                // 如果没有提供模板角色，查询所有角色的评教记录总数
                return evaluationRecordSchoolMapper.countByCourseTeacherTemplate(
                        courseId, teacherId, templateId);
            }
        } catch (Exception e) {
            logger.error("统计评教记录总数失败", e);
            // Counting failures are logged and reported as 0, so the choice statistics still
            // render with a zero participant total.
            return 0;
        }
    }
}
