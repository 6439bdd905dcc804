package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.MetricScore;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;

import com.alibaba.fastjson.JSON;

import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.http.Method;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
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
    private EvaluationAttachmentMapper evaluationAttachmentMapper;
    
    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;
    
    /**
     * Optional bean, so minioClient can be null. The upload helpers check for this before use.
     */
    @Autowired(required = false)
    private MinioClient minioClient;
    
    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    @Autowired
    private JwtUtil jwtUtil;

    @Override
    @Transactional
    public void submitStaffImageEvaluation(Long courseId, Integer teacherId, Integer templateId, String comment, Boolean isAnonymous, String metricsJson, MultipartFile imageClass, MultipartFile[] imageEvaluations) {

        if (courseId == null || teacherId == null || templateId == null) {
            throw new BusinessException("课程ID、教师ID和模板ID不能为空");
        }
        
        if (imageClass == null || imageClass.isEmpty()) {
            throw new BusinessException("课堂现场照片不能为空");
        }
        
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
        
        // Malformed JSON is reported as a format error; the parser's own message is not passed on.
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

        // The total is computed before uploading, so a scoring failure leaves nothing in storage.
        Integer totalScore = calculateTotalScore(metrics, templateId);
        
        ImageUploadResult classroomUploadResult;
        try {
            logger.info("开始上传课堂现场照片 - 课程ID: {}, 教师ID: {}", courseId, teacherId);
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
            // Database errors are recognised by message text only. A duplicate key becomes the
            // "already evaluated" message and a lock timeout becomes a retry hint. Anything else
            // is logged and rethrown unchanged.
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

        // Role flags come from the request's Authorization header. If there is no request, no
        // Bearer token, or any lookup fails, the error is only logged, every flag stays false, and
        // the submission still goes ahead.
        try {
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
            if (requestAttributes instanceof ServletRequestAttributes) {
                HttpServletRequest httpRequest = ((ServletRequestAttributes) requestAttributes).getRequest();

                String authHeader = httpRequest.getHeader("Authorization");
                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                    // 7 is the length of "Bearer ".
                    String token = authHeader.substring(7);

                    String templateRoleKey = jwtUtil.getRoleKeyFromToken(token);
                    if (templateRoleKey != null) {
                        List<UserRoleScopeDAO> userRoleScopes = userRoleScopeMapper.selectByUserId(currentUserId);
                        Set<String> userRoleKeys = userRoleScopes.stream()
                                .map(UserRoleScopeDAO::getRoleKey)
                                .collect(Collectors.toSet());

                        // Precedence is leader, then supervisor, then teacher, so at most one
                        // branch runs. A user scope starting with "LEADER" makes the evaluator a
                        // leader even when the token role is SUPERVISOR or TEACHER. Teacher is
                        // decided by the token role alone.
                        if (userRoleKeys.stream().anyMatch(k -> k.startsWith("LEADER")) || "LEADER".equals(templateRoleKey)) {
                            isLeader = true;
                        } else if (userRoleKeys.stream().anyMatch(k -> k.contains("SUPERVISOR")) || "SUPERVISOR".equals(templateRoleKey)) {
                            // Supervisor flags are set only for scopes whose role has the
                            // SUPERVISOR role as its parent. If that role does not exist, none are
                            // set. Both part- and full-school flags can be true when the user
                            // holds both scopes.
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
        // Links to the evaluation record inserted above through its id.
        schoolRecord.setRecordId(evaluationRecord.getId());
        schoolRecord.setEvaluatorId(currentUserId);
        schoolRecord.setCourseId(courseId);
        schoolRecord.setEvaluatedTeacherId(teacherId.longValue());
        schoolRecord.setScheduleId(null);
        // Image submissions are stored as finished as soon as they are saved.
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
                
                int answerId = evaluationAnswerMapper.insert(answer);
                if (answerId <= 0) {
                    throw new BusinessException("保存评教答案失败");
                }
            }
        } catch (Exception e) {
            // The transaction rollback does not reach MinIO, so the classroom photo is removed
            // here when saving answers fails. A failed removal is only logged, and the original
            // exception is still rethrown so the record and school-record inserts roll back.
            try {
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
        
        // Paper images are best-effort. Null or empty entries are skipped, and a failed upload or
        // attachment insert is logged without rethrowing, so a record can end up with fewer
        // attachments than images sent.
        if (imageEvaluations != null && imageEvaluations.length > 0) {
            logger.info("开始上传纸质评教图片，共 {} 张", imageEvaluations.length);
            
            for (int i = 0; i < imageEvaluations.length; i++) {
                MultipartFile imageEvaluation = imageEvaluations[i];
                if (imageEvaluation != null && !imageEvaluation.isEmpty()) {
                    try {
                        logger.debug("开始上传纸质评教图片 {}/{} - 课程ID: {}, 教师ID: {}", i + 1, imageEvaluations.length, courseId, teacherId);
                        ImageUploadResult evaluationUploadResult = uploadSingleImage(imageEvaluation, evaluationRecord.getId(), "evaluation");
                        logger.debug("纸质评教图片上传成功 - objectName: {}", evaluationUploadResult.getUrl());
                        
                        EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
                        attachment.setRecordId(evaluationRecord.getId());
                        attachment.setUploaderId(currentUserId);
                        attachment.setAttachmentType("PAPER_EVALUATION");
                        attachment.setFileName(evaluationUploadResult.getFileName());
                        attachment.setObjectName(evaluationUploadResult.getUrl());
                        attachment.setUploadTime(LocalDateTime.now());
                        
                        int attachmentId = evaluationAttachmentMapper.insert(attachment);
                        if (attachmentId <= 0) {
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
        
        // The summary uses the role read from JwtUtil, not the flags derived from the token above.
        String currentUserRole = JwtUtil.getCurrentUserRole();

        // The same total that was stored on the record goes to the summary.
        BigDecimal score = new BigDecimal(totalScore);
        
        updateCourseEvaluationSummary(courseId, teacherId.longValue(), currentUserRole, score);
        
        logger.info("员工图片评价提交完成 - 用户ID: " + currentUserId + ", 课程ID: " + courseId + ", 教师ID: " + teacherId + ", 总分: " + totalScore);
    }
    
    /**
     * Expects a data-URL style string with exactly one comma, header before it and Base64 after
     * it. For example, "data:image/png;base64,AAAA" gives header "data:image/png;base64" and
     * extension "png". Any failure, including the checks inside, surfaces as a BusinessException
     * whose message starts with "文件上传失败: ".
     */
    private String uploadImage(String base64Image, Long recordId) {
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
            // Checks run in order png, gif, webp. A header matching none of them is treated as
            // jpg.
            if (header.contains("png")) {
                extension = "png";
            } else if (header.contains("gif")) {
                extension = "gif";
            } else if (header.contains("webp")) {
                extension = "webp";
            }
            
            byte[] imageBytes = Base64.getDecoder().decode(data);
            // A random UUID name means repeated uploads of the same image never overwrite each
            // other.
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
            
            return presignedUrl;
        } catch (Exception e) {
            throw new BusinessException("文件上传失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * Immutable pair returned by the upload helpers. In the submit flow, getUrl() is stored as the
     * attachment's object name and used as the object key when removing the classroom photo.
     */
    private static class ImageUploadResult {
        private final String fileName;
        private final String url;

        public ImageUploadResult(String fileName, String url) {
            this.fileName = fileName;
            this.url = url;
        }

        public String getFileName() { return fileName; }
        public String getUrl() { return url; }
    }
    
    /**
     * Same upload as uploadImage, but also returns the generated file name. Here fileName equals
     * the stored object name, while url is the presigned link.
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
            
            return new ImageUploadResult(fileName, presignedUrl);
        } catch (Exception e) {
            throw new BusinessException("文件上传失败: " + e.getMessage(), e);
        }
    }

}
