package cn.edu.talnelia.cs.evaluation.service;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * 定时任务服务接口
 * 用于管理评课系统的定时任务，包括评课开始通知、结束通知等
 */
public interface ScheduledTaskService {
    
    /**
     * 调度一个延迟任务
     *
     * @param taskName 任务名称
     * @param task 要执行的任务
     * @param delaySeconds 延迟时间（秒）
     * @return 任务ID，用于后续取消操作
     */
    String scheduleTask(String taskName, Runnable task, long delaySeconds);
    
    /**
     * 按课程ID和任务类型调度任务，便于按课程取消
     *
     * @param courseId 课程ID
     * @param messageType 消息类型（如："start_notification", "end_notification"）
     * @param taskName 任务名称
     * @param task 要执行的任务
     * @param delaySeconds 延迟时间（秒）
     * @return 任务ID，用于后续取消操作
     */
    String scheduleTaskForCourse(Long courseId, String messageType, String taskName, Runnable task, long delaySeconds);
    
    /**
     * 调度一个在指定时间执行的任务
     *
     * @param taskName 任务名称
     * @param task 要执行的任务
     * @param executeTime 执行时间
     * @return 任务ID，用于后续取消操作
     */
    String scheduleTaskAt(String taskName, Runnable task, LocalDateTime executeTime);
    
    /**
     * 取消指定的任务
     *
     * @param taskId 任务ID
     * @return 是否成功取消
     */
    boolean cancelTask(String taskId);
    
    /**
     * 通过任务标识符取消任务
     *
     * @param taskKey 任务标识符
     * @return 是否成功取消
     */
    boolean cancelTaskByKey(String taskKey);
    
    /**
     * 取消指定课程的任务
     *
     * @param courseId 课程ID
     * @param messageType 消息类型
     * @return 是否成功取消
     */
    boolean cancelTaskForCourse(Long courseId, String messageType);
    
    /**
     * 检查任务是否存在
     *
     * @param courseId 课程ID
     * @param messageType 消息类型
     * @return 任务是否存在
     */
    boolean hasTaskForCourse(Long courseId, String messageType);
    
    /**
     * 获取任务状态
     *
     * @param taskId 任务ID
     * @return 任务状态
     */
    TaskStatus getTaskStatus(String taskId);
    
    /**
     * 获取当前活跃任务数量
     *
     * @return 活跃任务数量
     */
    int getActiveTaskCount();
    
    /**
     * 取消所有课程评课结束提醒任务
     */
    void cancelAllCourseEndReminderTasks();
    
    /**
     * 获取所有任务信息
     *
     * @return 任务信息映射
     */
    Map<String, Object> getAllTasksInfo();
    
    /**
     * 取消所有课程任务
     */
    void cancelAllCourseTasks();
    
    /**
     * 关闭定时任务服务
     */
    void shutdown();
    
    /**
     * 任务状态枚举
     */
    enum TaskStatus {
        /**
         * Statuses reported by getTaskStatus for a task ID. Only SCHEDULED marks a task still
         * waiting to run.
         */
        SCHEDULED,   // 已调度
        COMPLETED,   // 已完成
        CANCELLED,   // 已取消
        /**
         * NOT_FOUND is the value for an ID with no recorded task, so callers check for this
         * constant rather than expecting null.
         */
        NOT_FOUND    // 不存在
    }
}
