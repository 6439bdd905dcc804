package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.CurrentRoleUtil;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceMultipleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceSingleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.TextAnswer;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;

import com.alibaba.fastjson.JSON;
import io.minio.MinioClient;
import io.minio.RemoveObjectArgs;

import jakarta.servlet.http.HttpServletRequest;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * 评教服务实现类
 */
@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;
    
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
    private CourseObservationScheduleMapper courseObservationScheduleMapper;

    @Autowired
    private EvaluationAttachmentMapper evaluationAttachmentMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired(required = false)
    private MinioClient minioClient;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private PermissionCheckService permissionCheckService;

    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;

    @Autowired
    private EvaluationAnswerTextMapper evaluationAnswerTextMapper;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private ScoreScheduleService scoreScheduleService;

    @Autowired
    private RolePermissionMapper rolePermissionMapper;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * Saves one staff evaluation of a teacher for a lesson, either as a draft (isSubmit false) or
     * as a final submission. The existing record for this course, teacher and evaluator decides
     * the path: a draft is deleted and replaced by a new record, and a finished one blocks the
     * request. Database writes roll back on any exception; objects put into or removed from MinIO
     * are not part of that transaction.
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
            // A missing flag counts as a final submission, so the record is stored with
            // is_finished=1 and the course summary is updated.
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
        // The course comes from the lesson because the own-course check, the existing-record
        // lookup and the end-time checks below are all keyed by course.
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
        // This compares the logged-in user, not the evaluated teacher, with the course's
        // assignments. Anyone assigned to teach the course may not evaluate any teacher on it.
        if (teacherAssignment != null) {
            throw new BusinessException("不允许给自己教授的课程评教");
        }

        try {
            // 1. 检查上传照片权限
            boolean hasUploadPermission = permissionCheckService.canUploadImage(currentUserId);
            // Only notebook photos need the upload permission; classroom photos are limited by
            // count alone. The limits count array slots, empty parts included.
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
                // A null is_finished is treated as a draft, the same as 0.
                if (isFinished == null || isFinished == 0) {
                    hasDraftRecord = true;
                }
            }
            
            // 3. 根据操作类型和权限检查不同的时间限制
            if (!isSubmit) {
                // Once a draft exists, saving again or submitting is checked only against the
                // evaluation end time. A draft started inside the lesson window can therefore be
                // finished later, as long as the evaluation period has not closed.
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
                    
                    // EVALUATION:NO_TIME_LIMIT replaces the lesson-based window with two checks:
                    // the lesson must have started and the evaluation period must not have ended.
                    // It is looked up only for the current real role and only on a first
                    // submission; a first draft always gets the lesson-based window.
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
                // The classroom photo requirement applies only on submit, so a draft may be saved
                // without a photo. Only the value "true", ignoring case and surrounding spaces,
                // turns it on; a missing key or any other value leaves it off. Empty file parts do
                // not satisfy it.
                String configValue = systemConfigMapper.getConfigValue("required.image.classroom");
                boolean isImageClassroomRequired = false;
                if (configValue != null && "true".equalsIgnoreCase(configValue.trim())) {
                    isImageClassroomRequired = true;
                }
                if (isImageClassroomRequired) {
                    boolean hasImageClass = false;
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
            // If the text answers fail to parse here, the anonymous check is skipped with a
            // warning. The same string is parsed again when answers are saved, and a failure there
            // aborts the request. The BusinessException is rethrown first so the permission denial
            // is not swallowed by the generic catch.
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
                    throw e;
                } catch (Exception e) {
                    logger.warn("解析文本题答案失败，跳过匿名权限检查: {}", e.getMessage());
                }
            }

            // 6. 解析评分指标JSON (metrics)
            List<EvaluationAnswerDAO> answers = parseMetricsJson(metrics);

            // 7. 上传课堂现场照片到MinIO（如果有）
            List<String> classImagePaths = new ArrayList<>();
            // Only non-empty parts are uploaded, so classImagePaths can be shorter than
            // imageClasses. The attachment loop further down relies on these paths staying in
            // array order.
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
                // A failure to list or remove the old draft's objects is only logged, and the
                // replacement goes on. The database rows are still deleted below.
                try {
                    // 9.1 删除 MinIO 存储中的附件文件
                    List<EvaluationAttachmentDAO> attachments = evaluationAttachmentMapper.selectByRecordId(oldRecordId);
                    // When no MinioClient bean is configured, the old objects are left in the
                    // bucket and only their rows are removed.
                    if (attachments != null && !attachments.isEmpty() && minioClient != null) {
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
                } catch (Exception e) {
                    logger.error("查询附件列表失败，跳过 MinIO 文件删除: recordId={}", oldRecordId, e);
                }
                
                // 9.2 删除数据库记录
                try {
                    // Rows in the answer, choice, text and attachment tables go first, then
                    // evaluation_record_school, and evaluation_record last. Any failure aborts the
                    // request, which rolls these deletions back.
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
            if (answersChoiceMultiple != null && !answersChoiceMultiple.trim().isEmpty()) {
                try {
                    // A parse failure leaves multipleChoices null; that null is what both the cap
                    // and saveNewFormatAnswers below receive.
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
            record.setRoleKey(JwtUtil.getCurrentUserRole()); // 使用当前用户的角色
            record.setTotalScore(new BigDecimal(totalScore));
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

            // Role flags come from the Authorization header; the seven characters of "Bearer " are
            // stripped to get the token. Any failure here is only logged and leaves every flag
            // false, which does not stop the save.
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
                                // Entering this branch needs only a scope key containing
                                // SUPERVISOR or a SUPERVISOR token role. A flag is set only for a
                                // scope whose role has the SUPERVISOR template role as parent and
                                // whose key is exactly PART_SCHOOL_SUPERVISOR or
                                // FULL_SCHOOL_SUPERVISOR. Both flags can end up true together, or
                                // neither.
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
                                // isTeacher depends on the token role alone, never on the user's
                                // scopes, and only when no leader or supervisor match came first.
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
            // Null or zero attendance leaves the rate at 0, and so does a missing course or a
            // non-positive student count. The division keeps four decimals with HALF_UP before
            // scaling. For example, 37 of 45 students gives 0.82222…, which becomes 0.8222 and is
            // stored as 82.2200.
            if (attendance != null && attendance > 0) {
                // 查询课程信息获取学生总数
                CourseDAO course = courseMapper.selectById(courseId);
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

                        // Text answer rules are checked against the rounded total, so 84.5 counts
                        // as 85 and 84.49 as 84. Drafts skip this validation entirely.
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
                // Every failure in this block, including the validation BusinessException, is
                // rewrapped with this message prefix and aborts the whole save.
                logger.error("解析或保存问答题答案失败", e);
                throw new BusinessException("保存问答题答案失败: " + e.getMessage(), e);
            }

            // 8. 保存课堂现场照片附件记录（如果有）
            if (imageClasses != null && !classImagePaths.isEmpty()) {
                // 上传路径只对应非空文件，按已上传文件的顺序取路径
                int classPathIndex = 0;
                // The array is walked again with the same non-empty filter, so the n-th uploaded
                // file pairs with the n-th path. For example, [empty, a, b] gives paths [pa, pb],
                // so a gets pa and b gets pb.
                for (int i = 0; i < imageClasses.length; i++) {
                    MultipartFile imageClass = imageClasses[i];
                    if (imageClass != null && !imageClass.isEmpty() && classPathIndex < classImagePaths.size()) {
                        EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
                        attachment.setRecordId(recordId);
                        // The uploader is read again from the JWT rather than taken from
                        // currentUserId.
                        attachment.setUploaderId(JwtUtil.getCurrentUserId());
                        attachment.setAttachmentType("CLASSROOM_PHOTO"); // 课堂现场照片类型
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
                // This uses the same pairing as the classroom photos: only non-empty files advance
                // evaluationPathIndex.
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
                // Only final submissions reach the course summary. It receives the JWT role and
                // the unrounded, capped total.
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
            // Business errors pass through unchanged, and anything else becomes a RuntimeException
            // with a generic prefix. Either way the method ends with an exception, so the
            // transaction rolls back.
            throw e;
        } catch (Exception e) {
            logger.error("评教提交失败", e);
            throw new RuntimeException("评教提交失败: " + e.getMessage(), e);
        }
    }

}
