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

/**
 * Spring service behind EvaluationService. It resolves the evaluation template a user should fill
 * in and lists the evaluations the current user can see. All collaborators are field-injected.
 */
@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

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

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    /**
     * Injected with required = false, so this field stays null when no MinioClient bean exists.
     * Any code using it must allow for that.
     */
    @Autowired(required = false)
    private MinioClient minioClient;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private PermissionCheckService permissionCheckService;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private TimeScheduleMapper timeScheduleMapper;

    @Autowired
    private TemplateRoleMapper templateRoleMapper;

    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;

    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;

    @Autowired
    private TemplateQuestionTextMapper templateQuestionTextMapper;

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

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private ScoreScheduleService scoreScheduleService;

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
     * Works in two modes. With a teacherCode, the template comes from the evaluation record
     * linking this course, teacher and the logged-in evaluator. Without one, it comes from the
     * user's role and the course type through getTemplateWithFallback.
     */
    @Override
    public EvaluationTemplateResponseVO getEvaluationTemplate(Long courseId, Integer courseTypeId, String teacherCode) {
        // 按 teacherCode 定位记录并返回对应模板
        if (teacherCode != null) {
            // A blank or whitespace-only teacherCode still takes this branch and is rejected. Only
            // a null teacherCode selects the role-based lookup.
            if (courseId == null || teacherCode.trim().isEmpty()) {
                throw new IllegalRequestParameterException("课程ID和教师工号不能为空");
            }
            // 1. 获取当前用户ID
            Long currentUserId = JwtUtil.getCurrentUserId();
            // A missing login is a BusinessException. Bad arguments above and below are
            // IllegalRequestParameterException.
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }
            // 2. 根据教师工号获取教师ID
            UserDAO teacher = userMapper.selectByUsername(teacherCode);
            if (teacher == null) {
                throw new IllegalRequestParameterException("教师不存在");
            }
            Long teacherId = teacher.getId();
            // 3. 通过学评记录查询对应的评教记录（只取 recordId，再查一次 record 拿 templateId）
            EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId.longValue(),
                teacherId,
                currentUserId
            );
            if (schoolRecord == null) {
                throw new BusinessException("未找到对应的评教记录");
            }
            // 4. 获取评教模板
            EvaluationRecordDAO evaluationRecord = evaluationRecordMapper.selectById(schoolRecord.getRecordId());
            // The school record only supplies recordId. The template id is read from the
            // evaluation record, so a dangling recordId fails here rather than at the template
            // lookup.
            if (evaluationRecord == null) {
                throw new BusinessException("评教记录数据不完整");
            }
            EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(evaluationRecord.getTemplateId());
            if (template == null) {
                throw new BusinessException("评教模板不存在");
            }
            // courseId is passed on so the response can carry the course's student count when the
            // template asks for attendance.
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
        // A null courseTypeId becomes 1, the course type every step of the fallback ends on.
        // Passing null therefore asks only for each role's type-1 mapping.
        EvaluationTemplateDAO template = getTemplateWithFallback(role, courseTypeIdLong);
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
            // enrollments stays null unless the template has isAttendanceCount == 1, courseId is
            // non-null and the course exists. On the role-based path, courseId may be null.
            if (course != null) {
                // 直接使用课程表中的 student_num 字段
                enrollments = course.getStudentNum();
            }
        }

        // 5. 获取系统配置：是否必须上传教室图片（默认 false）
        Boolean isImageClassroomRequired = false;
        // Only the trimmed, case-insensitive value "true" enables the classroom image requirement.
        // A missing key or any other value leaves it false.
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
        // The lookup order depends on whether the role has a parent. With role 5, parent 2 and
        // course type 3, it tries (5,3), (5,1), (2,3) and (2,1). With no parent it tries (5,3) and
        // (5,1).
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
                // Skipped for type 1 because the next step runs that exact query.
                TemplateRoleDAO templateRole = templateRoleMapper.selectByRoleIdAndCourseTypeId(currentRoleId, courseTypeId);
                if (templateRole != null) {
                    // The first mapping row found ends the search. The selectById result is
                    // returned as is, so a mapping whose template lookup yields null does not fall
                    // through to later steps.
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
            // Same type-1 skip as above. For a role without a parent this repeats the current
            // role's lookup, which is the role's only attempt at the specific type.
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
        
        // The caller turns null into a BusinessException naming the role.
        return null;
    }
    
    /**
     * 构建模板题目列表
     * @param templateId 模板ID
     * @return 题目列表
     */
    private List<EvaluationTemplateResponseVO.TemplateQuestion> buildTemplateQuestions(Long templateId) {
        // Returns an empty list, never null, when the template has no questions.
        List<TemplateQuestionDAO> questions = templateQuestionMapper.selectByTemplateId(templateId);
        if (questions == null || questions.isEmpty()) {
            return new ArrayList<>();
        }
        
        return questions.stream()
                .map(question -> {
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
                        // A TEXT_ANSWER question without a text configuration row is returned
                        // without details rather than failing.
                        if (textConfig != null) {
                            // 判断是否需要提供示例
                            boolean isExamplesProvided = textConfig.getIsExamplesProvided() != null && textConfig.getIsExamplesProvided() == 1;
                            
                            // 如果需要提供示例，从示例表中查询
                            List<EvaluationTemplateResponseVO.TextExample> examples = null;
                            // examples stays null, not an empty list, when the flag is off. A flag
                            // of 1 with no example rows still calls the loader.
                            if (isExamplesProvided) {
                                examples = loadTextExamples(question.getId());
                            }
                            
                            // Null min and max scores stay null. Only present values are widened
                            // to double.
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
                        // options is set only for single or multiple choice questions that have at
                        // least one choice. Otherwise it is left unset on the builder.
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
                    
                    // Question types other than TEXT_ANSWER, SINGLE_CHOICE and MULTIPLE_CHOICE get
                    // neither details nor options.
                    return builder.build();
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<EvaluationItem> getEvaluationList(String semester) {
        // Every failure, including the BusinessExceptions thrown below, is logged at error level
        // in the catch and then rethrown unchanged. A missing login is therefore logged twice.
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
            // The converted value, not the raw semester string, is what both list queries filter
            // on.
            logger.info("学期参数转换 - 原始: {}, 转换后: {}", semester, semesterParam);

            // 4. 从系统配置获取评教时间范围
            String startTimeStr = systemConfigMapper.getConfigValue("evaluation.student.start_time");
            String endTimeStr = systemConfigMapper.getConfigValue("evaluation.student.end_time");

            // Both time-window keys must be present and non-blank before any list query runs. The
            // values are handed to the mapper as stored, without trimming.
            if (startTimeStr == null || startTimeStr.trim().isEmpty()) {
                throw new BusinessException("评教开始时间未配置");
            }
            if (endTimeStr == null || endTimeStr.trim().isEmpty()) {
                throw new BusinessException("评教结束时间未配置");
            }

            logger.info("评教时间配置 - 开始时间: {}, 结束时间: {}", startTimeStr, endTimeStr);

            // 5. 根据用户角色选择不同的查询方法
            List<EvaluationItem> result;
            // Exact, case-sensitive match on the role key. Every other role reads scheduled
            // evaluation records.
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
                // Caps the detail logging at the first five items. A list of 3 logs 3 entries, and
                // a list of 40 logs 5.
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

            // A null mapper result is returned as an empty list, so callers never receive null.
            return result != null ? result : new ArrayList<>();
        } catch (Exception e) {
            logger.error("获取评教列表失败", e);
            throw e;
        }
    }

}
