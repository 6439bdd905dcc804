package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationItem;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO;

import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.http.Method;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private EvaluationAttachmentMapper evaluationAttachmentMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired(required = false)
    private MinioClient minioClient;

    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;



    /**
     * 图片上传结果类，包含图片名称和URL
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
     * 上传单个MultipartFile对象（带文件名）
     * @param file MultipartFile对象
     * @param recordId 评教记录ID
     * @return 上传结果（包含文件名和对象名）
     */
    private ImageUploadResult uploadMultipartFileWithFileName(MultipartFile file, Long recordId) {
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
            
            // 使用InputStream方式上传文件
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket("evaluation")
                            .object(objectName)
                            .stream(file.getInputStream(), fileBytes.length, -1)
                            .contentType("image/" + extension)
                            .build()
            );
            
            // 返回文件名和对象名（用于生成URL）
            // 注意：objectName 应该是存储在 MinIO 中的对象路径
            return new ImageUploadResult(fileName, objectName);
            
        } catch (Exception e) {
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
        List<ImageUploadResult> uploadedResults = new ArrayList<>();
        
        try {
            // 上传每个图片，跳过空图片
            for (int i = 0; i < images.length; i++) {
                org.springframework.web.multipart.MultipartFile image = images[i];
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
            
            // 直接使用InputStream上传
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket("evaluation")
                            .object(objectName)
                            .stream(file.getInputStream(), file.getSize(), -1)
                            .contentType(file.getContentType())
                            .build()
            );
            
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
        List<ImageUploadResult> uploadedResults = new ArrayList<>();
        List<EvaluationAttachmentDAO> attachments = new ArrayList<>();
        
        try {
            // 上传每个图片，跳过空图片
            for (int i = 0; i < images.length; i++) {
                org.springframework.web.multipart.MultipartFile image = images[i];
                if (image != null && !image.isEmpty()) {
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
                recordId, "PAPER_EVALUATION"
        );
        
        if (existingAttachment != null) {
            // 如果已存在，直接跳过保存，不更新
            logger.debug("评教图片附件记录已存在，跳过保存 - 记录ID: {}", recordId);
        } else {
            // 创建附件记录
            EvaluationAttachmentDAO attachment = new EvaluationAttachmentDAO();
            attachment.setRecordId(recordId);
            attachment.setUploaderId(uploaderId);
            attachment.setAttachmentType("PAPER_EVALUATION");
            attachment.setFileName(fileName);
            attachment.setObjectName(objectName);
            attachment.setUploadTime(LocalDateTime.now());
            
            int attachmentId = evaluationAttachmentMapper.insert(attachment);
            if (attachmentId <= 0) {
                throw new BusinessException("保存附件记录失败");
            }
            logger.info("附件记录创建成功: recordId={}, uploaderId={}, attachmentId={}, fileName={}, objectName={}", 
                    recordId, uploaderId, attachmentId, fileName, objectName);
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
                fileName = fileName.substring(0, 200 - extension.length()) + extension;
            }
            return fileName;
        }
        return "unknown.jpg";
    }

    /**
     * 判断角色是否应该显示排课（教师、督导、领导）
     */
    private boolean isRoleWithScheduledCourses(String userRole) {
        return "TEACHER".equals(userRole) || "SUPERVISOR".equals(userRole) || "LEADER".equals(userRole);
    }
    

    /**
     * 更新课程评教汇总数据（MySQL）
     */
    private synchronized void updateCourseEvaluationSummary(Long courseId, Long teacherId, String roleKey, BigDecimal score) {
        try {
            // 获取课程信息
            CourseDAO course = courseMapper.selectById(courseId);
            if (course == null) {
                logger.warn("课程不存在，跳过汇总数据更新 - 课程ID: {}", courseId);
                return;
            }
            
            // 获取学期ID
            Long semesterId = course.getSemesterId();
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
        logger.info("获取用户评教任务信息: userId={}", userId);
        
        // 查询用户角色
        List<cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO> userRoles = userRoleMapper.selectByUserId(userId);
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
                totalTasks = Math.max(totalTasks, role.getEvaluationTasks());
            }
        }
        
        // 查询已完成评教数量（从评教记录中统计）
        int completedEvaluations = 0;
        List<EvaluationRecordSchoolDAO> schoolRecords = evaluationRecordSchoolMapper.selectByEvaluatorId(userId);
        for (EvaluationRecordSchoolDAO schoolRecord : schoolRecords) {
            if (schoolRecord.getIsFinished() != null && schoolRecord.getIsFinished() == 1) {
                // 检查该评教记录是否属于当前用户的角色
                EvaluationRecordDAO record = evaluationRecordMapper.selectById(schoolRecord.getRecordId());
                if (record != null) {
                    for (cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO userRole : userRoles) {
                        cn.edu.talnelia.cs.evaluation.dao.RoleDAO role = roleMapper.selectById(userRole.getRoleId());
                        if (role != null && role.getRoleKey().equals(record.getRoleKey())) {
                            completedEvaluations++;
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
}
