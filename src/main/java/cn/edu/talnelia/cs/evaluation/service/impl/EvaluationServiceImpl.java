/*
 * Implements the evaluation service. It picks and describes evaluation templates, lists and shows
 * the caller's evaluations, gates and stores student and staff submissions, stores classroom and
 * paper-form photos in the MinIO bucket named evaluation, and keeps per-course score summaries.
 * Entry points usually read the caller's id and role from JwtUtil's static accessors, validate
 * course, teacher, template and scores, insert an evaluation record, then a school (or enterprise)
 * row keyed by its generated id, then answer, choice, text and attachment rows. The school row for
 * a course, teacher and evaluator is the shared marker that duplicate checks, draft replacement
 * and the photo flows look up. Final submissions then fold the score into a running summary.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextExampleMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationGradeThresholdService;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;
import cn.edu.talnelia.cs.evaluation.service.ScheduleService;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationItem;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTemplateResponseVO;
import io.minio.MinioClient;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import cn.edu.talnelia.cs.evaluation.common.CurrentRoleUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextExampleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.CancelListenRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceMultipleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceSingleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.EvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ImageSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.MetricScore;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.QuestionAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.SchoolEvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ScoreComputeRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.TextAnswer;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationInfoResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.ImageUploadResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.QuestionAnswerDetail;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.ScoreComputeResponseVO;
import com.alibaba.fastjson.JSON;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.http.Method;
import jakarta.servlet.http.HttpServletRequest;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service behind EvaluationService. It resolves the evaluation template a user should fill
 * in and lists the evaluations the current user can see. All collaborators are field-injected.
 *
 * Every mutating entry point except cancelListenLecture runs in a transaction that rolls back on
 * any Exception.
 *
 * Validates evaluation submissions (course, teacher, template, metric scores, choice answers) and
 * saves choice and text answers against an evaluation record.
 *
 * 评教服务实现类
 *
 * Handles evaluation submission together with the time-window checks that gate it.
 *
 * Keeps per-course, per-teacher evaluation summaries with a running average for each evaluator
 * role and a weighted total. It also resolves role keys to template roles through the parentId
 * chain and uploads files to MinIO.
 */
@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    // 使用 @Autowired 注入 Mapper 依赖
    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;

    @Autowired
    private EvaluationTemplateMapper evaluationTemplateMapper;

    @Autowired
    private ParentMetricMapper parentMetricMapper;

    @Autowired
    private ChildMetricMapper childMetricMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private EvaluationAnswerMapper evaluationAnswerMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;

    @Autowired
    private CourseStudentEnrollmentMapper courseStudentEnrollmentMapper;

    /**
     * Holds one row per course and teacher with four per-role running averages, their counts and a
     * weighted total; updateEvaluationSummaryToDatabase is the only code here that reads it, and
     * it rewrites the whole row each time.
     */
    @Autowired
    private CourseEvaluationSummaryMapper courseEvaluationSummaryMapper;

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private CourseObservationScheduleMapper courseObservationScheduleMapper;

    @Autowired
    private EvaluationAttachmentMapper evaluationAttachmentMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    /**
     * Role scopes tie a user's role key to colleges or the whole school. Two things read them
     * here: the leader and supervisor flags written on school rows, and the college-scope
     * permission check in checkEvaluation.
     */
    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    /**
     * Injected with required = false, so this field stays null when no MinioClient bean exists.
     * Any code using it must allow for that.
     * Optional bean, so minioClient can be null. The upload helpers check for this before use.
     * required=false lets the service start without a MinIO client bean. Uploads then fail at the
     * null check.
     */
    @Autowired(required = false)
    private MinioClient minioClient;

    @Autowired
    private LessonMapper lessonMapper;

    /**
     * Turns a lesson's course, date and session range into start and end date-times.
     * checkLessonStarted, checkEvaluationTimeByLesson and checkEvaluation then compare those
     * bounds with the current time.
     */
    @Autowired
    private ScheduleService scheduleService;

    /**
     * Answers two yes/no questions for a user id: whether anonymous text answers are allowed, and
     * whether paper-evaluation photos may be uploaded. Both are asked before any database write.
     */
    @Autowired
    private PermissionCheckService permissionCheckService;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private TimeScheduleMapper timeScheduleMapper;

    /**
     * Maps a (role id, course type id) pair to a template id; getTemplateWithFallback walks up to
     * four such pairs and stops at the first one that exists.
     */
    @Autowired
    private TemplateRoleMapper templateRoleMapper;

    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;

    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;

    @Autowired
    private TemplateQuestionTextMapper templateQuestionTextMapper;

    /**
     * selectByCourseTeacherEvaluator on this mapper is the lookup that tells whether a caller
     * already has an evaluation, draft or finished, of a teacher in a course. Duplicate checks,
     * draft replacement, the photo flows and the read view all go through it.
     */
    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;

    @Autowired
    private EvaluationAnswerTextMapper evaluationAnswerTextMapper;

    @Autowired
    private TemplateQuestionTextExampleMapper templateQuestionTextExampleMapper;

    @Autowired
    private EvaluationGradeThresholdMapper evaluationGradeThresholdMapper;

    @Autowired
    private CollegeMapper collegeMapper;

    @Autowired
    private EvaluationGradeThresholdService evaluationGradeThresholdService;

    /**
     * Supplies the string settings read in this class: the classroom photo requirement, the global
     * student evaluation start and end dates, and the four summary weights. Missing values are
     * handled differently at each call site.
     */
    @Autowired
    private SystemConfigMapper systemConfigMapper;

    /**
     * Asked to refresh score schedules after a final submission. Both call sites catch and log its
     * exceptions, so a failure there never aborts the submission that triggered it.
     */
    @Autowired
    private ScoreScheduleService scoreScheduleService;

    /**
     * Checked for the EVALUATION:NO_TIME_LIMIT permission. In submitStaffTextEvaluation it relaxes
     * the lesson window to lesson start through semester end; in checkEvaluation it skips the
     * lesson window entirely.
     */
    @Autowired
    private RolePermissionMapper rolePermissionMapper;

    @Autowired
    private EnterpriseEvaluationRecordMapper enterpriseEvaluationRecordMapper;

    /**
     * JWT 工具类。
     */
    @Autowired
    private JwtUtil jwtUtil;

    /**
     * Two ways to pick the template. With a teacherCode, the template is the one stored on the
     * caller's existing evaluation record for this course and teacher. Without one, it comes from
     * the caller's role and course type through getTemplateWithFallback. Both paths build the
     * response the same way and pass courseId so that templates with attendance counting can
     * report the class size.
     */
    @Override
    public EvaluationTemplateResponseVO getEvaluationTemplate(Long courseId, Integer courseTypeId, String teacherCode) {
        // 按 teacherCode 定位记录并返回对应模板
        if (teacherCode != null) {
            // A blank teacherCode is rejected here instead of falling through to the role-based
            // branch. That branch runs only when teacherCode is null.
            if (courseId == null || teacherCode.trim().isEmpty()) {
                throw new IllegalRequestParameterException("课程ID和教师工号不能为空");
            }
            // 1. 获取当前用户ID
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }
            // 2. 根据教师工号获取教师ID
            UserDAO teacher = userMapper.selectByUsername(teacherCode);
            if (teacher == null) {
                throw new IllegalRequestParameterException("教师不存在");
            }
            // The user with username equal to teacherCode supplies the numeric teacher id that
            // school rows are keyed by.
            Long teacherId = teacher.getId();
            // 3. 通过学评记录查询对应的评教记录（只取 recordId，再查一次 record 拿 templateId）
            EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId.longValue(),
                teacherId,
                currentUserId
            );
            // With no school row, the caller has no evaluation of this teacher in this course, so
            // there is no stored template to return.
            if (schoolRecord == null) {
                throw new BusinessException("未找到对应的评教记录");
            }
            // 4. 获取评教模板
            EvaluationRecordDAO evaluationRecord = evaluationRecordMapper.selectById(schoolRecord.getRecordId());
            // The school row holds only recordId; the template id lives on the evaluation record,
            // which is why a second lookup is needed.
            if (evaluationRecord == null) {
                throw new BusinessException("评教记录数据不完整");
            }
            EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(evaluationRecord.getTemplateId());
            if (template == null) {
                throw new BusinessException("评教模板不存在");
            }
            return buildEvaluationTemplateResponse(template, courseId);
        }
        
        // 根据当前用户和课程类型获取模板
        // 1. 获取当前用户角色
        String userRole = JwtUtil.getCurrentUserRole();
        if (userRole == null) {
            throw new BusinessException("用户未登录或角色信息无效");
        }
        
        // 2. 根据角色标识获取角色信息
        RoleDAO role = roleMapper.selectByRoleKey(userRole);
        if (role == null) {
            throw new BusinessException("角色不存在: " + userRole);
        }
        
        // 3. 按照回退策略查询评教模板
        // 处理 courseTypeId 为 null 的情况
        Long courseTypeIdLong = courseTypeId != null ? courseTypeId.longValue() : 1L;
        EvaluationTemplateDAO template = getTemplateWithFallback(role, courseTypeIdLong);
        // Null means none of the role and course-type pairs has a mapping, or the mapped template
        // id did not resolve.
        if (template == null) {
            throw new BusinessException("未找到角色 " + userRole + " 对应的评教模板");
        }
        
        // 4. 构建并返回响应
        return buildEvaluationTemplateResponse(template, courseId);
    }

    /**
     * 构建评教模板响应的通用方法
     */
    private EvaluationTemplateResponseVO buildEvaluationTemplateResponse(EvaluationTemplateDAO template, Long courseId) {
        // 1. 查询父指标
        List<ParentMetricDAO> parentMetrics = parentMetricMapper.selectByTemplateId(template.getId());
        
        // 2. 构建评估指标列表
        List<EvaluationTemplateResponseVO.EvaluationCategory> categories = parentMetrics.stream()
                .map(parentMetric -> {
                    // 查询子指标
                    List<ChildMetricDAO> childMetrics = childMetricMapper.selectByParentMetricId(parentMetric.getId());
                    
                    // 构建子指标列表
                    List<EvaluationTemplateResponseVO.EvaluationMetric> metrics = childMetrics.stream()
                            .map(childMetric -> EvaluationTemplateResponseVO.EvaluationMetric.builder()
                                    .metricId(childMetric.getId().intValue())
                                    .metricName(childMetric.getMetricName())
                                    .metricText(childMetric.getMetricText())
                                    .scoreRatio(childMetric.getScoreRatio())
                                    .build())
                            .collect(Collectors.toList());

                    // 构建评估类别
                    return EvaluationTemplateResponseVO.EvaluationCategory.builder()
                            .evaluationName(parentMetric.getEvaluationName())
                            .evaluationMetrics(metrics)
                            .build();
                })
                .collect(Collectors.toList());

        // 3. 构建题目列表
        List<EvaluationTemplateResponseVO.TemplateQuestion> questions = buildTemplateQuestions(template.getId());
        
        // 4. 处理 enrollments（学生人数）字段
        Integer enrollments = null;
        // 当模板开启出勤人数统计时，返回课程表中的学生人数
        if (template.getIsAttendanceCount() != null && template.getIsAttendanceCount() == 1 && courseId != null) {
            // 查询课程信息
            CourseDAO course = courseMapper.selectById(courseId);
            // Reached only when the template's isAttendanceCount flag is 1 and a courseId was
            // given. A course that no longer exists leaves enrollments null instead of failing, so
            // the template still renders.
            if (course != null) {
                // 直接使用课程表中的 student_num 字段
                enrollments = course.getStudentNum();
            }
        }

        // 5. 获取系统配置：是否必须上传教室图片（默认 false）
        Boolean isImageClassroomRequired = false;
        // Only the literal true, ignoring case and surrounding spaces, turns the photo requirement
        // on. A missing key or any other value, such as yes or 1, leaves it false.
        String configValue = systemConfigMapper.getConfigValue("required.image.classroom");
        if (configValue != null && "true".equalsIgnoreCase(configValue.trim())) {
            isImageClassroomRequired = true;
        }

        // 6. 构建并返回响应（含 metrics / questions / enrollments / isImageClassroomRequired）
        return EvaluationTemplateResponseVO.builder()
                .templateId(template.getId().intValue())
                .isAttendanceCount(template.getIsAttendanceCount() != null && template.getIsAttendanceCount() == 1)
                .isTextHidden(template.getIsTextHidden() != null && template.getIsTextHidden() == 1)
                .isScoreOption(template.getIsScoreOption() != null && template.getIsScoreOption() == 1)
                .isImageClassroomRequired(isImageClassroomRequired)
                .metrics(categories)
                .questions(questions)
                .enrollments(enrollments)
                .build();
    }

    /**
     * 按照回退策略查询评教模板
     * @param role 用户角色
     * @param courseTypeId 课程类型ID
     * @return 评教模板
     */
    private EvaluationTemplateDAO getTemplateWithFallback(RoleDAO role, Long courseTypeId) {
        // 当前用户角色 ID 与父角色 ID
        Long currentRoleId = role.getId();
        // Worked example: a role with id 7 and parent 3, asked for course type 5, tries (7,5),
        // (7,1), (3,5), (3,1) and returns the first hit. A root role with id 3 and no parent skips
        // the first two steps and tries only (3,5) and (3,1).
        Long parentRoleId = role.getParentId();
        
        /**
         * 回退查询策略（仅当 parentId 不为 null 时执行前两步）：
         * 1. 尝试用当前角色 ID 和课程类型 ID 查询模板
         * 2. 尝试用当前角色 ID 和课程类型 1 查询模板
         * 3. 最后尝试用父角色 ID 和当前课程类型查询模板，若仍没有则用父角色 ID 和课程类型 1 查询
         */
        
        // 只有当 parentId 不为 null 时才执行前两步
        if (parentRoleId != null) {
            // 1.1 尝试用当前角色 ID 和课程类型 ID 查询模板（仅当 courseTypeId 不是 1 时）
            if (courseTypeId != null && !courseTypeId.equals(1L)) {
                // The first mapping found wins. A role-specific entry for the requested course
                // type therefore takes precedence over any type-1 default for the same role or its
                // parent.
                TemplateRoleDAO templateRole = templateRoleMapper.selectByRoleIdAndCourseTypeId(currentRoleId, courseTypeId);
                if (templateRole != null) {
                    // A mapping whose template id no longer resolves makes selectById return null.
                    // The search stops there anyway, and callers report it as no template found
                    // rather than trying the remaining pairs.
                    return evaluationTemplateMapper.selectById(templateRole.getTemplateId());
                }
            }
            
            // 1.2 尝试用当前角色 ID 和课程类型 1 查询模板
            TemplateRoleDAO templateRole = templateRoleMapper.selectByRoleIdAndCourseTypeId(currentRoleId, 1L);
            if (templateRole != null) {
                return evaluationTemplateMapper.selectById(templateRole.getTemplateId());
            }
        }
        
        // 1.3 最后使用父角色 ID（无父角色时用当前角色 ID）查询模板
        Long templateRoleId = parentRoleId != null ? parentRoleId : currentRoleId;
        // 1.3.1 尝试用父角色 ID 和当前课程类型查询模板（仅当 courseTypeId 不是 1 时）
        if (courseTypeId != null && !courseTypeId.equals(1L)) {
            // When courseTypeId is 1 this step is skipped, because the final lookup below would
            // repeat the same pair.
            TemplateRoleDAO templateRole = templateRoleMapper.selectByRoleIdAndCourseTypeId(templateRoleId, courseTypeId);
            if (templateRole != null) {
                return evaluationTemplateMapper.selectById(templateRole.getTemplateId());
            }
        }
        
        // 1.3.2 用父角色 ID 和课程类型 1 查询模板（兜底）
        TemplateRoleDAO templateRole = templateRoleMapper.selectByRoleIdAndCourseTypeId(templateRoleId, 1L);
        if (templateRole != null) {
            return evaluationTemplateMapper.selectById(templateRole.getTemplateId());
        }
        
        // Reached only when none of the up to four (role, course type) pairs has a template
        // mapping. Every caller turns this into a BusinessException.
        return null;
    }
    
    /**
     * 构建模板题目列表
     * @param templateId 模板ID
     * @return 题目列表
     */
    private List<EvaluationTemplateResponseVO.TemplateQuestion> buildTemplateQuestions(Long templateId) {
        List<TemplateQuestionDAO> questions = templateQuestionMapper.selectByTemplateId(templateId);
        // A null or empty question list gives an empty mutable list, so the response carries an
        // empty questions array rather than null.
        if (questions == null || questions.isEmpty()) {
            return new ArrayList<>();
        }
        
        // Each question adds its own config or choice query, and each text example adds a grade
        // query, so a template with many questions issues many small queries.
        return questions.stream()
                .map(question -> {
                    // isBasic is sent as a boolean; any stored value other than 1, including null,
                    // becomes false.
                    EvaluationTemplateResponseVO.TemplateQuestion.TemplateQuestionBuilder builder = 
                        EvaluationTemplateResponseVO.TemplateQuestion.builder()
                            .questionId(question.getId())
                            .questionName(question.getQuestionName())
                            .questionText(question.getQuestionText())
                            .questionType(question.getQuestionType())
                            .isBasic(question.getIsBasic() != null && question.getIsBasic() == 1)
                            .maxScoreLimit(question.getMaxScoreLimit());
                    
                    // 根据 question_type 决定返回哪种详情
                    if ("TEXT_ANSWER".equals(question.getQuestionType())) {
                        // 简答题：查询 template_question_text 表返回 details
                        TemplateQuestionTextDAO textConfig = templateQuestionTextMapper.selectByQuestionId(question.getId());
                        // A text question with no config row is returned without a details object,
                        // so the client sees only the base question fields.
                        if (textConfig != null) {
                            // 判断是否需要提供示例
                            boolean isExamplesProvided = textConfig.getIsExamplesProvided() != null && textConfig.getIsExamplesProvided() == 1;
                            
                            // 如果需要提供示例，从示例表中查询
                            List<EvaluationTemplateResponseVO.TextExample> examples = null;
                            // Examples are loaded only when the config flag equals 1; otherwise
                            // examples stays null in the response rather than becoming an empty
                            // list.
                            if (isExamplesProvided) {
                                examples = loadTextExamples(question.getId());
                            }
                            
                            // maxScore and minScore become doubles, or stay null when unset.
                            // isConditionRequired reads the same two bounds later to decide
                            // whether a text answer is mandatory for a given total.
                            builder.details(EvaluationTemplateResponseVO.QuestionDetails.builder()
                                    .isImageAllow(textConfig.getIsImageAllow() != null && textConfig.getIsImageAllow() == 1)
                                    .requiredType(textConfig.getRequiredType())
                                    .maxScore(textConfig.getMaxScore() != null ? textConfig.getMaxScore().doubleValue() : null)
                                    .minScore(textConfig.getMinScore() != null ? textConfig.getMinScore().doubleValue() : null)
                                    .isAnonymousAllowed(textConfig.getIsAnonymousAllowed() != null && textConfig.getIsAnonymousAllowed() == 1)
                                    .isExamplesProvided(isExamplesProvided)
                                    .minWordCount(textConfig.getMinWordCount())
                                    .examples(examples)
                                    .build());
                        }
                    }
                    
                    // 只有在单选/多选时，配置选项，并返回options
                    if ("SINGLE_CHOICE".equals(question.getQuestionType()) || "MULTIPLE_CHOICE".equals(question.getQuestionType())) {
                        List<TemplateQuestionChoiceDAO> choices = templateQuestionChoiceMapper.selectByQuestionId(question.getId());
                        // A choice question with no choice rows is returned without an options
                        // list instead of an empty one.
                        if (choices != null && !choices.isEmpty()) {
                            List<EvaluationTemplateResponseVO.QuestionChoice> options = choices.stream()
                                    .map(choice -> EvaluationTemplateResponseVO.QuestionChoice.builder()
                                            .choiceId(choice.getId())
                                            .choiceName(choice.getChoiceName())
                                            .build())
                                    .collect(Collectors.toList());
                            builder.options(options);
                        }
                    }
                    
                    return builder.build();
                })
                .collect(Collectors.toList());
    }

    /**
     * Lists the caller's evaluations for a semester, limited by the system-wide student evaluation
     * window. Role key exactly STUDENT uses selectEvaluationList; any other key, including child
     * roles of STUDENT, uses selectScheduledEvaluationList. Both queries receive the configured
     * start and end strings as they are, so their format is whatever the SQL compares against.
     */
    @Override
    public List<EvaluationItem> getEvaluationList(String semester) {
        // The catch only logs and rethrows, so callers receive the original exception type.
        try {
            logger.info("getEvaluationList开始 - 原始学期参数: {}", semester);

            // 1. 获取当前用户ID（未登录抛业务异常）
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                logger.error("用户未登录");
                throw new BusinessException("用户未登录");
            }

            logger.info("当前用户ID: {}", currentUserId);

            // 2. 获取当前用户角色（用于区分学生/非学生查询分支）
            String userRole = JwtUtil.getCurrentUserRole();
            if (userRole == null) {
                logger.error("用户角色信息无效 - 用户ID: {}", currentUserId);
                throw new BusinessException("用户角色信息无效");
            }
            logger.info("当前用户角色: {}", userRole);

            // 3. 转换学期参数
            String semesterParam = convertSemesterToId(semester);
            // The converted value may be null, which tells the queries not to filter by semester
            // at all.
            logger.info("学期参数转换 - 原始: {}, 转换后: {}", semester, semesterParam);

            // 4. 从系统配置获取评教时间范围
            String startTimeStr = systemConfigMapper.getConfigValue("evaluation.student.start_time");
            String endTimeStr = systemConfigMapper.getConfigValue("evaluation.student.end_time");

            // Missing window configuration is a hard error for every role, even though the values
            // are only passed through to the query and not parsed here.
            if (startTimeStr == null || startTimeStr.trim().isEmpty()) {
                throw new BusinessException("评教开始时间未配置");
            }
            if (endTimeStr == null || endTimeStr.trim().isEmpty()) {
                throw new BusinessException("评教结束时间未配置");
            }

            logger.info("评教时间配置 - 开始时间: {}, 结束时间: {}", startTimeStr, endTimeStr);

            // 5. 根据用户角色选择不同的查询方法
            List<EvaluationItem> result;
            // Exact, case-sensitive comparison on the JWT role: only the key STUDENT itself takes
            // the student query.
            if ("STUDENT".equals(userRole)) {
                // 学生评教记录
                logger.info("使用学生查询逻辑 - 用户ID: {}, 学期ID: {}", currentUserId, semesterParam);
                result = evaluationRecordMapper.selectEvaluationList(
                        currentUserId,
                        semesterParam,
                        startTimeStr,
                        endTimeStr
                );
                logger.info("学生评教查询成功 - 结果数量: {}", result != null ? result.size() : 0);
            } else {
                // 非学生：查询已排期的评教记录
                logger.info("使用非学生查询逻辑 - 用户ID: {}, 学期ID: {}", currentUserId, semesterParam);
                result = evaluationRecordMapper.selectScheduledEvaluationList(
                        currentUserId,
                        semesterParam,
                        startTimeStr,
                        endTimeStr
                );
                logger.info("非学生评教查询成功 - 结果数量: {}", result != null ? result.size() : 0);
            }

            // 6. 输出结果详细信息（最多打印前 5 条）
            if (result != null && !result.isEmpty()) {
                logger.info("===== 评教列表详细信息 =====");
                // Only the first five rows are logged; for example, a 40-row result logs rows 0 to
                // 4 and then the closing marker.
                for (int i = 0; i < Math.min(5, result.size()); i++) {
                    EvaluationItem item = result.get(i);
                    logger.info("记录[{}]: courseId={}, courseName={}, teacherCode={}, teacherName={}, status={}, templateId={}",
                            i,
                            item.getCourseId(),
                            item.getCourseName(),
                            item.getTeacherCode(),
                            item.getTeacherName(),
                            item.getStatus(),
                            item.getTemplateId());
                }
                logger.info("===== 评教列表信息结束 =====");
            }

            // A null mapper result becomes an empty list, so callers never receive null from this
            // method.
            return result != null ? result : new ArrayList<>();
        } catch (Exception e) {
            logger.error("获取评教列表失败", e);
            throw e;
        }
    }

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
        // Any exception during conversion is logged and turned into null, which disables the
        // semester filter rather than failing the list request.
        try {
            logger.info("convertSemesterToId开始 - 输入: {}", semester);
            
            if (semester == null || semester.trim().isEmpty()) {
                logger.info("学期参数为空，返回null");
                return null;
            }
            
            // A string of digits is passed through as an id without a lookup; for example, 12 goes
            // straight to the query even if no semester 12 exists.
            if (semester.matches("\\d+")) {
                logger.info("学期参数已是数字ID: {}", semester);
                return semester;
            }
            
            logger.info("从数据库查询学期名称: {}", semester);
            // Any other text is looked up as a semester name, for example a value shaped like
            // 2024-2025-1.
            AcademicSemestersDAO semesterInfo = academicSemestersMapper.selectBySemesterName(semester);
            
            if (semesterInfo != null) {
                logger.info("找到学期 - ID: {}, 名称: {}", semesterInfo.getId(), semesterInfo.getSemesterName());
                return String.valueOf(semesterInfo.getId());
            } else {
                logger.warn("未找到学期: {}, 将查询所有学期的数据", semester);
                // An unknown name disables the semester filter instead of returning no rows, so a
                // mistyped name lists data from every semester.
                return null;
            }
        } catch (Exception e) {
            logger.error("convertSemesterToId失败 - 输入: {}", semester, e);
            return null;
        }
    }

    /**
     * Builds the read view of the caller's own evaluation of a teacher in a course: course and
     * college labels, saved metric scores and question answers, and, when the record is tied to a
     * lesson, its week, weekday, sessions and location. buildEvaluationInfoResponse then uses the
     * JWT role to decide which of those fields are returned.
     */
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
        // A course without a college id, or one whose college no longer resolves, leaves
        // collegeName null; the rest of the view is still built.
        if (course.getCourseCollegeId() != null) {
            CollegeDAO college = collegeMapper.selectById(course.getCourseCollegeId());
            if (college != null) {
                collegeName = college.getCollegeName();
            }
        }

        // 从评教记录表获取评教信息
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId, currentUserId);

        // Only the caller's own record is shown; another evaluator's record for the same course
        // and teacher is never found by this key.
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

        // Child metrics are fetched once for the whole template and grouped by parent later. The
        // template view, by contrast, queries the children of each parent separately.
        List<ParentMetricDAO> parentMetrics = parentMetricMapper.selectByTemplateId(template.getId());
        List<ChildMetricDAO> childMetrics = childMetricMapper.selectByTemplateId(template.getId());

        // 从课程信息中获取enrollments
        Integer enrollments = course.getStudentNum();

        // 获取听课信息和节次信息
        Integer listenWeek = null;
        Integer listenDayofweek = null;
        Integer startSession = null;
        Integer endSession = null;
        String location = null;

        // 从评教记录中获取lessonId和scheduleId
        Long lessonId = schoolRecord.getLessonId();
        // Two sources of lesson context: a direct lessonId, saved by submitStaffTextEvaluation, or
        // a scheduleId pointing at an observation booking.
        Long scheduleId = schoolRecord.getScheduleId();

        // 如果lesson_id为null但schedule_id不为null，则通过schedule_id查询lesson_id
        if (lessonId == null && scheduleId != null) {
            // When a record carries only a booking id, the booked lesson is taken from the
            // booking, so the lesson details can still be shown.
            CourseObservationScheduleDAO observationSchedule = courseObservationScheduleMapper.selectById(scheduleId);
            if (observationSchedule != null) {
                lessonId = observationSchedule.getScheduledLessonId();
            }
        }

        // Without any lesson, all five listening fields stay null and the view still returns
        // metrics and answers.
        if (lessonId != null) {
            LessonDAO lesson = lessonMapper.selectById(lessonId);
            if (lesson != null) {
                startSession = lesson.getStartSession();
                endSession = lesson.getEndSession();
                location = lesson.getLocation();

                // 计算周次和星期（lessonDate 是 LocalDate 类型）
                if (lesson.getLessonDate() != null && course.getSemesterId() != null) {
                    // Week and weekday need both the lesson date and the semester start date. If
                    // either is missing they stay null, while sessions and location are still
                    // filled in.
                    AcademicSemestersDAO semester = academicSemestersMapper.selectById(course.getSemesterId());
                    if (semester != null && semester.getStartDate() != null) {
                        // Example: a lesson 9 days after the semester start date gives week
                        // ceil(10/7) = 2. The weekday is DayOfWeek.getValue, which runs from 1 for
                        // Monday to 7 for Sunday.
                        listenWeek = calculateWeekNumber(lesson.getLessonDate(), semester.getStartDate());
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

    /**
     * Submission path with full validation. It resolves the teacher, checks the course, time
     * window, template, metric scores, anonymity and answers, refuses a second evaluation of the
     * same course and teacher by the caller, computes and caps the total, writes the record, a
     * finished school row, one answer per metric and the question answers, then updates the
     * summary. With rollbackFor Exception, any later failure undoes every insert, checked
     * exceptions included.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitEvaluationTable(EvaluationSubmitRequest request) {
        // 1. 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求数据不能为空");
        }

        // A teacher code lets the client omit the numeric id; the resolved id is written back into
        // the request so that every later check and insert uses it. An explicit teacherId wins
        // when both are sent.
        if (request.getTeacherCode() != null && request.getTeacherId() == null) {
            UserDAO teacher = userMapper.selectByUsername(request.getTeacherCode());
            if (teacher == null) {
                throw new IllegalRequestParameterException("教师工号不存在: " + request.getTeacherCode());
            }
            request.setTeacherId(teacher.getId().intValue());
        }

        // Must run after the code lookup, otherwise a request carrying only teacherCode would fail
        // the teacher id check.
        validateEvaluationRequest(request);
        validateCourseExists(request.getCourseId());

        // 1. 用户身份验证（从JWT token中获取）
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }

        // 从JWT token中获取当前用户的角色信息
        String userRole = JwtUtil.getCurrentUserRole();
        // The JWT role is used three times below: to select the allowed template, as the record's
        // roleKey, and to choose the summary bucket.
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
            // Checked before any row is written; saveNewFormatAnswers repeats the same permission
            // check when it inserts the text rows.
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
        // The same course, teacher and evaluator lookup runs again in checkCourseEvaluationStatus
        // just below, and both raise the same message.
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
        // The integer total after the max_score_limit cap is stored as the record's total. For
        // example, metric scores 8, 9 and 7 give 24, unless a partly answered basic
        // multiple-choice question lowers it.
        evaluationRecord.setTotalScore(new BigDecimal(totalScore));
        evaluationRecord.setAttendance(request.getAttendance() != null ? request.getAttendance() : 0);
        evaluationRecord.setCreateBy(currentUserId);
        evaluationRecord.setUpdateBy(currentUserId);
        evaluationRecord.setCreateTime(LocalDateTime.now());
        evaluationRecord.setUpdateTime(LocalDateTime.now());

        // The school row and every answer row read evaluationRecord.getId() after this insert, so
        // the mapper must fill in the generated key on this object.
        int result = evaluationRecordMapper.insert(evaluationRecord);
        if (result <= 0) {
            throw new BusinessException("保存评教记录失败");
        }

        // 保存评教记录到校级评教记录表
        EvaluationRecordSchoolDAO schoolRecord = new EvaluationRecordSchoolDAO();
        schoolRecord.setRecordId(evaluationRecord.getId());
        schoolRecord.setEvaluatorId(currentUserId);
        schoolRecord.setCourseId(request.getCourseId().longValue());
        schoolRecord.setEvaluatedTeacherId(request.getTeacherId().longValue());
        schoolRecord.setScheduleId(null);
        // Marked finished at once, because this path has no draft state, unlike
        // submitStaffTextEvaluation.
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
            // One answer row per submitted metric. validateMetrics has already required the count
            // to match the template and every id to belong to it.
            for (MetricScore metricScore : request.getMetrics()) {
                EvaluationAnswerDAO answer = new EvaluationAnswerDAO();
                answer.setRecordId(evaluationRecord.getId());
                answer.setMetricId(metricScore.getMetricId().longValue());
                answer.setScore(metricScore.getScore());

                int insertedRows = evaluationAnswerMapper.insert(answer);

                if (insertedRows <= 0) {
                    throw new BusinessException("保存评教答案失败");
                }

            }
        } catch (Exception e) {
            // The catch only logs; rethrowing keeps the rollback of the enclosing transaction in
            // force.
            logger.error("保存评教答案失败", e);
            throw e;
        }

        // 12. 保存问答题答案（兼容旧格式）
        if (request.getQuestionAnswers() != null && !request.getQuestionAnswers().isEmpty()) {
            // Legacy questionAnswers are saved first, then the per-type lists. The two formats are
            // independent, and each is written when present.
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
        // Updated only when the course has a semester, the same guard
        // updateCourseEvaluationSummary applies. Unlike that wrapper, this direct call lets a
        // failure propagate, so a summary error rolls back the whole submission.
        if (course != null && course.getSemesterId() != null) {
            // 更新数据库中的评教汇总数据
            updateEvaluationSummaryToDatabase(request.getCourseId().longValue(), request.getTeacherId().longValue(), userRole, 
                    new BigDecimal(totalScore));
        }

        logger.info("评教提交成功 - 用户ID: {}, 课程ID: {}, 教师ID: {}, 总分: {}",
                currentUserId, request.getCourseId(), request.getTeacherId(), totalScore);

        // 14. 触发 college_score_schedule 表更新
        try {
            // Refreshing score schedules is best effort: its exception is caught and logged, and
            // the submission still completes.
            scoreScheduleService.updateScoreSchedules();
            logger.debug("评教提交后，已触发 college_score_schedule 表更新");
        } catch (Exception e) {
            logger.error("评教提交后更新 college_score_schedule 表失败", e);
            // 不影响主流程，记录错误即可
        }
    }

    /**
     * Previews a total and grade without saving. It runs the calculateTotalScore checks, but
     * applies no max_score_limit cap and no duplicate, template-role or time checks, so the
     * preview can be higher than the stored total for the same scores.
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
            // The integer total becomes a double because the grade service looks thresholds up by
            // a Double score.
            Double totalScore = totalScoreInt.doubleValue();

            // 查询等级
            EvaluationGradeThresholdDAO gradeThreshold = evaluationGradeThresholdService.getGradeByScore(totalScore);

            // A total that matches no configured threshold gets a placeholder grade name rather
            // than an error.
            String gradeName = gradeThreshold != null ? gradeThreshold.getGradeName() : "未知等级";

            logger.info("分数计算完成 - 模板ID: {}, 总分: {}, 等级: {}", request.getTemplateId(), totalScore, gradeName);

            return ScoreComputeResponseVO.builder()
                    .totalScore(totalScore)
                    .evaluationGradeName(gradeName)
                    .build();
        } catch (BusinessException e) {
            // BusinessExceptions pass through unchanged; anything else is rewrapped with its
            // message, so callers always receive a BusinessException.
            throw e;
        } catch (Exception e) {
            throw new BusinessException("分数计算失败: " + e.getMessage());
        }
    }

    /**
     * 图片上传结果类，包含图片名称和URL
     * Immutable pair returned by the upload helpers. In the submit flow, getFileName() is stored as
     * the attachment's object name and getUrl() is returned to the client.
     */
    private static class ImageUploadResult {
        private final String fileName;
        /**
         * Despite its name, the multipart upload helpers put the bare object name here; only
         * uploadImageWithFileName fills it with a presigned URL.
         */
        private final String url;

        public ImageUploadResult(String fileName, String url) {
            this.fileName = fileName;
            this.url = url;
        }

        public String getFileName() {
            return fileName;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * 提交评教图片（上传课堂图片）
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImageUploadResponseVO submitEvaluationImage(ImageSubmitRequest request) {
        // 1. 参数校验
        if (request == null) {
            // Rejects the request before reading the JWT, so this error does not depend on a user
            // context.
            throw new BusinessException("请求数据不能为空");
        }

        if (request.getCourseId() == null || request.getTeacherId() == null) {
            throw new BusinessException("课程ID和教师ID不能为空");
        }

        // The image is a base64 data string; it is split and decoded only later, in
        // uploadImageWithFileName.
        if (request.getImage() == null || request.getImage().trim().isEmpty()) {
            throw new BusinessException("图片数据不能为空");
        }

        // 2. 获取当前用户信息（从JWT）
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }

        String userRole = JwtUtil.getCurrentUserRole();
        if (userRole == null) {
            throw new BusinessException("用户角色信息无效");
        }

        // 3. 验证课程和教师存在
        validateCourseAndTeacher(request.getCourseId(), request.getTeacherId());

        // 4. 检查学校评教记录是否存在
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                request.getCourseId().longValue(),
                request.getTeacherId().longValue(),
                currentUserId);

        // The evaluation record the photo attaches to: a new one when the caller has no school row
        // yet, otherwise the existing one.
        Long recordId;

        // 如果学校评教记录不存在，创建基础记录
        if (schoolRecord == null) {
            // 获取角色对应的模板
            RoleDAO role = roleMapper.selectByRoleKey(userRole);
            // Unlike getTemplateWithFallback, this takes the template linked directly to the role
            // by selectByRoleId, with no course-type or parent fallback.
            if (role == null) {
                throw new BusinessException("角色不存在: " + userRole);
            }

            // 获取角色对应的评教模板
            EvaluationTemplateDAO template = evaluationTemplateMapper.selectByRoleId(role.getId());
            if (template == null) {
                throw new BusinessException("未找到角色 " + userRole + " 对应的评教模板");
            }

            // 创建评教记录
            EvaluationRecordDAO evaluationRecord = new EvaluationRecordDAO();
            evaluationRecord.setTemplateId(template.getId());
            evaluationRecord.setRoleKey(userRole);
            // The placeholder record starts with total 0 and attendance 0, and this path writes no
            // metric answers.
            evaluationRecord.setTotalScore(BigDecimal.ZERO); // 初始评分为0
            evaluationRecord.setAttendance(0);
            evaluationRecord.setCreateBy(currentUserId);
            evaluationRecord.setUpdateBy(currentUserId);
            evaluationRecord.setCreateTime(LocalDateTime.now());
            evaluationRecord.setUpdateTime(LocalDateTime.now());

            int result = evaluationRecordMapper.insert(evaluationRecord);
            if (result <= 0) {
                throw new BusinessException("创建评教记录失败");
            }
            recordId = evaluationRecord.getId();

            // 创建学校评教记录
            schoolRecord = new EvaluationRecordSchoolDAO();
            schoolRecord.setRecordId(recordId);
            schoolRecord.setEvaluatorId(currentUserId);
            schoolRecord.setCourseId(request.getCourseId().longValue());
            schoolRecord.setEvaluatedTeacherId(request.getTeacherId().longValue());
            schoolRecord.setScheduleId(null); // 上传课堂图片时预约ID为null
            schoolRecord.setIsFinished(1); // 图片评教算作评教完成
            schoolRecord.setCreateBy(currentUserId);
            schoolRecord.setUpdateBy(currentUserId);
            schoolRecord.setCreateTime(LocalDateTime.now());
            schoolRecord.setUpdateTime(LocalDateTime.now());

            int schoolResult = evaluationRecordSchoolMapper.insert(schoolRecord);
            if (schoolResult <= 0) {
                throw new BusinessException("创建校内评教记录失败");
            }
        } else {
            recordId = schoolRecord.getRecordId();
        }

        // 5. 检查是否已经上传过课堂图片
        EvaluationAttachmentDAO existingAttachment = evaluationAttachmentMapper.selectByRecordIdAndType(
                recordId, "CLASSROOM_PHOTO");
        // Only one classroom photo per record is accepted here. saveOrUpdateAttachment performs
        // the same lookup again just before inserting.
        if (existingAttachment != null) {
            throw new BusinessException("图片只能上传一次，该评教记录已存在图片");
        }

        // 6. 上传图片，获取objectName和fileName
        ImageUploadResult uploadResult = uploadImageWithFileName(request.getImage(), recordId);
        // The stored object name is persisted as objectName, and the url half of the upload result
        // is returned as fileUrl.
        String objectName = uploadResult.getFileName(); // 存到objectName字段
        String fileName = uploadResult.getFileName(); // 存到fileName字段

        // 7. 保存图片附件记录
        saveOrUpdateAttachment(recordId, currentUserId, objectName, fileName);

        logger.info("图片评教提交 - 课程ID: {}, 教师ID: {}", request.getCourseId(), request.getTeacherId());

        logger.info("评教图片提交成功 - 用户ID: {}, 课程ID: {}, 教师ID: {}, 文件名: {}",
                currentUserId, request.getCourseId(), request.getTeacherId(), fileName);

        // 8. 返回响应
        return ImageUploadResponseVO.builder()
                .fileName(fileName)
                .fileUrl(uploadResult.getUrl()) // 返回预签名URL
                .build();
    }

    /**
     * 提交纸质评教图片
     * 要求校内评教记录已存在，否则报错
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImageUploadResponseVO submitPaperEvaluationImage(Long courseId, Integer teacherId, Float totalScore,
            MultipartFile image) {
        // 1. 参数校验
        if (courseId == null || teacherId == null) {
            throw new BusinessException("课程ID和教师ID不能为空");
        }

        if (image == null || image.isEmpty()) {
            throw new BusinessException("图片文件不能为空");
        }

        // Only the content type declared by the client is checked, and only its image/ prefix:
        // image/png passes, application/pdf fails.
        String contentType = image.getContentType();
        if (contentType == null || !contentType.startsWith("image/")) {
            throw new BusinessException("文件类型错误，只支持图片格式");
        }

        // 2. 获取当前用户信息（从JWT）
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }

        // 3. 验证课程和教师存在
        validateCourseAndTeacher(courseId, teacherId);

        // 3.5. 检查评教方式冲突
        checkEvaluationTypeConflict(courseId, teacherId, currentUserId, true);

        // 3.6. 检查课程评教时间范围
        CourseDAO course = courseMapper.selectById(courseId.longValue());
        // validateCourseAndTeacher has already rejected an unknown course, so the course is
        // normally present. Each bound is optional: a null start or end time leaves that side
        // open.
        if (course != null) {
            LocalDateTime now = LocalDateTime.now();
            if (course.getEvaluationStartTime() != null && now.isBefore(course.getEvaluationStartTime())) {
                throw new BusinessException("评教尚未开始，无法上传图片");
            }
            if (course.getEvaluationEndTime() != null && now.isAfter(course.getEvaluationEndTime())) {
                throw new BusinessException("评教时间已过，无法上传图片");
            }
        }

        // 4. 检查学校评教记录是否存在（必须已存在，即之前已上传课堂图片）
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId.longValue(),
                teacherId.longValue(),
                currentUserId);

        // Together with checkEvaluationTypeConflict above, the record must already exist and
        // already carry a CLASSROOM_PHOTO attachment, or the call fails.
        if (schoolRecord == null) {
            throw new BusinessException("请先上传课堂图片，然后再提交纸质评教图片");
        }

        Long recordId = schoolRecord.getRecordId();

        // 5. 上传图片，获取objectName和fileName
        ImageUploadResult uploadResult = uploadMultipartFileWithFileName(image, recordId);
        // For multipart uploads both halves of the result hold the same generated object name, so
        // objectName and fileName are equal here.
        String objectName = uploadResult.getUrl();
        String fileName = uploadResult.getFileName();

        // 6. 保存纸质评教图片附件，已存在则跳过
        EvaluationAttachmentDAO existingAttachment = evaluationAttachmentMapper.selectByRecordIdAndType(
                recordId, "PAPER_EVALUATION");

        // The upload above has already run by this point; when a PAPER_EVALUATION row exists, only
        // the database insert is skipped.
        if (existingAttachment != null) {
            logger.info("评教图片附件记录已存在，跳过保存 - 记录ID: {}", recordId);
        } else {
            EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
            attachment.setRecordId(recordId);
            attachment.setUploaderId(currentUserId);
            attachment.setAttachmentType("PAPER_EVALUATION");
            attachment.setFileName(fileName);
            attachment.setObjectName(objectName);
            attachment.setUploadTime(LocalDateTime.now());

            int insertedRows = evaluationAttachmentMapper.insert(attachment);
            if (insertedRows <= 0) {
                throw new BusinessException("保存图片附件失败");
            }
        }

        // totalScore is only written to this log line; no record total or summary changes because
        // of it.
        logger.info("纸质评教图片提交成功 - 用户ID: " + currentUserId
                + ", 课程ID: " + courseId + ", 教师ID: " + teacherId + ", 快速打分: " + totalScore
                + ", 文件名: " + fileName + ", 对象名称: " + objectName);

        // 7. 返回响应
        return ImageUploadResponseVO.builder()
                .fileName(fileName)
                .fileUrl(objectName) // 返回objectName
                .build();
    }

    /**
     * 提交课堂现场图片
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitClassroomImage(Long courseId, Integer teacherId, MultipartFile image) {
        // 1. 参数校验
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }

        if (courseId == null || teacherId == null) {
            throw new IllegalRequestParameterException("课程ID和教师ID不能为空");
        }

        if (image == null || image.isEmpty()) {
            throw new IllegalRequestParameterException("图片文件不能为空");
        }

        // 校验文件类型
        String contentType = image.getContentType();
        // Checks the declared content type, as submitPaperEvaluationImage does, and before any
        // course lookup, so a bad file is rejected cheaply.
        if (contentType == null || !contentType.startsWith("image/")) {
            throw new BusinessException("文件类型错误，只支持图片格式");
        }

        // 2. 验证课程和教师存在
        validateCourseAndTeacher(courseId, teacherId);

        // 3. 检查课程评教时间范围
        CourseDAO course = courseMapper.selectById(courseId.longValue());
        // The same optional per-course window as the paper photo path: a null start or end leaves
        // that side open.
        if (course != null) {
            LocalDateTime now = LocalDateTime.now();
            if (course.getEvaluationStartTime() != null && now.isBefore(course.getEvaluationStartTime())) {
                throw new BusinessException("评教尚未开始，无法上传图片");
            }
            if (course.getEvaluationEndTime() != null && now.isAfter(course.getEvaluationEndTime())) {
                throw new BusinessException("评教时间已过，无法上传图片");
            }
        }

        // 4. 检查学校评教记录是否存在，如果不存在则创建
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId.longValue(),
                teacherId.longValue(),
                userId);

        Long recordId;
        // No CLASSROOM_PHOTO duplicate check is made in this method, so each call adds another
        // attachment row for the record. The new record takes its template (when the role has one)
        // and role key from the current role, with attendance 0.
        if (schoolRecord == null) {
            // 学校评教记录不存在，则创建评教记录
            String userRole = JwtUtil.getCurrentUserRole();
            // An unknown role key leaves role and template null, so the new record can be saved
            // with a null template id and a null or unknown roleKey instead of failing.
            RoleDAO role = userRole != null ? roleMapper.selectByRoleKey(userRole) : null;
            EvaluationTemplateDAO template = role != null ? evaluationTemplateMapper.selectByRoleId(role.getId()) : null;
            EvaluationRecordDAO record = new EvaluationRecordDAO();
            record.setTemplateId(template != null ? template.getId() : null);
            record.setRoleKey(userRole);
            record.setAttendance(0);
            record.setTotalScore(BigDecimal.ZERO);
            record.setCreateBy(userId);
            record.setUpdateBy(userId);
            record.setCreateTime(LocalDateTime.now());
            record.setUpdateTime(LocalDateTime.now());

            int result = evaluationRecordMapper.insert(record);
            if (result <= 0) {
                throw new BusinessException("创建评教记录失败");
            }

            recordId = record.getId();

            // 创建校内评教记录
            schoolRecord = new EvaluationRecordSchoolDAO();
            schoolRecord.setRecordId(recordId);
            schoolRecord.setEvaluatorId(userId);
            schoolRecord.setCourseId(courseId.longValue());
            schoolRecord.setEvaluatedTeacherId(teacherId.longValue());
            schoolRecord.setScheduleId(null); // 上传课堂图片时预约ID为null
            schoolRecord.setIsFinished(1); // 图片评教算作评教完成
            schoolRecord.setCreateBy(userId);
            schoolRecord.setUpdateBy(userId);
            schoolRecord.setCreateTime(LocalDateTime.now());
            schoolRecord.setUpdateTime(LocalDateTime.now());

            int schoolResult = evaluationRecordSchoolMapper.insert(schoolRecord);
            if (schoolResult <= 0) {
                throw new BusinessException("创建校内评教记录失败");
            }
        } else {
            recordId = schoolRecord.getRecordId();
        }

        // 4.5. 上传图片，获取文件名
        ImageUploadResult uploadResult = uploadMultipartFileWithFileName(image, recordId);
        // The generated object name is stored as both fileName and objectName; the client's
        // original file name is not kept.
        String objectName = uploadResult.getFileName();

        // 4.6. 创建附件记录
        EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
        attachment.setRecordId(recordId);
        attachment.setUploaderId(userId);
        attachment.setAttachmentType("CLASSROOM_PHOTO");
        attachment.setFileName(objectName);
        attachment.setObjectName(objectName);
        attachment.setUploadTime(LocalDateTime.now());

        int insertedRows = evaluationAttachmentMapper.insert(attachment);
        if (insertedRows <= 0) {
            throw new BusinessException("保存图片附件失败");
        }

        logger.info("课堂现场图片提交成功 - 用户ID: {}, 课程ID: {}, 教师ID: {}, 文件名: {}", userId, courseId, teacherId, objectName);
    }

    /**
     * 取消听课预约
     */
    @Override
    public void cancelListenLecture(CancelListenRequest request) {
        // 1. 验证请求参数
        if (request == null) {
            throw new BusinessException("请求数据不能为空");
        }
        if (request.getLessonId() == null) {
            throw new BusinessException("课程ID不能为空");
        }

        // 2. 获取当前用户ID（从JWT中获取）
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }

        // 3. 查询课程安排记录
        LessonDAO lesson = lessonMapper.selectById(request.getLessonId().longValue());
        // The lesson is loaded only to validate the id and to log its teacher; the booking itself
        // is found by observer and lesson.
        if (lesson == null) {
            throw new BusinessException("课程安排不存在，课程ID: " + request.getLessonId());
        }

        // 4. 查询听课预约记录
        CourseObservationScheduleDAO schedule = courseObservationScheduleMapper.selectByObserverIdAndLessonId(
                currentUserId, request.getLessonId().longValue());

        if (schedule == null) {
            throw new BusinessException("未找到听课预约记录，无法取消");
        }

        // 5. 已完成评教的预约不能取消
        if (schedule.getRecordId() != null) {
            // submitStaffTextEvaluation and submitStaffImageEvaluationNew write the new record id
            // onto the matching booking, so a filled recordId means an evaluation was saved
            // against it.
            throw new BusinessException("听课已完成评教，无法取消");
        }

        // 6. 删除听课预约记录
        int deleteResult = courseObservationScheduleMapper.deleteById(schedule.getId());
        // This method has no Transactional annotation, so the delete stands on its own and needs
        // nothing to commit or roll back.
        if (deleteResult <= 0) {
            throw new BusinessException("取消听课预约失败");
        }

        logger.info("听课预约取消成功 - 用户ID: " + currentUserId + ", 教师ID: " + lesson.getTeacherId()
                + ", 课程ID: " + request.getLessonId() + ", 预约记录ID: " + schedule.getId());
    }

    /**
     * 加载文本题的所有等级文本示例
     */
    private List<EvaluationTemplateResponseVO.TextExample> loadTextExamples(Long questionId) {
        // Any failure, including a grade lookup error, degrades to an empty list so that the
        // template still renders without examples.
        try {
            List<TemplateQuestionTextExampleDAO> examples = templateQuestionTextExampleMapper
                    .selectByQuestionId(questionId);
            if (examples == null || examples.isEmpty()) {
                return new ArrayList<>();
            }

            // 转换为VO对象
            return examples.stream()
                    .map(example -> {
                        // 查询等级名称
                        EvaluationGradeThresholdDAO grade = evaluationGradeThresholdMapper
                                .selectById(example.getGradeId());
                        // An example whose grade id no longer exists keeps an empty grade name
                        // instead of being dropped.
                        String gradeName = grade != null ? grade.getGradeName() : "";

                        return EvaluationTemplateResponseVO.TextExample.builder()
                                .gradeId(example.getGradeId())
                                .gradeName(gradeName)
                                .exampleText(example.getExampleText())
                                .build();
                    })
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("加载文本题示例失败: questionId={}", questionId, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 保存问题答案（包括选择题和文本题）
     * @param recordId 评教记录ID
     * @param questionAnswers 问题答案列表
     */
    private void saveQuestionAnswers(Long recordId, List<QuestionAnswer> questionAnswers) {
        if (questionAnswers == null || questionAnswers.isEmpty()) {
            return;
        }
        
        for (QuestionAnswer qa : questionAnswers) {
            // Entries without a question id or type are skipped with a warning instead of failing
            // the whole submission.
            if (qa.getQuestionId() == null || qa.getQuestionType() == null) {
                logger.warn("跳过无效的问题答案: questionId={}, questionType={}", qa.getQuestionId(), qa.getQuestionType());
                continue;
            }
            
            try {
                // Choice rows store only the record and choice id. The question is recovered later
                // from the choice's questionId, as loadQuestions and loadQuestionAnswers do.
                if ("SINGLE_CHOICE".equals(qa.getQuestionType()) || "MULTIPLE_CHOICE".equals(qa.getQuestionType())) {
                    // 保存选择题答案
                    if (qa.getChoiceIds() != null && !qa.getChoiceIds().isEmpty()) {
                        for (Long choiceId : qa.getChoiceIds()) {
                            EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                            choiceAnswer.setRecordId(recordId);
                            choiceAnswer.setChoiceId(choiceId);
                            evaluationAnswerChoiceMapper.insert(choiceAnswer);
                        }
                        logger.info("保存选择题答案成功 - recordId: {}, questionId: {}, choiceIds: {}", 
                                recordId, qa.getQuestionId(), qa.getChoiceIds());
                    }
                } else if ("TEXT_ANSWER".equals(qa.getQuestionType())) {
                    // 保存文本题答案
                    EvaluationAnswerTextDAO textAnswer = new EvaluationAnswerTextDAO();
                    textAnswer.setRecordId(recordId);
                    textAnswer.setQuestionId(qa.getQuestionId());
                    textAnswer.setAnswerContent(qa.getTextAnswer());
                    // Stored as 1 only for an explicit true; null and false both become 0.
                    textAnswer.setIsAnonymous((qa.getIsAnonymous() != null && qa.getIsAnonymous()) ? 1 : 0);
                    
                    evaluationAnswerTextMapper.insert(textAnswer);
                    logger.info("保存文本题答案成功 - recordId: {}, questionId: {}, isAnonymous: {}", 
                            recordId, qa.getQuestionId(), qa.getIsAnonymous());
                }
            } catch (Exception e) {
                // Each failure is rethrown as a BusinessException carrying the cause's message;
                // whether that aborts the submission depends on the caller, and
                // submitStaffImageEvaluationNew catches it.
                throw new BusinessException("保存问题答案失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 保存新格式的问答题答案
     * @param recordId 评教记录ID
     * @param singleChoices 单选题答案
     * @param multipleChoices 多选题答案
     * @param textAnswers 文本题答案
     */
    private void saveNewFormatAnswers(Long recordId, 
                                    List<ChoiceSingleAnswer> singleChoices,
                                    List<ChoiceMultipleAnswer> multipleChoices,
                                    List<TextAnswer> textAnswers) {
        logger.info("saveNewFormatAnswers 开始执行 - recordId: {}, 单选: {}, 多选: {}, 文本: {}", 
                recordId, 
                singleChoices != null ? singleChoices.size() : "null",
                multipleChoices != null ? multipleChoices.size() : "null", 
                textAnswers != null ? textAnswers.size() : "null");
        
        try {
            // 保存单选题答案
            if (singleChoices != null && !singleChoices.isEmpty()) {
                // Single-choice rows store only the choice id; the request's questionId appears in
                // the debug log but is not saved.
                for (ChoiceSingleAnswer answer : singleChoices) {
                    EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                    choiceAnswer.setRecordId(recordId);
                    choiceAnswer.setChoiceId(answer.getChoiceId());
                    evaluationAnswerChoiceMapper.insert(choiceAnswer);
                    logger.debug("保存单选题答案 - recordId: {}, questionId: {}, choiceId: {}", 
                            recordId, answer.getQuestionId(), answer.getChoiceId());
                }
                logger.info("保存单选题答案成功 - recordId: {}, 数量: {}", recordId, singleChoices.size());
            }
            
            // 保存多选题答案
            if (multipleChoices != null && !multipleChoices.isEmpty()) {
                for (ChoiceMultipleAnswer answer : multipleChoices) {
                    // Each selected option becomes its own row; for example, a multiple-choice
                    // answer selecting choices 11, 12 and 14 adds three rows to the same record.
                    for (Long choiceId : answer.getChoiceId()) {
                        EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                        choiceAnswer.setRecordId(recordId);
                        choiceAnswer.setChoiceId(choiceId);
                        evaluationAnswerChoiceMapper.insert(choiceAnswer);
                    }
                    logger.debug("保存多选题答案 - recordId: {}, questionId: {}, choiceIds: {}", 
                            recordId, answer.getQuestionId(), answer.getChoiceId());
                }
                logger.info("保存多选题答案成功 - recordId: {}, 数量: {}", recordId, multipleChoices.size());
            }
            
            // 保存文本题答案
            if (textAnswers != null && !textAnswers.isEmpty()) {
                // 检查当前用户是否有匿名评价权限
                Long currentUserId = JwtUtil.getCurrentUserId();
                // The permission is looked up once for the whole batch, using the JWT user rather
                // than a parameter, so this method needs a request with a logged-in user.
                boolean canSubmitAnonymous = permissionCheckService.canSubmitAnonymous(currentUserId);
                
                for (TextAnswer answer : textAnswers) {
                    // 验证匿名权限
                    if (answer.getIsAnonymous() != null && answer.getIsAnonymous() && !canSubmitAnonymous) {
                        throw new BusinessException("您没有匿名评价权限，无法提交匿名评价");
                    }
                    
                    EvaluationAnswerTextDAO textAnswer = new EvaluationAnswerTextDAO();
                    textAnswer.setRecordId(recordId);
                    textAnswer.setQuestionId(answer.getQuestionId());
                    textAnswer.setAnswerContent(answer.getContent());
                    textAnswer.setIsAnonymous((answer.getIsAnonymous() != null && answer.getIsAnonymous()) ? 1 : 0);
                    
                    evaluationAnswerTextMapper.insert(textAnswer);
                    logger.debug("保存文本题答案 - recordId: {}, questionId: {}, isAnonymous: {}", 
                            recordId, answer.getQuestionId(), answer.getIsAnonymous());
                }
                logger.info("保存文本题答案成功 - recordId: {}, 数量: {}", recordId, textAnswers.size());
            }
            
        } catch (Exception e) {
            // Every failure, including the anonymity BusinessException above, is rewrapped with a
            // prefixed message and no cause attached.
            throw new BusinessException("保存问答题答案失败: " + e.getMessage());
        }
    }

    /**
     * Checks only that the four required fields are present; their content is checked later by
     * validateMetrics, calculateTotalScore and validateAnswers.
     */
    private void validateEvaluationRequest(EvaluationSubmitRequest request) {
        if (request.getCourseId() == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        if (request.getTeacherId() == null) {
            throw new IllegalRequestParameterException("教师ID不能为空");
        }
        if (request.getTemplateId() == null) {
            throw new IllegalRequestParameterException("模板ID不能为空");
        }
        if (request.getMetrics() == null || request.getMetrics().isEmpty()) {
            throw new IllegalRequestParameterException("评分数据不能为空");
        }
    }
    
    /**
     * Reports a missing course as IllegalRequestParameterException. validateCourseAndTeacher
     * reports the same case as BusinessException, so the exception type depends on which check
     * runs first.
     */
    private void validateCourseExists(Long courseId) {
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        
        CourseDAO course = courseMapper.selectById(courseId);
        if (course == null) {
            throw new IllegalRequestParameterException("课程不存在，课程ID: " + courseId);
        }
    }

    /**
     * Checks that the course and teacher exist, that the teacher is assigned to the course, and
     * that the caller is not that teacher. It reads the caller from JwtUtil, so it only works
     * inside a request with a logged-in user.
     */
    private void validateCourseAndTeacher(Long courseId, Integer teacherId) {
        // 验证课程存在
        CourseDAO course = courseMapper.selectById(courseId);
        if (course == null) {
            throw new BusinessException("课程不存在，课程ID: " + courseId);
        }
        
        // 验证教师存在
        UserDAO teacher = userMapper.selectById(teacherId.longValue());
        if (teacher == null) {
            throw new BusinessException("教师不存在，教师ID: " + teacherId);
        }
        
        // 验证课程和教师的关联关系
        CourseTeacherAssignmentDAO assignment = courseTeacherAssignmentMapper.selectByCourseIdAndTeacherId(
            courseId.longValue(), teacherId.longValue());
        if (assignment == null) {
            throw new BusinessException("该教师不教授此课程，课程ID: " + courseId + ", 教师ID: " + teacherId);
        }
        
        // 验证当前用户不能给自己打分
        Long currentUserId = JwtUtil.getCurrentUserId();
        // Compares the caller's user id and the teacher id as Long values; for example, user 42
        // evaluating teacher 42 is refused.
        if (currentUserId.equals(teacherId.longValue())) {
            throw new BusinessException("不能给自己打分，教师ID: " + teacherId);
        }
    }
    
    /**
     * Uses selectByRoleId, not the course-type fallback that getEvaluationTemplate uses, so the
     * submitted id must equal whatever template selectByRoleId returns for the caller's role.
     */
    private void validateTemplate(Integer templateId, String roleKey) {
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
        if (role == null) {
            throw new BusinessException("角色不存在: " + roleKey);
        }
        
        EvaluationTemplateDAO template = evaluationTemplateMapper.selectByRoleId(role.getId());
        if (template == null) {
            throw new BusinessException("未找到角色 " + roleKey + " 对应的评教模板");
        }
        // Compared as Long, so Integer 5 from the request matches template id 5L.
        if (!template.getId().equals(templateId.longValue())) {
            throw new BusinessException("模板ID不匹配，当前角色应使用模板ID: " + template.getId());
        }
    }

    private void validateMetrics(List<MetricScore> metrics, Integer templateId) {
        List<ChildMetricDAO> templateMetrics = childMetricMapper.selectByTemplateId(templateId.longValue());
        
        // Every template metric must be scored: submitting 4 scores for a 5-metric template fails
        // even when all 4 are valid.
        if (templateMetrics.size() != metrics.size()) {
            throw new BusinessException("评分指标数量不匹配，模板要求 " + templateMetrics.size() + " 个指标，实际提交 " + metrics.size() + " 个");
        }
        
        // 验证每个指标是否在模板中，并使用模板的最高分进行校验
        for (MetricScore metricScore : metrics) {
            if (metricScore.getMetricId() == null) {
                throw new BusinessException("指标ID不能为空");
            }
            if (metricScore.getScore() == null) {
                throw new BusinessException("指标评分不能为空");
            }
            
            // A linear search of the template metrics for each submitted score; ids are compared
            // as Long.
            ChildMetricDAO templateMetric = templateMetrics.stream()
                .filter(m -> m.getId().equals(metricScore.getMetricId().longValue()))
                .findFirst()
                .orElse(null);
                
            if (templateMetric == null) {
                throw new BusinessException("指标ID " + metricScore.getMetricId() + " 不属于当前模板");
            }

            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 的最高分配置非法");
            }
            // Each score must lie between 0 and score_ratio inclusive; with score_ratio 10, scores
            // 0 and 10 pass and 11 fails.
            if (metricScore.getScore() < 0) {
                throw new BusinessException("指标 " + metricScore.getMetricId() + " 评分不能为负数");
            }
            if (metricScore.getScore() > scoreRatio) {
                throw new BusinessException("指标 " + metricScore.getMetricId() + " 评分不能超过最高分 " + scoreRatio);
            }
        }
        
        // 验证总评分是否满足硬校验：必须逐指标提供 score_ratio，缺失直接拒绝
        validateTotalScore(metrics, templateMetrics);
    }
    
    /**
     * Example: ratios 10, 20 and 30 give maxTotal 60; submitted scores 10, 20 and 25 total 55 and
     * pass. A score above its own ratio would already have failed in the per-metric loop.
     */
    private void validateTotalScore(List<MetricScore> metrics, List<ChildMetricDAO> templateMetrics) {
        int totalScore = 0;
        int maxTotal = 0;
        for (ChildMetricDAO templateMetric : templateMetrics) {
            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 的最高分配置非法");
            }
            maxTotal += scoreRatio;
        }
        for (MetricScore metricScore : metrics) {
            totalScore += metricScore.getScore();
        }
        if (totalScore > maxTotal) {
            throw new BusinessException("评教总分 " + totalScore + " 超过最高分 " + maxTotal + "，请检查评分数据");
        }
    }
    
    /**
     * 验证单选题答案
     */
    private void validateSingleChoiceAnswers(List<ChoiceSingleAnswer> answers) {
        if (answers == null || answers.isEmpty()) {
            return;
        }
        
        for (ChoiceSingleAnswer answer : answers) {
            if (answer.getQuestionId() == null) {
                throw new BusinessException("单选题的问题ID不能为空");
            }
            if (answer.getChoiceId() == null) {
                throw new BusinessException("单选题的选项ID不能为空");
            }
            
            // 验证选项ID是否存在且属于该问题
            TemplateQuestionChoiceDAO choice = templateQuestionChoiceMapper.selectById(answer.getChoiceId());
            // An id that matches no choice row is rejected before the question ownership check
            // runs.
            if (choice == null) {
                throw new BusinessException("选项ID " + answer.getChoiceId() + " 不存在");
            }
            // Rejects a choice that exists but belongs to another question, for example a choice
            // of question 9 sent under question 8.
            if (!choice.getQuestionId().equals(answer.getQuestionId())) {
                throw new BusinessException("选项ID " + answer.getChoiceId() + " 不属于问题ID " + answer.getQuestionId());
            }
            
            logger.debug("单选题验证通过 - 问题ID: {}, 选项ID: {}", answer.getQuestionId(), answer.getChoiceId());
        }
    }
    
    /**
     * 验证多选题答案
     */
    private void validateMultipleChoiceAnswers(List<ChoiceMultipleAnswer> answers) {
        if (answers == null || answers.isEmpty()) {
            return;
        }
        
        for (ChoiceMultipleAnswer answer : answers) {
            if (answer.getQuestionId() == null) {
                throw new BusinessException("多选题的问题ID不能为空");
            }
            // An empty selection is rejected, so every accepted multiple-choice answer names at
            // least one option.
            if (answer.getChoiceId() == null || answer.getChoiceId().isEmpty()) {
                throw new BusinessException("多选题必须至少选择1个选项");
            }
            
            // 验证每个选项ID是否存在且属于该问题
            for (Long choiceId : answer.getChoiceId()) {
                if (choiceId == null) {
                    throw new BusinessException("多选题的选项ID不能为空");
                }
                
                TemplateQuestionChoiceDAO choice = templateQuestionChoiceMapper.selectById(choiceId);
                if (choice == null) {
                    throw new BusinessException("选项ID " + choiceId + " 不存在");
                }
                // Every listed id must belong to the stated question; one foreign id rejects the
                // whole answer.
                if (!choice.getQuestionId().equals(answer.getQuestionId())) {
                    throw new BusinessException("选项ID " + choiceId + " 不属于问题ID " + answer.getQuestionId());
                }
            }
            
            logger.debug("多选题验证通过 - 问题ID: {}, 选项IDs: {}", answer.getQuestionId(), answer.getChoiceId());
        }
    }

    /**
     * 验证答题数据
     *
     * @param singleChoices  单选题答案列表
     * @param multipleChoices 多选题答案列表
     * @param textAnswers    文本题答案列表
     */
    private void validateAnswers(
            List<ChoiceSingleAnswer> singleChoices,
            List<ChoiceMultipleAnswer> multipleChoices,
            List<TextAnswer> textAnswers,
            List<MetricScore> metrics,
            Integer templateId) {

        // 验证单选题
        validateSingleChoiceAnswers(singleChoices);

        // 验证多选题
        validateMultipleChoiceAnswers(multipleChoices);

        // 验证文本题必填性
        if (textAnswers != null && !textAnswers.isEmpty()) {
            // The total is recomputed here without the max_score_limit cap, so condition-required
            // text checks compare against the uncapped score on this path.
            Integer totalScore = calculateTotalScore(metrics, templateId);
            for (TextAnswer textAnswer : textAnswers) {
                if (textAnswer.getQuestionId() == null) {
                    throw new BusinessException("文本题的问题ID不能为空");
                }

                validateTextAnswerRequired(textAnswer, totalScore);

                // 处理匿名字段
                if (textAnswer.getIsAnonymous() == null) {
                    // Null anonymity is set to false on the request object itself, so later steps
                    // that read the same TextAnswer see a concrete value.
                    textAnswer.setIsAnonymous(false);
                }
            }
        }

        logger.info("所有问答题验证通过 - 单选题数量: {}, 多选题数量: {}, 文本题数量: {}",
                singleChoices != null ? singleChoices.size() : 0,
                multipleChoices != null ? multipleChoices.size() : 0,
                textAnswers != null ? textAnswers.size() : 0);
    }

    /**
     * 验证文本题答案的必填性
     */
    private void validateTextAnswerRequired(TextAnswer textAnswer, Integer totalScore) {
        // A text question without a config row is treated as optional.
        TemplateQuestionTextDAO questionText = templateQuestionTextMapper.selectByQuestionId(textAnswer.getQuestionId());
        if (questionText == null) {
            return;
        }

        String requiredType = questionText.getRequiredType();
        String content = textAnswer.getContent();
        // Whitespace-only content counts as empty.
        boolean isContentEmpty = content == null || content.trim().isEmpty();

        // Any requiredType other than always_required or condition_required, including null, makes
        // the answer optional.
        if ("always_required".equals(requiredType)) {
            if (isContentEmpty) {
                throw new BusinessException("该文本题为必填题目，内容不能为空");
            }
        } else if ("condition_required".equals(requiredType)) {
            boolean isRequired = isConditionRequired(questionText, totalScore);
            if (isRequired && isContentEmpty) {
                throw new BusinessException("根据当前评分，该文本题为必填题目，内容不能为空");
            }
        }
    }

    /**
     * 判断条件必填是否应该生效（未评分时放行）
     */
    private boolean isConditionRequired(TemplateQuestionTextDAO questionText, Integer totalScore) {
        BigDecimal maxScore = questionText.getMaxScore();
        BigDecimal minScore = questionText.getMinScore();

        // A missing bound or a missing total turns the requirement off.
        if (maxScore == null || minScore == null || totalScore == null) {
            return false;
        }

        BigDecimal score = new BigDecimal(totalScore);
        // Reversed bounds describe an outside range. With max 60 and min 90, a total of 50 (below
        // 60) or 95 (at least 90) makes the text required, while 75 does not.
        if (maxScore.compareTo(minScore) < 0) {
            return score.compareTo(maxScore) < 0 || score.compareTo(minScore) >= 0;
        }

        // Normal bounds are inclusive at both ends: min 60 and max 80 require text for totals 60
        // through 80.
        return score.compareTo(minScore) >= 0 && score.compareTo(maxScore) <= 0;
    }

    /**
     * 检查课程评教状态（只检查是否重复评教）
     */
    private void checkCourseEvaluationStatus(Long courseId, Integer teacherId, Long evaluatorId) {
        // Refuses any existing school row for this course, teacher and evaluator, finished or not,
        // so a draft saved through submitStaffTextEvaluation also blocks the paths that call this.
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId.longValue(), evaluatorId);

        if (schoolRecord != null) {
            throw new BusinessException("您已经对该教师进行过评教，不能重复提交");
        }
    }

    /**
     * 检查已存在的评教记录
     */
    private void checkExistingEvaluation(Long courseId, Integer teacherId, Long evaluatorId) {
        // Same lookup and message as checkCourseEvaluationStatus; submitStaffImageEvaluation calls
        // both, one after the other.
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId.longValue(), evaluatorId);

        if (schoolRecord != null) {
            throw new BusinessException("您已经对该教师进行过评教，不能重复提交");
        }
    }

    /**
     * 检查评教类型冲突（文本评价和图片评价不能混用）
     */
    private void checkEvaluationTypeConflict(Long courseId, Integer teacherId, Long evaluatorId, boolean isImageEvaluation) {
        // With no school row there is nothing to conflict with, and the check passes.
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId.longValue(), evaluatorId);

        if (schoolRecord != null) {
            boolean hasImageEvaluation = evaluationAttachmentMapper.selectByRecordIdAndType(
                    schoolRecord.getRecordId(), "CLASSROOM_PHOTO") != null;
            // An image evaluation starts with its classroom photo, so any existing record without a
            // CLASSROOM_PHOTO attachment is treated as a text evaluation.
            boolean hasTextEvaluation = !hasImageEvaluation; // 简化：有图片就认为是图片评价，否则是文本评价

            // For an image evaluation, an existing record without a classroom photo is refused;
            // for a text evaluation, one with a photo is refused. For example,
            // submitPaperEvaluationImage on a record created without a photo fails here.
            if (isImageEvaluation && hasTextEvaluation) {
                throw new BusinessException("您已经使用文本评价，不能改为图片评价");
            }

            if (!isImageEvaluation && hasImageEvaluation) {
                throw new BusinessException("您已经使用图片评价，不能改为文本评价");
            }
        }
    }

    /**
     * 计算评教总分
     *
     * @param metrics 前端传入的指标评分数据
     * @param templateId 课程绑定的模板ID
     * @return 评教总分
     */
    private Integer calculateTotalScore(List<MetricScore> metrics, Integer templateId) {
        // Builds a map from metric id to score_ratio for the template, bounds each submitted
        // score, and sums them. Example: ratios {1: 10, 2: 20} and scores 8 and 15 give 23 against
        // a maximum of 30.
        List<ChildMetricDAO> templateMetrics = childMetricMapper.selectByTemplateId(templateId.longValue());
        int totalScore = 0;

        // 建立指标ID到多维度最高分(score_ratio)的映射，用于校验
        Map<Long, Integer> ratioMap = new HashMap<>();
        // A template metric without a ratio, or with a negative one, fails the request before any
        // submitted score is read.
        for (ChildMetricDAO templateMetric : templateMetrics) {
            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException("模板指标 " + templateMetric.getId()
                        + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 的最高分配置非法");
            }
            ratioMap.put(templateMetric.getId(), scoreRatio);
        }

        // 校验前端提交的指标评分数据
        for (MetricScore metricScore : metrics) {
            if (metricScore.getMetricId() == null || metricScore.getScore() == null) {
                throw new BusinessException("指标评分数据不完整");
            }

            // Ids are widened to Long to match the map keys; a submitted id that is not a template
            // metric fails here.
            Integer scoreRatio = ratioMap.get(metricScore.getMetricId().longValue());
            if (scoreRatio == null) {
                throw new BusinessException("指标ID " + metricScore.getMetricId()
                        + " 缺少最高分配置（score_ratio），请求被拒绝");
            }

            // 验证评分范围：分数必须 >= 0 且 <= 最高分
            if (metricScore.getScore() < 0) {
                throw new BusinessException("指标 " + metricScore.getMetricId() + " 评分不能为负数");
            }

            if (metricScore.getScore() > scoreRatio) {
                throw new BusinessException("指标 " + metricScore.getMetricId() + " 评分不能超过最高分 " + scoreRatio);
            }

            totalScore += metricScore.getScore();
        }

        // 校验总分不能超过所有指标最高分总和
        int maxTotal = ratioMap.values().stream().filter(Objects::nonNull).mapToInt(Integer::intValue).sum();
        // The null filter above drops nothing, because null ratios already threw, so maxTotal is
        // simply the sum of all ratios.
        if (totalScore > maxTotal) {
            throw new BusinessException("评教总分 " + totalScore + " 超过最高分 " + maxTotal + "，请检查评分数据");
        }

        return totalScore;
    }

    /**
     * 计算总分（多维度上限版）
     */
    private double calculateTotalScoreWithRatio(List<EvaluationAnswerDAO> answers, Long templateId) {
        // The variant used by the staff paths that parse scores from JSON. Those callers do not
        // run validateMetrics, so the checks here are the only ones on parsed answers: each id
        // must be a template metric, and each score must lie between 0 and its score_ratio.
        List<ChildMetricDAO> templateMetrics = childMetricMapper.selectByTemplateId(templateId);
        Map<Long, Integer> ratioMap = new HashMap<>();
        for (ChildMetricDAO templateMetric : templateMetrics) {
            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException("模板指标 " + templateMetric.getId()
                        + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 的最高分配置非法");
            }
            ratioMap.put(templateMetric.getId(), scoreRatio);
        }

        double totalScore = 0;
        int maxTotal = ratioMap.values().stream().filter(Objects::nonNull).mapToInt(Integer::intValue).sum();

        for (EvaluationAnswerDAO answer : answers) {
            // parseMetricsJson leaves metricId or score null when the JSON lacks them; such rows
            // are rejected here.
            if (answer.getMetricId() == null || answer.getScore() == null) {
                throw new BusinessException("指标评分数据不完整");
            }

            Integer scoreRatio = ratioMap.get(answer.getMetricId());
            if (scoreRatio == null) {
                throw new BusinessException("指标ID " + answer.getMetricId()
                        + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("指标ID " + answer.getMetricId() + " 的最高分配置非法");
            }

            // 验证评分范围：分数必须 >= 0 且 <= 最高分
            if (answer.getScore() < 0) {
                throw new BusinessException("指标 " + answer.getMetricId() + " 评分不能为负数");
            }

            if (answer.getScore() > scoreRatio) {
                throw new BusinessException("指标 " + answer.getMetricId() + " 评分不能超过最高分 " + scoreRatio);
            }

            // Scores are Integers, so the double total always holds a whole number despite its
            // type.
            totalScore += answer.getScore();
            logger.debug("指标ID: {}, 评分: {}, 最高分: {}, 当前总分: {}",
                    answer.getMetricId(), answer.getScore(), scoreRatio, totalScore);
        }

        // 校验总分不能超过所有指标最高分总和
        if (totalScore > maxTotal) {
            throw new BusinessException("评教总分 " + totalScore + " 超过最高分 " + maxTotal + "，请检查评分数据");
        }

        logger.info("计算总分完成 - 模板ID: {}, 总分: {}", templateId, totalScore);
        return totalScore;
    }

    /**
     * 应用max_score_limit限制（仅当基本信息多选题未全选时生效）
     * 只有基本信息多选题会读取max_score_limit，当存在未全选的基本信息多选题时，取它们的max_score_limit的最小值作为当次评教的分数上限
     */
    private Integer applyMaxScoreLimitIfNeeded(Integer templateId, List<ChoiceMultipleAnswer> answersChoiceMultiple, Integer totalScore) {
        // A null template or total returns the total unchanged, without querying questions.
        if (templateId == null || totalScore == null) {
            return totalScore;
        }

        // 1. 查询模板下的所有基本信息多选题（is_basic=1且question_type='MULTIPLE_CHOICE'且max_score_limit不为null）
        List<TemplateQuestionDAO> allQuestions = templateQuestionMapper.selectByTemplateId(templateId.longValue());
        // Only basic multiple-choice questions with a non-null max_score_limit can cap the score;
        // every other question is ignored.
        List<TemplateQuestionDAO> basicMultipleChoiceQuestions = allQuestions.stream()
                .filter(q -> q.getIsBasic() != null && q.getIsBasic() == 1
                        && "MULTIPLE_CHOICE".equals(q.getQuestionType())
                        && q.getMaxScoreLimit() != null)
                .collect(Collectors.toList());

        // 如果没有符合条件的基本信息多选题，返回原总分
        if (basicMultipleChoiceQuestions.isEmpty()) {
            return totalScore;
        }

        // 2. 构建questionId -> 用户已选choiceId的映射
        Map<Long, Set<Long>> userAnswerMap = new HashMap<>();
        if (answersChoiceMultiple != null && !answersChoiceMultiple.isEmpty()) {
            for (ChoiceMultipleAnswer answer : answersChoiceMultiple) {
                if (answer.getQuestionId() != null && answer.getChoiceId() != null && !answer.getChoiceId().isEmpty()) {
                    // A repeated questionId keeps the last answer; repeated choice ids within one
                    // answer collapse in the set.
                    userAnswerMap.put(answer.getQuestionId(), new HashSet<>(answer.getChoiceId()));
                }
            }
        }

        // 3. 判断每道基本信息多选题是否全选，收集未全选题的max_score_limit
        Integer minMaxScoreLimit = null;
        for (TemplateQuestionDAO question : basicMultipleChoiceQuestions) {
            // 获取题目的全部选项ID
            List<TemplateQuestionChoiceDAO> allChoices = templateQuestionChoiceMapper.selectByQuestionId(question.getId());
            // A question with no choice rows cannot be judged fully selected or not, so it never
            // caps the score.
            if (allChoices == null || allChoices.isEmpty()) {
                // 如果没有选项，跳过此题
                continue;
            }
            Set<Long> allChoiceIds = allChoices.stream().map(TemplateQuestionChoiceDAO::getId).collect(Collectors.toSet());

            // 获取用户已选的选项ID
            Set<Long> selectedChoiceIds = userAnswerMap.getOrDefault(question.getId(), new HashSet<>());

            // 判断是否全选：selectedChoiceIds == allChoiceIds
            boolean isAllSelected = allChoiceIds.equals(selectedChoiceIds);

            // Full selection means the two sets are equal: options {1,2,3} with selection {1,2}
            // are not all selected and apply the cap, while {1,2,3} does not.
            if (!isAllSelected) {
                // 未全选：收集max_score_limit
                Integer maxScoreLimit = question.getMaxScoreLimit();
                if (maxScoreLimit != null) {
                    // Keeps the smallest limit over all partly answered questions.
                    if (minMaxScoreLimit == null || maxScoreLimit < minMaxScoreLimit) {
                        minMaxScoreLimit = maxScoreLimit;
                    }
                    logger.debug("基本信息多选题未全选 - 问题ID: {}, 问题名称: {}, max_score_limit: {}, 已选: {}, 全部: {}",
                            question.getId(), question.getQuestionName(), maxScoreLimit,
                            selectedChoiceIds.size(), allChoiceIds.size());
                }
            } else {
                // 已全选：该题不参与max_score_limit限制
                logger.debug("基本信息多选题已全选 - 问题ID: {}, 问题名称: {}", question.getId(), question.getQuestionName());
            }
        }

        // 4. 如果存在未全选题，取max_score_limit的最小值作为上限；否则全选不触发限制
        if (minMaxScoreLimit != null) {
            // The cap can only lower the score: with limits 70 and 60 on two partly answered
            // questions and a total of 85 the result is 60, while a total of 50 stays 50.
            Integer finalScore = Math.min(minMaxScoreLimit, totalScore);
            logger.info("应用max_score_limit限制 - 模板ID: {}, 原总分: {}, max_score_limit: {}, 最终得分: {}",
                    templateId, totalScore, minMaxScoreLimit, finalScore);
            return finalScore;
        } else {
            logger.debug("所有基本信息多选题已全选，不应用max_score_limit限制 - 模板ID: {}, 总分: {}", templateId, totalScore);
            return totalScore;
        }
    }

    /**
     * 应用max_score_limit限制（仅当基本信息多选题未全选时生效）- double重载版本
     */
    private double applyMaxScoreLimitIfNeeded(Integer templateId, List<ChoiceMultipleAnswer> answersChoiceMultiple, double totalScore) {
        // Math.round rounds half up before capping, so 84.5 becomes 85, then 80.0 under a limit of
        // 80. The callers' totals are already whole numbers, so the rounding leaves them
        // unchanged.
        Integer totalScoreInt = (int) Math.round(totalScore);
        Integer limitedScore = applyMaxScoreLimitIfNeeded(templateId, answersChoiceMultiple, totalScoreInt);
        return limitedScore.doubleValue();
    }
    
    /**
     * 构建评价信息响应
     */
    private EvaluationInfoResponseVO buildEvaluationInfoResponse(
            EvaluationRecordDAO record,
            List<EvaluationAnswerDAO> answers,
            List<ParentMetricDAO> parentMetrics,
            List<ChildMetricDAO> childMetrics,
            Integer enrollments,
            String roleKey,
            String teacherName,
            String collegeName,
            String courseName,
            String className,
            Integer listenWeek,
            Integer listenDayofweek,
            Integer startSession,
            Integer endSession,
            String location) {
        // 构建评价结果映射
        Map<Long, Integer> answerMap = answers.stream()
                .collect(Collectors.toMap(EvaluationAnswerDAO::getMetricId, EvaluationAnswerDAO::getScore));
        
        // 构建评价指标
        List<EvaluationInfoResponseVO.EvaluationMetric> metrics = new ArrayList<>();
        // Categories keep the order in which the mapper returned parentMetrics; only the children
        // of each category are explicitly sorted by orderIndex.
        for (ParentMetricDAO parentMetric : parentMetrics) {
            List<ChildMetricDAO> childMetricsForParent = childMetrics.stream()
                    .filter(child -> child.getParentMetricId().equals(parentMetric.getId()))
                    .sorted(Comparator.comparing(ChildMetricDAO::getOrderIndex))
                    .collect(Collectors.toList());
            
            List<EvaluationInfoResponseVO.EvaluationMetricDetail> metricDetails = 
                    new ArrayList<>();
            
            for (ChildMetricDAO childMetric : childMetricsForParent) {
                // A metric with no saved answer, as on a photo-only record, is shown with score 0
                // rather than left out.
                Integer score = answerMap.get(childMetric.getId());
                if (score == null) {
                    score = 0;
                }
                
                EvaluationInfoResponseVO.EvaluationMetricDetail detail = 
                        EvaluationInfoResponseVO.EvaluationMetricDetail.builder()
                        .metricId(childMetric.getId())
                        .metricName(childMetric.getMetricName())
                        .metricText(childMetric.getMetricText())
                        .score(score)
                        .scoreRatio(childMetric.getScoreRatio())
                        .build();
                
                metricDetails.add(detail);
            }
            
            EvaluationInfoResponseVO.EvaluationMetric metric = 
                    EvaluationInfoResponseVO.EvaluationMetric.builder()
                    .evaluationName(parentMetric.getEvaluationName())
                    .evaluationMetrics(metricDetails)
                    .build();
            
            metrics.add(metric);
        }
        
        // Non-scored questions are loaded from the record's own template, not from the caller's
        // current role.
        List<EvaluationInfoResponseVO.Question> questions = loadQuestions(record.getId(), record.getTemplateId());
        
        // Upper-casing lets role keys that differ only in case match the branches below; any other
        // role, including null, gets every field.
        String templateRole = roleKey != null ? roleKey.toUpperCase() : null;
        int attendance = record.getAttendance();
        
        // isTextHidden is always false in this view, whatever the template's own flag says.
        EvaluationInfoResponseVO.EvaluationInfoResponseVOBuilder builder = EvaluationInfoResponseVO.builder()
                .attendance(attendance)
                .enrollments(enrollments)
                .isTextHidden(false)
                .metrics(metrics)
                .questions(questions);
        
        // 根据角色设置字段
        if ("ENTERPRISE".equals(templateRole)) {
            // 企业用户：只返回评分详情和评论详情，课程相关信息全部为null
            builder.teacherName(null)
                   .collegeName(null)
                   .courseName(null)
                   .className(null)
                   .listenWeek(null)
                   .listenDayofweek(null)
                   .startSession(null)
                   .endSession(null)
                   .location(null);
        } else if ("STUDENT".equals(templateRole)) {
            // 学生用户：返回教师、学院、课程、班级，但听课相关字段为null（学生不需要听课信息）
            builder.teacherName(teacherName)
                   .collegeName(collegeName)
                   .courseName(courseName)
                   .className(className)
                   .listenWeek(null)  // 学生不需要听课相关字段
                   .listenDayofweek(null)
                   .startSession(null)
                   .endSession(null)
                   .location(null);
        } else {
            // 管理员或其他角色：正常返回所有字段
            builder.teacherName(teacherName)
                   .collegeName(collegeName)
                   .courseName(courseName)
                   .className(className)
                   .listenWeek(listenWeek)
                   .listenDayofweek(listenDayofweek)
                   .startSession(startSession)
                   .endSession(endSession)
                   .location(location);
        }
        
        return builder.build();
    }
    
    /**
     * 加载非计分问题列表
     */
    private List<EvaluationInfoResponseVO.Question> loadQuestions(Long recordId, Long templateId) {
        List<EvaluationInfoResponseVO.Question> result = new ArrayList<>();
        
        // Any failure is logged and the questions built so far are returned, so a broken answer
        // row yields a partial list instead of an error.
        try {
            // 获取模板的所有问题
            List<TemplateQuestionDAO> templateQuestions = 
                templateQuestionMapper.selectByTemplateId(templateId);
            
            if (templateQuestions == null || templateQuestions.isEmpty()) {
                return result;
            }
            
            // 获取该评教记录的所有选项答案
            List<EvaluationAnswerChoiceDAO> choiceAnswers = 
                evaluationAnswerChoiceMapper.selectByRecordId(recordId);
            
            // 构建问题ID到选中选项ID列表的映射
            Map<Long, List<Long>> selectedChoicesByQuestion = new HashMap<>();
            // Choice answers hold only a choice id, so each one is looked up to find its question;
            // a choice deleted from the template is skipped.
            for (EvaluationAnswerChoiceDAO choiceAnswer : choiceAnswers) {
                // 获取选项对应的问题ID
                TemplateQuestionChoiceDAO choice = 
                    templateQuestionChoiceMapper.selectById(choiceAnswer.getChoiceId());
                if (choice != null) {
                    selectedChoicesByQuestion
                        .computeIfAbsent(choice.getQuestionId(), k -> new ArrayList<>())
                        .add(choice.getId());
                }
            }
            
            // 获取文本答案
            List<EvaluationAnswerTextDAO> textAnswers = 
                evaluationAnswerTextMapper.selectByRecordId(recordId);
            // When a record has two text answers for one question, the first one returned wins.
            Map<Long, EvaluationAnswerTextDAO> textAnswerMap = textAnswers.stream()
                .collect(Collectors.toMap(EvaluationAnswerTextDAO::getQuestionId, a -> a, (a, b) -> a));
            
            // 构建问题列表
            for (TemplateQuestionDAO question : templateQuestions) {
                EvaluationInfoResponseVO.Question.QuestionBuilder questionBuilder = 
                    EvaluationInfoResponseVO.Question.builder()
                    .questionId(question.getId())
                    .questionName(question.getQuestionName())
                    .questionText(question.getQuestionText())
                    .questionType(question.getQuestionType());
                
                // Every template question appears, answered or not; an unanswered choice question
                // gets an empty selection list alongside its options.
                if ("SINGLE_CHOICE".equals(question.getQuestionType()) || 
                    "MULTIPLE_CHOICE".equals(question.getQuestionType())) {
                    // 选择题：返回该问题的所有选项，用户选择的选项标记
                    List<TemplateQuestionChoiceDAO> allChoices = 
                        templateQuestionChoiceMapper.selectByQuestionId(question.getId());
                    
                    List<EvaluationInfoResponseVO.ChoiceOption> options = allChoices.stream()
                        .map(choice -> EvaluationInfoResponseVO.ChoiceOption.builder()
                            .choiceId(choice.getId())
                            .choiceName(choice.getChoiceName())
                            .build())
                        .collect(Collectors.toList());
                    
                    List<Long> selectedChoiceIds = 
                        selectedChoicesByQuestion.getOrDefault(question.getId(), new ArrayList<>());
                    
                    EvaluationInfoResponseVO.AnswersChoice answersChoice = 
                        EvaluationInfoResponseVO.AnswersChoice.builder()
                        .choiceId(selectedChoiceIds)
                        .options(options)
                        .build();
                    
                    questionBuilder.answersChoice(answersChoice);
                } else if ("TEXT_ANSWER".equals(question.getQuestionType())) {
                    // 文字题：返回用户答案
                    EvaluationAnswerTextDAO textAnswer = textAnswerMap.get(question.getId());
                    // An unanswered text question is returned without an answersText object.
                    if (textAnswer != null) {
                        EvaluationInfoResponseVO.AnswersText answersText = 
                            EvaluationInfoResponseVO.AnswersText.builder()
                            .content(textAnswer.getAnswerContent())
                            .isAnonymous(textAnswer.getIsAnonymous() != null && textAnswer.getIsAnonymous() == 1)
                            .build();
                        
                        questionBuilder.answersText(answersText);
                    }
                }
                
                result.add(questionBuilder.build());
            }
            
        } catch (Exception e) {
            logger.error("加载非计分问题失败", e);
        }
        
        return result;
    }
    
    /**
     * 计算周次：基于开学日期计算周次
     * @param lessonDate 听课日期
     * @param semesterStartDate 学期开学日期
     * @return 周次（从1开始），如果日期早于开学日期则返回null
     */
    private Integer calculateWeekNumber(LocalDate lessonDate, LocalDate semesterStartDate) {
        try {
            if (lessonDate == null || semesterStartDate == null) {
                return null;
            }
            
            // 如果听课日期早于开学日期，返回null
            if (lessonDate.isBefore(semesterStartDate)) {
                // Dates before the semester start have no week, so null is returned rather than 0
                // or a negative week.
                return null;
            }
            
            // 计算听课日期与开学日期之间的天数差
            long daysBetween = ChronoUnit.DAYS.between(semesterStartDate, lessonDate);
            
            // 计算周次：第一周为days 0-6，第二周为days 7-13，以此类推
            int weekNum = (int) Math.ceil((daysBetween + 1) / 7.0);
            
            // Example: 0 days after the start is week ceil(1/7) = 1, 6 days is still week 1, and 7
            // days is week ceil(8/7) = 2.
            return weekNum > 0 ? weekNum : null;
        } catch (Exception e) {
            logger.error("计算周次失败", e);
            return null;
        }
    }
    
    /**
     * 加载非计分问题答案列表
     */
    private List<QuestionAnswerDetail> loadQuestionAnswers(Long recordId) {
        // Builds a flat answer list for one record: choice answers grouped by question first, then
        // one entry per text answer. Failures are logged and the partial list is returned.
        List<QuestionAnswerDetail> result = new ArrayList<>();
        
        try {
            // 获取该评教记录的所有选项答案
            List<EvaluationAnswerChoiceDAO> choiceAnswers = 
                evaluationAnswerChoiceMapper.selectByRecordId(recordId);
            
            // 构建问题ID到选中选项ID列表的映射
            Map<Long, List<Long>> choicesByQuestion = new HashMap<>();
            for (EvaluationAnswerChoiceDAO choiceAnswer : choiceAnswers) {
                TemplateQuestionChoiceDAO choice = 
                    templateQuestionChoiceMapper.selectById(choiceAnswer.getChoiceId());
                if (choice != null) {
                    choicesByQuestion
                        .computeIfAbsent(choice.getQuestionId(), k -> new ArrayList<>())
                        .add(choice.getId());
                }
            }
            
            // 构建选择题答案
            for (Map.Entry<Long, List<Long>> entry : choicesByQuestion.entrySet()) {
                // Entries come from a HashMap, so choice questions appear in no fixed order.
                Long questionId = entry.getKey();
                List<Long> selectedChoiceIds = entry.getValue();
                
                // 获取问题信息
                TemplateQuestionDAO question = templateQuestionMapper.selectById(questionId);
                if (question != null) {
                    // 获取选中的选项详情
                    List<QuestionAnswerDetail.SelectedChoice> selectedChoices = new ArrayList<>();
                    for (Long choiceId : selectedChoiceIds) {
                        // Each selected choice is fetched a second time here to read its name.
                        TemplateQuestionChoiceDAO choice = templateQuestionChoiceMapper.selectById(choiceId);
                        if (choice != null) {
                            selectedChoices.add(QuestionAnswerDetail.SelectedChoice.builder()
                                .choiceId(choice.getId())
                                .choiceName(choice.getChoiceName())
                                .build());
                        }
                    }
                    
                    result.add(QuestionAnswerDetail.builder()
                        .questionId(questionId)
                        .questionName(question.getQuestionName())
                        .questionType(question.getQuestionType())
                        .selectedChoices(selectedChoices)
                        .build());
                }
            }
            
            // 获取文本答案
            List<EvaluationAnswerTextDAO> textAnswers = 
                evaluationAnswerTextMapper.selectByRecordId(recordId);
            for (EvaluationAnswerTextDAO textAnswer : textAnswers) {
                TemplateQuestionDAO question = templateQuestionMapper.selectById(textAnswer.getQuestionId());
                // Text answers whose question no longer exists are skipped, like choice questions
                // above.
                if (question != null) {
                    result.add(QuestionAnswerDetail.builder()
                        .questionId(textAnswer.getQuestionId())
                        .questionName(question.getQuestionName())
                        .questionType(question.getQuestionType())
                        .textAnswer(textAnswer.getAnswerContent())
                        .isAnonymous(textAnswer.getIsAnonymous() != null && textAnswer.getIsAnonymous() == 1)
                        .build());
                }
            }
            
        } catch (Exception e) {
            logger.error("加载非计分问题答案失败", e);
        }
        
        return result;
    }

    /**
     * Staff submission of scores plus a mandatory classroom photo and optional paper-form photos.
     * After validation the classroom photo is uploaded before any insert, so it can be deleted if
     * the answer rows fail; then the record, school row, answers and attachments are saved and the
     * summary is updated. The annotation has no rollbackFor, so by Spring's default only unchecked
     * exceptions and errors roll it back.
     */
    @Override
    @Transactional
    public void submitStaffImageEvaluation(Long courseId, Integer teacherId, Integer templateId, String comment, Boolean isAnonymous, String metricsJson, MultipartFile imageClass, MultipartFile[] imageEvaluations) {

        if (courseId == null || teacherId == null || templateId == null) {
            throw new BusinessException("课程ID、教师ID和模板ID不能为空");
        }
        
        if (imageClass == null || imageClass.isEmpty()) {
            throw new BusinessException("课堂现场照片不能为空");
        }
        
        // metricsJson must be non-blank; it is parsed only after the course, time and template
        // checks below.
        if (metricsJson == null || metricsJson.trim().isEmpty()) {
            throw new BusinessException("评分数据不能为空");
        }

        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }
        
        String userRole = JwtUtil.getCurrentUserRole();
        if (userRole == null) {
            throw new BusinessException("用户角色信息无效");
        }
        
        validateCourseAndTeacher(courseId, teacherId);
        
        checkEvaluationTimeExpired(courseId);

        validateTemplate(templateId, userRole);
        
        // metricsJson is a JSON array of MetricScore objects read by fastjson; malformed JSON
        // becomes a generic format error.
        List<MetricScore> metrics;
        try {
            metrics = JSON.parseArray(metricsJson, MetricScore.class);
        } catch (Exception e) {
            throw new BusinessException("评分数据格式错误");
        }
        
        validateMetrics(metrics, templateId);

        checkExistingEvaluation(courseId, teacherId, currentUserId);

        checkEvaluationTypeConflict(courseId, teacherId, currentUserId, false);

        checkCourseEvaluationStatus(courseId, teacherId, currentUserId);

        // Unlike submitEvaluationTable, this path applies no max_score_limit cap to the total.
        Integer totalScore = calculateTotalScore(metrics, templateId);
        
        ImageUploadResult classroomUploadResult;
        try {
            logger.info("开始上传课堂现场照片 - 课程ID: {}, 教师ID: {}", courseId, teacherId);
            // uploadSingleImage uses its id argument only in a debug log, so passing courseId does
            // not affect the generated object name.
            classroomUploadResult = uploadSingleImage(imageClass, courseId, "classroom");
            logger.info("课堂现场照片上传成功 - objectName: {}", classroomUploadResult.getUrl());
        } catch (Exception e) {
            throw new BusinessException("课堂现场照片上传失败: " + e.getMessage());
        }

        EvaluationRecordDAO evaluationRecord = new EvaluationRecordDAO();
        evaluationRecord.setTemplateId(templateId.longValue());
        evaluationRecord.setRoleKey(userRole);
        evaluationRecord.setTotalScore(new BigDecimal(totalScore));
        evaluationRecord.setAttendance(0);
        evaluationRecord.setCreateBy(currentUserId);
        evaluationRecord.setUpdateBy(currentUserId);
        evaluationRecord.setCreateTime(LocalDateTime.now());
        evaluationRecord.setUpdateTime(LocalDateTime.now());

        try {
            int result = evaluationRecordMapper.insert(evaluationRecord);
            if (result <= 0) {
                throw new BusinessException("保存评教记录失败");
            }
        } catch (Exception e) {
            // Database errors are sorted by message text: a duplicate key becomes the
            // already-evaluated error, a lock timeout becomes a retry-later message, and anything
            // else is logged and rethrown.
            if (e.getMessage().contains("Duplicate entry")) {
                throw new BusinessException("您已经对该教师进行过评教，不能重复提交");
            }
            if (e.getMessage().contains("Lock wait timeout exceeded")) {
                throw new BusinessException("系统繁忙，请稍后重试");
            }
            logger.error("保存评教记录失败", e);
            throw e;
        }
        
        boolean isTeacher = false;
        boolean isPartSchoolSupervisor = false;
        boolean isFullSchoolSupervisor = false;
        boolean isLeader = false;

        // The flags come from the bearer token's role key plus the caller's role scopes. Any
        // failure leaves all four flags false instead of aborting the submission.
        try {
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
            if (requestAttributes instanceof ServletRequestAttributes) {
                HttpServletRequest httpRequest = ((ServletRequestAttributes) requestAttributes).getRequest();

                String authHeader = httpRequest.getHeader("Authorization");
                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                    String token = authHeader.substring(7);

                    String templateRoleKey = jwtUtil.getRoleKeyFromToken(token);
                    if (templateRoleKey != null) {
                        List<UserRoleScopeDAO> userRoleScopes = userRoleScopeMapper.selectByUserId(currentUserId);
                        Set<String> userRoleKeys = userRoleScopes.stream()
                                .map(UserRoleScopeDAO::getRoleKey)
                                .collect(Collectors.toSet());

                        // Precedence is leader, then supervisor, then teacher: a user with both a
                        // LEADER-prefixed scope and a supervisor scope is flagged only as leader.
                        if (userRoleKeys.stream().anyMatch(k -> k.startsWith("LEADER")) || "LEADER".equals(templateRoleKey)) {
                            isLeader = true;
                        } else if (userRoleKeys.stream().anyMatch(k -> k.contains("SUPERVISOR")) || "SUPERVISOR".equals(templateRoleKey)) {
                            // A supervisor flag is set only for a scope whose role's parent is the
                            // SUPERVISOR role and whose key is exactly PART_SCHOOL_SUPERVISOR or
                            // FULL_SCHOOL_SUPERVISOR; both flags can be true at once.
                            RoleDAO supervisorTemplateRole = roleMapper.selectByRoleKey("SUPERVISOR");
                            if (supervisorTemplateRole != null && supervisorTemplateRole.getId() != null) {
                                for (UserRoleScopeDAO scope : userRoleScopes) {
                                    if (scope.getRoleKey() != null) {
                                        RoleDAO role = roleMapper.selectByRoleKey(scope.getRoleKey());
                                        if (role != null && role.getParentId() != null &&
                                                supervisorTemplateRole.getId().equals(role.getParentId())) {

                                            if ("PART_SCHOOL_SUPERVISOR".equals(scope.getRoleKey())) {
                                                isPartSchoolSupervisor = true;
                                            } else if ("FULL_SCHOOL_SUPERVISOR".equals(scope.getRoleKey())) {
                                                isFullSchoolSupervisor = true;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if ("TEACHER".equals(templateRoleKey)) {
                            // isTeacher depends only on the token's role key, not on the user's
                            // scopes.
                            isTeacher = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("从JWT令牌获取角色失败: {}", e.getMessage());
        }

        logger.info("用户角色标识 - isTeacher: {}, isPartSchoolSupervisor: {}, isFullSchoolSupervisor: {}",
                isTeacher, isPartSchoolSupervisor, isFullSchoolSupervisor);

        EvaluationRecordSchoolDAO schoolRecord = new EvaluationRecordSchoolDAO();
        schoolRecord.setRecordId(evaluationRecord.getId());
        schoolRecord.setEvaluatorId(currentUserId);
        schoolRecord.setCourseId(courseId);
        schoolRecord.setEvaluatedTeacherId(teacherId.longValue());
        schoolRecord.setScheduleId(null);
        schoolRecord.setIsFinished(1);
        schoolRecord.setIsTeacher(isTeacher);
        schoolRecord.setIsLeader(isLeader);
        schoolRecord.setIsPartSchoolSupervisor(isPartSchoolSupervisor);
        schoolRecord.setIsFullSchoolSupervisor(isFullSchoolSupervisor);
        schoolRecord.setCreateBy(currentUserId);
        schoolRecord.setUpdateBy(currentUserId);
        schoolRecord.setCreateTime(LocalDateTime.now());
        schoolRecord.setUpdateTime(LocalDateTime.now());

        int schoolResult = evaluationRecordSchoolMapper.insert(schoolRecord);
        if (schoolResult <= 0) {
            throw new BusinessException("保存校内评教记录失败");
        }
        
        try {
            for (MetricScore metricScore : metrics) {
                EvaluationAnswerDAO answer = new EvaluationAnswerDAO();
                answer.setRecordId(evaluationRecord.getId());
                answer.setMetricId(metricScore.getMetricId().longValue());
                answer.setScore(metricScore.getScore());
                
                int insertedRows = evaluationAnswerMapper.insert(answer);
                if (insertedRows <= 0) {
                    throw new BusinessException("保存评教答案失败");
                }
            }
        } catch (Exception e) {
            // If an answer insert fails, the uploaded classroom object is removed from the bucket
            // before rethrowing; a failed delete is logged and does not replace the original
            // error.
            try {
                // minioClient cannot be null here, because uploadSingleImage already refused a
                // null client.
                minioClient.removeObject(RemoveObjectArgs.builder()
                        .bucket("evaluation")
                        .object(classroomUploadResult.getUrl())
                        .build());
                logger.info("已删除课堂现场照片: {}", classroomUploadResult.getUrl());
            } catch (Exception deleteException) {
                logger.error("删除课堂现场照片失败", deleteException);
            }
            throw e;
        }
        
        EvaluationAttachmentDAO classroomAttachment = new EvaluationAttachmentDAO();
        classroomAttachment.setRecordId(evaluationRecord.getId());
        classroomAttachment.setUploaderId(currentUserId);
        classroomAttachment.setAttachmentType("CLASSROOM_PHOTO");
        classroomAttachment.setFileName(classroomUploadResult.getFileName());
        // objectName takes the result's url half, which for uploadSingleImage holds the same
        // generated name as fileName.
        classroomAttachment.setObjectName(classroomUploadResult.getUrl());
        classroomAttachment.setUploadTime(LocalDateTime.now());
        if (evaluationAttachmentMapper.insert(classroomAttachment) <= 0) {
            throw new BusinessException("保存图片附件失败");
        }

        if (imageEvaluations != null && imageEvaluations.length > 0) {
            logger.info("开始上传纸质评教图片，共 {} 张", imageEvaluations.length);
            
            for (int i = 0; i < imageEvaluations.length; i++) {
                MultipartFile imageEvaluation = imageEvaluations[i];
                // Paper photos are best effort: an upload or insert failure for one image is
                // logged and the loop moves on, so the evaluation can be saved with fewer photos
                // than were sent.
                if (imageEvaluation != null && !imageEvaluation.isEmpty()) {
                    try {
                        logger.debug("开始上传纸质评教图片 {}/{} - 课程ID: {}, 教师ID: {}", i + 1, imageEvaluations.length, courseId, teacherId);
                        // The real record id is known by now, although uploadSingleImage again
                        // uses it only for logging.
                        ImageUploadResult evaluationUploadResult = uploadSingleImage(imageEvaluation, evaluationRecord.getId(), "evaluation");
                        logger.debug("纸质评教图片上传成功 - objectName: {}", evaluationUploadResult.getUrl());
                        
                        EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
                        attachment.setRecordId(evaluationRecord.getId());
                        attachment.setUploaderId(currentUserId);
                        attachment.setAttachmentType("PAPER_EVALUATION");
                        attachment.setFileName(evaluationUploadResult.getFileName());
                        attachment.setObjectName(evaluationUploadResult.getUrl());
                        attachment.setUploadTime(LocalDateTime.now());
                        
                        int insertedRows = evaluationAttachmentMapper.insert(attachment);
                        if (insertedRows <= 0) {
                            throw new BusinessException("保存图片附件失败");
                        }
                        logger.debug("纸质评教图片 {} 上传成功", i + 1);
                    } catch (Exception e) {
                        logger.error("纸质评教图片 {} 上传失败", i + 1, e);
                        // 继续处理其他图片，不中断整个流程
                    }
                }
            }
        } else {
            logger.debug("未提供纸质评教图片，仅上传课堂现场照片");
        }
        
        // Read again from the JWT, the same source as userRole above.
        String currentUserRole = JwtUtil.getCurrentUserRole();

        BigDecimal score = new BigDecimal(totalScore);
        
        // updateCourseEvaluationSummary catches its own failures, so the evaluation is kept even
        // if the summary is not updated.
        updateCourseEvaluationSummary(courseId, teacherId.longValue(), currentUserRole, score);
        
        logger.info("员工图片评价提交完成 - 用户ID: " + currentUserId + ", 课程ID: " + courseId + ", 教师ID: " + teacherId + ", 总分: " + totalScore);
    }
    
    /**
     * Expects a data-URL style string: a header, one comma, then base64 data. The extension is
     * guessed from the header and defaults to jpg, the object gets a random UUID name in the
     * evaluation bucket, and a GET URL presigned for seven days is returned.
     */
    private String uploadImage(String base64Image, Long recordId) {
        try {
            if (minioClient == null) {
                throw new BusinessException("MinIO服务不可用，无法上传文件");
            }
            
            String[] parts = base64Image.split(",");
            // Exactly one comma is required, so a bare base64 payload with no header is rejected.
            if (parts.length != 2) {
                throw new BusinessException("图片格式不正确");
            }
            
            String header = parts[0];
            String data = parts[1];
            
            String extension = "jpg";
            // Substring tests in the order png, gif, webp; a header matching none of them keeps
            // jpg.
            if (header.contains("png")) {
                extension = "png";
            } else if (header.contains("gif")) {
                extension = "gif";
            } else if (header.contains("webp")) {
                extension = "webp";
            }
            
            // Invalid base64 throws IllegalArgumentException, which the catch reports as an upload
            // failure.
            byte[] imageBytes = Base64.getDecoder().decode(data);
            String fileName = UUID.randomUUID().toString() + "." + extension;
            String objectName = fileName;
            
            // The size is known up front; -1 leaves the part size to the MinIO client.
            minioClient.putObject(
                PutObjectArgs.builder()
                    .bucket("evaluation")
                    .object(objectName)
                    .stream(new ByteArrayInputStream(imageBytes), imageBytes.length, -1)
                    .contentType("image/" + extension)
                    .build()
            );
            
            // 7 * 24 * 60 * 60 = 604800 seconds. The link stops working after that, while the
            // object itself stays in the bucket.
            String presignedUrl = minioClient.getPresignedObjectUrl(
                GetPresignedObjectUrlArgs.builder()
                    .method(Method.GET)
                    .bucket("evaluation")
                    .object(objectName)
                    .expiry(7 * 24 * 60 * 60)
                    .build()
            );
            
            return presignedUrl;
        } catch (Exception e) {
            // Every failure, including the BusinessExceptions thrown above, is rewrapped with an
            // upload-failed prefix.
            throw new BusinessException("文件上传失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * Same steps as uploadImage, but it returns both the generated object name and the presigned
     * URL, so the caller can store the name and return the link.
     */
    private ImageUploadResult uploadImageWithFileName(String base64Image, Long recordId) {
        try {
            if (minioClient == null) {
                throw new BusinessException("MinIO服务不可用，无法上传文件");
            }
            
            String[] parts = base64Image.split(",");
            if (parts.length != 2) {
                throw new BusinessException("图片格式不正确");
            }
            
            String header = parts[0];
            String data = parts[1];
            
            String extension = "jpg";
            if (header.contains("png")) {
                extension = "png";
            } else if (header.contains("gif")) {
                extension = "gif";
            } else if (header.contains("webp")) {
                extension = "webp";
            }
            
            byte[] imageBytes = Base64.getDecoder().decode(data);
            String fileName = UUID.randomUUID().toString() + "." + extension;
            String objectName = fileName;
            
            minioClient.putObject(
                PutObjectArgs.builder()
                    .bucket("evaluation")
                    .object(objectName)
                    .stream(new ByteArrayInputStream(imageBytes), imageBytes.length, -1)
                    .contentType("image/" + extension)
                    .build()
            );
            
            String presignedUrl = minioClient.getPresignedObjectUrl(
                GetPresignedObjectUrlArgs.builder()
                    .method(Method.GET)
                    .bucket("evaluation")
                    .object(objectName)
                    .expiry(7 * 24 * 60 * 60)
                    .build()
            );
            
            // fileName holds the bare object name; url holds the presigned link.
            return new ImageUploadResult(fileName, presignedUrl);
        } catch (Exception e) {
            throw new BusinessException("文件上传失败: " + e.getMessage(), e);
        }
    }

    /**
     * 上传单个MultipartFile对象（带文件名）
     * @param file MultipartFile对象
     * @param recordId 评教记录ID
     * @return 上传结果（包含文件名和对象名）
     */
    private ImageUploadResult uploadMultipartFileWithFileName(MultipartFile file, Long recordId) {
        // Reads the whole file into memory with getBytes, uploads it under a UUID name, and
        // returns the object name in both halves of the result; no URL is generated.
        try {
            if (minioClient == null) {
                throw new BusinessException("MinIO服务不可用，无法上传文件");
            }
            
            // 保存原始文件信息，用于确定扩展名
            String originalFilename = file.getOriginalFilename();
            String contentType = file.getContentType();
            
            // 从MultipartFile获取字节数组，用于确定文件大小
            byte[] fileBytes = file.getBytes();
            
            // 生成文件扩展名
            String extension = "jpg";
            // The declared content type wins over the file name; only when it is absent is the
            // extension taken from the name, so scan.PNG gives png.
            if (contentType != null) {
                if (contentType.contains("png")) {
                    extension = "png";
                } else if (contentType.contains("gif")) {
                    extension = "gif";
                } else if (contentType.contains("webp")) {
                    extension = "webp";
                } else if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                    extension = "jpg";
                }
            } else if (originalFilename != null) {
                int lastDotIndex = originalFilename.lastIndexOf('.');
                // lastDotIndex > 0 ignores names with no dot and names whose only dot comes first,
                // such as .hidden; those keep jpg.
                if (lastDotIndex > 0) {
                    extension = originalFilename.substring(lastDotIndex + 1).toLowerCase();
                }
            }
            
            // 生成文件名：使用UUID作为文件名
            String fileName = java.util.UUID.randomUUID().toString() + "." + extension;
            String objectName = fileName;
            
            // 使用InputStream方式上传文件
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket("evaluation")
                            .object(objectName)
                            .stream(new ByteArrayInputStream(fileBytes), fileBytes.length, -1)
                            .contentType("image/" + extension)
                            .build()
            );
            
            // 返回文件名和对象名（用于生成URL）
            // 注意：objectName 应该是存储在 MinIO 中的对象路径
            return new ImageUploadResult(fileName, objectName);
            
        } catch (Exception e) {
            // Every failure, including the null-client BusinessException, is wrapped again with an
            // upload-failed prefix.
            throw new BusinessException("文件上传失败: " + e.getMessage(), e);
        }
    }

    /**
     * 多图片上传（支持回滚）
     * @param images 图片文件数组
     * @param recordId 评教记录ID
     * @param uploadPath 上传路径
     * @return 上传结果列表
     */
    private List<ImageUploadResult> uploadMultipleImagesWithRollback(org.springframework.web.multipart.MultipartFile[] images, Long recordId, String uploadPath) {
        // Results are collected as uploads succeed, so if any upload throws, every object already
        // stored by this call is removed before the error is rethrown.
        List<ImageUploadResult> uploadedResults = new ArrayList<>();
        
        try {
            // 上传每个图片，跳过空图片
            for (int i = 0; i < images.length; i++) {
                org.springframework.web.multipart.MultipartFile image = images[i];
                // Null and empty entries are skipped, so the result list can be shorter than the
                // input array.
                if (image != null && !image.isEmpty()) {
                    ImageUploadResult result = uploadSingleImage(image, recordId, uploadPath);
                    uploadedResults.add(result);
                }
            }
            
            return uploadedResults;
            
        } catch (Exception e) {
            // 回滚已上传的图片
            rollbackUploadedImages(uploadedResults);
            throw new BusinessException("图片上传失败，已回滚所有图片: " + e.getMessage(), e);
        }
    }

    /**
     * 上传单个图片（使用InputStream方式）
     * @param file 图片文件
     * @param recordId 评教记录ID
     * @param uploadPath 上传路径
     * @return 上传结果
     */
    private ImageUploadResult uploadSingleImage(org.springframework.web.multipart.MultipartFile file, Long recordId, String uploadPath) {
        // Streams the file straight from getInputStream instead of buffering it, using getSize()
        // as the object length. recordId and uploadPath appear only in the debug log.
        try {
            logger.debug("开始上传图片 - recordId: {}, uploadPath: {}", recordId, uploadPath);
            logger.debug("MinIO客户端状态: {}", minioClient != null ? "已初始化" : "未初始化");
            
            if (minioClient == null) {
                logger.error("MinIO客户端为null，无法上传文件");
                throw new BusinessException("MinIO服务不可用，无法上传文件");
            }
            
            String originalFilename = file.getOriginalFilename();
            
            // 获取文件内容类型，用于确定扩展名
            String contentType = file.getContentType();
            String extension = "jpg";
            // The same extension rules as the other upload helpers; here the extension only shapes
            // the object name, because the stored content type is the file's own.
            if (contentType != null) {
                if (contentType.contains("png")) {
                    extension = "png";
                } else if (contentType.contains("gif")) {
                    extension = "gif";
                } else if (contentType.contains("webp")) {
                    extension = "webp";
                } else if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                    extension = "jpg";
                }
            } else if (originalFilename != null) {
                int lastDotIndex = originalFilename.lastIndexOf('.');
                if (lastDotIndex > 0) {
                    extension = originalFilename.substring(lastDotIndex + 1).toLowerCase();
                }
            }
            
            // 生成文件名：使用UUID作为文件名
            String fileName = java.util.UUID.randomUUID().toString() + "." + extension;
            // The object name is just the UUID plus the extension; uploadPath does not become a
            // folder prefix.
            String objectName = fileName;
            
            // 直接使用InputStream上传
            try (InputStream inputStream = file.getInputStream()) {
                // try-with-resources closes the input stream even when the upload throws.
                minioClient.putObject(
                        PutObjectArgs.builder()
                                .bucket("evaluation")
                                .object(objectName)
                                .stream(inputStream, file.getSize(), -1)
                                .contentType(file.getContentType())
                                .build()
                );
            }
            
            // Both fields carry the same object name; rollbackUploadedImages and the submit paths
            // read it through getUrl.
            return new ImageUploadResult(fileName, objectName);
        } catch (Exception e) {
            throw new BusinessException("单张图片上传失败: " + e.getMessage(), e);
        }
    }

    /**
     * 回滚已上传的图片
     * @param uploadedResults 已上传的图片结果列表
     */
    private void rollbackUploadedImages(List<ImageUploadResult> uploadedResults) {
        // Each removal is attempted on its own, so one failing delete does not stop the rest;
        // errors are only logged.
        for (ImageUploadResult result : uploadedResults) {
            try {
                minioClient.removeObject(
                        RemoveObjectArgs.builder()
                                .bucket("evaluation")
                                .object(result.getUrl())
                                .build()
                );
                logger.info("回滚删除图片成功: {}", result.getUrl());
            } catch (Exception e) {
                logger.error("回滚删除图片失败: {}, 错误: {}", result.getUrl(), e.getMessage());
            }
        }
    }

    /**
     * 上传评教图片并保存附件记录（失败时回滚）
     * @param images 图片文件数组
     * @param recordId 评教记录ID
     * @param currentUserId 当前用户ID
     */
    private void uploadEvaluationImagesWithRollback(org.springframework.web.multipart.MultipartFile[] images, Long recordId, Long currentUserId) {
        // Uploads every file first and inserts attachment rows only after all uploads succeed. On
        // any failure it removes the uploaded objects, tries to delete the attachment rows built
        // so far, and rethrows.
        List<ImageUploadResult> uploadedResults = new ArrayList<>();
        List<EvaluationAttachmentDAO> attachments = new ArrayList<>();
        
        try {
            // 上传每个图片，跳过空图片
            for (int i = 0; i < images.length; i++) {
                org.springframework.web.multipart.MultipartFile image = images[i];
                if (image != null && !image.isEmpty()) {
                    // Each upload's object name goes into the row's objectName and its generated
                    // file name into fileName, the same value for this helper.
                    ImageUploadResult result = uploadSingleImage(image, recordId, "evaluation");
                    uploadedResults.add(result);
                    
                    // 创建附件记录（但还没保存到数据库）
                    EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
                    attachment.setRecordId(recordId);
                    attachment.setUploaderId(currentUserId);
                    attachment.setAttachmentType("PAPER_EVALUATION");
                    attachment.setFileName(result.getFileName());
                    attachment.setObjectName(result.getUrl());
                    attachment.setUploadTime(LocalDateTime.now());
                    attachments.add(attachment);
                }
            }
            
            // 所有图片上传成功，现在批量保存附件记录到数据库
            for (EvaluationAttachmentDAO attachment : attachments) {
                int insertResult = evaluationAttachmentMapper.insert(attachment);
                if (insertResult <= 0) {
                    throw new BusinessException("保存评教图片记录失败");
                }
            }
            
            logger.info("批量评教图片上传成功 - 记录ID: {}, 图片数量: {}", recordId, uploadedResults.size());
            
        } catch (Exception e) {
            // 回滚已上传的图片
            rollbackUploadedImages(uploadedResults);
            
            // 回滚已创建的数据库记录
            for (EvaluationAttachmentDAO attachment : attachments) {
                // Each row delete is attempted on its own and a failure is only logged, so cleanup
                // continues with the next row.
                try {
                    evaluationAttachmentMapper.deleteById(attachment.getId());
                } catch (Exception ex) {
                    logger.error("删除评教图片记录失败", ex);
                }
            }
            
            throw new BusinessException("批量评教图片上传失败，已回滚所有图片: " + e.getMessage(), e);
        }
    }

    /**
     * 上传MultipartFile对象
     * @param file MultipartFile对象
     * @param recordId 评教记录ID
     * @return 预签名URL，上传失败时抛出BusinessException
     */
    private String uploadMultipartFile(org.springframework.web.multipart.MultipartFile file, Long recordId) {
        // Buffers the file, uploads it under a UUID name, keeps the client's content type when
        // present, and returns a seven-day presigned GET URL rather than the object name.
        try {
            if (minioClient == null) {
                throw new BusinessException("MinIO服务不可用，无法上传文件");
            }
            
            // 保存原始文件信息，用于确定扩展名
            String originalFilename = file.getOriginalFilename();
            
            // 获取文件内容类型，用于确定扩展名
            String contentType = file.getContentType();
            
            // 从MultipartFile获取字节数组
            byte[] fileBytes = file.getBytes();
            
            // 生成文件扩展名
            String extension = "jpg";
            // The same extension rules as the other multipart helpers: content type first, then
            // the file name's suffix, and jpg as the default.
            if (contentType != null) {
                if (contentType.contains("png")) {
                    extension = "png";
                } else if (contentType.contains("gif")) {
                    extension = "gif";
                } else if (contentType.contains("webp")) {
                    extension = "webp";
                } else if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                    extension = "jpg";
                }
            } else if (originalFilename != null) {
                int lastDotIndex = originalFilename.lastIndexOf('.');
                if (lastDotIndex > 0) {
                    extension = originalFilename.substring(lastDotIndex + 1).toLowerCase();
                }
            }
            
            // 生成文件名：使用UUID作为文件名
            String fileName = java.util.UUID.randomUUID().toString() + "." + extension;
            String objectName = fileName;
            
            // 从字节数组创建新的InputStream上传文件
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket("evaluation")
                            .object(objectName)
                            .stream(new java.io.ByteArrayInputStream(fileBytes), fileBytes.length, -1)
                            .contentType(contentType != null ? contentType : "image/" + extension)
                            .build()
            );
            
            // 返回预签名URL（有效期7天）
            String presignedUrl = minioClient.getPresignedObjectUrl(
                    GetPresignedObjectUrlArgs.builder()
                            .method(Method.GET)
                            .bucket("evaluation")
                            .object(objectName)
                            .expiry(7 * 24 * 60 * 60)
                            .build()
            );
            
            return presignedUrl;
        } catch (Exception e) {
            throw new BusinessException("文件上传失败: " + e.getMessage(), e);
        }
    }

    /**
     * 保存附件记录（已存在时跳过）
     * @param recordId 评教记录ID
     * @param uploaderId 上传人ID
     * @param objectName 对象存储路径
     * @param fileName 原始文件名
     */
    private void saveOrUpdateAttachment(Long recordId, Long uploaderId, String objectName, String fileName) {
        // 检查是否已存在相同类型的附件记录
        EvaluationAttachmentDAO existingAttachment = evaluationAttachmentMapper.selectByRecordIdAndType(
                recordId, "CLASSROOM_PHOTO"
        );
        
        // Despite the method name, an existing CLASSROOM_PHOTO row is left untouched; only a
        // missing one is inserted.
        if (existingAttachment != null) {
            // 如果已存在，直接跳过保存，不更新
            logger.debug("评教图片附件记录已存在，跳过保存 - 记录ID: {}", recordId);
        } else {
            // 创建附件记录
            EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
            attachment.setRecordId(recordId);
            attachment.setUploaderId(uploaderId);
            attachment.setAttachmentType("CLASSROOM_PHOTO");
            attachment.setFileName(fileName);
            attachment.setObjectName(objectName);
            attachment.setUploadTime(LocalDateTime.now());
            
            // The insert result is checked, so a zero row count fails the caller's transaction.
            int insertedRows = evaluationAttachmentMapper.insert(attachment);
            if (insertedRows <= 0) {
                throw new BusinessException("保存附件记录失败");
            }
            logger.info("附件记录创建成功: recordId={}, uploaderId={}, attachmentId={}, fileName={}, objectName={}", 
                    recordId, uploaderId, insertedRows, fileName, objectName);
        }
    }

    /**
     * 从URL或对象名称中提取文件名
     * @param url URL或对象名称
     * @return 文件名（限制在200字符以内）
     */
    private String extractFileNameFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "unknown.jpg";
        }
        
        // Takes the text after the last slash; for example, a/b/c.jpg gives c.jpg.
        String[] parts = url.split("/");
        if (parts.length > 0) {
            String fileName = parts[parts.length - 1];
            // 限制文件名长度在200字符以内，保留扩展名
            if (fileName.length() > 200) {
                String extension = "";
                int lastDotIndex = fileName.lastIndexOf(".");
                if (lastDotIndex > 0) {
                    extension = fileName.substring(lastDotIndex);
                }
                // Keeps the extension when shortening: a 250-character name ending in .jpeg
                // becomes its first 195 characters plus .jpeg, 200 characters in all.
                fileName = fileName.substring(0, 200 - extension.length()) + extension;
            }
            return fileName;
        }
        // Reached for input made only of slashes, such as ///, where split drops the trailing
        // empty strings and returns an empty array.
        return "unknown.jpg";
    }

    /**
     * 判断角色是否应该显示排课（教师、督导、领导）
     */
    private boolean isRoleWithScheduledCourses(String userRole) {
        // Exact matches on three template keys; child roles such as PART_SCHOOL_SUPERVISOR return
        // false.
        return "TEACHER".equals(userRole) || "SUPERVISOR".equals(userRole) || "LEADER".equals(userRole);
    }
    

    /**
     * 更新课程评教汇总数据（MySQL）
     */
    private synchronized void updateCourseEvaluationSummary(Long courseId, Long teacherId, String roleKey, BigDecimal score) {
        // synchronized serialises calls on this bean within one JVM; other application instances
        // and other writers of the summary table are not covered by it. Any failure, including the
        // RuntimeException from updateEvaluationSummaryToDatabase, is logged here and not
        // rethrown.
        try {
            // 获取课程信息
            CourseDAO course = courseMapper.selectById(courseId);
            if (course == null) {
                logger.warn("课程不存在，跳过汇总数据更新 - 课程ID: {}", courseId);
                return;
            }
            
            // 获取学期ID
            Long semesterId = course.getSemesterId();
            // Courses without a semester are skipped, the same guard submitEvaluationTable applies
            // before its direct call.
            if (semesterId == null) {
                logger.warn("课程没有关联学期ID，跳过汇总数据更新 - 课程ID: {}", courseId);
                return;
            }
            
            logger.debug("从课程获取学期ID: {}", semesterId);
            
            // 更新MySQL中的评教汇总数据
            updateEvaluationSummaryToDatabase(courseId, teacherId, roleKey, score);
            logger.info("已更新MySQL中的评教汇总数据 - 课程ID: {}, 教师ID: {}, 学期ID: {}", 
                courseId, teacherId, semesterId);
            
        } catch (Exception e) {
            logger.error("更新课程评教汇总数据失败", e);
        }
    }


    /**
     * 根据授权范围获取评教列表
     */
    public List<EvaluationItem> getEvaluationListByScope(String semester, List<Long> accessibleCollegeIds) {
        // Delegates to getEvaluationList for the semester and the JWT caller; exceptions are
        // logged with the semester and rethrown.
        try {
            logger.info("getEvaluationListByScope开始 - 学期: {}, 权限范围: {}", semester, accessibleCollegeIds);
            
            // 获取所有评教记录
            List<EvaluationItem> evaluations = getEvaluationList(semester);
            logger.info("getEvaluationList返回 - 数量: {}", evaluations != null ? evaluations.size() : 0);
            
            // 如果没有权限限制，返回所有评教
            if (accessibleCollegeIds == null || accessibleCollegeIds.isEmpty()) {
                logger.info("无权限限制，返回所有评教 - 数量: {}", evaluations.size());
                return evaluations;
            }
            
            // 根据权限过滤评教（这里可以根据评教者或被评教者的学院过滤）
            List<EvaluationItem> filtered = evaluations.stream()
                    .filter(evaluation -> {
                        // 可以根据评教者、被评教者或课程等条件进行过滤
                        // 这里暂时返回所有评教，具体过滤逻辑可以根据业务需求调整
                        return true;
                    })
                    .collect(java.util.stream.Collectors.toList());
            
            logger.info("权限过滤后 - 数量: {}", filtered.size());
            return filtered;
        } catch (Exception e) {
            logger.error("getEvaluationListByScope失败 - 学期: {}", semester, e);
            throw e;
        }
    }

    /**
     * 获取用户评教任务信息（需要评教的次数和已完成评教的数量）
     */
    @Override
    public cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO getEvaluationTasks(Long userId) {
        // Unlike the JWT-driven methods, this one takes the user id as a parameter, so any user's
        // counts can be read.
        logger.info("获取用户评教任务信息: userId={}", userId);
        
        // 查询用户角色
        List<cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO> userRoles = userRoleMapper.selectByUserId(userId);
        // A user with no role rows gets zero tasks and zero completed, without further queries.
        if (userRoles.isEmpty()) {
            return cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO.builder()
                .userEvaluationTasks(0)
                .evaluationNum(0)
                .build();
        }
        
        // 获取最大的 evaluationTasks 值（多个角色时取最大值）
        int totalTasks = 0;
        for (cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO userRole : userRoles) {
            cn.edu.talnelia.cs.evaluation.dao.RoleDAO role = roleMapper.selectById(userRole.getRoleId());
            if (role != null && role.getEvaluationTasks() != null) {
                // The quota is the largest evaluationTasks among the user's roles, not their sum:
                // roles with 4 and 6 tasks give 6.
                totalTasks = Math.max(totalTasks, role.getEvaluationTasks());
            }
        }
        
        // 查询已完成评教数量（从评教记录中统计）
        int completedEvaluations = 0;
        // Counts finished school rows whose record's roleKey equals one of the user's current role
        // keys. Drafts, with isFinished 0 or null, and records made under a role the user no
        // longer holds are not counted.
        List<EvaluationRecordSchoolDAO> schoolRecords = evaluationRecordSchoolMapper.selectByEvaluatorId(userId);
        for (EvaluationRecordSchoolDAO schoolRecord : schoolRecords) {
            if (schoolRecord.getIsFinished() != null && schoolRecord.getIsFinished() == 1) {
                // 检查该评教记录是否属于当前用户的角色
                EvaluationRecordDAO record = evaluationRecordMapper.selectById(schoolRecord.getRecordId());
                if (record != null) {
                    for (cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO userRole : userRoles) {
                        // Roles are loaded again for every record, so n finished records and r
                        // roles cost up to n times r role queries.
                        cn.edu.talnelia.cs.evaluation.dao.RoleDAO role = roleMapper.selectById(userRole.getRoleId());
                        if (role != null && role.getRoleKey().equals(record.getRoleKey())) {
                            completedEvaluations++;
                            // break stops at the first matching role, so each record is counted at
                            // most once.
                            break;
                        }
                    }
                }
            }
        }
        
        logger.info("用户评教任务统计: userId={}, 总任务量={}, 已完成={}", 
            userId, totalTasks, completedEvaluations);
        
        return cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO.builder()
            .userEvaluationTasks(totalTasks)
            .evaluationNum(completedEvaluations)
            .build();
    }

    /**
     * Saves one staff evaluation of a teacher for a lesson, either as a draft (isSubmit false) or
     * as a final submission. The existing record for this course, teacher and evaluator decides
     * the path: a draft is deleted and replaced by a new record, and a finished one blocks the
     * request. Database writes roll back on any exception; objects put into MinIO are not part of
     * that transaction, and the old draft's objects are removed only after it commits.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitStaffTextEvaluation(Integer lessonId, String teacherCode,
                                         Integer templateId,
                                         String metrics,
                                         Integer attendance,
                                         String answersChoiceSingle,
                                         String answersChoiceMultiple,
                                         String answersText,
                                         MultipartFile[] imageClasses,
                                         MultipartFile[] imageEvaluations,
                                         Boolean isSubmit) {
        // 如果 isSubmit 为 null，默认为提交
        if (isSubmit == null) {
            // A missing flag means a final submission, so older clients that never send isSubmit
            // keep submitting.
            isSubmit = true;
        }

        logger.info("处理教职工提交评教表: lessonId={}, teacherCode={}, templateId={}, isSubmit={}",
                   lessonId, teacherCode, templateId, isSubmit);

        // 根据lessonId获取courseId
        // 需要在权限校验之前获取，以便进行权限校验
        LessonDAO lesson = lessonMapper.selectById(lessonId.longValue());
        if (lesson == null) {
            throw new BusinessException("课次不存在");
        }
        // The course comes from the lesson, so the lesson id decides which course is evaluated.
        Long courseId = lesson.getCourseId().longValue();

        // 根据teacherCode查找teacherId
        UserDAO teacher = userMapper.selectByUsername(teacherCode);
        if (teacher == null) {
            throw new BusinessException("教师不存在");
        }
        Integer teacherId = teacher.getId().intValue();

        logger.info("转换后参数: courseId={}, teacherId={}", courseId, teacherId);
        logger.info("接收到的问答题参数 - 单选: {}, 多选: {}, 文本: {}",
                   answersChoiceSingle != null ? "有数据" : "null",
                   answersChoiceMultiple != null ? "有数据" : "null",
                   answersText != null ? "有数据" : "null");

        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }

        // 在权限校验之前，先检查是否是讲授该课程的教师，不允许给自己教授的课程评教
        CourseTeacherAssignmentDAO teacherAssignment = courseTeacherAssignmentMapper.selectByCourseIdAndTeacherId(courseId, currentUserId);
        // Teaching the course blocks the evaluation, and this runs before any permission or time
        // check.
        if (teacherAssignment != null) {
            throw new BusinessException("不允许给自己教授的课程评教");
        }

        // Everything below sits in one try: BusinessExceptions pass through, any other exception
        // is wrapped in a RuntimeException, and both roll the transaction back.
        try {
            // 1. 检查上传照片权限
            boolean hasUploadPermission = permissionCheckService.canUploadImage(currentUserId);
            // Paper-form photos need upload permission; classroom photos do not.
            if (imageEvaluations != null && imageEvaluations.length > 0 && !hasUploadPermission) {
                throw new BusinessException("您没有上传听课本照片的权限");
            }
            // 检查照片数量限制
            if (imageClasses != null && imageClasses.length > 3) {
                throw new BusinessException("课堂照片数量不能超过3张");
            }
            if (imageEvaluations != null && imageEvaluations.length > 3) {
                throw new BusinessException("听课本照片数量不能超过3张");
            }

            // 2. 检查是否已存在评教记录
            EvaluationRecordSchoolDAO existingSchoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId.longValue(), currentUserId);
            
            // 判断是否有暂存记录
            boolean hasDraftRecord = false;
            if (existingSchoolRecord != null) {
                Integer isFinished = existingSchoolRecord.getIsFinished();
                // A null isFinished counts as a draft, the same rule the replacement step below
                // uses.
                if (isFinished == null || isFinished == 0) {
                    hasDraftRecord = true;
                }
            }
            
            // 3. 根据操作类型和权限检查不同的时间限制
            if (!isSubmit) {
                // Time rules: continuing an existing draft only requires that the semester end has
                // not passed. A first save, or a first submit without NO_TIME_LIMIT, must fall
                // within the lesson's own start and end. A first submit with NO_TIME_LIMIT is
                // allowed any time from lesson start until the semester's last day ends.
                if (hasDraftRecord) {
                    // 有暂存记录，只检查评教结束时间
                    checkEvaluationEndTime(courseId);
                } else {
                    // 首次暂存，按正常评教时间限制
                    checkEvaluationTimeByLesson(lessonId);
                }
            } else {
                // 提交操作：需要检查课程状态和评教时间
                if (hasDraftRecord) {
                    // 有暂存记录，只检查评教结束时间
                    checkEvaluationEndTime(courseId);
                } else {
                    // 没有暂存记录，按当前角色是否有不限时间权限应用不同的时间限制规则
                    String currentRoleKey = CurrentRoleUtil.getCurrentRealRoleKey(roleMapper, userRoleScopeMapper);
                    // The key comes from CurrentRoleUtil, not JwtUtil.getCurrentUserRole, so it
                    // can differ from the roleKey later stored on the record.
                    if (currentRoleKey == null) {
                        throw new BusinessException("无法获取当前用户角色信息");
                    }
                    
                    // 查询角色ID
                    RoleDAO currentRole = roleMapper.selectByRoleKey(currentRoleKey);
                    if (currentRole == null) {
                        throw new BusinessException("角色不存在: " + currentRoleKey);
                    }
                    
                    // 检查是否有EVALUATION:NO_TIME_LIMIT权限
                    boolean hasTimeLimitPermission = rolePermissionMapper.hasPermission(currentRole.getId(), "EVALUATION:NO_TIME_LIMIT");
                    
                    if (hasTimeLimitPermission) {
                        // 有EVALUATION:NO_TIME_LIMIT权限：
                        // 课次开始后即可评教，但仍需检查评教结束时间
                        checkLessonStarted(lessonId);
                        checkEvaluationEndTime(courseId);
                    } else {
                        // 其他角色：按正常评教时间限制
                        checkEvaluationTimeByLesson(lessonId);
                    }
                }
            }

            // 4. 检查必须上传课堂照片（如果系统配置要求）- 仅在提交时检查
            if (isSubmit) {
                // The photo requirement applies only to submissions; a draft may be saved without
                // a classroom photo.
                String configValue = systemConfigMapper.getConfigValue("required.image.classroom");
                boolean isImageClassroomRequired = false;
                if (configValue != null && "true".equalsIgnoreCase(configValue.trim())) {
                    isImageClassroomRequired = true;
                }
                if (isImageClassroomRequired) {
                    boolean hasImageClass = false;
                    // An array that holds only empty files counts as no photo.
                    if (imageClasses != null && imageClasses.length > 0) {
                        for (MultipartFile imageClass : imageClasses) {
                            if (imageClass != null && !imageClass.isEmpty()) {
                                hasImageClass = true;
                                break;
                            }
                        }
                    }
                    if (!hasImageClass) {
                        throw new BusinessException("必须上传课堂现场照片");
                    }
                }
            }

            // 5. 检查匿名评价权限
            boolean hasAnonymousPermission = permissionCheckService.canSubmitAnonymous(currentUserId);
            if (answersText != null && !answersText.trim().isEmpty()) {
                try {
                    List<TextAnswer> textAnswers = JSON.parseArray(answersText, TextAnswer.class);
                    if (textAnswers != null) {
                        for (TextAnswer textAnswer : textAnswers) {
                            if (textAnswer.getIsAnonymous() != null && textAnswer.getIsAnonymous() && !hasAnonymousPermission) {
                                throw new BusinessException("您没有匿名评价权限，无法提交匿名评价");
                            }
                        }
                    }
                } catch (BusinessException e) {
                    // The permission error is rethrown, but a parse failure here is only logged;
                    // the same JSON is parsed again when the answers are saved, and a failure
                    // there aborts the request.
                    throw e;
                } catch (Exception e) {
                    logger.warn("解析文本题答案失败，跳过匿名权限检查: {}", e.getMessage());
                }
            }

            // 6. 解析评分指标JSON (metrics)
            List<EvaluationAnswerDAO> answers = parseMetricsJson(metrics);

            // 7. 上传课堂现场照片到MinIO（如果有）
            List<String> classImagePaths = new ArrayList<>();
            // Each non-empty file is uploaded now, before any database write, and its object name
            // is kept in order for the attachment rows built later.
            if (imageClasses != null) {
                for (MultipartFile imageClass : imageClasses) {
                    if (imageClass != null && !imageClass.isEmpty()) {
                        String classImagePath = uploadFileToMinIO(imageClass);
                        classImagePaths.add(classImagePath);
                        logger.info("上传课堂照片成功: {}", classImagePath);
                    }
                }
            }

            // 8. 上传听课本照片到MinIO（如果有）
            List<String> evaluationImagePaths = new ArrayList<>();
            if (imageEvaluations != null) {
                for (MultipartFile imageEvaluation : imageEvaluations) {
                    if (imageEvaluation != null && !imageEvaluation.isEmpty()) {
                        String evaluationImagePath = uploadFileToMinIO(imageEvaluation);
                        evaluationImagePaths.add(evaluationImagePath);
                        logger.info("上传听课本照片成功: {}", evaluationImagePath);
                    }
                }
            }

            // 9. 如果存在暂存记录（is_finished=0），先删除旧记录
            // 如果已提交（is_finished=1），则不允许再次提交
            Long oldRecordId = null;
            if (existingSchoolRecord != null) {
                Integer isFinished = existingSchoolRecord.getIsFinished();
                // A finished record is refused here; for a draft, its record id is kept so the
                // draft can be replaced below.
                if (isFinished != null && isFinished == 1) {
                    // 已提交，不允许再次提交
                    throw new BusinessException("您已提交过该课程的评教记录，请勿重复提交");
                }
                if (isFinished == null || isFinished == 0) {
                    // 暂存记录，准备删除
                    oldRecordId = existingSchoolRecord.getRecordId();
                    logger.info("发现暂存记录，准备删除旧记录并创建新记录: oldRecordId={}", oldRecordId);
                }
            }
            
            // 如果存在旧记录，先删除（包括关联数据）
            if (oldRecordId != null) {
                try {
                    // 9.1 删除 MinIO 存储中的附件文件
                    List<EvaluationAttachmentDAO> attachments = evaluationAttachmentMapper.selectByRecordId(oldRecordId);
                    // The old draft's objects are listed now but removed only in afterCommit, so a
                    // rollback leaves them in place alongside the restored draft rows.
                    if (attachments != null && !attachments.isEmpty() && minioClient != null) {
                        // 事务提交后再删除文件
                        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                            @Override
                            public void afterCommit() {
                                // Each object is deleted on its own; one failure is logged and the
                                // rest are still attempted.
                                for (EvaluationAttachmentDAO attachment : attachments) {
                                    try {
                                        String objectName = attachment.getObjectName();
                                        if (objectName != null && !objectName.trim().isEmpty()) {
                                            minioClient.removeObject(
                                                RemoveObjectArgs.builder()
                                                    .bucket("evaluation")
                                                    .object(objectName)
                                                    .build()
                                            );
                                            logger.info("删除 MinIO 文件成功: {}", objectName);
                                        }
                                    } catch (Exception e) {
                                        logger.error("删除 MinIO 文件失败: {}", attachment.getObjectName(), e);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure to list the attachments only skips file cleanup; the database rows
                    // are still deleted below.
                    logger.error("查询附件列表失败，跳过 MinIO 文件删除: recordId={}", oldRecordId, e);
                }
                
                // 9.2 删除数据库记录
                try {
                    // Rows that refer to the old record are removed before the evaluation record
                    // itself, which is deleted last.
                    evaluationAnswerMapper.deleteByRecordId(oldRecordId);
                    logger.info("删除旧的计分答案记录: recordId={}", oldRecordId);
                    
                    evaluationAnswerChoiceMapper.deleteByRecordId(oldRecordId);
                    logger.info("删除旧的选择题答案记录: recordId={}", oldRecordId);
                    
                    evaluationAnswerTextMapper.deleteByRecordId(oldRecordId);
                    logger.info("删除旧的文本题答案记录: recordId={}", oldRecordId);
                    
                    evaluationAttachmentMapper.deleteByRecordId(oldRecordId);
                    logger.info("删除旧的附件记录: recordId={}", oldRecordId);
                    
                    evaluationRecordSchoolMapper.deleteByRecordId(oldRecordId);
                    logger.info("删除旧的 evaluation_record_school 记录: recordId={}", oldRecordId);
                    
                    evaluationRecordMapper.deleteById(oldRecordId);
                    logger.info("删除旧的 evaluation_record 记录: recordId={}", oldRecordId);
                } catch (Exception e) {
                    logger.error("删除旧记录失败: recordId={}", oldRecordId, e);
                    throw new BusinessException("删除旧评教记录失败: " + e.getMessage(), e);
                }
            }

            // 10. 按模板权重计算总分
            double totalScore = calculateTotalScoreWithRatio(answers, templateId.longValue());
            
            // 10.1 解析多选题答案（如果有），用于总分上限检查
            List<ChoiceMultipleAnswer> multipleChoices = null;
            // If parsing fails, multipleChoices stays null, so no cap is applied and, because the
            // same list is reused when saving, no multiple-choice rows are stored.
            if (answersChoiceMultiple != null && !answersChoiceMultiple.trim().isEmpty()) {
                try {
                    multipleChoices = JSON.parseArray(answersChoiceMultiple, ChoiceMultipleAnswer.class);
                    logger.info("解析多选题答案成功，数量: {}", multipleChoices != null ? multipleChoices.size() : 0);
                } catch (Exception e) {
                    logger.warn("解析多选题答案失败，跳过max_score_limit限制检查: {}", e.getMessage());
                }
            }
            
            // 10.2 按多选题的max_score_limit选项限制总分上限
            totalScore = applyMaxScoreLimitIfNeeded(templateId, multipleChoices, totalScore);

            // 6. 创建评教记录
            EvaluationRecordDAO record = new EvaluationRecordDAO();
            record.setTemplateId(templateId.longValue());
            // roleKey comes from JwtUtil, not from the CurrentRoleUtil key used for the time
            // check.
            record.setRoleKey(JwtUtil.getCurrentUserRole()); // 使用当前用户的角色
            // The total is a whole-number double, such as 87.0, so new BigDecimal stores exactly
            // 87.
            record.setTotalScore(new BigDecimal(totalScore));
            // attendance is stored as given and may be null, while submitEvaluationTable and
            // submitStaffImageEvaluationNew default it to 0.
            record.setAttendance(attendance);
            record.setCreateBy(currentUserId);
            record.setUpdateBy(currentUserId);
            record.setCreateTime(LocalDateTime.now());
            record.setUpdateTime(LocalDateTime.now());

            evaluationRecordMapper.insert(record);
            Long recordId = record.getId();

            logger.info("创建新评教记录: recordId={}, 总分={}", recordId, totalScore);

            // 7. 检查听课预约记录并更新record_id
            CourseObservationScheduleDAO observationSchedule = courseObservationScheduleMapper.selectByCourseIdAndObserverUserId(courseId, currentUserId);
            Long scheduleId = null;
            // The booking is matched by course and observer, not by lesson, and receives the new
            // record id; cancelListenLecture later refuses bookings that carry one.
            if (observationSchedule != null) {
                // 记录scheduleId用于后续插入evaluation_record_school表
                scheduleId = observationSchedule.getId();
                // 更新record_id
                observationSchedule.setRecordId(recordId);
                observationSchedule.setUpdateBy(currentUserId);
                observationSchedule.setUpdateTime(LocalDateTime.now());
                courseObservationScheduleMapper.updateById(observationSchedule);
                logger.info("更新听课预约记录 - scheduleId: {}, recordId: {}", scheduleId, recordId);
            } else {
                logger.info("未找到听课预约记录 - courseId: {}, observerUserId: {}", courseId, currentUserId);
            }

            // 8. 从JWT令牌获取用户角色关系
            boolean isTeacher = false;
            boolean isPartSchoolSupervisor = false;
            boolean isFullSchoolSupervisor = false;
            boolean isLeader = false;

            // The same flag rules as submitStaffImageEvaluation: leader before supervisor before
            // teacher, and any failure leaves all flags false.
            try {
                RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
                if (requestAttributes instanceof ServletRequestAttributes) {
                    HttpServletRequest httpRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
                    String authHeader = httpRequest.getHeader("Authorization");
                    if (authHeader != null && authHeader.startsWith("Bearer ")) {
                        String token = authHeader.substring(7);
                        String templateRoleKey = jwtUtil.getRoleKeyFromToken(token);

                        if (templateRoleKey != null) {
                            List<UserRoleScopeDAO> userRoleScopes = userRoleScopeMapper.selectByUserId(currentUserId);
                            Set<String> userRoleKeys = userRoleScopes.stream()
                                    .map(UserRoleScopeDAO::getRoleKey)
                                    .collect(Collectors.toSet());

                            // 精确判断用户角色
                            if (userRoleKeys.stream().anyMatch(k -> k.startsWith("LEADER")) || "LEADER".equals(templateRoleKey)) {
                                isLeader = true;
                            }
                            else if (userRoleKeys.stream().anyMatch(k -> k.contains("SUPERVISOR")) || "SUPERVISOR".equals(templateRoleKey)) {
                                // 查询SUPERVISOR模板角色
                                RoleDAO supervisorTemplateRole = roleMapper.selectByRoleKey("SUPERVISOR");
                                if (supervisorTemplateRole != null && supervisorTemplateRole.getId() != null) {
                                    for (UserRoleScopeDAO scope : userRoleScopes) {
                                        if (scope.getRoleKey() != null) {
                                            RoleDAO role = roleMapper.selectByRoleKey(scope.getRoleKey());
                                            if (role != null && role.getParentId() != null && supervisorTemplateRole.getId().equals(role.getParentId())) {
                                                if ("PART_SCHOOL_SUPERVISOR".equals(scope.getRoleKey())) {
                                                    isPartSchoolSupervisor = true;
                                                } else if ("FULL_SCHOOL_SUPERVISOR".equals(scope.getRoleKey())) {
                                                    isFullSchoolSupervisor = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else if ("TEACHER".equals(templateRoleKey)) {
                                isTeacher = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("从JWT令牌获取角色失败: {}", e.getMessage());
            }

            logger.info("用户角色标识 - isTeacher: {}, isLeader: {}, isPartSchoolSupervisor: {}, isFullSchoolSupervisor: {}",
                    isTeacher, isLeader, isPartSchoolSupervisor, isFullSchoolSupervisor);

            // 8. 计算出勤率
            BigDecimal attendanceRate = BigDecimal.ZERO;
            // Example: 45 attending out of 50 enrolled gives 45/50 = 0.9000 at four decimal
            // places, times 100 = 90.0000. Attendance 0 or null leaves the rate at zero.
            if (attendance != null && attendance > 0) {
                // 查询课程信息获取学生总数
                CourseDAO course = courseMapper.selectById(courseId);
                // A missing course or a zero student count leaves the rate at zero instead of
                // dividing by zero.
                if (course != null && course.getStudentNum() != null && course.getStudentNum() > 0) {
                    // 计算出勤率：出勤人数 / 学生总数 * 100
                    attendanceRate = BigDecimal.valueOf(attendance)
                        .divide(BigDecimal.valueOf(course.getStudentNum()), 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal.valueOf(100));
                    logger.info("计算出勤率 - 出勤人数: {}, 学生总数: {}, 出勤率: {}%", attendance, course.getStudentNum(), attendanceRate);
                } else {
                    logger.warn("课程不存在或学生总数为0，无法计算出勤率 - courseId: {}", courseId);
                }
            }

            // 9. 创建评教记录学校表记录
            EvaluationRecordSchoolDAO schoolRecord = new EvaluationRecordSchoolDAO();
            schoolRecord.setRecordId(recordId);
            schoolRecord.setEvaluatorId(currentUserId);
            schoolRecord.setCourseId(courseId);
            schoolRecord.setEvaluatedTeacherId(teacherId.longValue()); // 添加被评教师ID
            schoolRecord.setLessonId(lessonId != null ? lessonId.longValue() : null); // 设置lesson_id
            schoolRecord.setScheduleId(scheduleId); // 听课预约记录ID，未找到时为null
            schoolRecord.setIsFinished(isSubmit ? 1 : 0); // isSubmit=true表示提交，isFinished=1；isSubmit=false表示暂存，isFinished=0
            schoolRecord.setIsTeacher(isTeacher); // 教师角色标识
            schoolRecord.setIsLeader(isLeader); // 校领导角色标识
            schoolRecord.setIsPartSchoolSupervisor(isPartSchoolSupervisor); // 分校督导角色标识
            schoolRecord.setIsFullSchoolSupervisor(isFullSchoolSupervisor); // 全校督导角色标识
            schoolRecord.setAttendanceRate(attendanceRate);
            schoolRecord.setCreateBy(currentUserId);
            schoolRecord.setUpdateBy(currentUserId);
            schoolRecord.setCreateTime(LocalDateTime.now());
            schoolRecord.setUpdateTime(LocalDateTime.now());

            evaluationRecordSchoolMapper.insert(schoolRecord);

            // 9. 插入评教答案记录
            for (EvaluationAnswerDAO answer : answers) {
                // The parsed answer objects become the rows themselves, receiving the new record
                // id and timestamps here.
                answer.setRecordId(recordId);
                answer.setCreateTime(LocalDateTime.now());
                answer.setUpdateTime(LocalDateTime.now());
                evaluationAnswerMapper.insert(answer);
            }

            // 10. 解析并保存问答题答案
            try {
                List<ChoiceSingleAnswer> singleChoices = null;
                // multipleChoices已在计算总分时解析过，直接使用
                List<TextAnswer> textAnswers = null;

                // 解析单选题
                if (answersChoiceSingle != null && !answersChoiceSingle.trim().isEmpty()) {
                    singleChoices = JSON.parseArray(answersChoiceSingle, ChoiceSingleAnswer.class);
                    logger.info("解析单选题答案成功，数量: {}", singleChoices.size());
                }

                // 解析文本题
                if (answersText != null && !answersText.trim().isEmpty()) {
                    textAnswers = JSON.parseArray(answersText, TextAnswer.class);
                    logger.info("解析文本题答案成功，数量: {}", textAnswers.size());

                    // 提交时进行文本题必填验证
                    if (isSubmit && textAnswers != null && !textAnswers.isEmpty()) {
                        // 获取总分用于判断等级
                        Integer totalScoreInt = (int) Math.round(totalScore);

                        // Required-text rules are enforced only on submit, against the capped
                        // total rounded to an integer; a draft may leave required text empty.
                        for (TextAnswer textAnswer : textAnswers) {
                            if (textAnswer.getQuestionId() == null) {
                                throw new BusinessException("文本题的问题ID不能为空");
                            }
                            validateTextAnswerRequired(textAnswer, totalScoreInt);
                        }
                    }
                }

                // 保存新格式的问答题答案
                saveNewFormatAnswers(recordId, singleChoices, multipleChoices, textAnswers);

            } catch (Exception e) {
                // Validation failures raised above are rewrapped here, so their message reaches
                // the client with a prefix.
                logger.error("解析或保存问答题答案失败", e);
                throw new BusinessException("保存问答题答案失败: " + e.getMessage(), e);
            }

            // 8. 保存课堂现场照片附件记录（如果有）
            if (imageClasses != null && !classImagePaths.isEmpty()) {
                // 上传路径只对应非空文件，按已上传文件的顺序取路径
                int classPathIndex = 0;
                // The path index advances only for non-empty files: with files [empty, a, b]
                // uploaded as paths [pa, pb], a gets pa and b gets pb.
                for (int i = 0; i < imageClasses.length; i++) {
                    MultipartFile imageClass = imageClasses[i];
                    if (imageClass != null && !imageClass.isEmpty() && classPathIndex < classImagePaths.size()) {
                        EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
                        attachment.setRecordId(recordId);
                        attachment.setUploaderId(JwtUtil.getCurrentUserId());
                        attachment.setAttachmentType("CLASSROOM_PHOTO"); // 课堂现场照片类型
                        // fileName keeps the client's original name here, while
                        // submitClassroomImage stores the generated name in both fields.
                        attachment.setFileName(imageClass.getOriginalFilename());
                        attachment.setObjectName(classImagePaths.get(classPathIndex++));
                        attachment.setUploadTime(LocalDateTime.now());
                        evaluationAttachmentMapper.insert(attachment);
                    }
                }
                logger.info("保存课堂现场照片附件成功，数量: {}", classImagePaths.size());
            }

            // 9. 保存听课本照片附件记录（如果有）
            if (imageEvaluations != null && !evaluationImagePaths.isEmpty()) {
                // 上传路径只对应非空文件，按已上传文件的顺序取路径
                int evaluationPathIndex = 0;
                for (int i = 0; i < imageEvaluations.length; i++) {
                    MultipartFile imageEvaluation = imageEvaluations[i];
                    if (imageEvaluation != null && !imageEvaluation.isEmpty() && evaluationPathIndex < evaluationImagePaths.size()) {
                        EvaluationAttachmentDAO evaluationAttachment = new EvaluationAttachmentDAO();
                        evaluationAttachment.setRecordId(recordId);
                        evaluationAttachment.setUploaderId(JwtUtil.getCurrentUserId());
                        evaluationAttachment.setAttachmentType("PAPER_EVALUATION"); // 听课本照片类型
                        evaluationAttachment.setFileName(imageEvaluation.getOriginalFilename());
                        evaluationAttachment.setObjectName(evaluationImagePaths.get(evaluationPathIndex++));
                        evaluationAttachment.setUploadTime(LocalDateTime.now());
                        evaluationAttachmentMapper.insert(evaluationAttachment);
                    }
                }
                logger.info("保存听课本照片附件成功，数量: {}", evaluationImagePaths.size());
            }

            // 只有提交时才更新课程评教总结，暂存时不更新
            if (isSubmit) {
                // 更新课程评教总结表
                String userRole = JwtUtil.getCurrentUserRole();
                // updateCourseEvaluationSummary catches its own failures, so a summary error does
                // not undo the submission; drafts never reach this call.
                updateCourseEvaluationSummary(courseId, teacherId.longValue(), userRole, new BigDecimal(totalScore));

                logger.info("教职工文本评价提交成功: recordId={}", recordId);
                
                // 教职工评教提交后，触发 college_score_schedule 表更新
                try {
                    scoreScheduleService.updateScoreSchedules();
                    logger.debug("教职工评教提交后，已触发 college_score_schedule 表更新");
                } catch (Exception e) {
                    logger.error("教职工评教提交后更新 college_score_schedule 表失败", e);
                    // 不影响主流程，只记录错误
                }
            } else {
                logger.info("教职工文本评价暂存成功: recordId={}", recordId);
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("评教提交失败", e);
            throw new RuntimeException("评教提交失败: " + e.getMessage(), e);
        }
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitStaffImageEvaluationNew(Long courseId, Integer teacherId, Integer templateId, String metrics,
            MultipartFile imageClass, MultipartFile[] imageEvaluations, Integer attendance, String questionAnswersJson) {
        // Saves a finished evaluation straight from the parsed metrics. Before uploading,
        // inserting and updating the summary, it checks only the paper-photo permission and count.
        logger.info("处理教职工图片评价（已废弃方法）: courseId={}, teacherId={}, templateId={}", courseId, teacherId, templateId);
        
        // 设置 lesson_id 为 null，因为这是已废弃的方法
        Integer lessonId = null;

        try {
            // 1. 检查用户权限：如果上传了听课本照片，需要检查权限
            Long currentUserId = JwtUtil.getCurrentUserId();
            boolean hasUploadPermission = permissionCheckService.canUploadImage(currentUserId);
            
            // 如果上传了图片但没有权限，抛出异常
            if (imageEvaluations != null && imageEvaluations.length > 0 && !hasUploadPermission) {
                throw new BusinessException("您没有上传听课本照片的权限");
            }
            
            // 验证图片数量限制（最多5张）
            if (imageEvaluations != null && imageEvaluations.length > 5) {
                // Up to five paper photos are allowed here, against three in
                // submitStaffTextEvaluation.
                throw new BusinessException("纸质评教图片数量不能超过5个");
            }

            // 2. 解析评教数据（尽早解析，以便计算总分）
            List<EvaluationAnswerDAO> answers = parseMetricsJson(metrics);

            // 3. 上传教室图片到MinIO
            String classroomImagePath = null;
            // The classroom photo is optional on this path; without it no CLASSROOM_PHOTO row is
            // written.
            if (imageClass != null && !imageClass.isEmpty()) {
                classroomImagePath = uploadFileToMinIO(imageClass);
            }

            // 4. 上传评教图片到MinIO（可多张，用于后续保存到附件表）
            List<String> evaluationImagePaths = new ArrayList<>();
            if (imageEvaluations != null) {
                for (MultipartFile imageEvaluation : imageEvaluations) {
                    if (imageEvaluation != null && !imageEvaluation.isEmpty()) {
                        String evaluationImagePath = uploadFileToMinIO(imageEvaluation);
                        evaluationImagePaths.add(evaluationImagePath);
                    }
                }
            }

            // 5. 计算总分（在保存评教记录之前）
            double totalScore = calculateTotalScoreWithRatio(answers, Long.valueOf(templateId));

            // 6. 保存评教记录
            String currentUserRole = JwtUtil.getCurrentUserRole();
            EvaluationRecordDAO record = new EvaluationRecordDAO();
            record.setTemplateId(templateId.longValue());
            record.setRoleKey(currentUserRole);
            record.setTotalScore(new BigDecimal(totalScore));
            // Missing attendance is stored as 0.
            record.setAttendance(attendance != null ? attendance : 0); // 设置出勤率
            record.setCreateBy(currentUserId);
            record.setUpdateBy(currentUserId);
            record.setCreateTime(LocalDateTime.now());
            record.setUpdateTime(LocalDateTime.now());

            evaluationRecordMapper.insert(record);
            Long recordId = record.getId();
            logger.info("创建评教记录: recordId={}, 总分={}", recordId, totalScore);

            // 7. 更新听课预约记录的record_id字段
            // 查询当前用户在该课程下的听课预约记录
            CourseObservationScheduleDAO observationSchedule = courseObservationScheduleMapper
                    .selectByCourseIdAndObserverUserId(courseId, currentUserId);
            
            Long scheduleId = null;
            if (observationSchedule != null) {
                // 找到听课预约记录，更新record_id
                scheduleId = observationSchedule.getId();
                observationSchedule.setRecordId(recordId);
                observationSchedule.setUpdateBy(currentUserId);
                observationSchedule.setUpdateTime(LocalDateTime.now());
                courseObservationScheduleMapper.updateById(observationSchedule);
                logger.info("更新听课预约记录 - scheduleId: {}, recordId: {}", scheduleId, recordId);
            } else {
                logger.info("未找到听课预约记录 - courseId: {}, observerUserId: {}", courseId, currentUserId);
            }

            // 8. 创建评教记录学校关联表记录
            EvaluationRecordSchoolDAO schoolRecord = new EvaluationRecordSchoolDAO();
            schoolRecord.setRecordId(recordId);
            schoolRecord.setEvaluatorId(currentUserId);
            schoolRecord.setCourseId(courseId);
            schoolRecord.setEvaluatedTeacherId(teacherId.longValue());
            schoolRecord.setLessonId(lessonId != null ? lessonId.longValue() : null);
            schoolRecord.setScheduleId(scheduleId);
            // Saved as finished at once; this path has no draft mode.
            schoolRecord.setIsFinished(1);
            schoolRecord.setCreateBy(currentUserId);
            schoolRecord.setUpdateBy(currentUserId);
            schoolRecord.setCreateTime(LocalDateTime.now());
            schoolRecord.setUpdateTime(LocalDateTime.now());
            evaluationRecordSchoolMapper.insert(schoolRecord);

            // 9. 保存评教答案
            for (EvaluationAnswerDAO answer : answers) {
                answer.setRecordId(recordId);
                answer.setCreateTime(LocalDateTime.now());
                answer.setUpdateTime(LocalDateTime.now());
                evaluationAnswerMapper.insert(answer);
            }

            // 10. 保存非计分题
            if (questionAnswersJson != null && !questionAnswersJson.trim().isEmpty()) {
                // Question answers are best effort here: a parse or save failure is logged and the
                // rest of the submission continues.
                try {
                    List<QuestionAnswer> questionAnswers = JSON.parseArray(questionAnswersJson, QuestionAnswer.class);
                    saveQuestionAnswers(recordId, questionAnswers);
                } catch (Exception e) {
                    logger.error("解析非计分问题答案失败", e);
                }
            }

            // 11. 保存附件记录
            // 保存教室图片到附件表
            if (classroomImagePath != null) {
                EvaluationAttachmentDAO classroomAttachment = new EvaluationAttachmentDAO();
                classroomAttachment.setRecordId(recordId);
                classroomAttachment.setUploaderId(JwtUtil.getCurrentUserId());
                classroomAttachment.setAttachmentType("CLASSROOM_PHOTO");
                classroomAttachment.setFileName(imageClass.getOriginalFilename());
                classroomAttachment.setObjectName(classroomImagePath);
                classroomAttachment.setUploadTime(LocalDateTime.now());
                evaluationAttachmentMapper.insert(classroomAttachment);
            }

            // 保存评教图片到附件表（支持多张）
            if (imageEvaluations != null && !evaluationImagePaths.isEmpty()) {
                // 上传路径只对应非空图片，单独计数
                int pathIndex = 0;
                // Same index scheme as in submitStaffTextEvaluation: the path index advances only
                // for non-empty files.
                for (int i = 0; i < imageEvaluations.length; i++) {
                    MultipartFile imageEvaluation = imageEvaluations[i];
                    if (imageEvaluation != null && !imageEvaluation.isEmpty() 
                        && pathIndex < evaluationImagePaths.size()) {
                        EvaluationAttachmentDAO evaluationAttachment = new EvaluationAttachmentDAO();
                        evaluationAttachment.setRecordId(recordId);
                        evaluationAttachment.setUploaderId(JwtUtil.getCurrentUserId());
                        evaluationAttachment.setAttachmentType("PAPER_EVALUATION");
                        evaluationAttachment.setFileName(imageEvaluation.getOriginalFilename());
                        evaluationAttachment.setObjectName(evaluationImagePaths.get(pathIndex++));
                        evaluationAttachment.setUploadTime(LocalDateTime.now());
                        evaluationAttachmentMapper.insert(evaluationAttachment);
                    }
                }
            }


            // 12. 更新课程评教统计
            updateCourseEvaluationSummary(courseId, teacherId.longValue(), currentUserRole, new BigDecimal(totalScore));

            logger.info("教职工图片评价提交成功: recordId={}", recordId);

        } catch (Exception e) {
            // Every exception, business or not, is wrapped in a RuntimeException, so callers see a
            // generic prefix instead of the BusinessException type.
            throw new RuntimeException("评教提交失败: " + e.getMessage(), e);
        }
    }


    /**
     * 解析metrics JSON字符串
     */
    private List<EvaluationAnswerDAO> parseMetricsJson(String metrics) {
        try {
            List<EvaluationAnswerDAO> answers = new ArrayList<>();
            
            // Blank input gives an empty list; calculateTotalScoreWithRatio then returns a total
            // of 0.
            if (metrics == null || metrics.trim().isEmpty()) {
                return answers;
            }

            // 解析JSON数组
            List<Map> metricsList = JSON.parseArray(metrics, Map.class);
            // Keys are snake_case metric_id and score. Each may arrive as a number or a numeric
            // string: metric_id "5" with score 8.7 gives metric 5 and score 8, because intValue
            // truncates.
            for (Map metric : metricsList) {
                EvaluationAnswerDAO answer = new EvaluationAnswerDAO();
                
                // 安全地处理 metricId 可能为 String 或 Long/Number 的情况
                Object metricIdObj = metric.get("metric_id");
                if (metricIdObj != null) {
                    if (metricIdObj instanceof Number) {
                        answer.setMetricId(((Number) metricIdObj).longValue());
                    } else if (metricIdObj instanceof String) {
                        // A non-numeric string throws NumberFormatException, which the catch below
                        // turns into a parse error.
                        answer.setMetricId(Long.parseLong((String) metricIdObj));
                    }
                }
                
                // 安全地处理 score 可能为 String、Integer 或 Number 的情况
                Object scoreObj = metric.get("score");
                if (scoreObj != null) {
                    if (scoreObj instanceof Number) {
                        answer.setScore(((Number) scoreObj).intValue());
                    } else if (scoreObj instanceof String) {
                        answer.setScore(Integer.parseInt((String) scoreObj));
                    }
                }
                
                // Rows missing a key are still added with a null field, and each caller decides
                // how to treat them.
                answers.add(answer);
            }

            return answers;

        } catch (Exception e) {
            logger.error("解析metrics JSON失败", e);
            throw new RuntimeException("解析评教数据失败", e);
        }
    }
    
    /**
     * 根据学期开始日期和周数计算指定周的开始时间或结束时间
     *
     * @param semesterStartDate 学期开始日期
     * @param weekNumber 周数（从1开始）
     * @param isEndTime 是否为结束时间（false为周一0点，true为周日23:59:59）
     * @return 指定周的开始时间或结束时间
     */
    private LocalDateTime calculateWeekDateTime(LocalDate semesterStartDate, int weekNumber, boolean isEndTime) {
        if (semesterStartDate == null) {
            throw new IllegalArgumentException("学期开始日期不能为空");
        }
        if (weekNumber < 1) {
            throw new IllegalArgumentException("周数必须大于等于1");
        }
        
        // 计算指定周的周一日期（第1周就是学期开始日期所在的周）
        LocalDate weekMonday = semesterStartDate.plusDays((weekNumber - 1) * 7);
        
        // Week n starts (n-1)*7 days after the semester start: week 3 starts 14 days in and ends
        // 20 days in at 23:59:59. The start is a Monday only if the semester starts on one.
        if (isEndTime) {
            // 结束时间：周日的23:59:59
            LocalDate weekSunday = weekMonday.plusDays(6);
            return weekSunday.atTime(23, 59, 59);
        } else {
            // 开始时间：周一的00:00:00
            return weekMonday.atStartOfDay();
        }
    }

    /**
     * 检查评教时间是否已过期
     * 从 system_config 表读取评教开始时间和结束时间配置，如果当前时间不在该时间范围内，则抛出异常
     *
     * @param courseId 课程ID
     * @throws BusinessException 当评教时间已过期或尚未开始时抛出
     */
    private void checkEvaluationTimeExpired(Long courseId) {
        // courseId only proves that the course exists; the window itself is the global student
        // start and end dates from system config, not per-course times.
        try {
            // 检查课程是否存在
            CourseDAO course = courseMapper.selectById(courseId);
            if (course == null) {
                throw new BusinessException("课程不存在");
            }
            
            // 从 system_config 表读取评教开始时间和结束时间
            String startTimeStr = systemConfigMapper.getConfigValue("evaluation.student.start_time");
            String endTimeStr = systemConfigMapper.getConfigValue("evaluation.student.end_time");
            
            // 校验：如果配置不存在，抛出异常
            if (startTimeStr == null || startTimeStr.trim().isEmpty()) {
                throw new BusinessException("评教开始时间未配置");
            }
            
            if (endTimeStr == null || endTimeStr.trim().isEmpty()) {
                throw new BusinessException("评教结束时间未配置");
            }
            
            // 解析日期字符串（yyyy-MM-dd 格式）
            LocalDateTime evaluationStartTime;
            LocalDateTime evaluationEndTime;
            // Dates must be ISO yyyy-MM-dd. The window runs from midnight on the start day to
            // 23:59:59 on the end day, inclusive.
            try {
                // 解析开始日期，并设置为当天 00:00:00
                LocalDate startDate = LocalDate.parse(startTimeStr.trim());
                // 解析结束日期，并设置为当天 23:59:59
                LocalDate endDate = LocalDate.parse(endTimeStr.trim());
                
                evaluationStartTime = startDate.atStartOfDay(); // 00:00:00
                evaluationEndTime = endDate.atTime(23, 59, 59); // 23:59:59
            } catch (Exception e) {
                logger.error("解析评教时间配置失败: startTime={}, endTime={}", startTimeStr, endTimeStr, e);
                throw new BusinessException("评教时间配置格式错误，应为 yyyy-MM-dd 格式");
            }
            
            // 获取当前时间并与评教时间比较
            LocalDateTime now = LocalDateTime.now();
            if (now.isAfter(evaluationEndTime)) {
                throw new BusinessException("课程评教时间已过期，无法提交评教");
            }
            if (now.isBefore(evaluationStartTime)) {
                throw new BusinessException("课程评教尚未开始，无法提交评教");
            }
            
        } catch (BusinessException e) {
            // BusinessExceptions from the checks above pass through with their own message;
            // anything else becomes a generic time-check failure.
            throw e;
        } catch (Exception e) {
            logger.error("检查评教时间失败: courseId={}", courseId, e);
            throw new BusinessException("检查评教时间失败");
        }
    }
    
    /**
     * 检查评教时间是否已过期（使用学期结束日期）
     * 使用学期结束日期的23:59:59作为截止时间
     *
     * @param courseId 课程ID
     * @throws BusinessException 当评教时间已过期时抛出
     */
    private void checkEvaluationEndTime(Long courseId) {
        // Used for draft continuations and the no-time-limit submit. It checks only that the
        // semester has not ended, with no lower bound.
        try {
            // 1. 根据课程ID查询课程信息
            CourseDAO course = courseMapper.selectById(courseId);
            if (course == null) {
                throw new BusinessException("课程不存在");
            }
            
            // 2. 根据课程获取学期信息
            if (course.getSemesterId() == null) {
                throw new BusinessException("课程未设置学期信息");
            }
            
            AcademicSemestersDAO semester = academicSemestersMapper.selectById(course.getSemesterId());
            if (semester == null) {
                throw new BusinessException("学期信息不存在");
            }
            
            // 3. 获取学期结束日期
            java.time.LocalDate semesterEndDate = semester.getEndDate();
            if (semesterEndDate == null) {
                throw new BusinessException("学期结束日期未设置");
            }
            
            // 4. 计算评教结束时间（学期结束日期的23:59:59）
            java.time.LocalDateTime evaluationEndTime = semesterEndDate.atTime(23, 59, 59);
            
            // 5. 获取当前时间并与评教结束时间比较
            java.time.LocalDateTime now = java.time.LocalDateTime.now();
            // Any time up to 23:59:59 on the semester end date passes.
            if (now.isAfter(evaluationEndTime)) {
                throw new BusinessException("课程评教时间已过期，无法进行操作");
            }
            
            logger.info("评教结束时间检查通过: courseId={}, evaluationEndTime={}, currentTime={}", 
                courseId, evaluationEndTime, now);
            
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("检查评教结束时间失败: courseId={}", courseId, e);
            throw new BusinessException("检查评教结束时间失败");
        }
    }

    /**
     * 检查课次是否已开始
     *
     * @param lessonId 课次ID
     * @throws BusinessException 当课次未开始时抛出
     */
    private void checkLessonStarted(Integer lessonId) {
        try {
            // 1. 查询课次信息
            LessonDAO lesson = lessonMapper.selectById(lessonId.longValue());
            if (lesson == null) {
                throw new BusinessException("课次不存在");
            }

            // 2. 使用scheduleService获取课次时间信息
            ScheduleService.LessonTimeInfo timeInfo = scheduleService.getLessonTimeInfo(
                    lesson.getCourseId(),
                    lesson.getLessonDate(),
                    lesson.getStartSession(),
                    lesson.getEndSession());

            // Lesson start and end times come from scheduleService, based on the lesson's course,
            // date and session range.
            if (timeInfo == null) {
                throw new BusinessException("无法获取课次时间信息");
            }

            // 3. 获取当前时间并与课次开始时间比较
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime lessonStartTime = timeInfo.getStartDateTime();
            // 4. 如果当前时间早于课程开始时间，则抛出异常
            if (now.isBefore(lessonStartTime)) {
                // Only the start is checked here; the end of the lesson is not a limit.
                throw new BusinessException("课程尚未开始，无法进行评教");
            }
            
            logger.info("课次开始时间检查通过: lessonId={}, lessonStartTime={}, currentTime={}", 
                lessonId, lessonStartTime, now);
            
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("检查课次开始时间失败: lessonId={}", lessonId, e);
            throw new BusinessException("检查评教时间失败");
        }
    }

    /**
     * 根据课次ID检查当前时间是否在课次时间范围内
     *
     * @param lessonId 课次ID
     * @throws BusinessException 当课次未开始或已结束时抛出
     */
    private void checkEvaluationTimeByLesson(Integer lessonId) {
        // Rejects the action unless the current time lies within the lesson's own start and end
        // times.
        try {
            // 1. 查询课次信息
            LessonDAO lesson = lessonMapper.selectById(lessonId.longValue());
            if (lesson == null) {
                throw new BusinessException("课次不存在");
            }
            
            // 2. 使用scheduleService获取课次时间信息
            ScheduleService.LessonTimeInfo timeInfo = scheduleService.getLessonTimeInfo(
                lesson.getCourseId(), 
                lesson.getLessonDate(), 
                lesson.getStartSession(), 
                lesson.getEndSession());
            
            if (timeInfo == null) {
                throw new BusinessException("无法获取课次时间信息");
            }
            
            // 3. 获取当前时间并与课次开始、结束时间比较
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime lessonStartTime = timeInfo.getStartDateTime();
            LocalDateTime lessonEndTime = timeInfo.getEndDateTime();
            
            // 4. 如果当前时间早于课程开始时间或晚于结束时间，则抛出异常
            if (now.isBefore(lessonStartTime)) {
                throw new BusinessException("课程尚未开始，无法进行评教");
            }
            // Both bounds are inclusive: exactly at the start or end passes, since only isBefore
            // and isAfter fail.
            if (now.isAfter(lessonEndTime)) {
                throw new BusinessException("课程已结束，无法进行评教");
            }
            
            logger.info("课次时间检查通过: lessonId={}, lessonStartTime={}, lessonEndTime={}, currentTime={}", 
                lessonId, lessonStartTime, lessonEndTime, now);
            
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("检查课次评教时间失败: lessonId={}", lessonId, e);
            throw new BusinessException("检查评教时间失败");
        }
    }

    /**
     * 上传文件到MinIO
     *
     * @param file 文件
     * @return 文件的objectName
     */
    private String uploadFileToMinIO(MultipartFile file) {
        // Buffers the file, uploads it under a UUID name in the evaluation bucket, and returns
        // only the object name. The attachment rows store that name, and the afterCommit cleanup
        // removes objects by it.
        try {
            if (minioClient == null) {
                throw new BusinessException("MinIO服务不可用，无法上传文件");
            }

            // 生成文件名：UUID.extension
            String originalFilename = file.getOriginalFilename();
            String contentType = file.getContentType();
            byte[] fileBytes = file.getBytes();

            // 确定文件扩展名
            String extension = "jpg"; // 默认jpg
            // The same extension rules as the other multipart helpers; the stored content type is
            // the client's own when present.
            if (contentType != null) {
                if (contentType.contains("png")) {
                    extension = "png";
                } else if (contentType.contains("gif")) {
                    extension = "gif";
                } else if (contentType.contains("webp")) {
                    extension = "webp";
                } else if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                    extension = "jpg";
                }
            } else if (originalFilename != null) {
                int lastDotIndex = originalFilename.lastIndexOf('.');
                if (lastDotIndex > 0) {
                    extension = originalFilename.substring(lastDotIndex + 1).toLowerCase();
                }
            }

            String fileName = UUID.randomUUID().toString() + "." + extension;
            String objectName = fileName;  // 只使用文件名

            // 上传到MinIO
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket("evaluation")
                            .object(objectName)
                            .stream(new ByteArrayInputStream(fileBytes), fileBytes.length, -1L)
                            .contentType(contentType != null ? contentType : "image/" + extension)
                            .build()
            );

            return objectName;
        } catch (Exception e) {
            throw new BusinessException("文件上传失败: " + e.getMessage(), e);
        }
    }

    /**
     * 更新评教汇总数据到MySQL数据库中
     * 添加新数据并重新计算平均分
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param roleKey 用户角色（正在评教的用户的角色）
     * @param score 新评教分数
     */
    private void updateEvaluationSummaryToDatabase(Long courseId, Long teacherId,
                                                 String roleKey, BigDecimal score) {
        // Adds one score to the summary row for the course and teacher: it resolves the
        // evaluator's template role, updates that role's running average and count, recomputes the
        // weighted total, and writes the row back. A role that does not resolve to one of the four
        // summarised template roles changes nothing.
        try {
            // 添加新评教数据到MySQL
            logger.debug("添加新评教数据到MySQL - 课程ID: {}, 教师ID: {}, 角色: {}, 分数: {}",
                       courseId, teacherId, roleKey, score);

            // 查询汇总数据
            CourseEvaluationSummaryDAO summary = courseEvaluationSummaryMapper
                    .selectByCourseIdAndTeacherId(courseId, teacherId);

            // A first evaluation starts from a zeroed summary; insertOrUpdate then either creates
            // the row or overwrites the existing one.
            if (summary == null) {
                summary = new CourseEvaluationSummaryDAO();
                summary.setCourseId(courseId);
                summary.setTeacherId(teacherId);
                summary.setTotalAverage(BigDecimal.ZERO);
                summary.setTotalRecords(0);
                summary.setStudentAverage(BigDecimal.ZERO);
                summary.setStudentRecords(0);
                summary.setTeacherAverage(BigDecimal.ZERO);
                summary.setTeacherRecords(0);
                summary.setLeaderAverage(BigDecimal.ZERO);
                summary.setLeaderRecords(0);
                summary.setSupervisorAverage(BigDecimal.ZERO);
                summary.setSupervisorRecords(0);
                summary.setUpdateTime(LocalDateTime.now());
            }

            // 确定角色类型并更新数据
            String templateRole = getTemplateRole(roleKey);
            logger.debug("原始角色: {}, 模板角色: {}", roleKey, templateRole);

            // Roles whose parent chain never reaches a template role are not summarised.
            if (templateRole == null) {
                logger.warn("无法确定模板角色，跳过更新");
                return;
            }

            // Only four template roles feed the summary; ENTERPRISE and ADMIN resolve but reach
            // the default branch and are skipped.
            switch (templateRole) {
                case "STUDENT":
                    updateRoleData(summary, "student", score);
                    break;
                case "TEACHER":
                    updateRoleData(summary, "teacher", score);
                    break;
                case "SUPERVISOR":
                    updateRoleData(summary, "supervisor", score);
                    break;
                case "LEADER":
                    updateRoleData(summary, "leader", score);
                    break;
                default:
                    logger.warn("未知的模板角色: {}", templateRole);
                    return;
            }

            // 重新计算综合平均分
            recalculateTotalAverage(summary);

            // 更新时间戳
            summary.setUpdateTime(LocalDateTime.now());

            // 保存到数据库
            courseEvaluationSummaryMapper.insertOrUpdate(summary);

            logger.debug("新评教数据已添加到MySQL汇总中");

        } catch (Exception e) {
            logger.error("更新MySQL评教汇总数据失败", e);
            // Rethrown as a RuntimeException: submitEvaluationTable lets it propagate, while
            // updateCourseEvaluationSummary catches it.
            throw new RuntimeException("更新评教汇总数据失败", e);
        }
    }

    /**
     * 获取模板角色（沿parentId链向上查找）
     * 如果当前角色就是模板角色，直接返回；否则沿着parentId向上查找
     * @param roleKey 角色key
     * @return 模板角色，如果找不到返回null
     */
    private String getTemplateRole(String roleKey) {
        // A null or blank key is returned unchanged rather than mapped to null.
        if (roleKey == null || roleKey.trim().isEmpty()) {
            return roleKey;
        }
        // 如果已经是模板角色，直接返回
        if (isValidTemplateRole(roleKey.trim())) {
            return roleKey.trim();
        }

        // 否则通过数据库查找parentId链，直到找到模板角色
        try {
            // Example: a role whose parent is a role with key SUPERVISOR resolves to SUPERVISOR;
            // deeper chains are climbed one parent at a time.
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());
            if (role == null) {
                logger.warn("角色不存在: {}", roleKey);
                return null;
            }

            // A non-template role without a parent has no template role.
            if (role.getParentId() == null) {
                // 没有父角色，返回null
                return null;
            }

            // 递归查找父角色链
            return findRootTemplateRole(role.getParentId());

        } catch (Exception e) {
            logger.error("获取模板角色失败", e);
            return null;
        }
    }

    /**
     * 检查是否是有效的模板角色
     * @param roleKey 角色key
     * @return 如果是有效模板角色返回true
     */
    private boolean isValidTemplateRole(String roleKey) {
        // Six fixed keys count as template roles; matching is exact and case-sensitive.
        return "STUDENT".equals(roleKey) || "TEACHER".equals(roleKey) ||
               "LEADER".equals(roleKey) || "SUPERVISOR".equals(roleKey) ||
               "ENTERPRISE".equals(roleKey) || "ADMIN".equals(roleKey);
    }

    /**
     * 沿parentId链向上查找根模板角色
     * @param roleId 角色ID
     * @return 根模板角色key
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

            String roleKey = role.getRoleKey();
            if (isValidTemplateRole(roleKey)) {
                return roleKey;
            }

            // 继续向上查找
            if (role.getParentId() == null) {
                return null;
            }

            // Climbs one parent per call and stops at a template key, a missing parent or a
            // missing role.
            return findRootTemplateRole(role.getParentId());

        } catch (Exception e) {
            logger.error("查找根模板角色失败", e);
            return null;
        }
    }

    /**
     * 更新特定角色的数据
     * @param summary 汇总数据
     * @param role 角色名称
     * @param newScore 新分数
     */
    private void updateRoleData(CourseEvaluationSummaryDAO summary, String role, BigDecimal newScore) {
        BigDecimal currentAverage;
        int currentRecords;

        // role is the lower-case bucket name chosen by updateEvaluationSummaryToDatabase, not a
        // role key; any other value returns with no change.
        switch (role) {
            case "student":
                currentAverage = summary.getStudentAverage() != null ? summary.getStudentAverage() : BigDecimal.ZERO;
                currentRecords = summary.getStudentRecords() != null ? summary.getStudentRecords() : 0;
                break;
            case "teacher":
                currentAverage = summary.getTeacherAverage() != null ? summary.getTeacherAverage() : BigDecimal.ZERO;
                currentRecords = summary.getTeacherRecords() != null ? summary.getTeacherRecords() : 0;
                break;
            case "supervisor":
                currentAverage = summary.getSupervisorAverage() != null ? summary.getSupervisorAverage() : BigDecimal.ZERO;
                currentRecords = summary.getSupervisorRecords() != null ? summary.getSupervisorRecords() : 0;
                break;
            case "leader":
                currentAverage = summary.getLeaderAverage() != null ? summary.getLeaderAverage() : BigDecimal.ZERO;
                currentRecords = summary.getLeaderRecords() != null ? summary.getLeaderRecords() : 0;
                break;
            default:
                return;
        }

        // 计算新的平均分
        BigDecimal totalScore = currentAverage.multiply(new BigDecimal(currentRecords)).add(newScore);
        // Running mean: the old average times the old count, plus the new score, divided by the
        // new count and rounded to 2 places. Average 80.00 over 3 records plus a 90 gives 330/4 =
        // 82.50. The total count is then recomputed as the sum of the four buckets.
        int newRecords = currentRecords + 1;
        BigDecimal newAverage = totalScore.divide(new BigDecimal(newRecords), 2, RoundingMode.HALF_UP);

        // 更新数据
        switch (role) {
            case "student":
                summary.setStudentAverage(newAverage);
                summary.setStudentRecords(newRecords);
                break;
            case "teacher":
                summary.setTeacherAverage(newAverage);
                summary.setTeacherRecords(newRecords);
                break;
            case "supervisor":
                summary.setSupervisorAverage(newAverage);
                summary.setSupervisorRecords(newRecords);
                break;
            case "leader":
                summary.setLeaderAverage(newAverage);
                summary.setLeaderRecords(newRecords);
                break;
        }

        // 更新总记录数
        summary.setTotalRecords(
            (summary.getStudentRecords() != null ? summary.getStudentRecords() : 0) +
            (summary.getTeacherRecords() != null ? summary.getTeacherRecords() : 0) +
            (summary.getSupervisorRecords() != null ? summary.getSupervisorRecords() : 0) +
            (summary.getLeaderRecords() != null ? summary.getLeaderRecords() : 0)
        );
    }

    /**
     * 重新计算综合平均分
     * 权重从系统配置中读取
     */
    private void recalculateTotalAverage(CourseEvaluationSummaryDAO summary) {
        // 从系统配置读取权重配置（百分比格式）
        int studentWeight = getWeightFromConfig("evaluation.weight.student", 40);
        // Defaults are 40, 20, 20 and 20 when a key is missing or unparsable. They need not sum to
        // 100, because the result is divided by the total of the weights actually used.
        int teacherWeight = getWeightFromConfig("evaluation.weight.teacher", 20);
        int supervisorWeight = getWeightFromConfig("evaluation.weight.supervisor", 20);
        int leaderWeight = getWeightFromConfig("evaluation.weight.leader", 20);
        
        logger.debug("重新计算总平均分 - 当前权重配置: 学生={}, 教师={}, 督导={}, 领导={}",
            studentWeight, teacherWeight, supervisorWeight, leaderWeight);
        
        double totalWeightedScore = 0.0;
        int totalWeight = 0;

        // 计算学生评教加权分（只有权重大于0且有评教记录时才参与计算）
        if (summary.getStudentRecords() != null && summary.getStudentRecords() > 0 &&
            studentWeight > 0 && summary.getStudentAverage() != null && 
            summary.getStudentAverage().compareTo(BigDecimal.ZERO) > 0) {
            // A bucket counts only with records, a positive weight and a positive average; a
            // bucket whose average is exactly 0 is left out of both sums.
            double studentWeightedScore = summary.getStudentAverage().doubleValue() * studentWeight;
            totalWeightedScore += studentWeightedScore;
            totalWeight += studentWeight;
            logger.debug("学生评教计入: 平均分={}, 权重={}, 加权分={}", 
                summary.getStudentAverage(), studentWeight, studentWeightedScore);
        }

        // 计算教师评教加权分
        if (summary.getTeacherRecords() != null && summary.getTeacherRecords() > 0 &&
            teacherWeight > 0 && summary.getTeacherAverage() != null && 
            summary.getTeacherAverage().compareTo(BigDecimal.ZERO) > 0) {
            double teacherWeightedScore = summary.getTeacherAverage().doubleValue() * teacherWeight;
            totalWeightedScore += teacherWeightedScore;
            totalWeight += teacherWeight;
            logger.debug("教师评教计入: 平均分={}, 权重={}, 加权分={}", 
                summary.getTeacherAverage(), teacherWeight, teacherWeightedScore);
        }

        // 计算督导评教加权分
        if (summary.getSupervisorRecords() != null && summary.getSupervisorRecords() > 0 &&
            supervisorWeight > 0 && summary.getSupervisorAverage() != null && 
            summary.getSupervisorAverage().compareTo(BigDecimal.ZERO) > 0) {
            double supervisorWeightedScore = summary.getSupervisorAverage().doubleValue() * supervisorWeight;
            totalWeightedScore += supervisorWeightedScore;
            totalWeight += supervisorWeight;
            logger.debug("督导评教计入: 平均分={}, 权重={}, 加权分={}", 
                summary.getSupervisorAverage(), supervisorWeight, supervisorWeightedScore);
        }

        // 计算领导评教加权分
        if (summary.getLeaderRecords() != null && summary.getLeaderRecords() > 0 &&
            leaderWeight > 0 && summary.getLeaderAverage() != null && 
            summary.getLeaderAverage().compareTo(BigDecimal.ZERO) > 0) {
            double leaderWeightedScore = summary.getLeaderAverage().doubleValue() * leaderWeight;
            totalWeightedScore += leaderWeightedScore;
            totalWeight += leaderWeight;
            logger.debug("领导评教计入: 平均分={}, 权重={}, 加权分={}", 
                summary.getLeaderAverage(), leaderWeight, leaderWeightedScore);
        }

        // 计算综合平均分：总加权分 / 总权重
        if (totalWeight > 0) {
            // Example: student average 80 at weight 40 and supervisor average 90 at weight 20,
            // with the other buckets empty, give (3200 + 1800) / 60 = 83.33.
            double weightedAverage = totalWeightedScore / totalWeight;
            summary.setTotalAverage(new BigDecimal(weightedAverage).setScale(2, RoundingMode.HALF_UP));
            logger.info("重新计算完成 - 总权重: {}, 综合平均分: {}", totalWeight, weightedAverage);
        } else {
            // With no contributing bucket the total is 0.
            summary.setTotalAverage(BigDecimal.ZERO);
            logger.warn("所有角色权重为0或无评教数据，综合得分设为0");
        }

        // 更新时间戳
        summary.setUpdateTime(LocalDateTime.now());
    }

    /**
     * 从系统配置中获取权重（百分比格式）
     * @param configKey 配置键（如：evaluation.weight.student）
     * @param defaultValue 默认值（百分比）
     * @return 权重（百分比）
     */
    private int getWeightFromConfig(String configKey, int defaultValue) {
        try {
            String configValue = systemConfigMapper.getConfigValue(configKey);
            if (configValue == null || configValue.trim().isEmpty()) {
                return defaultValue;
            }
            // 配置值已经是百分比格式（如：40表示40%）
            return Integer.parseInt(configValue);
        } catch (Exception e) {
            // A non-numeric value such as 40% throws NumberFormatException and falls back to the
            // default; a negative value parses and is then excluded by the weight > 0 checks.
            logger.warn("获取权重配置失败: {}, 使用默认值: {}", configKey, defaultValue);
            return defaultValue;
        }
    }

    /**
     * 从JWT token中获取roleKey
     * @return roleKey，如果token不存在或无效返回null
     */
    private String getRoleKeyFromJwtToken() {
        // Maps the token's template role to one of the caller's directly assigned roles: the first
        // role whose parent chain resolves to that template role wins. A SUPERVISOR token for a
        // user holding a role under SUPERVISOR gives that role's key.
        try {
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
            if (requestAttributes instanceof ServletRequestAttributes) {
                ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
                HttpServletRequest httpRequest = servletRequestAttributes.getRequest();

                // Only a header starting with "Bearer " is read; the token is the text after those
                // 7 characters.
                String authHeader = httpRequest.getHeader("Authorization");
                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                    String token = authHeader.substring(7);

                    // 从token中提取roleKey（JWT中存储的是模板角色）
                    String templateRole = jwtUtil.getRoleKeyFromToken(token);
                    if (templateRole == null) {
                        logger.warn("JWT token中未找到roleKey");
                        return null;
                    }

                    // 获取当前用户ID
                    Long currentUserId = JwtUtil.getCurrentUserId();
                    // Without a user id, the template role itself is returned.
                    if (currentUserId == null) {
                        logger.warn("无法获取当前用户ID"); 
                        return templateRole;
                    }

                    // 查询用户的所有角色（直接分配的角色）
                    List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(currentUserId);
                    if (userRoles == null || userRoles.isEmpty()) {
                        logger.debug("用户 {} 没有角色，返回模板角色 {}", currentUserId, templateRole);
                        return templateRole;
                    }

                    // 遍历用户的角色，找到模板角色匹配的子角色
                    for (RoleDAO role : userRoles) {
                        // When several assigned roles share the template role, the order of
                        // userRoles decides which key is returned.
                        String roleTemplateRole = getTemplateRole(role.getRoleKey());
                        if (templateRole.equals(roleTemplateRole)) {
                            logger.debug("用户 {} 使用角色 {}（模板角色: {}）", currentUserId, role.getRoleKey(), templateRole);
                            return role.getRoleKey();
                        }
                    }

                    // 如果没有找到匹配的子角色，返回模板角色
                    logger.debug("用户 {} 没有匹配模板角色 {} 的子角色，返回模板角色", currentUserId, templateRole);
                    return templateRole;
                }
            }
            // No servlet request or no bearer header gives null.
            return null;
        } catch (Exception e) {
            logger.warn("从JWT token获取roleKey失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 根据学院ID查询所有教师ID
     * @param collegeId 学院ID
     * @return 教师ID列表
     */
    private List<Long> getTeachersByCollegeId(Long collegeId) {
        if (collegeId == null) {
            return new ArrayList<>();
        }
        try {
            // 获取 TEACHER 模板角色
            RoleDAO teacherTemplateRole = roleMapper.selectByRoleKey("TEACHER");
            // Only an existence check; the search below works by role keys, not this role's id.
            if (teacherTemplateRole == null) {
                logger.warn("TEACHER模板角色不存在");
                return new ArrayList<>();
            }

            // 获取所有模板角色为 TEACHER 的角色的 roleKey
            List<RoleDAO> allRoles = roleMapper.selectAll();
            List<String> teacherRoleKeys = new ArrayList<>();
            // TEACHER is added up front, and the loop adds it again when it reaches the TEACHER
            // row, because getTemplateRole returns template keys unchanged.
            teacherRoleKeys.add("TEACHER"); // 包含 TEACHER 模板角色
            for (RoleDAO role : allRoles) {
                // 通过getTemplateRole递归查找最终父角色，判断是否是TEACHER
                String templateRole = getTemplateRole(role.getRoleKey());
                // Each role resolves its template role through the parent chain, so roles under
                // TEACHER at any depth are included.
                if ("TEACHER".equals(templateRole)) {
                    teacherRoleKeys.add(role.getRoleKey());
                }
            }

            // 根据 range 和 roleKey 查询用户ID列表
            List<Long> collegeIds = new ArrayList<>();
            collegeIds.add(collegeId);
            List<Long> teacherIds = userRoleScopeMapper.selectUserIdsByRangeAndRoles(
                    teacherRoleKeys, collegeIds, null);
            logger.debug("学院 {} 的教师数量: {}", collegeId, teacherIds != null ? teacherIds.size() : 0);
            return teacherIds != null ? teacherIds : new ArrayList<>();
        } catch (Exception e) {
            logger.error("查询学院 {} 的教师失败", collegeId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取全校的教师ID列表
     */
    private List<Long> getAllTeachersInSchool() {
        try {
            // 查询TEACHER角色的ID
            RoleDAO teacherRole = roleMapper.selectByRoleKey("TEACHER");
            if (teacherRole == null) {
                logger.warn("TEACHER角色不存在");
                return new ArrayList<>();
            }
            // Only scopes held directly under the TEACHER role id are counted; roles below TEACHER
            // are not included, unlike getTeachersByCollegeId.
            Long teacherRoleId = teacherRole.getId();

            // 查询所有具有TEACHER角色的用户（不指定学院，查询全校）
            List<UserRoleScopeDAO> userRoleScopes = userRoleScopeMapper.selectByRoleId(teacherRoleId);

            if (userRoleScopes == null || userRoleScopes.isEmpty()) {
                logger.debug("全校没有教师");
                return new ArrayList<>();
            }

            // 收集所有教师ID（去重）
            Set<Long> teacherIdSet = new HashSet<>();
            // The set removes duplicates when a teacher has several scopes, such as one per
            // college.
            for (UserRoleScopeDAO scope : userRoleScopes) {
                if (scope.getUserId() != null) {
                    teacherIdSet.add(scope.getUserId());
                }
            }

            List<Long> teacherIds = new ArrayList<>(teacherIdSet);

            logger.debug("全校的教师数量: {}", teacherIds.size());
            return teacherIds;
        } catch (Exception e) {
            logger.error("查询全校的教师失败", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 检查课程是否已被其他用户以当前角色评教过
     * @param courseId 课程ID
     * @param currentUserId 当前用户ID
     * @param roleKey 当前用户JWT token中的实际角色key
     * @return 如果被其他用户以同一角色评教过返回true，否则返回false
     */
    private boolean hasOtherTeacherEvaluatedCourse(Long courseId, Long currentUserId, String roleKey) {
        // Only TEACHER and the two supervisor keys are checked; any other role key leaves record
        // null and returns false.
        try {
            EvaluationRecordSchoolDAO record = null;
            
            // 根据当前用户的角色，查询对应角色的评教记录
            if ("TEACHER".equals(roleKey)) {
                // 教师用户：查询其他教师用TEACHER角色评教的记录
                record = evaluationRecordSchoolMapper.selectByCourseIdAndTeacherRole(courseId, currentUserId);
            } else if ("FULL_SCHOOL_SUPERVISOR".equals(roleKey)) {
                // 全校督导：查询FULL_SCHOOL_SUPERVISOR角色的评教记录
                record = evaluationRecordSchoolMapper.selectByCourseIdAndFullSupervisorRole(courseId, currentUserId);
            } else if ("PART_SCHOOL_SUPERVISOR".equals(roleKey)) {
                // 校内督导：查询PART_SCHOOL_SUPERVISOR角色的评教记录
                record = evaluationRecordSchoolMapper.selectByCourseIdAndPartSupervisorRole(courseId, currentUserId);
            }
            
            if (record != null) {
                logger.debug("课程 {} 已被其他{}角色 {} 评教过", courseId, roleKey, record.getEvaluatorId());
                return true;
            }
            
            logger.debug("课程 {} 没有被其他{}角色评教过", courseId, roleKey);
            return false;
        } catch (Exception e) {
            logger.error("检查课程 {} 是否被其他教师评教过失败", courseId, e);
            // A query failure counts as not evaluated, which lets checkEvaluation continue.
            return false;
        }
    }

    /**
     * 检查学院中的所有教师是否都已被当前角色评教过
     * @param collegeId 学院ID（为null时返回false）
     * @param roleKey 当前用户JWT token中的实际角色key
     * @return 如果学院中所有有课程的教师都已被当前角色评教过返回true，否则返回false
     */
    private boolean hasAllTeachersInCollegeBeenEvaluated(Long collegeId, String roleKey) {
        if (collegeId == null) {
            return false;
        }
        
        try {
            // 获取学院中的所有教师
            List<Long> teacherIds = getTeachersByCollegeId(collegeId);
            
            if (teacherIds.isEmpty()) {
                logger.debug("学院 {} 没有教师", collegeId);
                return true; // 没有教师，认为条件满足
            }
            
            // 检查每个教师是否都被同角色评教过
            for (Long teacherId : teacherIds) {
                // 先检查教师是否有课程
                List<CourseTeacherAssignmentDAO> teacherCourses = courseTeacherAssignmentMapper.selectByTeacherId(teacherId);
                if (teacherCourses == null || teacherCourses.isEmpty()) {
                    // 教师没有课程，无法评教，跳过检查
                    logger.debug("学院 {} 的教师 {} 没有课程，跳过检查", collegeId, teacherId);
                    continue;
                }
                // 根据角色查询该教师的评教记录，只要有一门课程被评教过，就算该教师已被评教
                EvaluationRecordSchoolDAO record = null;
                // For a role key outside the three handled ones, record stays null, so the first
                // teacher with courses makes the result false.
                if ("TEACHER".equals(roleKey)) {
                    record = evaluationRecordSchoolMapper.selectByTeacherIdAndTeacherRole(teacherId);
                } else if ("FULL_SCHOOL_SUPERVISOR".equals(roleKey)) {
                    record = evaluationRecordSchoolMapper.selectByTeacherIdAndFullSupervisorRole(teacherId);
                } else if ("PART_SCHOOL_SUPERVISOR".equals(roleKey)) {
                    record = evaluationRecordSchoolMapper.selectByTeacherIdAndPartSupervisorRole(teacherId);
                }
                
                if (record == null) {
                    // 教师有课程但尚未被同角色评教，说明学院中还有教师未被评教
                    logger.debug("学院 {} 的教师 {} 尚未被{}角色评教过", collegeId, teacherId, roleKey);
                    return false;
                }
            }
            
            // 所有有课程的教师都被同角色评教过了（没有课程的教师被跳过）
            logger.debug("学院 {} 的所有教师都已被{}角色评教过", collegeId, roleKey);
            return true;
        } catch (Exception e) {
            logger.error("检查学院 {} 所有教师评教状态失败", collegeId, e);
            return false; // 查询失败时，保守地返回false
        }
    }
    
    /**
     * 检查全校的所有教师是否都已被FULL_SCHOOL_SUPERVISOR角色评教过
     * @param collegeId 未使用
     * @return 如果全校的所有教师都已被评教过返回true，否则返回false
     */
    private boolean hasAllTeachersInSchoolBeenEvaluated(Long collegeId) {
        // collegeId is ignored: the check always spans the whole school and always uses
        // full-school supervisor records, whichever role calls it.
        try {
            // 获取全校的所有教师
            List<Long> teacherIds = getAllTeachersInSchool();
            
            if (teacherIds.isEmpty()) {
                logger.debug("全校没有教师");
                return true; // 没有教师，认为条件满足
            }
            
            // 检查每个教师是否都被FULL_SCHOOL_SUPERVISOR角色评教过
            for (Long teacherId : teacherIds) {
                // 先检查教师是否有课程
                List<CourseTeacherAssignmentDAO> teacherCourses = courseTeacherAssignmentMapper.selectByTeacherId(teacherId);
                if (teacherCourses == null || teacherCourses.isEmpty()) {
                    // 教师没有课程，无法评教，跳过检查
                    logger.debug("全校的教师 {} 没有课程，跳过检查", teacherId);
                    continue;
                }
                // 查询该教师的FULL_SCHOOL_SUPERVISOR角色评教记录
                // 只要有一门课程被评教过，就算该教师已被评教
                EvaluationRecordSchoolDAO record = evaluationRecordSchoolMapper.selectByTeacherIdAndFullSupervisorRole(teacherId);
                
                if (record == null) {
                    // 教师有课程但尚未被FULL_SCHOOL_SUPERVISOR角色评教，说明全校还有教师未被评教
                    logger.debug("全校的教师 {} 尚未被FULL_SCHOOL_SUPERVISOR角色评教过", teacherId);
                    return false;
                }
            }
            
            // 所有有课程的教师都被FULL_SCHOOL_SUPERVISOR角色评教过了
            logger.debug("全校的所有教师都已被FULL_SCHOOL_SUPERVISOR角色评教过");
            return true;
        } catch (Exception e) {
            logger.error("检查全校所有教师评教状态失败", e);
            return false; // 查询失败时，保守地返回false
        }
    }

    /**
     * Pre-flight check before observing a lesson that returns an error response instead of
     * throwing. Order: login, teacher status, an existing evaluation; for TEACHER and supervisor
     * roles, self-teaching, college scope, role switching, and whether the course may be chosen
     * again after another user of the same role evaluated it; finally the lesson window unless the
     * role has EVALUATION:NO_TIME_LIMIT. Any exception becomes an error response carrying its
     * message.
     */
    @Override
    public ApiResponseVO<Object> checkEvaluation(Long courseId, Integer lessonId, String teacherCode) {
        try {
            // 获取当前用户ID
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                return ApiResponseVO.error("用户未登录");
            }

            // 检查教师是否存在及是否启用
            UserDAO teacher = userMapper.selectByUsername(teacherCode);
            if (teacher == null) {
                return ApiResponseVO.error("教师不存在");
            }
            // Status 0 is refused; any other value passes.
            if (teacher.getStatus() == 0) {
                return ApiResponseVO.error("教师账户已禁用");
            }
            // 检查当前用户是否已对该课程的该教师评教过
            Long teacherId = teacher.getId();
            
            // 查询evaluation_record_school表
            EvaluationRecordSchoolDAO existingRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId.longValue(), teacherId, currentUserId);
            
            if (existingRecord != null) {
                return ApiResponseVO.error("您已经对该课程进行过评教，请选择其他老师进行评价");
            }

            // 获取当前用户JWT token中的实际角色（用于评教权限判断）
            String roleKey = getRoleKeyFromJwtToken();
            
            // 对TEACHER和督导角色进行特殊检查
            boolean isTeacherOrSupervisor = (roleKey != null && 
                ("TEACHER".equals(roleKey) || 
                 "FULL_SCHOOL_SUPERVISOR".equals(roleKey) || 
                 "PART_SCHOOL_SUPERVISOR".equals(roleKey)));
            
            // Roles other than these three go straight to the lesson time check.
            if (isTeacherOrSupervisor) {
                // 检查当前用户是否参与该课程的教学
                // 如果参与教学，不能评教该课程
                CourseTeacherAssignmentDAO assignment = courseTeacherAssignmentMapper.selectByCourseIdAndTeacherId(
                    courseId.longValue(), currentUserId);
                if (assignment != null) {
                    return ApiResponseVO.error("该课程为当前用户参与教学，不能评教");
                }

                // 检查该课程所在学院的课程是否有权限评教
                // 如果教师的is_temp_open为true，跳过权限检查
                Boolean teacherIsTempOpen = teacher.getIsTempOpen();
                // A teacher with isTempOpen set opens their courses to any TEACHER or supervisor,
                // regardless of college scope.
                boolean tempOpenBypassScope = (teacherIsTempOpen != null && teacherIsTempOpen);
                
                CourseDAO course = courseMapper.selectById(courseId.longValue());
                if (course == null) {
                    return ApiResponseVO.error("课程不存在");
                }

                // The scope check uses getCollegeId, while getEvaluationInfo labels the course
                // with getCourseCollegeId.
                Long courseCollegeId = course.getCollegeId();
                
                // 检查当前用户是否有该学院或全校权限（使用roleKey）
                boolean hasPermission = false;
                // 在外部声明，方便后续使用
                Long currentRoleId = null;
                Boolean hasGlobalPermission = null;
                
                if (tempOpenBypassScope) {
                    // 如果教师的is_temp_open为true，跳过学院范围权限检查
                    hasPermission = true;
                } else {
                    if (roleKey == null || roleKey.trim().isEmpty()) {
                        throw new IllegalRequestParameterException("无法获取当前用户角色");
                    }
                    
                    // 根据roleKey查询角色ID
                    RoleDAO currentRole = roleMapper.selectByRoleKey(roleKey);
                    if (currentRole == null || currentRole.getId() == null) {
                        throw new IllegalRequestParameterException("角色不存在: " + roleKey);
                    }
                    currentRoleId = currentRole.getId();
                    
                    // 检查是否有全校权限
                    hasGlobalPermission = userRoleScopeMapper.hasGlobalPermissionByRoleId(currentUserId, currentRoleId);
                    
                    // Global scope for the current role is enough; otherwise the user needs a
                    // scope for this role on the course's college, so a course with no college id
                    // is reachable only through global scope or isTempOpen.
                    if (hasGlobalPermission != null && hasGlobalPermission) {
                        hasPermission = true;
                    } else {
                        // 检查是否有该课程学院的权限
                        if (courseCollegeId != null) {
                            List<UserRoleScopeDAO> scopes = userRoleScopeMapper.selectByUserIdAndCollegeIdAndRoleId(
                                currentUserId, currentRoleId, courseCollegeId);
                            if (scopes != null && !scopes.isEmpty()) {
                                hasPermission = true;
                            }
                        }
                    }
                }

                if (!hasPermission) {
                    return ApiResponseVO.error("无权限评教该学院的课程");
                }

                // 检查用户是否同时拥有TEACHER和督导（SUPERVISOR）角色
                // 如果拥有两个角色，且当前是以TEACHER身份登录的，需要提示切换到督导角色
                try {
                    // 查询用户的所有角色
                    List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(currentUserId);
                    if (userRoles != null && !userRoles.isEmpty()) {
                        // 获取所有角色的模板角色
                        Set<String> templateRoles = new HashSet<>();
                        for (RoleDAO role : userRoles) {
                            String templateRole = getTemplateRole(role.getRoleKey());
                            if (templateRole != null) {
                                templateRoles.add(templateRole);
                            }
                        }
                        
                        // 检查是否同时拥有TEACHER和SUPERVISOR模板角色
                        boolean hasTeacher = templateRoles.contains("TEACHER");
                        boolean hasSupervisor = templateRoles.contains("SUPERVISOR");
                        
                        // A user holding both TEACHER and SUPERVISOR template roles is told to
                        // switch when the token's role is TEACHER. A failure in this block is
                        // logged and the check continues.
                        if (hasTeacher && hasSupervisor) {
                            // 获取当前JWT token中的模板角色
                            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
                            if (requestAttributes instanceof ServletRequestAttributes) {
                                HttpServletRequest httpRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
                                String authHeader = httpRequest.getHeader("Authorization");
                                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                                    String token = authHeader.substring(7);
                                    String currentTemplateRole = jwtUtil.getRoleKeyFromToken(token);
                                    
                                    // 如果当前是TEACHER身份，提示切换到督导身份
                                    if ("TEACHER".equals(currentTemplateRole)) {
                                        return ApiResponseVO.error("请切换至督导角色进行评教");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // 如果查询角色失败，记录警告但继续执行权限校验
                    logger.warn("检查用户角色失败: {}", e.getMessage());
                }

                // 检查课程是否已被其他用户以同一角色评教过
                boolean hasOtherTeacherEvaluated = hasOtherTeacherEvaluatedCourse(courseId.longValue(), currentUserId, roleKey);
                // Once another user of the same role has evaluated this course, it can be chosen
                // again only when every teacher with courses in the user's scope has been
                // evaluated by that role.
                if (hasOtherTeacherEvaluated) {
                    // 如果课程已被其他教师评教过，检查是否可以绕过：
                    // 1. FULL_SCHOOL_SUPERVISOR：检查全校的所有教师是否都被评教过
                    // 2. 其他角色：检查学院的所有教师是否都被评教过
                    
                    boolean allTeachersEvaluated = false;
                    
                    if ("FULL_SCHOOL_SUPERVISOR".equals(roleKey)) {
                        // FULL_SCHOOL_SUPERVISOR：检查全校的所有教师是否都被评教过
                        // 注意：即使is_temp_open为true，也要检查全校的所有教师是否都被评教过
                        allTeachersEvaluated = hasAllTeachersInSchoolBeenEvaluated(null);
                        if (!allTeachersEvaluated) {
                            return ApiResponseVO.error("该教师已经被其他人评教过，请选择其他老师进行评价");
                        }
                        // 如果全校所有教师都已被评教，则可以绕过
                    } else if (tempOpenBypassScope) {
                        // 如果教师的is_temp_open为true，跳过学院范围权限检查
                        // 所以跳过后续的学院检查逻辑
                        allTeachersEvaluated = true;
                    } else if (hasGlobalPermission != null && hasGlobalPermission) {
                        // 其他角色有全校权限：检查全校的所有教师是否都被评教过
                        allTeachersEvaluated = hasAllTeachersInSchoolBeenEvaluated(null);
                        if (!allTeachersEvaluated) {
                            return ApiResponseVO.error("该教师已经被其他人评教过，请选择其他老师进行评价");
                        }
                    } else {
                        // 其他角色只有学院权限：检查学院的所有教师是否都被评教过
                        // 检查所有有权限的学院
                        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIdsByRoleId(currentUserId, currentRoleId);
                        
                        if (accessibleCollegeIds == null || accessibleCollegeIds.isEmpty()) {
                            // 没有任何有权限的学院，视为条件满足
                            allTeachersEvaluated = true;
                        } else {
                            // 检查所有有权限的学院中的教师是否都被评教过
                            for (Long collegeId : accessibleCollegeIds) {
                                // Every accessible college must be complete: with colleges 2 and
                                // 5, an unevaluated teacher in college 5 blocks the course even
                                // when college 2 is complete.
                                allTeachersEvaluated = hasAllTeachersInCollegeBeenEvaluated(collegeId, roleKey);
                                if (!allTeachersEvaluated) {
                                    // 只要有一个学院的教师未被评教完成，就无法评教
                                    return ApiResponseVO.error("您有权限的学院还有教师未被评教，无法评教该课程");
                                }
                            }
                            // 所有有权限的学院的所有教师都已被评教过，可以评教
                        }
                    }
                }
            }

            // 课程没有被其他教师评教过，或者虽然被评教过但所有教师都被评教过，继续执行时间校验
            // 获取课次信息
            LessonDAO lesson = lessonMapper.selectById(lessonId.longValue());
            // The time window comes from this lesson, not from courseId.
            if (lesson == null) {
                return ApiResponseVO.error("课次不存在");
            }

            // 获取课次的时间信息
            ScheduleService.LessonTimeInfo timeInfo = scheduleService.getLessonTimeInfo(
                lesson.getCourseId(), lesson.getLessonDate(),
                lesson.getStartSession(), lesson.getEndSession());

            if (timeInfo == null) {
                return ApiResponseVO.error("无法获取课次时间信息");
            }

            // 检查用户是否有 EVALUATION:NO_TIME_LIMIT 权限，如果有则跳过时间校验
            // 获取当前用户的角色信息
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            // The permission is looked up on the role resolved from the token, so NO_TIME_LIMIT
            // lifts the lesson window for every role, not only the three checked above.
            boolean bypassTimeValidation = rolePermissionMapper.hasPermission(
                role.getId(), "EVALUATION:NO_TIME_LIMIT");

            // 如果没有 EVALUATION:NO_TIME_LIMIT 权限，则需要进行时间校验
            if (!bypassTimeValidation) {
                // 校验当前时间是否在课次的上课时间范围内
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime lessonStartTime = timeInfo.getStartDateTime();
                LocalDateTime lessonEndTime = timeInfo.getEndDateTime();

                // Inclusive window: exactly at the lesson start or end passes.
                if (now.isBefore(lessonStartTime) || now.isAfter(lessonEndTime)) {
                    return ApiResponseVO.error("当前时间不在该课次的上课时间范围内");
                }
            }

            // 所有检查通过
            return ApiResponseVO.success(new Object());

        } catch (Exception e) {
            logger.error("检查是否可听课失败: courseId={}, lessonId={}, teacherCode={}", 
                courseId, lessonId, teacherCode, e);
            return ApiResponseVO.error("检查失败: " + e.getMessage());
        }
    }
    
    /**
     * Saves a school survey. The total is the plain sum of the parsed metric scores with no
     * template checks, and the record is linked through an enterprise record of type
     * SCHOOL_SURVEY, carrying the semester id that selectCurrentOrRecentSemesterId returns for
     * today, rather than through a school row. Choice and text answers are stored as sent, and a
     * failure in any of them rolls everything back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitSchoolEvaluationTable(SchoolEvaluationSubmitRequest request) {
        // 1. 从JWT获取当前登录用户和角色
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }
        
        String userRole = JwtUtil.getCurrentUserRole();
        if (userRole == null) {
            throw new BusinessException("用户未登录或角色信息无效");
        }
        
        // 2. 解析并计算总分
        List<EvaluationAnswerDAO> metricAnswers = parseMetricsJson(request.getMetrics());
        // Example: scores 4 and 5 plus one missing score give 9; null scores are skipped rather
        // than rejected.
        double totalScore = 0.0;
        for (EvaluationAnswerDAO answer : metricAnswers) {
            if (answer.getScore() != null) {
                totalScore += answer.getScore();
            }
        }
        
        // 3. 查询当前学期ID
        String currentDate = LocalDate.now().toString();
        // Today's date is passed as an ISO yyyy-MM-dd string.
        Long semesterId = academicSemestersMapper.selectCurrentOrRecentSemesterId(currentDate);
        if (semesterId == null) {
            throw new BusinessException("系统中没有配置学期信息");
        }
        
        // 4. 保存到evaluation_record表
        EvaluationRecordDAO evaluationRecord = new EvaluationRecordDAO();
        // A null template id is stored as null; nothing on this path requires a template.
        evaluationRecord.setTemplateId(request.getTemplateId() != null ? request.getTemplateId().longValue() : null);
        evaluationRecord.setRoleKey(userRole);
        evaluationRecord.setTotalScore(new BigDecimal(totalScore));
        evaluationRecord.setAttendance(0);  // 学校调查表固定为0
        evaluationRecord.setCreateBy(currentUserId);
        evaluationRecord.setUpdateBy(currentUserId);
        evaluationRecord.setCreateTime(LocalDateTime.now());
        evaluationRecord.setUpdateTime(LocalDateTime.now());
        
        evaluationRecordMapper.insert(evaluationRecord);
        Long recordId = evaluationRecord.getId();
        
        // 5. 保存到enterprise_evaluation_record表
        EnterpriseEvaluationRecordDAO enterpriseRecord = new EnterpriseEvaluationRecordDAO();
        enterpriseRecord.setRecordId(recordId);
        enterpriseRecord.setEvaluatorId(currentUserId);
        // College and department stay null for the school survey type.
        enterpriseRecord.setCollegeId(null);
        enterpriseRecord.setDepartmentId(null);
        enterpriseRecord.setSemesterId(semesterId);
        enterpriseRecord.setEvaluationType("SCHOOL_SURVEY");  // 学校调查表类型
        enterpriseRecord.setCreateBy(currentUserId);
        enterpriseRecord.setUpdateBy(currentUserId);
        enterpriseRecord.setCreateTime(LocalDateTime.now());
        enterpriseRecord.setUpdateTime(LocalDateTime.now());
        
        enterpriseEvaluationRecordMapper.insert(enterpriseRecord);
        
        // 6. 保存到evaluation_answer表（评分题答案）
        for (EvaluationAnswerDAO answer : metricAnswers) {
            // The parsed objects receive the new record id and are inserted as answer rows; no
            // timestamps are set on them here.
            answer.setRecordId(recordId);
            evaluationAnswerMapper.insert(answer);
        }
        
        // 7. 保存到evaluation_answer_choice表（单选题答案）
        if (request.getAnswersChoiceSingle() != null && !request.getAnswersChoiceSingle().trim().isEmpty()) {
            try {
                List<ChoiceSingleAnswer> singleChoices = JSON.parseArray(request.getAnswersChoiceSingle(), ChoiceSingleAnswer.class);
                if (singleChoices != null) {
                    for (ChoiceSingleAnswer choice : singleChoices) {
                        EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                        choiceAnswer.setRecordId(recordId);
                        choiceAnswer.setChoiceId(choice.getChoiceId());
                        evaluationAnswerChoiceMapper.insert(choiceAnswer);
                    }
                }
            } catch (Exception e) {
                // Any exception in this try, including one thrown by insert, is logged and
                // rethrown, so the transaction rolls back.
                logger.warn("解析单选题答案失败: {}", e.getMessage());
                throw new BusinessException("解析单选题答案失败: " + e.getMessage(), e);
            }
        }
        
        // 8. 保存到evaluation_answer_choice表（多选题答案）
        if (request.getAnswersChoiceMultiple() != null && !request.getAnswersChoiceMultiple().trim().isEmpty()) {
            try {
                List<ChoiceMultipleAnswer> multipleChoices = JSON.parseArray(request.getAnswersChoiceMultiple(), ChoiceMultipleAnswer.class);
                if (multipleChoices != null) {
                    for (ChoiceMultipleAnswer choice : multipleChoices) {
                        // A multiple-choice entry without a choice list is skipped rather than
                        // rejected.
                        if (choice.getChoiceId() != null) {
                            for (Long choiceId : choice.getChoiceId()) {
                                EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                                choiceAnswer.setRecordId(recordId);
                                choiceAnswer.setChoiceId(choiceId);
                                evaluationAnswerChoiceMapper.insert(choiceAnswer);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // As with single choice, a failure here is logged and rethrown, so the whole
                // record rolls back.
                logger.warn("解析多选题答案失败: {}", e.getMessage());
                throw new BusinessException("解析多选题答案失败: " + e.getMessage(), e);
            }
        }
        
        // 9. 保存到evaluation_answer_text表（文本题答案）
        if (request.getAnswersText() != null && !request.getAnswersText().trim().isEmpty()) {
            try {
                List<TextAnswer> textAnswers = JSON.parseArray(request.getAnswersText(), TextAnswer.class);
                if (textAnswers != null) {
                    for (TextAnswer text : textAnswers) {
                        EvaluationAnswerTextDAO textAnswer = new EvaluationAnswerTextDAO();
                        textAnswer.setRecordId(recordId);
                        textAnswer.setQuestionId(text.getQuestionId());
                        textAnswer.setAnswerContent(text.getContent());
                        textAnswer.setIsAnonymous(0);  // 默认不匿名
                        evaluationAnswerTextMapper.insert(textAnswer);
                    }
                }
            } catch (Exception e) {
                // As with the choice answers, a failure here is logged and rethrown, so the whole
                // record rolls back.
                logger.warn("解析文本题答案失败: {}", e.getMessage());
                throw new BusinessException("解析文本题答案失败: " + e.getMessage(), e);
            }
        }
        
        logger.info("学校调查表评教记录已保存: recordId={}, userId={}, semesterId={}", recordId, currentUserId, semesterId);
    }
    
    /**
     * Resolves the survey template from the caller's role with course type 1 only, so
     * getTemplateWithFallback tries (role, 1) and, when a parent exists, (parent, 1). No courseId
     * is passed, so enrollments stays null.
     */
    @Override
    public EvaluationTemplateResponseVO getSchoolEvaluationTemplate() {
        // 1. 从JWT获取当前用户角色
        String userRole = JwtUtil.getCurrentUserRole();
        if (userRole == null) {
            throw new BusinessException("用户未登录或角色信息无效");
        }
        
        // 2. 查询角色信息
        RoleDAO role = roleMapper.selectByRoleKey(userRole);
        if (role == null) {
            throw new BusinessException("角色不存在: " + userRole);
        }
        
        // 3. 按课程类型ID 1 查询学校调查表模板
        EvaluationTemplateDAO template = getTemplateWithFallback(role, 1L);
        // Null here covers both a missing mapping and a mapped template that no longer exists.
        if (template == null) {
            throw new BusinessException("未找到学校调查表模板");
        }
        
        // 4. 构建并返回响应VO
        return buildEvaluationTemplateResponse(template, null);
    }

}
