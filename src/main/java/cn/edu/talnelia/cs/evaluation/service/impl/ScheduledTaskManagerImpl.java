/*
 * Schedules one-shot, per-course notifications on a shared pool of 30 daemon threads. A start
 * notice fires at the evaluation start time, and an end reminder fires a configured number of days
 * before the end time. Two concurrent maps keyed by course id hold the pending futures. Each
 * schedule call first cancels that course's existing entry of the same kind, and each task removes
 * its own entry when it finishes. init must run before any scheduling call, and the update methods
 * are built from the cancel and schedule operations.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;
import cn.edu.talnelia.cs.evaluation.service.NotificationService;
import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskManager;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 定时任务管理器实现类
 * 使用ScheduledExecutorService线程池来管理评教时间相关的定时任务
 * 确保开始通知和结束通知在准确的时间执行
 */
@Service
public class ScheduledTaskManagerImpl implements ScheduledTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(ScheduledTaskManagerImpl.class);

    @Autowired
    private NotificationService notificationService;
    
    @Autowired
    private SystemConfigMapper systemConfigMapper;

    /**
     * 评教通知定时任务调度器
     */
    private ScheduledExecutorService scheduler;

    /**
     * An entry leaves these maps when it is cancelled or when its own task reaches its finally
     * block, so the counts include tasks that are running.
     */
    private final Map<Long, ScheduledFuture<?>> startNotificationTasks = new ConcurrentHashMap<>();
    private final Map<Long, ScheduledFuture<?>> endNotificationTasks = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        // 创建定时任务线程池，核心线程数设置为30
        scheduler = Executors.newScheduledThreadPool(30, r -> {
            Thread t = new Thread(r, "evaluation-notification-");
            // Daemon threads mean that pending notifications do not hold the JVM open on exit.
            t.setDaemon(true);
            return t;
        });
        logger.info("定时任务管理器初始化完成，线程池大小：30");
    }

    @PreDestroy
    public void destroy() {
        // scheduler is still null if init never ran.
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // By default, delayed tasks already queued still run after shutdown, so a pending
                // notification can keep the pool alive for the whole 60 seconds. After that,
                // shutdownNow drops those tasks and interrupts any that are running.
                if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt flag so the thread calling destroy still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
            logger.info("定时任务管理器已关闭");
        }
    }

    @Override
    public void cancelStartNotificationTask(Long courseId) {
        // Removing the entry before cancelling means the task's own finally block finds nothing to
        // remove. A null courseId makes ConcurrentHashMap throw NullPointerException.
        ScheduledFuture<?> task = startNotificationTasks.remove(courseId);
        if (task != null && !task.isCancelled()) {
            // true interrupts a notification that is already sending. A task that has already
            // completed makes cancel return false, with no effect.
            task.cancel(true);
            logger.info("已取消课程 {} 的评教开始通知任务", courseId);
        }
    }

    @Override
    public void cancelEndNotificationTask(Long courseId) {
        ScheduledFuture<?> task = endNotificationTasks.remove(courseId);
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
            logger.info("已取消课程 {} 的评教结束通知任务", courseId);
        }
    }

    @Override
    public void cancelAllNotificationTasks(Long courseId) {
        cancelStartNotificationTask(courseId);
        cancelEndNotificationTask(courseId);
        logger.info("已取消课程 {} 的所有通知任务", courseId);
    }

    @Override
    public void scheduleStartNotificationTask(EvaluationNotificationDTO notification) {
        // This returns before the cancel below, so a null start time leaves any old start task in
        // place.
        if (notification.getStartTime() == null) {
            logger.warn("课程 {} 的评教开始时间为空，跳过创建开始通知任务", notification.getCourseId());
            return;
        }

        // 先取消已存在的开始通知任务
        cancelStartNotificationTask(notification.getCourseId());

        LocalDateTime startTime = notification.getStartTime();
        long delaySeconds = calculateDelaySeconds(startTime);

        // The delay is 0 when the start is past, or less than a second away, because getSeconds
        // truncates. For example, a start 0.4 s ahead gives 0, so no task is created and the old
        // one is already cancelled.
        if (delaySeconds <= 0) {
            logger.info("课程 {} 的评教开始时间已过（开始时间: {}），跳过创建开始通知任务", 
                    notification.getCourseId(), 
                    startTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            return;
        }

        // 创建定时任务
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        // The lambda needs its own future, which exists only after schedule returns, so it is
        // passed in through self. remove(key, value) deletes the entry only while it still maps to
        // this future, so a replacement scheduled in the meantime is kept.
        ScheduledFuture<?> task = scheduler.schedule(() -> {
            try {
                logger.info("开始执行课程 {} 的评教开始通知任务，当前时间: {}", 
                        notification.getCourseId(), 
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                
                // Failures are only logged; there is no retry, and the map entry is still removed.
                notificationService.sendEvaluationStartNotification(notification);
                logger.info("已发送课程 {} 的评教开始通知", notification.getCourseId());
            } catch (Exception e) {
                logger.error("发送课程 {} 的评教开始通知失败: {}", 
                        notification.getCourseId(), e.getMessage(), e);
            } finally {
                // 任务执行完成后从Map中移除
                startNotificationTasks.remove(notification.getCourseId(), self.get());
            }
        }, delaySeconds, TimeUnit.SECONDS);

        // 保存任务引用
        self.set(task);
        startNotificationTasks.put(notification.getCourseId(), task);
        logger.info("已创建课程 {} 的评教开始通知任务，执行时间: {} (精确到秒)", 
                notification.getCourseId(), 
                startTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Override
    public void scheduleEndNotificationTask(EvaluationNotificationDTO notification) {
        if (notification.getEndTime() == null) {
            logger.warn("课程 {} 的评教结束时间为空，跳过创建结束通知任务", notification.getCourseId());
            return;
        }

        // 先取消已存在的结束通知任务
        cancelEndNotificationTask(notification.getCourseId());

        // 获取配置的提前天数，默认为7天
        int advanceDays = 7;
        try {
            // The configured value is a whole number of days. A blank or missing value keeps 7.
            // Only NumberFormatException is handled, so any other error from the mapper reaches
            // the caller.
            String daysConfig = systemConfigMapper.getConfigValue("time.message.course_end");
            if (daysConfig != null && !daysConfig.trim().isEmpty()) {
                advanceDays = Integer.parseInt(daysConfig.trim());
            }
        } catch (NumberFormatException e) {
            logger.warn("配置 time.message.course_end 格式错误，使用默认值7天");
        }

        // 计算实际通知时间：评教结束时间 - 提前天数
        LocalDateTime endTime = notification.getEndTime();
        // Example: an end at 18:00 on day 10 with advanceDays 7 gives a reminder at 18:00 on day
        // 3. A negative configured value moves the reminder after the end.
        LocalDateTime reminderTime = endTime.minus(advanceDays, ChronoUnit.DAYS);
        
        long delaySeconds = calculateDelaySeconds(reminderTime);

        if (delaySeconds <= 0) {
            // Unlike the start path, a reminder time that is not in the future sends now, on the
            // caller's thread, even when the end time itself has passed. No map entry is made.
            logger.info("课程 {} 的评教结束提醒时间已到，立即执行通知", notification.getCourseId());
            try {
                notificationService.sendEvaluationEndNotification(notification);
                logger.info("已立即发送课程 {} 的评教结束通知", notification.getCourseId());
            } catch (Exception e) {
                logger.error("立即发送课程 {} 的评教结束通知失败: {}", 
                        notification.getCourseId(), e.getMessage(), e);
            }
            return;
        }

        // 创建定时任务
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        // This uses the same self-reference pattern as the start task, so the finally block
        // removes only this exact future.
        ScheduledFuture<?> task = scheduler.schedule(() -> {
            try {
                logger.info("开始执行课程 {} 的评教结束通知任务，当前时间: {}", 
                        notification.getCourseId(), 
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                
                notificationService.sendEvaluationEndNotification(notification);
                logger.info("已发送课程 {} 的评教结束通知", notification.getCourseId());
            } catch (Exception e) {
                logger.error("发送课程 {} 的评教结束通知失败: {}", 
                        notification.getCourseId(), e.getMessage(), e);
            } finally {
                // 任务执行完成后从Map中移除
                endNotificationTasks.remove(notification.getCourseId(), self.get());
            }
        }, delaySeconds, TimeUnit.SECONDS);

        // 保存任务引用
        self.set(task);
        endNotificationTasks.put(notification.getCourseId(), task);
        logger.info("已创建课程 {} 的评教结束通知任务，执行时间: {} (提前{}天，评教结束时间: {})", 
                notification.getCourseId(), 
                reminderTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                advanceDays,
                endTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Override
    public void updateCourseNotificationTasks(EvaluationNotificationDTO notification) {
        logger.info("更新课程 {} 的评教通知任务", notification.getCourseId());
        
        // 取消所有旧的通知任务
        cancelAllNotificationTasks(notification.getCourseId());
        
        // 重新创建开始通知任务
        scheduleStartNotificationTask(notification);
        
        // 重新创建结束通知任务
        scheduleEndNotificationTask(notification);
        
        logger.info("课程 {} 的评教通知任务更新完成", notification.getCourseId());
    }

    @Override
    public void updateCourseNotificationTasksSelectively(EvaluationNotificationDTO notification, boolean updateStartTask, boolean updateEndTask) {
        logger.info("选择性更新课程 {} 的评教通知任务 - 更新开始任务: {}, 更新结束任务: {}", 
                notification.getCourseId(), updateStartTask, updateEndTask);
        
        if (updateStartTask) {
            // 取消旧的开始通知任务
            cancelStartNotificationTask(notification.getCourseId());
            
            // 重新创建开始通知任务
            scheduleStartNotificationTask(notification);
        }
        
        // Each flag is checked on its own, so both, one or neither task kind is rebuilt.
        if (updateEndTask) {
            // 取消旧的结束通知任务
            cancelEndNotificationTask(notification.getCourseId());
            
            // 重新创建结束通知任务
            scheduleEndNotificationTask(notification);
        }
        
        logger.info("课程 {} 的评教通知任务选择性更新完成", notification.getCourseId());
    }

    /**
     * 计算当前时间到执行时间的延迟时间（秒）
     * 使用Duration.between实现精确到秒的时间计算
     * @param executeTime 执行时间
     * @return 延迟秒数，如果执行时间已过则返回0
     */
    private long calculateDelaySeconds(LocalDateTime executeTime) {
        // Both times are taken as local times in the system default zone; no zone conversion is
        // done.
        LocalDateTime now = LocalDateTime.now();
        
        if (executeTime.isBefore(now)) {
            // A time equal to now does not take this branch, but Duration is then zero, so the
            // result is 0 either way.
            return 0;
        }
        
        // 使用Duration计算精确的秒数差
        Duration duration = Duration.between(now, executeTime);
        // getSeconds drops the fraction, so 90.7 s gives 90, and the task fires less than a second
        // before executeTime.
        return duration.getSeconds();
    }

    @Override
    public Map<String, Integer> getTaskStatistics() {
        Map<String, Integer> stats = new ConcurrentHashMap<>();
        stats.put("startTasks", startNotificationTasks.size());
        stats.put("endTasks", endNotificationTasks.size());
        // Each size is read separately, so under concurrent changes totalTasks can differ from the
        // sum of the other two values.
        stats.put("totalTasks", startNotificationTasks.size() + endNotificationTasks.size());
        return stats;
    }
}
