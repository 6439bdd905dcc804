package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigDAO;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskManager;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Admin-side service for reading and saving system configuration and for rescheduling the work
 * that depends on those settings.
 */
@Service
public class AdminServiceImpl implements AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private ScheduledTaskManager scheduledTaskManager;

    /**
     * 获取模板角色
     */
    private String getTemplateRole(String roleKey) {
        // 空值直接返回
        if (roleKey == null || roleKey.trim().isEmpty()) {
            // A null or blank key is returned as given. Null stays null, and a whitespace-only key
            // comes back untrimmed.
            return roleKey;
        }

        // 如果已经是有效的系统角色类型，直接返回
        if (isValidTemplateRole(roleKey.trim())) {
            // The match is exact and case-sensitive, so "student" is not accepted here and goes to
            // the database lookup instead. Surrounding whitespace is dropped.
            return roleKey.trim();
        }

        // 查找角色定义
        try {
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());
            if (role == null) {
                logger.warn("角色不存在: {}", roleKey);
                // An unknown role and a failed lookup both return null, so a caller cannot tell
                // them apart from each other or from a null input.
                return null; // 角色不存在
            }

            return findTemplateRoleKey(role);
        } catch (Exception e) {
            logger.error("查找模板角色失败", e);
            return null;
        }
    }

    /**
     * 验证是否为有效的系统角色类型
     */
    private boolean isValidTemplateRole(String roleKey) {
        // The only role keys accepted as they are, without a database lookup.
        return "STUDENT".equals(roleKey) ||
               "TEACHER".equals(roleKey) ||
               "LEADER".equals(roleKey) ||
               "SUPERVISOR".equals(roleKey) ||
               "ENTERPRISE".equals(roleKey) ||
               "ADMIN".equals(roleKey);
    }

    @Override
    public ApiResponseVO<Map<String, Object>> getSystemConfigsAsMap() {
        // Only keys in the set below are returned. A whitelisted key with no row is left out of
        // the map rather than mapped to null. If two rows share a key, the later row wins.
        List<SystemConfigDAO> configs = systemConfigMapper.selectAll();
        Map<String, Object> configMap = new HashMap<>();

        // 只返回指定的配置项
        HashSet<String> requiredConfigKeys = new HashSet<>();
        requiredConfigKeys.add("evaluation.weight.student");
        requiredConfigKeys.add("evaluation.weight.teacher");
        requiredConfigKeys.add("evaluation.weight.supervisor");
        requiredConfigKeys.add("evaluation.weight.leader");
        requiredConfigKeys.add("evaluation.weight.enterprise"); // 校企协同负责人权重
        requiredConfigKeys.add("required.image.classroom");
        requiredConfigKeys.add("required.appointment");
        requiredConfigKeys.add("reminder.title");
        requiredConfigKeys.add("reminder.content");
        requiredConfigKeys.add("reminder.sender_name"); // 提醒发送者名称
        requiredConfigKeys.add("reminder.interval");
        requiredConfigKeys.add("message.update_password");
        requiredConfigKeys.add("message.student.course_begin");
        requiredConfigKeys.add("message.student.course_end");
        requiredConfigKeys.add("time.message.course_end");
        requiredConfigKeys.add("evaluation.college.min_forms"); // 学院最小评价表数量限制
        requiredConfigKeys.add("evaluation.student.start_time");
        requiredConfigKeys.add("evaluation.student.end_time");

        for (SystemConfigDAO config : configs) {
            String key = config.getConfigKey();
            String value = config.getConfigValue();

            // 只添加需要的配置项，并根据类型进行转换
            if (requiredConfigKeys.contains(key)) {
                Object convertedValue = convertConfigValue(key, value);
                configMap.put(key, convertedValue);
            }
        }

        return ApiResponseVO.success(configMap);
    }

    @Override
    public ApiResponseVO<Void> modifySystemConfigs(Map<String, Object> configs) {
        // A null map is rejected. An empty map passes, writes nothing and triggers no
        // rescheduling.
        if (configs == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }

        logger.info("开始修改系统配置: {}", configs);
        validateEvaluationWeights(configs);
        // Every change check reads the stored value from the database, so all of them must run
        // before the update loops below. Run afterwards, they would compare each value with itself
        // and report no change, except for keys that had no row.
        boolean weightChanged = isWeightConfigChanged(configs);
        boolean enterpriseWeightChanged = isEnterpriseWeightChanged(configs);
        boolean courseBeginConfigChanged = isCourseBeginConfigChanged(configs);
        boolean courseEndConfigChanged = isCourseEndConfigChanged(configs);

        Map<String, Object> result = new HashMap<>();

        // 分离需要变化检测的配置和直接更新的配置
        Map<String, Object> changeDetectionConfigs = new HashMap<>();
        Map<String, Object> directUpdateConfigs = new HashMap<>();

        // Both groups are written the same way, always overwriting. Only the log output differs
        // between the two loops.
        for (Map.Entry<String, Object> entry : configs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 需要变化检测的配置（权重、消息配置）
            if (isChangeDetectionRequired(key)) {
                changeDetectionConfigs.put(key, value);
            } else {
                // 直接更新的配置（时间配置、其他配置）
                directUpdateConfigs.put(key, value);
            }
        }

        // 1. 处理需要变化检测的配置
        for (Map.Entry<String, Object> entry : changeDetectionConfigs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 转换配置值为字符串
            String stringValue = value != null ? value.toString() : null;

            // 更新系统配置
            updateSystemConfig(key, stringValue);

            // 添加到响应结果 - 根据配置类型进行类型转换
            Object convertedValue = convertConfigValue(key, stringValue);
            result.put(key, convertedValue);
        }

        // 2. 直接更新时间配置和其他配置（不进行变化检测）
        for (Map.Entry<String, Object> entry : directUpdateConfigs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 转换配置值为字符串
            String stringValue = value != null ? value.toString() : null;

            // 更新系统配置（无论值是否变化都保存）
            updateSystemConfig(key, stringValue);
            logger.info("直接更新配置: {} = {}", key, stringValue);

            // 添加到响应结果 - 根据配置类型进行类型转换
            Object convertedValue = convertConfigValue(key, stringValue);
            result.put(key, convertedValue);
        }

        logger.info("系统配置修改完成");

        // 触发相关任务重新调度
        if (weightChanged) {
            // When any weight changed, the enterprise-only path below is skipped, so this
            // recalculation is the only reaction.
            recalculateAllCoursesWithLock();
        }
        if (enterpriseWeightChanged && !weightChanged) {
            recalculateCollegeScoreScheduleOnly();
        }
        // Begin tasks are rescheduled at most once per call: here when only they changed, or after
        // the end tasks when both changed.
        if (courseBeginConfigChanged && !courseEndConfigChanged) {
            rescheduleCourseBeginTasks();
        }
        if (courseEndConfigChanged) {
            rescheduleCourseEndTasks(configs); // 传递configs参数
        }
        // 如果课程开始提醒配置也变化了，需要重新调度
        if (courseBeginConfigChanged && courseEndConfigChanged) {
            rescheduleCourseBeginTasks();
        }

        return ApiResponseVO.success();
    }

    /**
     * 检查权重配置是否发生变化
     */
    private boolean isWeightConfigChanged(Map<String, Object> configs) {
        // Returns on the first changed key, so later weight keys are neither checked nor logged.
        for (String key : configs.keySet()) {
            if (key.startsWith("evaluation.weight.")) {
                // 检查权重配置的值是否真的发生变化
                if (isWeightValueChanged(key, configs.get(key))) {
                    logger.info("检测到权重配置 {} 的值发生变化", key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查权重配置的值是否发生变化
     */
    private boolean isWeightValueChanged(String configKey, Object newValue) {
        // The comparison is on string form. For example, a stored "0.30" against a submitted
        // Double 0.3 (toString "0.3") counts as a change, as does Integer 1 against "1.0". A
        // missing row or a query failure also counts as a change, so an error leads to a
        // recalculation rather than a skipped one.
        try {
            // 从数据库获取当前配置值
            String currentValue = systemConfigMapper.getConfigValue(configKey);
            String newValueStr = newValue != null ? newValue.toString() : null;

            // 如果当前值为null（配置不存在），则认为是新增配置
            if (currentValue == null) {
                logger.info("权重配置 {} 在数据库中不存在，认为是新增配置", configKey);
                return true;
            }

            // 比较值是否发生变化
            boolean changed = !currentValue.equals(newValueStr);
            if (changed) {
                logger.info("权重配置 {} 值发生变化: {} -> {}", configKey, currentValue, newValueStr);
            } else {
                logger.info("权重配置 {} 值未发生变化: {}", configKey, currentValue);
            }

            return changed;
        } catch (Exception e) {
            logger.error("检查权重配置 {} 值变更时发生错误", configKey, e);
            // 出错时保守处理，认为配置发生了变化
            return true;
        }
    }

    /**
     * 检查消息配置是否发生变化
     */
    private boolean isMessageConfigChanged(Map<String, Object> configs) {
        for (String key : configs.keySet()) {
            if (key.equals("message.student.course_begin") ||
                key.equals("message.student.course_end") ||
                key.equals("time.message.course_end")) {
                // 检查消息配置的值是否真的发生变化
                if (isMessageValueChanged(key, configs.get(key))) {
                    logger.info("检测到消息配置 {} 的值发生变化", key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查校企协同负责人权重是否发生变化
     */
    private boolean isEnterpriseWeightChanged(Map<String, Object> configs) {
        // containsKey is used, so a key mapped to null is still compared: stored "0.2" against
        // null counts as changed.
        return configs.containsKey("evaluation.weight.enterprise") &&
               isWeightValueChanged("evaluation.weight.enterprise", configs.get("evaluation.weight.enterprise"));
    }

    /**
     * 检查配置是否需要变化检测
     * 权重配置和消息配置需要变化检测，时间配置直接保存
     */
    private boolean isChangeDetectionRequired(String configKey) {
        // 权重配置需要变化检测
        if (configKey.startsWith("evaluation.weight.")) {
            // This is a prefix match, so any evaluation.weight.* key counts, including ones
            // getSystemConfigsAsMap never returns.
            return true;
        }

        // 消息配置需要变化检测
        if (configKey.equals("message.student.course_begin") ||
            configKey.equals("message.student.course_end") ||
            configKey.equals("time.message.course_end")) {
            return true;
        }

        // 其他配置（包括时间配置）直接保存，不需要变化检测
        return false;
    }

    /**
     * 更新系统配置（直接保存，不进行变化检测）
     */
    private void updateSystemConfig(String key, String stringValue) {
        // 检查配置是否存在
        SystemConfigDAO existingConfig = systemConfigMapper.selectByConfigKey(key);
        // Any key in the request is saved. An existing row is overwritten even if its value is
        // unchanged. A new key gets a row with a generic description.
        if (existingConfig != null) {
            // 更新现有配置（无论值是否变化都更新）
            systemConfigMapper.updateByConfigKey(key, stringValue);
            logger.info("更新配置: {} = {}", key, stringValue);
        } else {
            // 创建新配置
            SystemConfigDAO newConfig = new SystemConfigDAO();
            newConfig.setConfigKey(key);
            newConfig.setConfigValue(stringValue);
            newConfig.setDescription("系统配置项");
            systemConfigMapper.insert(newConfig);
            logger.info("创建新配置: {} = {}", key, stringValue);
        }
    }

    /**
     * 检查课程开始提醒配置是否发生变化
     */
    private boolean isCourseBeginConfigChanged(Map<String, Object> configs) {
        return configs.containsKey("message.student.course_begin") &&
               isMessageValueChanged("message.student.course_begin", configs.get("message.student.course_begin"));
    }

    /**
     * 检查课程结束提醒配置是否发生变化
     */
    private boolean isCourseEndConfigChanged(Map<String, Object> configs) {
        // Either the text key or the advance-days key counts. Evaluation short-circuits, so once
        // the first is found changed the second is not queried.
        return (configs.containsKey("message.student.course_end") &&
                isMessageValueChanged("message.student.course_end", configs.get("message.student.course_end"))) ||
               (configs.containsKey("time.message.course_end") &&
                isMessageValueChanged("time.message.course_end", configs.get("time.message.course_end")));
    }

    /**
     * 检查消息配置的值是否发生变化
     */
    private boolean isMessageValueChanged(String configKey, Object newValue) {
        // Same rules as isWeightValueChanged: the check compares string forms, and a missing row
        // or a query error counts as changed.
        try {
            // 从数据库获取当前配置值
            String currentValue = systemConfigMapper.getConfigValue(configKey);
            String newValueStr = newValue != null ? newValue.toString() : null;

            // 如果当前值为null（配置不存在），则认为是新增配置
            if (currentValue == null) {
                logger.info("消息配置 {} 在数据库中不存在，认为是新增配置", configKey);
                return true;
            }

            // 比较值是否发生变化
            boolean changed = !currentValue.equals(newValueStr);
            if (changed) {
                logger.info("消息配置 {} 值发生变化: {} -> {}", configKey, currentValue, newValueStr);
            } else {
                logger.info("消息配置 {} 值未发生变化: {}", configKey, currentValue);
            }

            return changed;
        } catch (Exception e) {
            logger.error("检查消息配置 {} 值变更时发生错误", configKey, e);
            // 出错时保守处理，认为配置发生了变化
            return true;
        }
    }

    /**
     * 重新调度消息任务
     */
    private void rescheduleMessageTasks() {
        logger.info("检测到消息配置变更，开始智能调度消息任务");

        try {
            // 获取当前学期的课程
            List<CourseDAO> courses = getCurrentSemesterCourses();
            logger.info("找到 {} 门当前学期课程", courses.size());

            // 获取当前消息配置状态
            String courseBeginEnabled = systemConfigMapper.getConfigValue("message.student.course_begin");
            String courseEndEnabled = systemConfigMapper.getConfigValue("message.student.course_end");
            String courseEndAdvanceDays = systemConfigMapper.getConfigValue("time.message.course_end");

            logger.info("当前消息配置状态 - 课程开始提醒: {}, 课程结束提醒: {}, 提前天数: {}",
                       courseBeginEnabled, courseEndEnabled, courseEndAdvanceDays);

            int scheduledCount = 0;
            int cancelledCount = 0;
            int rescheduledCount = 0;

            for (CourseDAO course : courses) {
                // 处理课程开始提醒
                if ("true".equalsIgnoreCase(courseBeginEnabled) && course.getEvaluationStartTime() != null) {
                    // 创建评教开始提醒任务
                    EvaluationNotificationDTO notification = EvaluationNotificationDTO.builder()
                            .courseId(course.getId())
                            .courseName(course.getCourseName())
                            .className(course.getClassName())
                            .startTime(course.getEvaluationStartTime())
                            .endTime(course.getEvaluationEndTime())
                            .notificationType("EVALUATION")
                            .build();

                    scheduledTaskManager.scheduleStartNotificationTask(notification);
                    scheduledCount++;
                    logger.info("为课程 {} 创建评教开始提醒任务", course.getId());
                } else {
                    // 取消课程开始提醒任务
                    scheduledTaskManager.cancelStartNotificationTask(course.getId());
                    cancelledCount++;
                    logger.info("取消课程 {} 的评教开始提醒任务", course.getId());
                }

                // 处理课程结束提醒 - 重新创建逻辑，使用新的提前天数配置
                if ("true".equalsIgnoreCase(courseEndEnabled) && course.getEvaluationEndTime() != null) {
                    // 创建评教结束提醒任务
                    EvaluationNotificationDTO notification = EvaluationNotificationDTO.builder()
                            .courseId(course.getId())
                            .courseName(course.getCourseName())
                            .className(course.getClassName())
                            .startTime(course.getEvaluationStartTime())
                            .endTime(course.getEvaluationEndTime())
                            .notificationType("EVALUATION")
                            .build();

                    scheduledTaskManager.scheduleEndNotificationTask(notification);
                    scheduledCount++;
                    rescheduledCount++;
                    logger.info("为课程 {} 重新创建评教结束提醒任务（使用新的提前天数: {}）", course.getId(), courseEndAdvanceDays);
                } else {
                    // 取消课程结束提醒任务
                    scheduledTaskManager.cancelEndNotificationTask(course.getId());
                    cancelledCount++;
                    logger.info("取消课程 {} 的评教结束提醒任务", course.getId());
                }
            }

            logger.info("消息任务智能调度完成 - 创建: {} 个任务, 取消: {} 个任务, 重新调度: {} 个任务",
                       scheduledCount, cancelledCount, rescheduledCount);

        } catch (Exception e) {
            logger.error("智能调度消息任务失败", e);
            throw new RuntimeException("智能调度消息任务失败: " + e.getMessage(), e);
        }
    }

    /**
     * 重新调度课程开始提醒任务
     */
    private void rescheduleCourseBeginTasks() {
        logger.info("检测到课程开始提醒配置变更，开始调度课程开始提醒任务");

        // This runs after the new values are saved, so the flag read below is the new one.
        // Reminders are on only when the stored value equals "true", ignoring case; null or any
        // other text turns them off. Failures are rethrown as RuntimeException after the
        // configuration has already been saved.
        try {
            // 获取当前学期的课程
            List<CourseDAO> courses = getCurrentSemesterCourses();
            logger.info("找到 {} 门当前学期课程", courses.size());

            // 获取当前课程开始提醒配置
            String courseBeginEnabled = systemConfigMapper.getConfigValue("message.student.course_begin");
            logger.info("当前课程开始提醒配置状态: {}", courseBeginEnabled);

            int scheduledCount = 0;
            int cancelledCount = 0;
            int skippedCount = 0;
            int totalCourses = courses.size();

            logger.info("开始处理课程开始提醒任务，共 {} 门课程", totalCourses);

            for (CourseDAO course : courses) {
                logger.debug("处理课程: ID={}, 名称={}, 评教开始时间={}",
                           course.getId(), course.getCourseName(), course.getEvaluationStartTime());

                // Each course gets exactly one outcome: scheduled, cancelled, or skipped. The
                // totals therefore add up to totalCourses.
                if ("true".equalsIgnoreCase(courseBeginEnabled) && course.getEvaluationStartTime() != null) {
                    // 创建课程评教开始提醒任务
                    EvaluationNotificationDTO notification = EvaluationNotificationDTO.builder()
                            .courseId(course.getId())
                            .courseName(course.getCourseName())
                            .className(course.getClassName())
                            .startTime(course.getEvaluationStartTime())
                            .endTime(course.getEvaluationEndTime())
                            .notificationType("EVALUATION")
                            .build();

                    scheduledTaskManager.scheduleStartNotificationTask(notification);
                    scheduledCount++;
                    logger.info("✅ 为课程 {} ({}) 创建评教开始提醒任务", course.getId(), course.getCourseName());
                } else {
                    // A course with no evaluation start time is skipped, not cancelled, whether
                    // reminders are on or off.
                    if (course.getEvaluationStartTime() == null) {
                        skippedCount++;
                        logger.info("⏭️ 课程 {} ({}) 没有评教开始时间，跳过调度", course.getId(), course.getCourseName());
                    } else {
                        // 取消课程开始提醒任务
                        scheduledTaskManager.cancelStartNotificationTask(course.getId());
                        cancelledCount++;
                        logger.info("❌ 取消课程 {} ({}) 的评教开始提醒任务", course.getId(), course.getCourseName());
                    }
                }
            }

            logger.info("🎯 课程开始提醒任务调度完成 - 总计: {} 门课程, 创建: {} 个任务, 取消: {} 个任务, 跳过: {} 个课程",
                       totalCourses, scheduledCount, cancelledCount, skippedCount);

            if (scheduledCount > 0) {
                logger.info("📋 成功添加了 {} 个课程开始提醒任务", scheduledCount);
            }
            if (cancelledCount > 0) {
                logger.info("🗑️ 成功取消了 {} 个课程开始提醒任务", cancelledCount);
            }
            if (skippedCount > 0) {
                logger.info("⏭️ 跳过了 {} 个没有评教开始时间的课程", skippedCount);
            }

        } catch (Exception e) {
            logger.error("调度课程开始提醒任务失败", e);
            throw new RuntimeException("调度课程开始提醒任务失败: " + e.getMessage(), e);
        }
    }
}
