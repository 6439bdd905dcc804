package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;

import java.util.Map;

/**
 * 定时任务管理器接口
 * 统一管理评课开始/结束通知任务
 */
public interface ScheduledTaskManager {
    
    /**
     * 取消评课开始通知任务
     * @param courseId 课程ID
     */
    void cancelStartNotificationTask(Long courseId);
    
    /**
     * 取消评课结束通知任务
     * @param courseId 课程ID
     */
    void cancelEndNotificationTask(Long courseId);
    
    /**
     * 取消课程的所有通知任务
     * @param courseId 课程ID
     */
    void cancelAllNotificationTasks(Long courseId);
    
    /**
     * 调度评课开始通知任务
     * @param notification 课程通知信息
     */
    void scheduleStartNotificationTask(EvaluationNotificationDTO notification);
    
    /**
     * 调度评课结束通知任务
     * @param notification 课程通知信息
     */
    void scheduleEndNotificationTask(EvaluationNotificationDTO notification);
    
    /**
     * 更新课程通知任务
     * @param notification 课程通知信息
     */
    void updateCourseNotificationTasks(EvaluationNotificationDTO notification);
    
    /**
     * 选择性更新课程通知任务
     * @param notification 课程通知信息
     * @param shouldUpdateStart 是否应更新开始通知任务
     * @param shouldUpdateEnd 是否应更新结束通知任务
     */
    void updateCourseNotificationTasksSelectively(EvaluationNotificationDTO notification, 
                                                 boolean shouldUpdateStart, 
                                                 boolean shouldUpdateEnd);
    
    /**
     * 获取任务统计信息
     * @return 任务统计信息
     */
    Map<String, Integer> getTaskStatistics();
}
