package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextExampleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextExampleMapper;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.CancelListenRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ImageSubmitRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTemplateResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.ImageUploadResponseVO;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every mutating entry point except cancelListenLecture runs in a transaction that rolls back on
 * any Exception.
 */
@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;

    @Autowired
    private EvaluationTemplateMapper evaluationTemplateMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private CourseObservationScheduleMapper courseObservationScheduleMapper;

    @Autowired
    private EvaluationAttachmentMapper evaluationAttachmentMapper;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    @Autowired
    private TemplateQuestionTextExampleMapper templateQuestionTextExampleMapper;

    @Autowired
    private EvaluationGradeThresholdMapper evaluationGradeThresholdMapper;

    /**
     * 图片上传结果：文件名和URL
     */
    private static class ImageUploadResult {
        private final String fileName;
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
            throw new BusinessException("请求数据不能为空");
        }

        if (request.getCourseId() == null || request.getTeacherId() == null) {
            throw new BusinessException("课程ID和教师ID不能为空");
        }

        // A blank or whitespace-only image string is rejected before any lookup or write.
        if (request.getImage() == null || request.getImage().trim().isEmpty()) {
            throw new BusinessException("图片数据不能为空");
        }

        // 2. 获取当前用户信息（从JWT）
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }

        // The role key selects the template below and is stored on a new record as roleKey.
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

        Long recordId;

        // 如果学校评教记录不存在，创建基础记录
        if (schoolRecord == null) {
            // 获取角色对应的模板
            RoleDAO role = roleMapper.selectByRoleKey(userRole);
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
            evaluationRecord.setTotalScore(BigDecimal.ZERO); // 初始评分为0
            evaluationRecord.setAttendance(0);
            evaluationRecord.setCreateBy(currentUserId);
            evaluationRecord.setUpdateBy(currentUserId);
            evaluationRecord.setCreateTime(LocalDateTime.now());
            evaluationRecord.setUpdateTime(LocalDateTime.now());

            // A non-positive return from insert is treated as failure. Throwing here makes the
            // method's transaction roll back, since it rolls back on any Exception.
            int result = evaluationRecordMapper.insert(evaluationRecord);
            if (result <= 0) {
                throw new BusinessException("创建评教记录失败");
            }
            // The id is read back from the entity after insert and becomes the link from the
            // school row and the attachment to this record.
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
            // An existing school row is reused together with its record. The role and template
            // lookups above are skipped in that case.
            recordId = schoolRecord.getRecordId();
        }

        // 5. 检查是否已经上传过课堂图片
        EvaluationAttachmentDAO existingAttachment = evaluationAttachmentMapper.selectByRecordIdAndType(
                recordId, "CLASSROOM_PHOTO");
        // The school row is keyed by course, teacher and evaluator, so a repeat call reuses the
        // same recordId and stops here. A newly created record cannot have a photo yet, and
        // throwing here rolls back nothing but this call's own work.
        if (existingAttachment != null) {
            throw new BusinessException("图片只能上传一次，该评教记录已存在图片");
        }

        // 6. 上传图片，获取objectName和fileName
        ImageUploadResult uploadResult = uploadImageWithFileName(request.getImage(), recordId);
        // The url half of the upload result is what gets persisted as objectName and returned as
        // fileUrl.
        String objectName = uploadResult.getUrl(); // 存到objectName字段
        String fileName = uploadResult.getFileName(); // 存到fileName字段

        // 7. 保存图片附件记录
        saveOrUpdateAttachment(recordId, currentUserId, objectName, fileName);

        logger.info("图片评教提交 - 课程ID: {}, 教师ID: {}", request.getCourseId(), request.getTeacherId());

        logger.info("评教图片提交成功 - 用户ID: {}, 课程ID: {}, 教师ID: {}, 文件名: {}",
                currentUserId, request.getCourseId(), request.getTeacherId(), fileName);

        // 8. 返回响应
        return ImageUploadResponseVO.builder()
                .fileName(fileName)
                .fileUrl(objectName) // 返回objectName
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

        String contentType = image.getContentType();
        // Only the client-declared content type is checked; the file bytes are not inspected here.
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
        // If the course row is missing, the window check is skipped. A null start or end leaves
        // that side open. isBefore and isAfter let a request at exactly the start or end time
        // pass.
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

        // This path never creates records. A classroom image must already have produced the school
        // row for this course, teacher and evaluator.
        if (schoolRecord == null) {
            throw new BusinessException("请先上传课堂图片，然后再提交纸质评教图片");
        }

        Long recordId = schoolRecord.getRecordId();

        // 5. 上传图片，获取objectName和fileName
        ImageUploadResult uploadResult = uploadMultipartFileWithFileName(image, recordId);
        String objectName = uploadResult.getUrl();
        String fileName = uploadResult.getFileName();

        // 6. 保存纸质评教图片附件，已存在则跳过
        EvaluationAttachmentDAO existingAttachment = evaluationAttachmentMapper.selectByRecordIdAndType(
                recordId, "PAPER_EVALUATION");

        // When a PAPER_EVALUATION row already exists, it is left unchanged. The image has already
        // been uploaded above, and the response still carries the names from this call's upload.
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

            int attachmentId = evaluationAttachmentMapper.insert(attachment);
            if (attachmentId <= 0) {
                throw new BusinessException("保存图片附件失败");
            }
        }

        // totalScore is only written to this log line. Nothing in this method stores it on the
        // record.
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
        // The login check comes before parameter checks here, so an unauthenticated call gets the
        // login error even when its parameters are also missing.
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }

        if (courseId == null || teacherId == null) {
            // Missing parameters raise IllegalRequestParameterException here, while a wrong
            // content type still raises BusinessException.
            throw new IllegalRequestParameterException("课程ID和教师ID不能为空");
        }

        if (image == null || image.isEmpty()) {
            throw new IllegalRequestParameterException("图片文件不能为空");
        }

        // 校验文件类型
        String contentType = image.getContentType();
        if (contentType == null || !contentType.startsWith("image/")) {
            throw new BusinessException("文件类型错误，只支持图片格式");
        }

        // 2. 验证课程和教师存在
        validateCourseAndTeacher(courseId, teacherId);

        // 3. 检查课程评教时间范围
        CourseDAO course = courseMapper.selectById(courseId.longValue());
        // If the course row is missing, the window check is skipped. A null start or end leaves
        // that side open, and the exact boundary instants are accepted.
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
        // attachment row for the record. The new record sets only the score and audit fields;
        // template, role key and attendance are not set here.
        if (schoolRecord == null) {
            // 学校评教记录不存在，则创建评教记录
            EvaluationRecordDAO record = new EvaluationRecordDAO();
            record.setTotalScore(BigDecimal.ZERO);
            record.setCreateBy(userId);
            record.setUpdateBy(userId);
            record.setCreateTime(LocalDateTime.now());
            record.setUpdateTime(LocalDateTime.now());

            int result = evaluationRecordMapper.insert(record);
            if (result <= 0) {
                throw new BusinessException("创建评教记录失败");
            }

            // The id read back from the entity after insert links the school row and the
            // attachment to this record.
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
        // Only the name half of the upload result is kept. It is stored as both fileName and
        // objectName, and the url half is discarded.
        String objectName = uploadResult.getFileName();
        uploadResult.getUrl();

        // 4.6. 创建附件记录
        EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
        attachment.setRecordId(recordId);
        attachment.setUploaderId(userId);
        attachment.setAttachmentType("CLASSROOM_PHOTO");
        attachment.setFileName(objectName);
        attachment.setObjectName(objectName);
        attachment.setUploadTime(LocalDateTime.now());

        int attachmentId = evaluationAttachmentMapper.insert(attachment);
        if (attachmentId <= 0) {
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
        // The lesson row is needed only to confirm the id and to supply the teacher id for the
        // log.
        if (lesson == null) {
            throw new BusinessException("课程安排不存在，课程ID: " + request.getLessonId());
        }

        // 4. 查询听课预约记录
        CourseObservationScheduleDAO schedule = courseObservationScheduleMapper.selectByObserverIdAndLessonId(
                currentUserId, request.getLessonId().longValue());

        // The lookup is by the current user as observer, so a user can only cancel their own
        // reservation for the lesson.
        if (schedule == null) {
            throw new BusinessException("未找到听课预约记录，无法取消");
        }

        // 5. 已完成评教的预约不能取消
        if (schedule.getRecordId() != null) {
            throw new BusinessException("听课已完成评教，无法取消");
        }

        // 6. 删除听课预约记录
        int deleteResult = courseObservationScheduleMapper.deleteById(schedule.getId());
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
        // Any exception yields an empty list after logging, so callers cannot tell "no examples"
        // from a failed query.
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

}
