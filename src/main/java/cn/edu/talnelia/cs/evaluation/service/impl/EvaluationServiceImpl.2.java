package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.EvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.MetricScore;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ScoreComputeRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.TextAnswer;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationGradeThresholdService;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationInfoResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.ScoreComputeResponseVO;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private EvaluationGradeThresholdService evaluationGradeThresholdService;

    /**
     * 将学期参数转换为学期ID
     * 如果传入的是学期名称（如"2024-2025-1"），则查询数据库获取对应的学期ID
     * 如果传入的是数字字符串，则直接返回
     * 如果未找到，返回 null 表示不过滤学期（查询所有数据）
     *
     * @param semester 学期参数（学期名称或学期ID）
     * @return 学期ID字符串，如果未找到则返回 null（不过滤学期）
     */
    private String convertSemesterToId(String semester) {
        try {
            logger.info("convertSemesterToId开始 - 输入: {}", semester);
            
            // Null, empty and blank input all mean "no semester filter"; trimming is used only for
            // this check, not for the lookup below.
            if (semester == null || semester.trim().isEmpty()) {
                logger.info("学期参数为空，返回null");
                return null;
            }
            
            // matches() needs the whole string to be digits, so "12" passes through as an ID
            // without checking that it exists, while " 12" with spaces goes to the name lookup.
            if (semester.matches("\\d+")) {
                logger.info("学期参数已是数字ID: {}", semester);
                return semester;
            }
            
            logger.info("从数据库查询学期名称: {}", semester);
            AcademicSemestersDAO semesterInfo = academicSemestersMapper.selectBySemesterName(semester);
            
            if (semesterInfo != null) {
                logger.info("找到学期 - ID: {}, 名称: {}", semesterInfo.getId(), semesterInfo.getSemesterName());
                return String.valueOf(semesterInfo.getId());
            } else {
                logger.warn("未找到学期: {}, 将查询所有学期的数据", semester);
                return null;
            }
        } catch (Exception e) {
            // Any failure in the lookup is swallowed and yields null, and null means "do not
            // filter by semester", so a database error widens the query to all semesters instead
            // of failing it.
            logger.error("convertSemesterToId失败 - 输入: {}", semester, e);
            return null;
        }
    }

    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;

    @Autowired
    private EvaluationTemplateMapper evaluationTemplateMapper;

    @Autowired
    private ParentMetricMapper parentMetricMapper;

    @Autowired
    private ChildMetricMapper childMetricMapper;

    @Autowired
    private EvaluationAnswerMapper evaluationAnswerMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private CourseObservationScheduleMapper courseObservationScheduleMapper;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private PermissionCheckService permissionCheckService;

    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private ScoreScheduleService scoreScheduleService;

    @Override
    public EvaluationInfoResponseVO getEvaluationInfo(Long courseId, String teacherCode) {
        // 验证用户是否登录（从JWT token中获取）
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }

        // 从JWT token中获取当前用户的角色信息
        String roleKey = JwtUtil.getCurrentUserRole();
        if (roleKey == null) {
            throw new BusinessException("用户角色信息无效");
        }

        // 验证必要参数
        if (courseId == null || teacherCode == null || teacherCode.trim().isEmpty()) {
            throw new IllegalRequestParameterException("课程ID和教师工号不能为空");
        }

        // 根据teacherCode查找teacherId
        UserDAO teacher = userMapper.selectByUsername(teacherCode);
        if (teacher == null) {
            throw new IllegalRequestParameterException("教师不存在");
        }
        Long teacherId = teacher.getId();
        String teacherName = teacher.getFullName();

        // 查找课程信息
        CourseDAO course = courseMapper.selectById(courseId.longValue());
        if (course == null) {
            throw new IllegalRequestParameterException("课程不存在");
        }

        String courseName = course.getCourseName();
        String className = course.getClassName();

        // 获取学院名称
        String collegeName = null;
        if (course.getCourseCollegeId() != null) {
            CollegeDAO college = collegeMapper.selectById(course.getCourseCollegeId());
            if (college != null) {
                collegeName = college.getCollegeName();
            }
        }

        // 从评教记录表获取评教信息
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId, currentUserId);

        if (schoolRecord == null) {
            throw new BusinessException("未找到对应的评教记录");
        }

        // 获取评教记录
        EvaluationRecordDAO evaluationRecord = evaluationRecordMapper.selectById(schoolRecord.getRecordId());
        if (evaluationRecord == null) {
            throw new BusinessException("评教记录数据不完整");
        }

        // 查找已有答案
        List<EvaluationAnswerDAO> answers = evaluationAnswerMapper.selectByRecordId(evaluationRecord.getId());

        // 获取评教模板和指标
        EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(evaluationRecord.getTemplateId());
        if (template == null) {
            throw new BusinessException("评教模板不存在");
        }

        List<ParentMetricDAO> parentMetrics = parentMetricMapper.selectByTemplateId(template.getId());
        List<ChildMetricDAO> childMetrics = childMetricMapper.selectByTemplateId(template.getId());

        // 从课程信息中获取enrollments
        int enrollments = course.getStudentNum();

        // 获取听课信息和节次信息
        Integer listenWeek = null;
        Integer listenDayofweek = null;
        Integer startSession = null;
        Integer endSession = null;
        String location = null;

        // 从评教记录中获取lessonId和scheduleId
        Long lessonId = schoolRecord.getLessonId();
        Long scheduleId = schoolRecord.getScheduleId();

        // 如果lesson_id为null但schedule_id不为null，则通过schedule_id查询lesson_id
        if (lessonId == null && scheduleId != null) {
            CourseObservationScheduleDAO observationSchedule = courseObservationScheduleMapper.selectById(scheduleId);
            if (observationSchedule != null) {
                lessonId = observationSchedule.getScheduledLessonId();
            }
        }

        if (lessonId != null) {
            LessonDAO lesson = lessonMapper.selectById(lessonId);
            if (lesson != null) {
                startSession = lesson.getStartSession();
                endSession = lesson.getEndSession();
                location = lesson.getLocation();

                // 计算周次和星期（lessonDate 是 LocalDate 类型）
                if (lesson.getLessonDate() != null && course.getSemesterId() != null) {
                    AcademicSemestersDAO semester = academicSemestersMapper.selectById(course.getSemesterId());
                    if (semester != null && semester.getStartDate() != null) {
                        listenWeek = calculateWeekNumber(lesson.getLessonDate(), semester.getStartDate());
                        // This is the ISO day of the week: 1 is Monday and 7 is Sunday.
                        listenDayofweek = lesson.getLessonDate().getDayOfWeek().getValue();
                    }
                }
            }
        }

        // 构建并返回响应VO
        return buildEvaluationInfoResponse(evaluationRecord, answers, parentMetrics, childMetrics,
                enrollments, roleKey, teacherName, collegeName, courseName, className,
                listenWeek, listenDayofweek, startSession, endSession, location);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitEvaluationTable(EvaluationSubmitRequest request) {
        // 1. 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求数据不能为空");
        }

        // An explicit teacherId takes precedence; the code is resolved only when the ID is absent,
        // and this runs before validation so the checks below see the resolved ID.
        if (request.getTeacherCode() != null && request.getTeacherId() == null) {
            UserDAO teacher = userMapper.selectByUsername(request.getTeacherCode());
            if (teacher == null) {
                throw new IllegalRequestParameterException("教师工号不存在: " + request.getTeacherCode());
            }
            request.setTeacherId(teacher.getId().intValue());
        }

        validateEvaluationRequest(request);
        validateCourseExists(request.getCourseId());

        // 1. 用户身份验证（从JWT token中获取）
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }

        // 从JWT token中获取当前用户的角色信息
        String userRole = JwtUtil.getCurrentUserRole();
        if (userRole == null) {
            throw new BusinessException("用户角色信息无效");
        }

        // 2. 课程与教师权限校验
        validateCourseAndTeacher(request.getCourseId(), request.getTeacherId());

        // 校验评教时间
        checkEvaluationTimeExpired(request.getCourseId());

        // 4. 模板与角色校验
        validateTemplate(request.getTemplateId(), userRole);

        // 5. 评分指标数据校验
        validateMetrics(request.getMetrics(), request.getTemplateId());

        // 检查匿名评价权限
        boolean hasAnonymousPermission = permissionCheckService.canSubmitAnonymous(currentUserId);
        
        // 如果请求中包含匿名评价答案，检查权限
        if (request.getAnswersText() != null && !request.getAnswersText().isEmpty()) {
            // One anonymous answer without permission rejects the whole submission, and a null
            // isAnonymous counts as not anonymous.
            for (TextAnswer answer : request.getAnswersText()) {
                if (answer.getIsAnonymous() != null && answer.getIsAnonymous() && !hasAnonymousPermission) {
                    throw new BusinessException("您没有匿名评价权限，无法提交匿名评价");
                }
            }
        }

        // 6. 问题回答合法性校验
        validateAnswers(request.getAnswersChoiceSingle(), request.getAnswersChoiceMultiple(), 
                       request.getAnswersText(), request.getMetrics(), request.getTemplateId());

        // 7. 重复评教校验
        EvaluationRecordSchoolDAO existingSchoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                request.getCourseId().longValue(), request.getTeacherId().longValue(), currentUserId);
        if (existingSchoolRecord != null) {
            throw new BusinessException("您已经对该教师进行过评教，不能重复提交");
        }

        checkCourseEvaluationStatus(request.getCourseId(), request.getTeacherId(), currentUserId);

        // 9. 总分计算
        Integer totalScore = calculateTotalScore(request.getMetrics(), request.getTemplateId());

        // 按模板和多选题答案对总分进行上限调整
        totalScore = applyMaxScoreLimitIfNeeded(request.getTemplateId(), request.getAnswersChoiceMultiple(), totalScore);

        // 10. 保存评教记录
        EvaluationRecordDAO evaluationRecord = new EvaluationRecordDAO();
        evaluationRecord.setTemplateId(request.getTemplateId().longValue());
        evaluationRecord.setRoleKey(userRole);
        evaluationRecord.setTotalScore(new BigDecimal(totalScore));
        // A missing attendance value is stored as 0.
        evaluationRecord.setAttendance(request.getAttendance() != null ? request.getAttendance() : 0);
        evaluationRecord.setCreateBy(currentUserId);
        evaluationRecord.setUpdateBy(currentUserId);
        evaluationRecord.setCreateTime(LocalDateTime.now());
        evaluationRecord.setUpdateTime(LocalDateTime.now());

        int result = evaluationRecordMapper.insert(evaluationRecord);
        if (result <= 0) {
            throw new BusinessException("保存评教记录失败");
        }

        // 保存评教记录到校级评教记录表
        EvaluationRecordSchoolDAO schoolRecord = new EvaluationRecordSchoolDAO();
        // The record ID is read right after the insert, so the insert must fill the generated key
        // back into the object; otherwise the school record and the answers get no record ID.
        schoolRecord.setRecordId(evaluationRecord.getId());
        schoolRecord.setEvaluatorId(currentUserId);
        schoolRecord.setCourseId(request.getCourseId().longValue());
        schoolRecord.setEvaluatedTeacherId(request.getTeacherId().longValue());
        // Records created by this submission are not tied to an observation schedule;
        // getEvaluationInfo then finds no lesson for them, unless a lesson ID is set elsewhere.
        schoolRecord.setScheduleId(null);
        schoolRecord.setIsFinished(1);
        schoolRecord.setCreateBy(currentUserId);
        schoolRecord.setUpdateBy(currentUserId);
        schoolRecord.setCreateTime(LocalDateTime.now());
        schoolRecord.setUpdateTime(LocalDateTime.now());
        // 设置具体的评价来源标记
        schoolRecord.setIsTeacher(false);
        schoolRecord.setIsLeader(false);
        schoolRecord.setIsFullSchoolSupervisor(false);
        schoolRecord.setIsPartSchoolSupervisor(false);
        schoolRecord.setAttendanceRate(java.math.BigDecimal.ZERO); // 默认出勤率为0

        int schoolResult = evaluationRecordSchoolMapper.insert(schoolRecord);
        if (schoolResult <= 0) {
            throw new BusinessException("保存校内评教记录失败");
        }

        // 11. 保存评教答案到evaluation_answer
        try {
            for (MetricScore metricScore : request.getMetrics()) {
                EvaluationAnswerDAO answer = new EvaluationAnswerDAO();
                answer.setRecordId(evaluationRecord.getId());
                answer.setMetricId(metricScore.getMetricId().longValue());
                answer.setScore(metricScore.getScore());

                // The insert returns an affected row count, not an ID; zero or less is treated as
                // a failure.
                int answerId = evaluationAnswerMapper.insert(answer);

                if (answerId <= 0) {
                    throw new BusinessException("保存评教答案失败");
                }

            }
        } catch (Exception e) {
            logger.error("保存评教答案失败", e);
            // The exception is rethrown after logging, so the transaction still rolls back.
            throw e;
        }

        // 12. 保存问答题答案（兼容旧格式）
        if (request.getQuestionAnswers() != null && !request.getQuestionAnswers().isEmpty()) {
            saveQuestionAnswers(evaluationRecord.getId(), request.getQuestionAnswers());
        }

        // 13. 保存新格式问答题答案
        logger.info("准备保存新格式问答题答案 - recordId: {}, 单选题数量: {}, 多选题数量: {}, 文本题数量: {}", 
                evaluationRecord.getId(),
                request.getAnswersChoiceSingle() != null ? request.getAnswersChoiceSingle().size() : 0,
                request.getAnswersChoiceMultiple() != null ? request.getAnswersChoiceMultiple().size() : 0,
                request.getAnswersText() != null ? request.getAnswersText().size() : 0);
        
        saveNewFormatAnswers(evaluationRecord.getId(), 
                request.getAnswersChoiceSingle(), 
                request.getAnswersChoiceMultiple(), 
                request.getAnswersText());
        
        logger.info("新格式问答题答案保存完成 - recordId: {}", evaluationRecord.getId());

        // 12. 更新数据库中的评教汇总数据
        logger.info("开始更新课程评教汇总数据 - 课程ID: {}, 教师ID: {}", request.getCourseId(), request.getTeacherId());

        // 获取课程信息
        CourseDAO course = courseMapper.selectById(request.getCourseId().longValue());
        // The summary is updated only when the course exists and has a semester; otherwise the
        // evaluation is saved but no summary is updated.
        if (course != null && course.getSemesterId() != null) {
            // 更新数据库中的评教汇总数据
            updateEvaluationSummaryToDatabase(request.getCourseId().longValue(), request.getTeacherId().longValue(), userRole, 
                    new BigDecimal(totalScore));
        }

        logger.info("评教提交成功 - 用户ID: {}, 课程ID: {}, 教师ID: {}, 总分: {}",
                currentUserId, request.getCourseId(), request.getTeacherId(), totalScore);

        // 14. 触发 college_score_schedule 表更新
        try {
            scoreScheduleService.updateScoreSchedules();
            logger.debug("评教提交后，已触发 college_score_schedule 表更新");
        } catch (Exception e) {
            logger.error("评教提交后更新 college_score_schedule 表失败", e);
            // 不影响主流程，记录错误即可
        }
    }

    /**
     * This only computes the score and grade; nothing is written to the database.
     */
    @Override
    public ScoreComputeResponseVO computeScoreAndGrade(ScoreComputeRequest request) {
        try {
            // 参数验证
            if (request == null) {
                throw new BusinessException("请求数据不能为空");
            }
            if (request.getTemplateId() == null) {
                throw new BusinessException("模板ID不能为空");
            }
            if (request.getMetrics() == null || request.getMetrics().isEmpty()) {
                throw new BusinessException("评分指标不能为空");
            }

            // 总分计算
            Integer totalScoreInt = calculateTotalScore(request.getMetrics(), request.getTemplateId());
            // The total is computed as an integer, so the double returned here never has a
            // fractional part.
            Double totalScore = totalScoreInt.doubleValue();

            // 查询等级
            EvaluationGradeThresholdDAO gradeThreshold = evaluationGradeThresholdService.getGradeByScore(totalScore);

            // A score that matches no grade threshold gets a placeholder grade name instead of an
            // error.
            String gradeName = gradeThreshold != null ? gradeThreshold.getGradeName() : "未知等级";

            logger.info("分数计算完成 - 模板ID: {}, 总分: {}, 等级: {}", request.getTemplateId(), totalScore, gradeName);

            return ScoreComputeResponseVO.builder()
                    .totalScore(totalScore)
                    .evaluationGradeName(gradeName)
                    .build();
        } catch (BusinessException e) {
            // Business exceptions are rethrown unchanged so their messages reach the caller; any
            // other exception is wrapped and keeps only its message text.
            throw e;
        } catch (Exception e) {
            throw new BusinessException("分数计算失败: " + e.getMessage());
        }
    }

}
