/*
 * Assembles read-only course views for the logged-in user: the caller's own teaching assignments
 * for a semester, a course's evaluation scores, paged evaluation comments, evidence images and
 * per-metric average scores. Each public method first reads the current user id from the JWT
 * context and rejects the call when it is absent, then validates its arguments before touching any
 * mapper. Data flows from the mappers into builder-based response objects. Scores come from
 * precomputed summary rows, and lesson counts serve as weights when several teachers share a
 * course. Images are turned into MinIO presigned links, and score-to-grade lookups are delegated
 * to the grade threshold service.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CampusDAO;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationCommentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.CommonService;
import cn.edu.talnelia.cs.evaluation.service.CourseQueryService;
import cn.edu.talnelia.cs.evaluation.service.EvaluationGradeThresholdService;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseCommentsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseEvaluationScoreResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseImagesResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseMetricsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.SelfCourseResponseVO;

import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 课程查询服务实现类
 *
 */
@Service
public class CourseQueryServiceImpl implements CourseQueryService {

    private static final Logger logger = LoggerFactory.getLogger(CourseQueryServiceImpl.class);

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;

    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;

    @Autowired
    private ChildMetricMapper childMetricMapper;

    @Autowired
    private ParentMetricMapper parentMetricMapper;

    @Autowired
    private EvaluationTemplateMapper evaluationTemplateMapper;

    @Autowired
    private EvaluationAnswerMapper evaluationAnswerMapper;

    /**
     * Optional dependency: when no MinIO client bean exists this stays null, and
     * generatePresignedUrl then hands back the stored file path unchanged instead of a signed
     * link.
     */
    @Autowired(required = false)
    private MinioClient minioClient;

    @Autowired
    private CommonService commonService;

    /**
     * Consulted by both grade helpers; each helper queries it on its own, so one score response
     * triggers two threshold lookups for the same total average.
     */
    @Autowired
    private EvaluationGradeThresholdService evaluationGradeThresholdService;

    @Autowired
    private CourseEvaluationSummaryMapper courseEvaluationSummaryMapper;

    /**
     * Supplies the per-teacher lesson counts that act as weights when course-level averages are
     * combined across several teachers.
     */
    @Autowired
    private LessonMapper lessonMapper;

    /**
     * 获取当前教师在指定学期的任课课程
     *
     * @param semester 学期
     * @return 任课课程列表
     */
    @Override
    public List<SelfCourseResponseVO> getSelfCourses(String semester) {
        // 1. 验证用户是否已登录
        Long userId = JwtUtil.getCurrentUserId();
        // The current user id is the teacher whose assignments are listed, so an anonymous call
        // cannot fall back to any default teacher.
        if (userId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 2. 验证学期是否为空
        if (semester == null || semester.trim().isEmpty()) {
            throw new IllegalRequestParameterException("学期不能为空");
        }

        // Everything inside this block, including mapper failures, is logged and rethrown as a
        // BusinessException carrying the original message.
        try {
            // 3. 查询该教师在该学期的任课分配
            List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByTeacherIdAndSemester(
                    userId, semester);

            // Output keeps the order in which the mapper returns the assignments; one entry is
            // produced per assignment whose course still exists.
            List<SelfCourseResponseVO> courses = new ArrayList<>();
            for (CourseTeacherAssignmentDAO assignment : assignments) {
                CourseDAO course = courseMapper.selectById(assignment.getCourseId());
                // An assignment pointing at a deleted or missing course is silently dropped rather
                // than failing the whole list.
                if (course == null) {
                    continue;
                }

                // A missing college does not stop the row; the builder below substitutes the fixed
                // unknown-college label.
                CollegeDAO college = collegeMapper.selectById(course.getCollegeId());

                // Campus is optional: the name stays an empty string when the course has no campus
                // id or the campus row cannot be found.
                String campusName = "";
                if (course.getCampusId() != null) {
                    CampusDAO campus = campusMapper.selectById(course.getCampusId());
                    if (campus != null) {
                        campusName = campus.getCampusName();
                    }
                }

                // The course id is converted with longValue() so the response always carries a
                // Long regardless of the numeric wrapper the DAO uses.
                SelfCourseResponseVO courseVO = SelfCourseResponseVO.builder()
                        .courseId(course.getId().longValue())
                        .courseName(course.getCourseName())
                        .className(course.getClassName())
                        .courseCode(course.getCourseCode())
                        .collegeName(college != null ? college.getCollegeName() : "未知学院")
                        .campusName(campusName)
                        .build();
                courses.add(courseVO);
            }

            return courses;

        } catch (Exception e) {
            // Arguments and the stack trace are logged before wrapping, because the thrown
            // BusinessException keeps only the message text.
            logger.error("查询教师任课课程失败: userId={}, semester={}", userId, semester, e);
            throw new BusinessException("查询教师任课课程失败: " + e.getMessage());
        }
    }

    /**
     * 获取课程评教得分信息
     * 
     * 逻辑：
     * 1. 如果提供了教师工号：返回该老师的评教得分
     *    - 查询该老师在这门课程的评教得分信息（从course_evaluation_summary表）
     * 2. 如果没有提供教师工号：返回课程的评教得分
     *    - 遍历这门课程的所有老师（course_teacher_assignment表）
     *    - 查询每位老师在这门课程的评教得分
     *    - 对每位老师的平均分进行加权平均，权重为该老师在这门课程的课时次（根据lessons表统计）
     * 
     * 注意：使用course_evaluation_summary表中已经计算好的平均分，而不是直接从记录计算
     *
     * @param courseId 课程ID
     * @param teacherCode 教师工号（可选）
     * @return 课程评教得分信息
     */
    @Override
    public CourseEvaluationScoreResponseVO getCourseEvaluationScores(Long courseId, String teacherCode) {
        // 1. 验证用户是否已登录
        Long userId = cn.edu.talnelia.cs.evaluation.common.JwtUtil.getCurrentUserId();
        // Login is required, but the user id is not used further in this method; results are not
        // limited to the caller's own courses.
        if (userId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 2. 验证课程ID是否为空
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }

        // Two modes: a non-blank teacher code reads that teacher's single summary row, otherwise
        // all assigned teachers are combined with lesson-count weights.
        try {

            // 如果提供了教师工号：返回该老师的评教得分
            if (teacherCode != null && !teacherCode.trim().isEmpty()) {
                // The teacher code is matched against the username column; an unknown code ends
                // the request with the "教师不存在" business error.
                UserDAO teacher = userMapper.selectByUsername(teacherCode);
                if (teacher == null) {
                    throw new BusinessException("教师不存在");
                }

                // 查询该老师在这门课程的评教得分信息
                CourseEvaluationSummaryDAO summary = courseEvaluationSummaryMapper.selectByCourseIdAndTeacherId(
                        courseId, teacher.getId());

                // No summary row yields an all-zero response with the fixed no-data grade and gray
                // color. When a row exists, each null average or count inside it is read as 0, and
                // the grade is derived from the total average, so a null total is graded as score
                // 0.
                if (summary == null) {
                    // 如果没有评教记录，返回默认值
                    return CourseEvaluationScoreResponseVO.builder()
                            .studentsAverage(0.0f)
                            .studentRecords(0)
                            .teacherAverage(0.0f)
                            .teacherRecords(0)
                            .supervisorAverage(0.0f)
                            .supervisorRecords(0)
                            .leaderAverage(0.0f)
                            .leaderRecords(0)
                            .totalAverage(0.0f)
                            .totalRecords(0)
                            .evaluationGradeName("暂无数据")
                            .evaluationGradeColor("#9E9E9E")
                            .build();
                }

                // 使用summary中已经计算好的平均分
                return CourseEvaluationScoreResponseVO.builder()
                        .studentsAverage(summary.getStudentAverage() != null ? summary.getStudentAverage().floatValue() : 0.0f)
                        .studentRecords(summary.getStudentRecords() != null ? summary.getStudentRecords() : 0)
                        .teacherAverage(summary.getTeacherAverage() != null ? summary.getTeacherAverage().floatValue() : 0.0f)
                        .teacherRecords(summary.getTeacherRecords() != null ? summary.getTeacherRecords() : 0)
                        .supervisorAverage(summary.getSupervisorAverage() != null ? summary.getSupervisorAverage().floatValue() : 0.0f)
                        .supervisorRecords(summary.getSupervisorRecords() != null ? summary.getSupervisorRecords() : 0)
                        .leaderAverage(summary.getLeaderAverage() != null ? summary.getLeaderAverage().floatValue() : 0.0f)
                        .leaderRecords(summary.getLeaderRecords() != null ? summary.getLeaderRecords() : 0)
                        .totalAverage(summary.getTotalAverage() != null ? summary.getTotalAverage().floatValue() : 0.0f)
                        .totalRecords(summary.getTotalRecords() != null ? summary.getTotalRecords() : 0)
                        .evaluationGradeName(getGradeNameByScore(summary.getTotalAverage() != null ? summary.getTotalAverage().floatValue() : 0.0f))
                        .evaluationGradeColor(getGradeColorByScore(summary.getTotalAverage() != null ? summary.getTotalAverage().floatValue() : 0.0f))
                        .build();
            } else {
                // 如果没有提供教师工号：返回课程的评教得分
                // 遍历这门课程的所有老师
                List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(courseId);
                
                // A course with no assigned teachers gets the same fixed no-data response as a
                // teacher without a summary, without consulting the grade service.
                if (assignments == null || assignments.isEmpty()) {
                    // 如果没有教师分配，返回默认值
                    return CourseEvaluationScoreResponseVO.builder()
                            .studentsAverage(0.0f)
                            .studentRecords(0)
                            .teacherAverage(0.0f)
                            .teacherRecords(0)
                            .supervisorAverage(0.0f)
                            .supervisorRecords(0)
                            .leaderAverage(0.0f)
                            .leaderRecords(0)
                            .totalAverage(0.0f)
                            .totalRecords(0)
                            .evaluationGradeName("暂无数据")
                            .evaluationGradeColor("#9E9E9E")
                            .build();
                }

                // 收集所有老师的数据，用于加权平均
                float studentsWeightedSum = 0.0f;
                // Each role keeps its own weighted sum and its own lesson denominator, because a
                // teacher counts toward a role only when that role has evaluations for them.
                int totalLessonsForStudent = 0;
                
                float teacherWeightedSum = 0.0f;
                int totalLessonsForTeacher = 0;
                
                float supervisorWeightedSum = 0.0f;
                int totalLessonsForSupervisor = 0;
                
                float leaderWeightedSum = 0.0f;
                int totalLessonsForLeader = 0;
                
                float totalWeightedSum = 0.0f;
                int totalLessonsForTotal = 0;
                
                // Record counts are plain sums across teachers and are not weighted by lessons.
                int studentRecords = 0;
                int teacherRecords = 0;
                int supervisorRecords = 0;
                int leaderRecords = 0;
                int totalRecords = 0;

                // 遍历每位老师，查询其在这门课程的评教得分
                // 然后对每位老师的平均分进行加权平均，权重为该老师在这门课程的课时次
                for (CourseTeacherAssignmentDAO assignment : assignments) {
                    // Teacher ids come from the assignment rows, so a teacher with evaluations but
                    // no assignment to this course is never included.
                    Long teacherUserId = assignment.getTeacherUserId();
                    
                    // 查询该老师在这门课程的评教得分（从summary表获取已经计算好的平均分）
                    CourseEvaluationSummaryDAO summary = courseEvaluationSummaryMapper.selectByCourseIdAndTeacherId(
                            courseId, teacherUserId);
                    
                    // A teacher without a summary row contributes nothing to any sum or
                    // denominator.
                    if (summary == null) {
                        // 如果没有评教记录，跳过
                        continue;
                    }
                    
                    // 统计该老师在这门课程的课时次（根据lessons表统计）
                    int lessonCount = lessonMapper.countLessonsByCourseIdAndTeacherId(
                            courseId, teacherUserId);
                    
                    // A teacher with no lessons is skipped even if their summary has scores, since
                    // a zero weight would add to the records but not the average.
                    if (lessonCount <= 0) {
                        // 如果没有课时记录或课时次为0，跳过
                        continue;
                    }

                    // 累加该角色的总分（平均分 * 课时次）和次数
                    // 注意：只有该角色有评教记录时才累加
                    if (summary.getStudentAverage() != null && summary.getStudentRecords() != null && summary.getStudentRecords() > 0) {
                        // Worked example: teacher A with student average 90 over 10 lessons and
                        // teacher B with 80 over 30 lessons give (90*10 + 80*30) / (10+30) =
                        // 3300/40 = 82.5. BigDecimal averages become float first, so sums carry
                        // float precision.
                        studentsWeightedSum += summary.getStudentAverage().floatValue() * lessonCount;
                        totalLessonsForStudent += lessonCount;
                        // 累加评教次数
                        studentRecords += summary.getStudentRecords();
                    }
                    
                    // Same rule as the student block: the teacher's lessons enter this denominator
                    // only when the role has a non-null average and at least one record.
                    if (summary.getTeacherAverage() != null && summary.getTeacherRecords() != null && summary.getTeacherRecords() > 0) {
                        teacherWeightedSum += summary.getTeacherAverage().floatValue() * lessonCount;
                        totalLessonsForTeacher += lessonCount;
                        // 累加评教次数
                        teacherRecords += summary.getTeacherRecords();
                    }
                    
                    // Example of separate denominators: if only B has supervisor records, with an
                    // average of 85, the supervisor result is 85*30/30 = 85 and A's 10 lessons are
                    // not counted.
                    if (summary.getSupervisorAverage() != null && summary.getSupervisorRecords() != null && summary.getSupervisorRecords() > 0) {
                        supervisorWeightedSum += summary.getSupervisorAverage().floatValue() * lessonCount;
                        totalLessonsForSupervisor += lessonCount;
                        // 累加评教次数
                        supervisorRecords += summary.getSupervisorRecords();
                    }
                    
                    if (summary.getLeaderAverage() != null && summary.getLeaderRecords() != null && summary.getLeaderRecords() > 0) {
                        leaderWeightedSum += summary.getLeaderAverage().floatValue() * lessonCount;
                        totalLessonsForLeader += lessonCount;
                        // 累加评教次数
                        leaderRecords += summary.getLeaderRecords();
                    }
                    
                    // The total is weighted from each summary's stored total average, not
                    // recomputed from the four role averages above.
                    if (summary.getTotalAverage() != null && summary.getTotalRecords() != null && summary.getTotalRecords() > 0) {
                        totalWeightedSum += summary.getTotalAverage().floatValue() * lessonCount;
                        totalLessonsForTotal += lessonCount;
                        // 累加评教次数
                        totalRecords += summary.getTotalRecords();
                    }
                }

                // 计算加权平均分
                float studentsAverage = 0.0f;
                float teacherAverage = 0.0f;
                float supervisorAverage = 0.0f;
                float leaderAverage = 0.0f;
                float totalAverage = 0.0f;

                // A role that no included teacher has records for keeps 0.0 instead of dividing by
                // zero.
                if (totalLessonsForStudent > 0) {
                    studentsAverage = studentsWeightedSum / totalLessonsForStudent;
                }
                
                if (totalLessonsForTeacher > 0) {
                    teacherAverage = teacherWeightedSum / totalLessonsForTeacher;
                }
                
                if (totalLessonsForSupervisor > 0) {
                    supervisorAverage = supervisorWeightedSum / totalLessonsForSupervisor;
                }
                
                if (totalLessonsForLeader > 0) {
                    leaderAverage = leaderWeightedSum / totalLessonsForLeader;
                }
                
                if (totalLessonsForTotal > 0) {
                    totalAverage = totalWeightedSum / totalLessonsForTotal;
                }

                // 根据平均分确定评价等级
                String gradeName = getGradeNameByScore(totalAverage);
                // Unlike the no-assignment branch, when every teacher was skipped the total is 0.0
                // and the grade name and color still come from the threshold lookup for score 0.
                String gradeColor = getGradeColorByScore(totalAverage);

                // Records and averages are reported per role; with no usable data every numeric
                // field is 0.
                return CourseEvaluationScoreResponseVO.builder()
                        .studentsAverage(studentsAverage)
                        .studentRecords(studentRecords)
                        .teacherAverage(teacherAverage)
                        .teacherRecords(teacherRecords)
                        .supervisorAverage(supervisorAverage)
                        .supervisorRecords(supervisorRecords)
                        .leaderAverage(leaderAverage)
                        .leaderRecords(leaderRecords)
                        .totalAverage(totalAverage)
                        .totalRecords(totalRecords)
                        .evaluationGradeName(gradeName)
                        .evaluationGradeColor(gradeColor)
                        .build();
            }

        } catch (BusinessException e) {
            // Business errors such as an unknown teacher pass through unchanged so their message
            // is not prefixed by the generic failure text below.
            throw e;
        } catch (Exception e) {
            logger.error("查询课程评教得分失败: courseId={}, teacherCode={}", courseId, teacherCode, e);
            throw new BusinessException("查询课程评教得分失败: " + e.getMessage());
        }
    }

    /**
     * 获取全部同行评教
     *
     * @param courseId 课程ID
     * @param teacherCode 教师工号（可选）
     * @param roleKey 角色键名
     * @param currentPage 当前页数
     * @param pageSize 每页大小
     * @return 同行评教列表分页结构
     */
    @Override
    public CourseCommentsResponseVO getCourseComments(Long courseId, String teacherCode,
                                                     String roleKey, Integer currentPage, Integer pageSize) {
        // 1. 验证用户是否已登录
        Long userId = cn.edu.talnelia.cs.evaluation.common.JwtUtil.getCurrentUserId();
        // Login is only checked here; the comment query is not filtered by the caller.
        if (userId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 2. 验证必填参数是否为空
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        // The role key is required and is passed through to the mapper as given, so it selects
        // whose comments are listed.
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色键名不能为空");
        }

        // 3. 验证分页参数
        if (currentPage == null || currentPage < 1) {
            throw new IllegalRequestParameterException("当前页数不能为空且必须大于0");
        }
        // Both paging values must be at least 1, so the offset computed below is never negative.
        if (pageSize == null || pageSize < 1) {
            throw new IllegalRequestParameterException("每页大小不能为空且必须大于0");
        }

        // Offset is (page-1)*size: page 3 with size 10 skips 20 rows and asks for rows 21 to 30.
        try {
            // 4. 计算偏移量
            int offset = (currentPage - 1) * pageSize;

            // 5. 查询评价记录
            List<EvaluationCommentDAO> commentDAOs;
            // The total is fetched by a separate count query with the same filters, so it reflects
            // all matching comments, not just this page.
            int total;

            // A non-blank teacher code narrows both the page query and the count to that teacher;
            // an unknown code fails the request.
            if (teacherCode != null && !teacherCode.trim().isEmpty()) {
                UserDAO teacher = userMapper.selectByUsername(teacherCode);
                if (teacher == null) {
                    throw new BusinessException("教师不存在");
                }
                // 根据课程ID、老师ID和角色键名查询
                commentDAOs = evaluationRecordMapper.selectCommentsByCourseIdTeacherIdAndRole(
                        courseId, teacher.getId(), roleKey, offset, pageSize);
                total = evaluationRecordMapper.countCommentsByCourseIdTeacherIdAndRole(
                        courseId, teacher.getId(), roleKey);
            } else {
                // 根据课程ID和角色键名查询
                commentDAOs = evaluationRecordMapper.selectCommentsByCourseIdAndRole(
                        courseId, roleKey, offset, pageSize);
                total = evaluationRecordMapper.countCommentsByCourseIdAndRole(
                        courseId, roleKey);
            }

            // 6. 转换为VO
            List<CourseCommentsResponseVO.CommentItem> comments = new ArrayList<>();
            // Only commentator name, anonymity flag and comment text are carried over; an empty
            // page yields an empty list with the real total.
            for (EvaluationCommentDAO commentDAO : commentDAOs) {
                CourseCommentsResponseVO.CommentItem comment = CourseCommentsResponseVO.CommentItem.builder()
                        .commentator(commentDAO.getCommentatorName())
                        .isAnonymous(commentDAO.getIsAnonymous())
                        .comment(commentDAO.getComment())
                        .build();
                comments.add(comment);
            }

            // currentPage and pageSize are echoed back as received; a page past the end returns no
            // comments but still the full total.
            return CourseCommentsResponseVO.builder()
                    .total(total)
                    .currentPage(currentPage)
                    .pageSize(pageSize)
                    .comments(comments)
                    .build();

        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("查询同行评教失败: courseId={}, teacherCode={}, roleKey={}", courseId, teacherCode, roleKey, e);
            throw new BusinessException("查询同行评教失败: " + e.getMessage());
        }
    }

    /**
     * 获取全部实证材料
     *
     * @param courseId 课程ID
     * @param teacherCode 教师工号（可选）
     * @param imageType 图片类型：PAPER_EVALUATION-纸质版材料；CLASSROOM_PHOTO-随堂照片
     * @return 实证材料列表
     */
    @Override
    public List<CourseImagesResponseVO> getCourseImages(Long courseId, String teacherCode, String imageType) {
        // 1. 验证用户是否已登录
        Long userId = cn.edu.talnelia.cs.evaluation.common.JwtUtil.getCurrentUserId();
        // Login is required; the caller's id is not used to filter attachments.
        if (userId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 2. 验证必填参数是否为空
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        if (imageType == null || imageType.trim().isEmpty()) {
            throw new IllegalRequestParameterException("图片类型不能为空");
        }

        // 验证图片类型的合法性
        if (!"PAPER_EVALUATION".equals(imageType) && !"CLASSROOM_PHOTO".equals(imageType)) {
            // The image type must match one of the two constants exactly; the comparison is
            // case-sensitive and surrounding spaces make it invalid.
            throw new IllegalRequestParameterException("图片类型参数无效，必须是PAPER_EVALUATION或CLASSROOM_PHOTO");
        }

        // Failures here are logged and rethrown as they are, without the BusinessException
        // wrapping the other queries use.
        try {
            // 4. 查询评教附件
            List<EvaluationAttachmentDAO> attachments;

            // The log records whether the teacher code is a real null, since the literal text
            // "null" is treated differently in the branch below.
            logger.info("getCourseImages 调用 - courseId: {}, teacherCode: '{}', teacherCode==null: {}, imageType: {}", 
                courseId, teacherCode, teacherCode == null, imageType);

            // 字符串 "null" 视为未提供教师工号
            if (teacherCode != null && !teacherCode.trim().isEmpty() && !"null".equalsIgnoreCase(teacherCode.trim())) {
                // Reached only for a non-blank code that is not the word "null" in any letter
                // case; that literal, as well as blank or missing codes, falls to the whole-course
                // query.
                logger.info("查询指定教师的图片 - teacherCode: {}", teacherCode);
                // 根据课程ID、老师ID和图片类型查询
                 UserDAO teacher = userMapper.selectByUsername(teacherCode);
                // Unlike the score and comment queries, an unknown teacher code here does not
                // fail; it widens the result to all images of the course.
                if (teacher == null) {
                    logger.warn("教师不存在，将查询课程全部图片 - teacherCode: {}", teacherCode);
                    attachments = evaluationRecordMapper.selectAttachmentsByCourseIdAndType(courseId, imageType);
                } else {
                    attachments = evaluationRecordMapper.selectAttachmentsByCourseIdTeacherIdAndType(
                            courseId, teacher.getId(), imageType);
                }
            } else {
                logger.info("查询课程全部图片 - courseId: {}, imageType: {}", courseId, imageType);
                // 根据课程ID和图片类型查询
                attachments = evaluationRecordMapper.selectAttachmentsByCourseIdAndType(
                        courseId, imageType);
            }

            // Logged count treats a null list as zero.
            logger.info("查询到的附件数量: {}", attachments != null ? attachments.size() : 0);

            // 5. 转换为VO
            // 注意：需要将 URL 包装在 List 中，因为 imageUrl 字段类型是 List<String>
            List<CourseImagesResponseVO> images = new ArrayList<>();
            // One response item is built per attachment, each holding a single URL.
            for (EvaluationAttachmentDAO attachment : attachments) {
                String filePath = attachment.getFilePath();

                // Each stored path is logged before and after signing so a failed conversion can
                // be told apart from a missing file.
                logger.info("原始文件路径: {}", filePath);

                // 生成MinIO预签名URL供前端访问（7天有效）
                String presignedUrl = generatePresignedUrl(filePath);
                logger.info("生成的预签名URL: {}", presignedUrl);

                // The URL is wrapped in a one-element list because the response field is a list of
                // strings.
                CourseImagesResponseVO image = CourseImagesResponseVO.builder()
                        .uploaderName(attachment.getUploaderName())
                        .uploaderRoleKey(attachment.getUploaderRoleKey())
                        // 将单个 URL 包装在 List 中，因为 imageUrl 字段类型是 List<String>
                        .imageUrl(java.util.Arrays.asList(presignedUrl))
                        .build();
                images.add(image);
            }

            return images;

        } catch (Exception e) {
            logger.error("查询课程图片失败 - courseId: {}, teacherCode: {}, imageType: {}",
                    courseId, teacherCode, imageType, e);
            // Callers receive the original exception type, including the
            // IllegalRequestParameter-free runtime errors from the mappers.
            throw e;
        }
    }

    /**
   * 生成MinIO预签名URL
   * @param fileUrl 原始文件URL
   * @return 预签名URL
   */
  private String generatePresignedUrl(String fileUrl) {
    // Turns a stored file reference into a time-limited GET link; every failure path returns the
    // input unchanged, so callers always get some string and never an exception.
    try {
      // Without a configured client the raw stored path is returned, which the front end receives
      // as-is.
      if (minioClient == null) {
        logger.warn("MinIO客户端未配置，无法生成预签名URL");
        return fileUrl;
      }

      // 从fileUrl中提取objectName
      String objectName = extractObjectNameFromUrl(fileUrl);

      logger.info("提取的对象名称: {}", objectName);

      // A null object name means the URL did not point into the evaluation bucket, so the original
      // is returned. Otherwise the link is signed for GET on the fixed "evaluation" bucket with an
      // expiry of 604800 seconds, which is 7*24*60*60, seven days.
      if (objectName == null) {
        logger.warn("无法提取对象名称，返回原URL");
        return fileUrl;
      }

      // 生成预签名URL
      String presignedUrl = minioClient.getPresignedObjectUrl(
          GetPresignedObjectUrlArgs.builder()
              .method(io.minio.http.Method.GET)
              .bucket("evaluation")
              .object(objectName)
              .expiry(604800) // 7天 = 7 * 24 * 60 * 60 秒
              .build()
      );

      logger.info("成功生成预签名URL");
      return presignedUrl;

    } catch (Exception e) {
      // Signing errors are logged and swallowed, falling back to the original reference.
      logger.error("生成预签名URL失败", e);
      return fileUrl; // 发生错误时返回原URL
    }
  }

  /**
   * 从URL中提取对象名称
   * @param fileUrl 文件URL
   * @return 对象名称
   */
  private String extractObjectNameFromUrl(String fileUrl) {
    // Stored references come in two shapes: plain object names, returned as they are, or full URLs
    // whose object name follows the bucket segment. A null input throws inside the try and yields
    // null.
    try {
      // 处理格式: http://<host>/evaluation/<objectName>?<query>
      // 或者不带 http 前缀的路径

      if (!fileUrl.startsWith("http")) {
        // 非 http 地址直接作为对象名称返回
        return fileUrl;
      }

      // 查找bucket名称
      if (!fileUrl.contains("/evaluation/")) {
        // Any http or https URL without the "/evaluation/" segment is rejected with null, which
        // makes the caller keep the original URL.
        return null;
      }

      int index = fileUrl.indexOf("/evaluation/");
      String objectName = fileUrl.substring(index + "/evaluation/".length());

      // 移除查询参数
      if (objectName.contains("?")) {
        // Query parameters are cut at the first '?', turning the example above into
        // "photos/a.jpg".
        objectName = objectName.substring(0, objectName.indexOf("?"));
      }

      return objectName;

    } catch (Exception e) {
      // Only the message is logged here; the caller then falls back to the unchanged URL.
      logger.error("提取对象名称失败: {}", e.getMessage());
      return null;
    }
  }

  /**
     * 获取课程评价指标详情
     *
     * @param courseId 课程ID
     * @param teacherCode 教师工号（可选）
     * @param templateId 评教模板ID（必填）
     * @param parentRoleKey 父层级角色键名（可选）
     * @return 评价指标详情
     */
    @Override
    public CourseMetricsResponseVO getCourseMetrics(Long courseId, String teacherCode, Long templateId, String parentRoleKey) {
        // 1. 验证用户是否已登录
        Long userId = cn.edu.talnelia.cs.evaluation.common.JwtUtil.getCurrentUserId();
        // Login is required but the caller's identity does not restrict which course or teacher
        // can be queried.
        if (userId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 2. 验证必填参数是否为空
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        // The template id is required because it defines which parent and child metrics are
        // listed.
        if (templateId == null) {
            throw new IllegalRequestParameterException("评教模版ID不能为空");
        }

        // Any failure, including the missing-template business error, is logged and rethrown as a
        // BusinessException whose message gains the generic prefix.
        try {
            // 3. 查询模版
            EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(templateId);
            // The template is also needed after the loop, for its text-hidden flag.
            if (template == null) {
                throw new BusinessException("评教模版不存在");
            }

            // 4. 查询父层级指标
            List<ParentMetricDAO> parentMetrics = parentMetricMapper.selectByTemplateId(templateId);

            // 5. 构建返回结果
            List<CourseMetricsResponseVO.ParentMetricItem> metricsItems = new ArrayList<>();

            // Response order follows the mapper order of parent metrics, and within each parent
            // the order of its child metrics.
            for (ParentMetricDAO parentMetric : parentMetrics) {
                // 查询子层级指标
                List<ChildMetricDAO> childMetrics = childMetricMapper.selectByParentMetricId(parentMetric.getId());

                // 构建子层级指标列表
                List<CourseMetricsResponseVO.ChildMetricItem> childMetricItems = new ArrayList<>();

                // One average query runs per child metric, so the number of score queries equals
                // the number of child metrics in the template.
                for (ChildMetricDAO childMetric : childMetrics) {
                    // 计算该指标的实际得分（根据条件查询）
                    BigDecimal avgScore;

                    // Three query shapes: course plus teacher plus role, course plus teacher, or
                    // course only; the role key is ignored when no teacher code is given.
                    if (teacherCode != null && !teacherCode.trim().isEmpty()) {
                        // 根据教师工号查询教师
                        UserDAO teacher = userMapper.selectByUsername(teacherCode);
                        // The teacher is looked up again for every child metric; an unknown code
                        // gives 0 for every metric instead of an error.
                        if (teacher != null) {
                            if (parentRoleKey != null && !parentRoleKey.trim().isEmpty()) {
                                // 根据课程ID、老师ID、指标ID和角色键名查询平均分
                                avgScore = evaluationAnswerMapper.selectAvgScoreByCourseTeacherMetricAndRole(
                                        courseId, teacher.getId(), childMetric.getId(), parentRoleKey);
                            } else {
                                // 根据课程ID、老师ID和指标ID查询平均分
                                avgScore = evaluationAnswerMapper.selectAvgScoreByCourseTeacherAndMetric(
                                        courseId, teacher.getId(), childMetric.getId());
                            }
                        } else {
                            // This zero matches the null-average fallback below, so a missing
                            // teacher and a metric with no answers look the same.
                            avgScore = BigDecimal.ZERO;
                        }
                    } else {
                        // 根据课程ID和指标ID查询平均分
                        avgScore = evaluationAnswerMapper.selectAvgScoreByCourseAndMetric(
                                courseId, childMetric.getId());
                    }

                    // A null average, meaning no answers matched, is reported as BigDecimal zero;
                    // the score ratio is copied from the metric definition unchanged.
                    CourseMetricsResponseVO.ChildMetricItem item = CourseMetricsResponseVO.ChildMetricItem.builder()
                            .metricName(childMetric.getMetricName())
                            .metricText(childMetric.getMetricText())
                            .score(avgScore != null ? avgScore : BigDecimal.ZERO) // 使用计算出的平均分，如果没有记录则为0
                            .scoreRatio(childMetric.getScoreRatio()) // 使用权重系数字段
                            .build();
                    childMetricItems.add(item);
                }

                // 构建父层级指标
                CourseMetricsResponseVO.ParentMetricItem parentItem = CourseMetricsResponseVO.ParentMetricItem.builder()
                        .evaluationName(parentMetric.getEvaluationName())
                        .evaluationMetrics(childMetricItems)
                        .build();
                // A parent with no child metrics still appears, with an empty metric list.
                metricsItems.add(parentItem);
            }

            // 6. 构建返回结果
            return CourseMetricsResponseVO.builder()
                    .isTextHidden(template.getIsTextHidden() == 1) // 转换Boolean类型
                    .metrics(metricsItems)
                    .build();

        } catch (Exception e) {
            // Logs course and template ids; the teacher code and role key are not included in this
            // log line.
            logger.error("查询课程计分详情失败: courseId={}, templateId={}", courseId, templateId, e);
            throw new BusinessException("查询课程计分详情失败: " + e.getMessage());
        }
    }

    /**
     * 根据分数获取评价等级名称
     *
     * @param score 分数
     * @return 等级名称
     */
    private String getGradeNameByScore(float score) {
        // Returns the threshold's name for the score, the no-data label when no threshold matches,
        // or a separate failure label when the lookup throws, so the two fallbacks can be told
        // apart.
        try {
            // 使用 EvaluationGradeThresholdService 查询等级
            EvaluationGradeThresholdDAO gradeThreshold = evaluationGradeThresholdService.getGradeByScore((double) score);
            // The float score is widened to double for the service call; a null result means no
            // threshold range covers the score.
            return gradeThreshold != null ? gradeThreshold.getGradeName() : "暂无数据";
        } catch (Exception e) {
            logger.warn("查询评价等级失败，使用默认值", e);
            // Exceptions never propagate, so a broken threshold lookup cannot fail the whole score
            // response.
            return "查询失败"; // 默认值
        }
    }

    /**
     * 根据分数获取评价等级颜色
     *
     * @param score 分数
     * @return 颜色代码
     */
    private String getGradeColorByScore(float score) {
        try {
            // 使用 EvaluationGradeThresholdService 查询等级
            EvaluationGradeThresholdDAO gradeThreshold = evaluationGradeThresholdService.getGradeByScore((double) score);
            // Mirrors the name helper with its own lookup: a missing threshold gives the same gray
            // used by the fixed no-data responses.
            return gradeThreshold != null ? gradeThreshold.getColor() : "#9E9E9E";
        } catch (Exception e) {
            logger.warn("查询评价等级颜色失败，使用默认值", e);
            // A failed lookup gives a distinct color from the no-match gray, matching the separate
            // failure label in the name helper.
            return "#F44336"; // 默认值
        }
    }
}
