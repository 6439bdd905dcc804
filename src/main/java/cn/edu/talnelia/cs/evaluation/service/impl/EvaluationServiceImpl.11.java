package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * Keeps per-course, per-teacher evaluation summaries with a running average for each evaluator
 * role and a weighted total. It also resolves role keys to template roles through the parentId
 * chain and uploads files to MinIO.
 */
@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private CourseEvaluationSummaryMapper courseEvaluationSummaryMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    /**
     * required=false lets the service start without a MinIO client bean. Uploads then fail at the
     * null check.
     */
    @Autowired(required = false)
    private MinioClient minioClient;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * 上传文件到MinIO
     *
     * @param file 文件
     * @return 文件的objectName
     */
    private String uploadFileToMinIO(MultipartFile file) {
        try {
            if (minioClient == null) {
                throw new BusinessException("MinIO服务不可用，无法上传文件");
            }

            // 生成文件名：UUID.extension
            String originalFilename = file.getOriginalFilename();
            String contentType = file.getContentType();
            // The whole file is read into memory so that its exact length can be passed to
            // putObject. A part size of -1 leaves part sizing to the client.
            byte[] fileBytes = file.getBytes();

            // 确定文件扩展名
            String extension = "jpg"; // 默认jpg
            // The content type takes precedence over the file name. The name's extension is read
            // only when no content type is sent. A type matching none of the checks, such as
            // image/svg+xml, keeps the jpg default.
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
                // Requiring the dot after the first character keeps names like ".png" or "photo"
                // on the default jpg. Extensions taken from the name are lowercased.
                if (lastDotIndex > 0) {
                    extension = originalFilename.substring(lastDotIndex + 1).toLowerCase();
                }
            }

            // Object names are a random UUID plus the extension, with no folder prefix, so
            // repeated uploads of the same file do not overwrite each other.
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
            // Every failure, including the missing-client exception above, surfaces as a
            // BusinessException with the upload-failure prefix and the cause attached.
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
        try {
            // 添加新评教数据到MySQL
            logger.debug("添加新评教数据到MySQL - 课程ID: {}, 教师ID: {}, 角色: {}, 分数: {}",
                       courseId, teacherId, roleKey, score);

            // 查询汇总数据
            CourseEvaluationSummaryDAO summary = courseEvaluationSummaryMapper
                    .selectByCourseIdAndTeacherId(courseId, teacherId);

            // This is the first evaluation for this course and teacher. Every counter starts at
            // zero so that updateRoleData averages from an empty base.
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

            // Returning here writes nothing. A summary built above for a new course and teacher is
            // never inserted.
            if (templateRole == null) {
                logger.warn("无法确定模板角色，跳过更新");
                return;
            }

            // The role averages must be updated before recalculateTotalAverage, because it reads
            // them.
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
                // ENTERPRISE and ADMIN pass isValidTemplateRole but have no case here. Their
                // evaluations return before anything is saved, the same as an unresolved role.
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
            // Any failure, including one from insertOrUpdate, is rethrown unchecked.
            logger.error("更新MySQL评教汇总数据失败", e);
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
        // Null or blank keys are returned unchanged rather than as null.
        if (roleKey == null || roleKey.trim().isEmpty()) {
            return roleKey;
        }
        // 如果已经是模板角色，直接返回
        if (isValidTemplateRole(roleKey.trim())) {
            // Template keys are returned trimmed. Other keys are looked up in the database by
            // their trimmed value.
            return roleKey.trim();
        }

        // 否则通过数据库查找parentId链，直到找到模板角色
        try {
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());
            if (role == null) {
                logger.warn("角色不存在: {}", roleKey);
                return null;
            }

            // A non-template role without a parent resolves to null.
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

            // The chain ends at the first ancestor whose key is a template key, at a missing role,
            // or at a role without a parent. Each level costs one selectById.
            String roleKey = role.getRoleKey();
            if (isValidTemplateRole(roleKey)) {
                return roleKey;
            }

            // 继续向上查找
            if (role.getParentId() == null) {
                return null;
            }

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
        int newRecords = currentRecords + 1;
        // The running total is rebuilt from the stored average, which is already rounded to two
        // places, times the record count. Example: an average of 4.50 over 2 records plus a new
        // score of 3 gives 12.00 / 3 = 4.00, stored as 4.00 with 3 records.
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
        // Weights are whole-number percentages. The defaults 40/20/20/20 apply separately for each
        // key whose config is absent or unparsable.
        int teacherWeight = getWeightFromConfig("evaluation.weight.teacher", 20);
        int supervisorWeight = getWeightFromConfig("evaluation.weight.supervisor", 20);
        int leaderWeight = getWeightFromConfig("evaluation.weight.leader", 20);
        
        logger.debug("重新计算总平均分 - 当前权重配置: 学生={}, 教师={}, 督导={}, 领导={}",
            studentWeight, teacherWeight, supervisorWeight, leaderWeight);
        
        // A role counts only when it has at least one record, a positive weight and an average
        // above zero. The weights need not add up to 100.
        double totalWeightedScore = 0.0;
        int totalWeight = 0;

        // 计算学生评教加权分（只有权重大于0且有评教记录时才参与计算）
        if (summary.getStudentRecords() != null && summary.getStudentRecords() > 0 &&
            studentWeight > 0 && summary.getStudentAverage() != null && 
            summary.getStudentAverage().compareTo(BigDecimal.ZERO) > 0) {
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
            // Dividing by the sum of only the weights that took part rescales the result, so roles
            // without data do not pull the score down. Example with default weights: student 80.00
            // (weight 40) and supervisor 90.00 (weight 20) give (3200 + 1800) / 60 = 83.33.
            double weightedAverage = totalWeightedScore / totalWeight;
            // The double result is rounded half up to two places, the same scale as the per-role
            // averages.
            summary.setTotalAverage(new BigDecimal(weightedAverage).setScale(2, RoundingMode.HALF_UP));
            logger.info("重新计算完成 - 总权重: {}, 综合平均分: {}", totalWeight, weightedAverage);
        } else {
            // When no role qualifies, the total is reset to zero rather than kept at its previous
            // value.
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
            // Missing or blank values use the default. Any value Integer.parseInt rejects is
            // caught below and also falls back to the default.
            if (configValue == null || configValue.trim().isEmpty()) {
                return defaultValue;
            }
            // 配置值已经是百分比格式（如：40表示40%）
            return Integer.parseInt(configValue);
        } catch (Exception e) {
            logger.warn("获取权重配置失败: {}, 使用默认值: {}", configKey, defaultValue);
            return defaultValue;
        }
    }

    /**
     * 从JWT token中获取roleKey
     * @return roleKey，如果token不存在或无效返回null
     */
    private String getRoleKeyFromJwtToken() {
        try {
            // Outside a request thread this throws, and the catch turns that into null.
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
            if (requestAttributes instanceof ServletRequestAttributes) {
                ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
                HttpServletRequest httpRequest = servletRequestAttributes.getRequest();

                String authHeader = httpRequest.getHeader("Authorization");
                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                    // This strips the 7-character "Bearer " prefix. A missing header or any other
                    // scheme yields null.
                    String token = authHeader.substring(7);

                    // 从token中提取roleKey（JWT中存储的是模板角色）
                    String templateRole = jwtUtil.getRoleKeyFromToken(token);
                    if (templateRole == null) {
                        logger.warn("JWT token中未找到roleKey");
                        return null;
                    }

                    // 获取当前用户ID
                    Long currentUserId = JwtUtil.getCurrentUserId();
                    if (currentUserId == null) {
                        logger.warn("无法获取当前用户ID"); 
                        // Without a user ID, the template role from the token is returned as is.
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
                        // The first directly assigned role that resolves to the token's template
                        // role wins. When several roles match, the order returned by
                        // selectRoleDetailsByUserId decides.
                        String roleTemplateRole = getTemplateRole(role.getRoleKey());
                        if (templateRole.equals(roleTemplateRole)) {
                            logger.debug("用户 {} 使用角色 {}（模板角色: {}）", currentUserId, role.getRoleKey(), templateRole);
                            return role.getRoleKey();
                        }
                    }

                    // 如果没有找到匹配的子角色，返回模板角色
                    logger.debug("用户 {} 没有匹配模板角色 {} 的子角色，返回模板角色", currentUserId, templateRole);
                    // When no assigned role matches, this falls back to the template key from the
                    // token.
                    return templateRole;
                }
            }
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
        // A null college or any lookup error returns an empty list, the same result as a college
        // with no teachers.
        if (collegeId == null) {
            return new ArrayList<>();
        }
        try {
            // 获取 TEACHER 模板角色
            RoleDAO teacherTemplateRole = roleMapper.selectByRoleKey("TEACHER");
            if (teacherTemplateRole == null) {
                logger.warn("TEACHER模板角色不存在");
                return new ArrayList<>();
            }

            // 获取所有模板角色为 TEACHER 的角色的 roleKey
            List<RoleDAO> allRoles = roleMapper.selectAll();
            List<String> teacherRoleKeys = new ArrayList<>();
            teacherRoleKeys.add("TEACHER"); // 包含 TEACHER 模板角色
            // Each role is resolved through getTemplateRole, which may query once per ancestor.
            // The cost of this loop grows with the number of roles and their depth.
            for (RoleDAO role : allRoles) {
                // 通过getTemplateRole递归查找最终父角色，判断是否是TEACHER
                String templateRole = getTemplateRole(role.getRoleKey());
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
}
