/*
 * Books, cancels and lists classroom observations for the user that JwtUtil resolves from the
 * request. determineLecture checks the request, the lesson, its course, that the user does not
 * teach the course, that the lesson date has not passed and that no booking exists yet. It then
 * inserts a schedule row with a null recordId, and cancelLecture tests that recordId before
 * deleting the row. getAvailableLectures and getCoursesForEvaluation share one shape: normalise
 * paging, pick one of four mapper query pairs by which of courseCode and collegeId are null, map
 * each course through convertToCourseInfo, and attach the required.appointment setting.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CampusDAO;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigDAO;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.lecture.CancelLectureRequest;
import cn.edu.talnelia.cs.evaluation.dto.lecture.DetermineLectureRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.LectureService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 听课服务实现类
 */
@Service
public class LectureServiceImpl implements LectureService {

    /**
     * Data mappers injected by Spring; the service keeps no other fields, so each method resolves
     * the current user per call and nothing is carried between requests.
     */
    @Autowired
    private CourseObservationScheduleMapper courseObservationScheduleMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;

    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    /**
     * Each check throws on failure, so the insert at the end is the only write and happens only
     * after every earlier check has passed.
     */
    @Override
    public ApiResponseVO<Void> determineLecture(DetermineLectureRequest request) {
        // 1. 校验请求参数
        if (request == null) {
            throw new IllegalRequestParameterException("请求数据不能为空");
        }
        // Checked up front because lessonId is unboxed with longValue() in three later calls,
        // which would otherwise throw a NullPointerException.
        if (request.getLessonId() == null) {
            throw new IllegalRequestParameterException("课时ID不能为空");
        }

        // 2. 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        // A null id means no user could be resolved from the token, and the booking needs an
        // observer id to store.
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }

        // 3. 验证课时是否存在
        LessonDAO lesson = lessonMapper.selectById(request.getLessonId().longValue());
        if (lesson == null) {
            throw new BusinessException("课时不存在");
        }

        // 4. 验证用户不能预约自己教授的课程
        CourseDAO course = courseMapper.selectById(lesson.getCourseId());
        // The course is loaded from the lesson's courseId, not from the request, so the booking is
        // always tied to the lesson's real course.
        if (course == null) {
            throw new BusinessException("课程不存在");
        }
        
        // 检查用户是否是该课程的授课老师
        CourseTeacherAssignmentDAO assignment = courseTeacherAssignmentMapper
                .selectByCourseIdAndTeacherId(lesson.getCourseId(), userId);
        // Any assignment row pairing this course with the user blocks the booking, whatever role
        // that assignment carries.
        if (assignment != null) {
            throw new BusinessException("不能预约自己教授的课程");
        }

        // 5. 检查课时日期是否已过
        if (lesson.getLessonDate().isBefore(LocalDate.now())) {
            // Only dates strictly before today are rejected, so a lesson dated today can still be
            // booked. With today as 10 March, a 9 March lesson fails and a 10 March lesson passes.
            throw new BusinessException("课程已结课，无法预约听课");
        }

        // 6. 检查当前用户是否已预约该课时
        CourseObservationScheduleDAO existingSchedule = courseObservationScheduleMapper
                .selectByObserverAndLesson(userId, request.getLessonId().longValue());
        // Only one booking is allowed per observer and lesson; a second request for the same pair
        // is refused here instead of creating a duplicate row.
        if (existingSchedule != null) {
            throw new BusinessException("您已经预约过该课程");
        }

        // 7. 创建听课预约记录
        CourseObservationScheduleDAO schedule = new CourseObservationScheduleDAO();
        schedule.setCourseId(lesson.getCourseId());
        schedule.setObserverUserId(userId);
        schedule.setScheduledLessonId(request.getLessonId().longValue());
        // cancelLecture allows deletion only while recordId is null, so a new booking must start
        // with it null.
        schedule.setRecordId(null); // 评教记录ID为空，表示未评教
        schedule.setCreateBy(userId);
        schedule.setUpdateBy(userId);
        schedule.setCreateTime(LocalDateTime.now());
        schedule.setUpdateTime(LocalDateTime.now());

        // The mapper returns the affected row count, and a count of zero or less is reported as a
        // business failure.
        int result = courseObservationScheduleMapper.insert(schedule);
        if (result <= 0) {
            throw new BusinessException("预约听课失败");
        }

        return ApiResponseVO.success();
    }

    /**
     * The booking is looked up by the same observer and lesson pair that determineLecture stores,
     * so a user can only cancel bookings made under their own id.
     */
    @Override
    public ApiResponseVO<Void> cancelLecture(CancelLectureRequest request) {
        // 1. 校验请求参数
        if (request == null) {
            throw new IllegalRequestParameterException("请求数据不能为空");
        }
        if (request.getLessonId() == null) {
            throw new IllegalRequestParameterException("课时ID不能为空");
        }

        // 2. 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }

        // 3. 查找听课预约记录
        CourseObservationScheduleDAO schedule = courseObservationScheduleMapper
                .selectByObserverAndLesson(userId, request.getLessonId().longValue());
        if (schedule == null) {
            throw new BusinessException("未找到听课预约记录");
        }

        // 4. 检查是否已评教（recordId不为空表示已完成评教）
        if (schedule.getRecordId() != null) {
            throw new BusinessException("听课已完成评教，无法取消");
        }

        // 5. 删除听课预约记录
        int result = courseObservationScheduleMapper
                .deleteByObserverAndLesson(userId, request.getLessonId().longValue());
        // The delete uses the same key as the lookup; a zero count, for example if the row
        // disappeared between the two calls, is reported as a failure.
        if (result <= 0) {
            throw new BusinessException("取消听课失败");
        }

        return ApiResponseVO.success();
    }

    /**
     * Pages through the courses the current user may observe, scoped to the colleges returned by
     * selectAccessibleCollegeIds and optionally filtered by campusName, courseCode and collegeId.
     */
    @Override
    public ApiResponseVO<AvailableLectureResponseVO> getAvailableLectures(String campusName,
            String courseCode, Integer collegeId, Integer currentPage, Integer pageSize) {
        // 1. 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }

        // 2. 处理分页参数
        if (currentPage == null || currentPage < 1) {
            currentPage = 1;
        }
        if (pageSize == null || pageSize < 1) {
            // Missing or non-positive paging falls back to page 1 with 9 rows. The offset is then
            // (page - 1) * size, so page 3 with size 9 skips 18 rows.
            pageSize = 9; // 默认每页9条
        }

        // 3. 计算偏移量
        int offset = (currentPage - 1) * pageSize;

        // 4. 根据筛选条件查询课程
        java.util.List<CourseDAO> courses;
        // total is counted with the same filter arguments as the page query, minus offset and
        // size, so it gives the full match count for the pager.
        int total;

        // 获取用户可访问的学院ID列表
        java.util.List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);

        // The branch depends only on whether courseCode and collegeId are null; campusName and the
        // scope list are passed unchanged to every branch. An empty courseCode string is non-null
        // and still selects a code-filtered query. Example: courseCode "CS101" with a null
        // collegeId takes the second branch.
        if (courseCode == null && collegeId == null) {
            // 无筛选条件：查询所有可用课程
            courses = courseMapper.selectAvailableLecturesByScope(
                    accessibleCollegeIds, campusName, userId, offset, pageSize);
            total = courseMapper.countAvailableLecturesByScope(
                    accessibleCollegeIds, campusName, userId);
        } else if (courseCode != null && collegeId == null) {
            // 只有课程编号筛选
            courses = courseMapper.selectAvailableLecturesByScopeAndCourseCode(
                    accessibleCollegeIds, campusName, courseCode, userId, offset, pageSize);
            total = courseMapper.countAvailableLecturesByScopeAndCourseCode(
                    accessibleCollegeIds, campusName, courseCode, userId);
        } else if (courseCode == null && collegeId != null) {
            // 只有学院ID筛选
            courses = courseMapper.selectAvailableLecturesByScopeAndCollegeId(
                    accessibleCollegeIds, campusName, collegeId, userId, offset, pageSize);
            total = courseMapper.countAvailableLecturesByScopeAndCollegeId(
                    accessibleCollegeIds, campusName, collegeId, userId);
        } else {
            // 课程编号和学院ID都有筛选
            courses = courseMapper.selectAvailableLecturesByScopeAndCourseCodeAndCollegeId(
                    accessibleCollegeIds, campusName, courseCode, collegeId, userId, offset, pageSize);
            total = courseMapper.countAvailableLecturesByScopeAndCourseCodeAndCollegeId(
                    accessibleCollegeIds, campusName, courseCode, collegeId, userId);
        }

        // 5. 转换为VO对象
        java.util.List<cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO.CourseInfo> courseInfos = courses
                .stream()
                .map(this::convertToCourseInfo)
                .collect(java.util.stream.Collectors.toList());

        // 6. 查询必须预约听课配置
        Boolean requiredAppointment = false;
        // Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or "1"
        // read as false. A missing row, a null value or any exception from the lookup also leave
        // it false.
        try {
            SystemConfigDAO config = systemConfigMapper.selectByConfigKey("required.appointment");
            if (config != null && config.getConfigValue() != null) {
                requiredAppointment = Boolean.parseBoolean(config.getConfigValue());
            }
        } catch (Exception e) {
            // 如果查询失败，默认为false
            requiredAppointment = false;
        }

        // 7. 构建响应VO
        AvailableLectureResponseVO result = AvailableLectureResponseVO.builder()
                .total(total)
                .currentPage(currentPage)
                .pageSize(pageSize)
                .courses(courseInfos)
                .requiredAppointment(requiredAppointment)
                .build();

        return ApiResponseVO.success(result);
    }

    /**
     * 转换课程信息为VO对象
     */
    private cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO.CourseInfo convertToCourseInfo(
            CourseDAO course) {
        // 获取学院信息
        String collegeName = "";
        // A null college id, or one with no matching row, leaves the name as an empty string
        // rather than null.
        if (course.getCourseCollegeId() != null) {
            CollegeDAO college = collegeMapper.selectById(course.getCourseCollegeId());
            if (college != null) {
                collegeName = college.getCollegeName();
            }
        }

        // 获取校区信息
        String campusName = "";
        // Uses the same fallback as the college: the campus name stays empty when the id is null
        // or has no matching row.
        if (course.getCampusId() != null) {
            CampusDAO campus = campusMapper.selectById(course.getCampusId());
            if (campus != null) {
                campusName = campus.getCampusName();
            }
        }

        // 获取授课老师列表
        java.util.List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(course.getId());
        // Each course costs one assignment query plus one user lookup per teacher, on top of up to
        // two college and campus lookups. A page of 9 courses with 2 teachers each can therefore
        // issue 9 × (2 + 1 + 2) = 45 queries.
        java.util.List<cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO.TeacherInfo> teachers = new java.util.ArrayList<>();
        
        for (CourseTeacherAssignmentDAO assignment : assignments) {
            UserDAO user = userMapper.selectById(assignment.getTeacherUserId());
            // A teacher whose user row is missing is still listed under a placeholder name, so the
            // teacher list keeps one entry per assignment.
            String teacherName = (user != null) ? user.getFullName() : "未知教师";
            String teacherRole = assignment.getRoleInCourse();
            
            // 如果角色为空，默认为"教师"
            if (teacherRole == null || teacherRole.trim().isEmpty()) {
                teacherRole = "教师";
            }
            
            teachers.add(cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO.TeacherInfo.builder()
                    .teacherName(teacherName)
                    .teacherRoleInCourse(teacherRole)
                    .build());
        }

        // location is always null here, and teachers keeps the order that selectByCourseId
        // returned.
        return cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO.CourseInfo.builder()
                .courseId(course.getId().longValue())
                .collegeName(collegeName)
                .courseCode(course.getCourseCode())
                .courseName(course.getCourseName())
                .className(course.getClassName())
                .campusName(campusName)
                .location(null) // 留空
                .teachers(teachers)
                .build();
    }

    /**
     * Uses the same paging defaults and response shape as getAvailableLectures, but without campus
     * or college-scope arguments. The role read from the token decides which query family is used.
     */
    @Override
    public ApiResponseVO<AvailableLectureResponseVO> getCoursesForEvaluation(String courseCode,
            Integer collegeId, Integer currentPage, Integer pageSize) {
        // 1. 获取当前用户ID和角色
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }

        String userRole = JwtUtil.getCurrentUserRole();
        // The role is required because it chooses between the two query families below.
        if (userRole == null) {
            throw new BusinessException("用户角色信息缺失");
        }

        // 2. 处理分页参数
        if (currentPage == null || currentPage < 1) {
            currentPage = 1;
        }
        if (pageSize == null || pageSize < 1) {
            pageSize = 9; // 默认每页9条
        }

        // 3. 计算偏移量
        int offset = (currentPage - 1) * pageSize;

        // 4. 根据角色决定如何获取课程列表
        java.util.List<CourseDAO> courses;
        int total;

        // Only the exact strings TEACHER, SUPERVISOR and LEADER take the scheduled-course queries.
        // The match is case-sensitive, so "teacher" falls to the else branch.
        if (isRoleWithScheduledCourses(userRole)) {
            // 教师/督导/领导：查询有排课的课程
            courses = getScheduledCourses(userId, courseCode, collegeId, offset, pageSize);
            // The page and the count come from two helpers with parallel four-way branching; a new
            // filter has to be added to both, or total will not match the rows.
            total = getScheduledCoursesCount(userId, courseCode, collegeId);
        } else {
            // 其他角色：使用听课预约的查询方式
            if (courseCode == null && collegeId == null) {
                // Uses the same null-based four-way choice as getAvailableLectures, but these
                // queries take only the user id, with no scope list or campus.
                courses = courseMapper.selectAllAvailableLectures(userId, offset, pageSize);
                total = courseMapper.countAllAvailableLectures(userId);
            } else if (courseCode != null && collegeId == null) {
                courses = courseMapper.selectAvailableLecturesByCourseCode(
                        courseCode, userId, offset, pageSize);
                total = courseMapper.countAvailableLecturesByCourseCode(courseCode, userId);
            } else if (courseCode == null && collegeId != null) {
                courses = courseMapper.selectAvailableLecturesByCollegeId(
                        collegeId, userId, offset, pageSize);
                total = courseMapper.countAvailableLecturesByCollegeId(collegeId, userId);
            } else {
                courses = courseMapper.selectAvailableLecturesByCourseCodeAndCollegeId(
                        courseCode, collegeId, userId, offset, pageSize);
                total = courseMapper.countAvailableLecturesByCourseCodeAndCollegeId(
                        courseCode, collegeId, userId);
            }
        }

        // 5. 转换为VO对象
        java.util.List<cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO.CourseInfo> courseInfos = 
                courses.stream()
                .map(this::convertToCourseInfo)
                .collect(java.util.stream.Collectors.toList());

        // 6. 查询必须预约听课配置
        Boolean requiredAppointment = false;
        // Read by the same rules as in getAvailableLectures: anything other than a parseable
        // "true" gives false.
        try {
            SystemConfigDAO config = systemConfigMapper.selectByConfigKey("required.appointment");
            if (config != null && config.getConfigValue() != null) {
                requiredAppointment = Boolean.parseBoolean(config.getConfigValue());
            }
        } catch (Exception e) {
            requiredAppointment = false;
        }

        // 7. 构建响应VO
        AvailableLectureResponseVO result = AvailableLectureResponseVO.builder()
                .total(total)
                .currentPage(currentPage)
                .pageSize(pageSize)
                .courses(courseInfos)
                .requiredAppointment(requiredAppointment)
                .build();

        return ApiResponseVO.success(result);
    }

    /**
     * 判断角色是否需要查询有排课的课程
     * @param userRole 用户角色
     * @return true表示需要查询有排课的课程
     */
    private boolean isRoleWithScheduledCourses(String userRole) {
        // Calling equals on the literal returns false for a null role instead of throwing.
        return "TEACHER".equals(userRole) 
            || "SUPERVISOR".equals(userRole) 
            || "LEADER".equals(userRole);
    }

    /**
     * 查询有排课的课程
     */
    private java.util.List<CourseDAO> getScheduledCourses(Long userId, String courseCode, 
                                                           Integer collegeId, int offset, int pageSize) {
        // Mirrors getScheduledCoursesCount branch for branch, adding offset and pageSize.
        if (courseCode == null && collegeId == null) {
            return courseMapper.selectScheduledLectures(userId, offset, pageSize);
        } else if (courseCode != null && collegeId == null) {
            return courseMapper.selectScheduledLecturesByCourseCode(
                    courseCode, userId, offset, pageSize);
        } else if (courseCode == null && collegeId != null) {
            return courseMapper.selectScheduledLecturesByCollegeId(
                    collegeId, userId, offset, pageSize);
        } else {
            return courseMapper.selectScheduledLecturesByCourseCodeAndCollegeId(
                    courseCode, collegeId, userId, offset, pageSize);
        }
    }

    /**
     * 统计有排课的课程数量
     */
    private int getScheduledCoursesCount(Long userId, String courseCode, Integer collegeId) {
        // Has to select the same rows as getScheduledCourses for a given courseCode and collegeId,
        // only counted instead of paged.
        if (courseCode == null && collegeId == null) {
            return courseMapper.countScheduledLectures(userId);
        } else if (courseCode != null && collegeId == null) {
            return courseMapper.countScheduledLecturesByCourseCode(courseCode, userId);
        } else if (courseCode == null && collegeId != null) {
            return courseMapper.countScheduledLecturesByCollegeId(collegeId, userId);
        } else {
            return courseMapper.countScheduledLecturesByCourseCodeAndCollegeId(
                    courseCode, collegeId, userId);
        }
    }
}
