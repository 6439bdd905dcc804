/*
 * When the application starts, schedules reminder tasks for the start and end of evaluation for
 * courses in the current semester. `run` waits five seconds and then calls
 * `initializeMessageTasks`. That method reads two on/off config flags and gets the courses from
 * `getCurrentSemesterCourses`. It passes each evaluation time still in the future to
 * `ScheduledTaskManager`. Failures are logged and swallowed at every level, so startup never fails
 * because of this class.
 */
package cn.edu.talnelia.cs.evaluation.scheduler;

import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;
import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 消息任务初始化器
 * 功能说明：系统启动时为当前学期课程调度评教通知任务
 **/

@Slf4j
@Component
public class MessageTaskInitializer implements ApplicationRunner {

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private ScheduledTaskManager scheduledTaskManager;

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    /**
     * 系统启动时自动执行
     * 为当前学期课程调度评教通知任务
     *
     * @param args 启动参数
     */
    @Override
    public void run(ApplicationArguments args) {
        // `ApplicationRunner` runs once after the Spring context has been refreshed. The sleep
        // below blocks the thread that calls it, so the end of application startup is delayed by
        // five seconds.
        log.info("=== 消息任务初始化器启动 ===");
        
        try {
            // 延迟 5 秒执行
            Thread.sleep(5000);
            
            initializeMessageTasks();
            
            log.info("=== 消息任务初始化器完成 ===");
        } catch (Exception e) {
            log.error("消息任务初始化失败", e);
        }
    }

    /**
     * 初始化消息任务
     */
    private void initializeMessageTasks() {
        log.info("开始初始化消息任务...");

        try {
            // 1. 检查是否启用消息功能
            String courseBeginEnabled = systemConfigMapper.getConfigValue("message.student.course_begin");
            String courseEndEnabled = systemConfigMapper.getConfigValue("message.student.course_end");
            // A flag is on only when its value is "true", in any letter case. A missing config
            // returns null and counts as off. When both flags are off, no courses are queried at
            // all.
            if (!"true".equalsIgnoreCase(courseBeginEnabled) && !"true".equalsIgnoreCase(courseEndEnabled)) {
                log.info("消息功能未启用，跳过初始化");
                return;
            }

            // 2. 获取当前学期的有评教时间的课程列表
            List<CourseDAO> courses = getCurrentSemesterCourses();

            log.info("找到 {} 门当前学期课程，开始初始化消息任务", courses.size());

            // 3. 为每个课程调度评教开始和结束提醒任务
            int scheduledCount = 0;
            int skippedCount = 0;
            // One `now` is shared by every course, so all the past-or-future checks in this pass
            // use the same moment.
            LocalDateTime now = LocalDateTime.now();
            
            // Each course can add up to two to the counters, one for its start reminder and one
            // for its end reminder. For example, with both flags on, a course whose start has
            // passed and whose end is still ahead adds one skipped and one scheduled. A null time,
            // or a disabled flag, adds to neither counter.
            for (CourseDAO course : courses) {
                // 只调度开启功能的任务
                if ("true".equalsIgnoreCase(courseBeginEnabled) && course.getEvaluationStartTime() != null) {
                    // 只调度开始时间在将来的任务
                    if (course.getEvaluationStartTime().isAfter(now)) {
                        // Both reminder kinds build the same notification with the same type. The
                        // start and end times are both included, so what tells them apart is which
                        // scheduler method is called.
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
                    } else {
                        log.info("课程 {} 的评教开始时间已过（开始时间: {}），跳过调度开始提醒任务", 
                            course.getId(), course.getEvaluationStartTime());
                        skippedCount++;
                    }
                }
                
                // Separate from the start branch, so the end reminder is scheduled even when the
                // start time has already passed.
                if ("true".equalsIgnoreCase(courseEndEnabled) && course.getEvaluationEndTime() != null) {
                    // 只调度结束时间在将来的任务
                    if (course.getEvaluationEndTime().isAfter(now)) {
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
                    } else {
                        log.info("课程 {} 的评教结束时间已过（结束时间: {}），跳过调度结束提醒任务", 
                            course.getId(), course.getEvaluationEndTime());
                        skippedCount++;
                    }
                }
            }

            log.info("消息任务初始化完成，共调度 {} 个任务，跳过 {} 个已过期任务", scheduledCount, skippedCount);

        } catch (Exception e) {
            log.error("初始化消息任务失败", e);
        }
    }

    /**
     * 获取当前学期的课程列表
     *
     * @return 当前学期的课程列表
     */
    private List<CourseDAO> getCurrentSemesterCourses() {
        try {
            // `LocalDate.toString` gives the ISO form yyyy-MM-dd. That is the date the mapper uses
            // to find the semester covering today.
            String currentDate = LocalDate.now().toString();
            
            // 1. 获取当前学期ID
            Long currentSemesterId = academicSemestersMapper.selectCurrentSemesterId(currentDate);
            
            // No matching semester, for example during a break between terms, gives an empty list.
            // The caller then logs zero courses and schedules nothing.
            if (currentSemesterId == null) {
                log.warn("当前不在任何学期内，无法获取课程列表");
                return new ArrayList<>();
            }
            
            log.debug("当前学期ID: {}", currentSemesterId);
            
            // 2. 获取当前学期的所有课程（current课程）
            List<CourseDAO> courses = courseMapper.selectBySemesterId(currentSemesterId);
            
            if (courses == null) {
                log.warn("查询当前学期课程失败，返回空列表");
                return new ArrayList<>();
            }
            
            log.debug("查询到当前学期课程: {} 门", courses.size());
            
            // 3. 过滤掉没有评教时间的课程
            List<CourseDAO> validCourses = new ArrayList<>();
            for (CourseDAO course : courses) {
                // A course is kept if it has either evaluation time. The caller checks each time
                // for null on its own, so a course with only an end time still gets its end
                // reminder.
                if (course.getEvaluationStartTime() == null && course.getEvaluationEndTime() == null) {
                    log.debug("跳过课程: ID={}, 名称={} (没有评教时间)", course.getId(), course.getCourseName());
                    continue;
                }
                validCourses.add(course);
                log.debug("有效课程: ID={}, 名称={}, 开始时间={}, 结束时间={}", 
                    course.getId(), course.getCourseName(), 
                    course.getEvaluationStartTime(), course.getEvaluationEndTime());
            }
            
            log.info("当前学期有效课程: {} 门 (总课程: {} 门)", validCourses.size(), courses.size());
            return validCourses;

        } catch (Exception e) {
            log.error("获取当前学期课程失败", e);
            // A query failure looks the same as having no courses, so the caller goes on and
            // schedules nothing.
            return new ArrayList<>();
        }
    }
}
