/*
 * Runs one-shot delayed Runnables on a shared pool of 20 daemon threads and keeps their futures in
 * a concurrent map so they can be cancelled, queried and counted. Plain tasks are keyed by a
 * generated id. Course tasks are keyed by courseId-messageType, and scheduling a new one for the
 * same pair first cancels the previous one. Each wrapper logs, catches Exception and removes its
 * own map entry when it ends, with a handshake for a task that finishes before its future is
 * stored. Bulk cancels match keys by substring and then purge every cancelled future, and shutdown
 * waits up to 60 seconds before forcing the pool down.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 定时任务服务实现类
 * 
 * @description 基于 Java 标准库的 ScheduledExecutorService 实现定时任务调度
 */
@Slf4j
@Service
public class ScheduledTaskServiceImpl implements ScheduledTaskService {
    
    /**
     * 调度任务线程池（核心线程数：20）
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(20, r -> {
        // Every pool thread gets the same name, and being a daemon it does not keep the JVM alive
        // on exit.
        Thread t = new Thread(r, "message-reminder-");
        t.setDaemon(true);
        return t;
    });
    
    /**
     * 任务存储映射
     * Key: taskId（自动生成的任务ID）或 courseId-messageType（用于课程相关的任务）
     * Value: ScheduledFuture<?>
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> taskMap = new ConcurrentHashMap<>();
    
    /**
     * 任务ID生成器（用于生成唯一ID）
     */
    private final AtomicLong taskIdGenerator = new AtomicLong(0);
    
    /**
     * 构造函数，初始化调度器（ScheduledExecutorService 会在创建时自动初始化）
     */
    public ScheduledTaskServiceImpl() {
        log.info("ScheduledTaskService 初始化完成，线程池大小：20");
    }
    
    @Override
    public String scheduleTask(String taskName, Runnable task, long delaySeconds) {
        String taskId = generateTaskId();
        log.info("调度任务: {} (ID: {}), 延迟: {}秒", taskName, taskId, delaySeconds);
        
        // The flag covers a task that runs, for example with delay 0, before the put below. Its
        // finally block would then remove the id before the entry exists and leave a stale entry
        // behind.
        final AtomicBoolean finished = new AtomicBoolean(false);
        ScheduledFuture<?> future = scheduler.schedule(() -> {
            try {
                log.info("开始执行任务: {} (ID: {})", taskName, taskId);
                task.run();
                log.info("任务执行完成: {} (ID: {})", taskName, taskId);
            } catch (Exception e) {
                log.error("任务执行失败: {} (ID: {})", taskName, taskId, e);
            } finally {
                // 任务完成后自动清理
                finished.set(true);
                taskMap.remove(taskId);
            }
        }, delaySeconds, TimeUnit.SECONDS);
        
        // The entry is stored only after schedule returns. If the flag is already set, the
        // wrapper's remove ran first, so the entry just stored is dropped here.
        taskMap.put(taskId, future);
        if (finished.get()) {
            taskMap.remove(taskId);
        }
        return taskId;
    }
    
    @Override
    public String scheduleTaskForCourse(Long courseId, String messageType, String taskName, Runnable task, long delaySeconds) {
        // 先取消该课程和类型的已有任务
        cancelTaskForCourse(courseId, messageType);
        
        // 使用 courseId-messageType 作为任务键，而不是 taskId
        String taskKey = courseId + "-" + messageType;
        String taskId = generateTaskId(); // 仍然生成taskId用于日志记录
        log.info("为课程 {} 调度{}任务: {} (ID: {}), 延迟: {}秒", courseId, messageType, taskName, taskId, delaySeconds);
        
        // The wrapper catches Exception, so a failing task is logged and its future completes
        // normally. Success or failure, the finally block removes the course key if it still maps to this task.
        final AtomicReference<Object> self = new AtomicReference<>();
        // The self slot is a handshake between the wrapper and this thread. Whichever side calls
        // getAndSet second sees a non-null value and does the removal, so the map is cleaned
        // whether the task finishes before or after the put.
        ScheduledFuture<?> future = scheduler.schedule(() -> {
            try {
                log.info("开始执行课程 {} 的{}任务: {} (ID: {})", courseId, messageType, taskName, taskId);
                task.run();
                log.info("课程 {} 的{}任务执行完成: {} (ID: {})", courseId, messageType, taskName, taskId);
            } catch (Exception e) {
                log.error("课程 {} 的{}任务执行失败: {} (ID: {})", courseId, messageType, taskName, taskId, e);
            } finally {
                // 任务完成后自动清理，使用 taskKey 而不是 taskId
                Object own = self.getAndSet(Boolean.TRUE);
                if (own != null) {
                    // The two-argument remove deletes the key only while it still maps to this
                    // future. A newer task stored under the same courseId-messageType key is
                    // therefore left in place.
                    taskMap.remove(taskKey, own);
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
        
        // 使用 courseId-messageType 作为键存储
        taskMap.put(taskKey, future);
        // A non-null value means the wrapper already finished before the put. The entry just
        // stored is removed, again only if it still holds this future.
        if (self.getAndSet(future) != null) {
            taskMap.remove(taskKey, future);
        }
        return taskId;
    }
    
    @Override
    public String scheduleTaskAt(String taskName, Runnable task, LocalDateTime executeTime) {
        // A time in the past gives delay 0. Otherwise getSeconds truncates, so a target 1.9
        // seconds ahead runs after 1 second.
        long delaySeconds = calculateDelay(executeTime);
        return scheduleTask(taskName, task, delaySeconds);
    }
    
    @Override
    public boolean cancelTask(String taskId) {
        ScheduledFuture<?> future = taskMap.get(taskId);
        if (future != null) {
            // cancel returns false once the future has completed or been cancelled, and in that
            // case the map entry is left as it is.
            boolean cancelled = future.cancel(false); // false 表示不中断正在执行的任务
            if (cancelled) {
                taskMap.remove(taskId);
                log.info("任务已取消: {}", taskId);
            }
            return cancelled;
        }
        log.warn("任务不存在或已完成: {}", taskId);
        return false;
    }
    
    @Override
    public boolean cancelTaskByKey(String taskKey) {
        ScheduledFuture<?> future = taskMap.get(taskKey);
        if (future != null) {
            boolean cancelled = future.cancel(false); // false 表示不中断正在执行的任务
            if (cancelled) {
                taskMap.remove(taskKey);
                log.info("通过键删除任务成功: {}", taskKey);
            } else {
                log.warn("任务无法取消（可能正在执行）: {}", taskKey);
            }
            return cancelled;
        }
        log.debug("任务不存在或已完成: {}", taskKey);
        // Unlike cancelTask, a missing key counts as success. This lets scheduleTaskForCourse call
        // the cancel path without any earlier task existing.
        return true; // 任务不存在，认为已经取消成功
    }
    
    @Override
    public boolean cancelTaskForCourse(Long courseId, String messageType) {
        // The key must be built exactly as in scheduleTaskForCourse, so courseId 42 with type "x"
        // looks up "42-x".
        String taskKey = courseId + "-" + messageType;
        ScheduledFuture<?> future = taskMap.get(taskKey);
        if (future != null) {
            boolean cancelled = future.cancel(false);
            if (cancelled) {
                taskMap.remove(taskKey);
                log.info("课程 {} 的{}任务已取消", courseId, messageType);
            }
            return cancelled;
        }
        log.debug("课程 {} 的{}任务不存在或已完成", courseId, messageType);
        return true; // 任务不存在，认为已经取消成功
    }
    
    @Override
    public boolean hasTaskForCourse(Long courseId, String messageType) {
        String taskKey = courseId + "-" + messageType;
        ScheduledFuture<?> future = taskMap.get(taskKey);
        // 如果任务存在且未完成，返回true
        return future != null && !future.isDone();
    }
    
    @Override
    public TaskStatus getTaskStatus(String taskId) {
        ScheduledFuture<?> future = taskMap.get(taskId);
        if (future == null) {
            return TaskStatus.NOT_FOUND;
        }
        
        if (future.isDone()) {
            // A future that finished normally or by exception counts as COMPLETED. Only a
            // cancelled one reports CANCELLED.
            return future.isCancelled() ? TaskStatus.CANCELLED : TaskStatus.COMPLETED;
        }
        
        return TaskStatus.SCHEDULED;
    }
    
    @Override
    public int getActiveTaskCount() {
        // The count includes both generated-id keys and course keys.
        return taskMap.size();
    }
    
    @Override
    public void cancelAllCourseEndReminderTasks() {
        log.info("开始取消所有课程评教结束提醒任务...");
        
        int cancelledCount = 0;
        for (Map.Entry<String, ScheduledFuture<?>> entry : taskMap.entrySet()) {
            String taskId = entry.getKey();
            ScheduledFuture<?> future = entry.getValue();
            
            // 检查任务ID中是否包含"课程评教结束提醒"或"CourseEndReminder"等关键词
            if (taskId.contains("课程评教结束提醒") || taskId.contains("CourseEndReminder")) {
                boolean cancelled = future.cancel(false); // false 表示不中断正在执行的任务
                if (cancelled) {
                    cancelledCount++;
                    log.info("已取消课程评教结束提醒任务: {}", taskId);
                }
            }
        }
        
        // 从taskMap中移除已取消的任务
        taskMap.entrySet().removeIf(entry -> entry.getValue().isCancelled());
        
        log.info("课程评教结束提醒任务清理完成，共取消 {} 个任务", cancelledCount);
    }
    
    @Override
    public Map<String, Object> getAllTasksInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("totalTasks", taskMap.size());
        
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (Map.Entry<String, ScheduledFuture<?>> entry : taskMap.entrySet()) {
            Map<String, Object> taskInfo = new HashMap<>();
            String taskKey = entry.getKey();
            taskInfo.put("taskKey", taskKey);
            taskInfo.put("isDone", entry.getValue().isDone());
            taskInfo.put("isCancelled", entry.getValue().isCancelled());
            
            // 尝试从taskKey中提取courseId和messageType
            if (taskKey.contains("-")) {
                // With a limit of 2, later hyphens stay in the type, so "42-message.a-b" gives
                // "42" and "message.a-b". Generated ids have no hyphen, so they get no course
                // fields.
                String[] parts = taskKey.split("-", 2);
                if (parts.length == 2) {
                    taskInfo.put("courseId", parts[0]);
                    taskInfo.put("messageType", parts[1]);
                }
            }
            
            tasks.add(taskInfo);
        }
        
        info.put("tasks", tasks);
        return info;
    }
    
    @Override
    public void cancelAllCourseTasks() {
        log.info("开始取消所有课程相关任务...");
        
        int cancelledCount = 0;
        for (Map.Entry<String, ScheduledFuture<?>> entry : taskMap.entrySet()) {
            String taskKey = entry.getKey();
            ScheduledFuture<?> future = entry.getValue();
            
            // 检查是否是课程任务（格式为 courseId-messageType）
            if (taskKey.contains("-") && taskKey.contains("message.")) {
                boolean cancelled = future.cancel(false); // false 表示不中断正在执行的任务
                if (cancelled) {
                    cancelledCount++;
                    log.info("已取消课程任务: {}", taskKey);
                }
            }
        }
        
        // 从taskMap中移除已取消的任务
        taskMap.entrySet().removeIf(entry -> entry.getValue().isCancelled());
        
        log.info("课程相关任务清理完成，共取消 {} 个任务", cancelledCount);
    }
    
    @Override
    public void shutdown() {
        log.info("正在关闭定时任务调度器...");
        scheduler.shutdown();
        try {
            // Tasks already queued may still run during the 60-second wait. After that,
            // shutdownNow interrupts workers and drops pending tasks.
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // The interrupt flag is restored so callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 生成任务ID
     */
    private String generateTaskId() {
        // The counter makes ids unique within this instance, and the timestamp is appended after
        // it, as in "task_3_" followed by the current milliseconds.
        return "task_" + taskIdGenerator.incrementAndGet() + "_" + System.currentTimeMillis();
    }
    
    /**
     * 计算延迟时间（秒）
     */
    private long calculateDelay(LocalDateTime executeTime) {
        LocalDateTime now = LocalDateTime.now();
        if (executeTime.isBefore(now)) {
            return 0; // 如果时间已过，立即执行
        }
        return Duration.between(now, executeTime).getSeconds();
    }
}
