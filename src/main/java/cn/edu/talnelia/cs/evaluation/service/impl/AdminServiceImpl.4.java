package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.EvaluationSummaryCacheService;
import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskManager;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminServiceImpl implements AdminService {
    
    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);
    
    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;
    
    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;
    
    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;
    
    @Autowired
    private ScoreScheduleService scoreScheduleService;
    
    @Autowired
    private SystemConfigMapper systemConfigMapper;
    
    @Autowired
    private EvaluationSummaryCacheService evaluationSummaryCacheService;
    
    @Autowired
    private ScheduledTaskManager scheduledTaskManager;
    
    @Autowired
    private CourseMapper courseMapper;
    
    /**
     * 重新调度课程结束任务
     * 当课程结束提醒配置发生变化时调用
     */
    private void rescheduleCourseEndTasks(Map<String, Object> configs) {
        logger.info("检测到课程结束提醒配置变更，开始调度课程结束提醒任务");
        
        try {
            // 获取当前学期的所有课程
            List<CourseDAO> courses = getCurrentSemesterCourses();
            
            logger.info("找到 {} 门当前学期课程", courses.size());
            
            // 动态获取最新的配置值（优先使用请求中的值）
            String courseEndEnabled;
            if (configs.containsKey("message.student.course_end")) {
                // 优先使用请求中的新值
                courseEndEnabled = configs.get("message.student.course_end").toString();
                logger.info("使用请求中的message.student.course_end值: {}", courseEndEnabled);
            } else {
                // 如果请求中没有，从数据库查询
                courseEndEnabled = systemConfigMapper.getConfigValue("message.student.course_end");
                logger.info("从数据库查询message.student.course_end值: {}", courseEndEnabled);
            }
            
            String courseEndAdvanceDays;
            if (configs.containsKey("time.message.course_end")) {
                // 优先使用请求中的新值
                courseEndAdvanceDays = configs.get("time.message.course_end").toString();
                logger.info("使用请求中的time.message.course_end值: {}", courseEndAdvanceDays);
            } else {
                // 如果请求中没有，从数据库查询
                courseEndAdvanceDays = systemConfigMapper.getConfigValue("time.message.course_end");
                logger.info("从数据库查询time.message.course_end值: {}", courseEndAdvanceDays);
            }
            
            logger.info("当前课程结束提醒配置状态 - 启用: {}, 提前天数: {}", 
                       courseEndEnabled, courseEndAdvanceDays);
            
            int scheduledCount = 0;
            int cancelledCount = 0;
            int rescheduledCount = 0;
            int skippedCount = 0;
            int totalCourses = courses.size();
            
            logger.info("开始处理课程结束提醒任务，共 {} 门课程", totalCourses);
            
            for (CourseDAO course : courses) {
                logger.debug("处理课程: ID={}, 名称={}, 评教结束时间={}", 
                           course.getId(), course.getCourseName(), course.getEvaluationEndTime());
                
                // 如果启用了课程结束提醒且课程有评教结束时间，则重新创建任务
                if ("true".equalsIgnoreCase(courseEndEnabled) && course.getEvaluationEndTime() != null) {
                    // 为这个课程创建课程结束提醒任务
                    EvaluationNotificationDTO notification = EvaluationNotificationDTO.builder()
                        .courseId(course.getId())
                        .courseName(course.getCourseName())
                        .className(course.getClassName())
                        .startTime(course.getEvaluationStartTime())
                        .endTime(course.getEvaluationEndTime())
                        .notificationType("EVALUATION")
                        .build();
                    
                    // 重新调度该课程的结束提醒任务
                    scheduledTaskManager.scheduleEndNotificationTask(notification);
                    scheduledCount++;
                    // This is incremented together with scheduledCount, so the two totals are
                    // always equal.
                    rescheduledCount++;
                    
                    logger.info("✅ 为课程 {} ({}) 重新创建评教结束提醒任务（使用新的提前天数: {}）", 
                               course.getId(), course.getCourseName(), courseEndAdvanceDays);
                } else {
                    // 课程没有评教结束时间则跳过，否则（功能被禁用）取消任务
                    if (course.getEvaluationEndTime() == null) {
                        skippedCount++;
                        logger.info("⏭️ 课程 {} ({}) 没有评教结束时间，跳过调度", 
                                   course.getId(), course.getCourseName());
                    } else {
                        scheduledTaskManager.cancelEndNotificationTask(course.getId());
                        cancelledCount++;
                        logger.info("❌ 取消课程 {} ({}) 的评教结束提醒任务", 
                                   course.getId(), course.getCourseName());
                    }
                }
            }
            
            logger.info("🎯 课程结束提醒任务调度完成 - 总计: {} 门课程, 创建: {} 个任务, 取消: {} 个任务, 重新调度: {} 个任务, 跳过: {} 个课程", 
                       totalCourses, scheduledCount, cancelledCount, rescheduledCount, skippedCount);
            
            if (scheduledCount > 0) {
                logger.info("📋 成功添加了 {} 个课程结束提醒任务", scheduledCount);
            }
            if (cancelledCount > 0) {
                logger.info("🗑️ 成功取消了 {} 个课程结束提醒任务", cancelledCount);
            }
            if (rescheduledCount > 0) {
                logger.info("🔄 成功重新调度了 {} 个课程结束提醒任务", rescheduledCount);
            }
            if (skippedCount > 0) {
                logger.info("⏭️ 跳过了 {} 个没有评教结束时间的课程", skippedCount);
            }
            
        } catch (Exception e) {
            logger.error("调度课程结束提醒任务失败", e);
            throw new RuntimeException("调度课程结束提醒任务失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 检查学生是否已完成所有教师的评教
     */
    private boolean hasCompletedEvaluation(Long studentId, Long courseId) {
        try {
            // 获取课程的所有教师
            List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(courseId);
            
            if (assignments == null || assignments.isEmpty()) {
                // 如果课程没有教师，认为已完成评教
                logger.debug("课程 {} 没有教师，学生 {} 无需评教", courseId, studentId);
                return true;
            }
            
            // 检查是否所有教师都已评教
            for (CourseTeacherAssignmentDAO assignment : assignments) {
                Long teacherId = assignment.getTeacherUserId();
                
                // 检查学生是否已评教该教师
                int count = evaluationRecordSchoolMapper.countByCourseTeacherEvaluator(courseId, teacherId, studentId);
                if (count == 0) {
                    logger.debug("学生 {} 对课程 {} 的教师 {} 尚未完成评教", studentId, courseId, teacherId);
                    return false; // 有任何一个教师未评教就返回false
                }
            }
            
            logger.debug("学生 {} 对课程 {} 的所有教师都已完成评教", studentId, courseId);
            return true; // 所有教师都已评教
            
        } catch (Exception e) {
            logger.error("检查学生 {} 对课程 {} 的评教完成状态失败", studentId, courseId, e);
            return false; // 出错时保守处理，假设未完成评教
        }
    }
    
    /**
     * 获取当前学期的所有课程
     */
    private List<CourseDAO> getCurrentSemesterCourses() {
        try {
            // 获取当前日期对应的学期ID
            String currentDate = LocalDate.now().toString();
            Long currentSemesterId = academicSemestersMapper.selectCurrentSemesterId(currentDate);
            
            if (currentSemesterId == null) {
                logger.warn("当前不在任何学期内，无法获取课程列表");
                return new ArrayList<>();
            }
            
            logger.debug("当前学期ID: {}", currentSemesterId);
            
            // 查询当前学期的课程
            List<CourseDAO> courses = courseMapper.selectBySemesterId(currentSemesterId);
            if (courses == null) {
                logger.warn("查询当前学期课程失败，返回空列表");
                return new ArrayList<>();
            }
            
            logger.debug("查询到当前学期课程: {} 门", courses.size());
            
            // 过滤有评教时间的课程
            List<CourseDAO> validCourses = new ArrayList<>();
            for (CourseDAO course : courses) {
                // 检查课程是否有评教时间
                if (course.getEvaluationStartTime() == null && course.getEvaluationEndTime() == null) {
                    logger.debug("跳过课程: ID={}, 名称={} (没有评教时间)", 
                               course.getId(), course.getCourseName());
                    continue;
                }
                
                validCourses.add(course);
                logger.debug("有效课程: ID={}, 名称={}, 开始时间={}, 结束时间={}", 
                           course.getId(), course.getCourseName(),
                           course.getEvaluationStartTime(), course.getEvaluationEndTime());
            }
            
            logger.info("当前学期有效课程: {} 门 (总课程: {} 门)", 
                       validCourses.size(), courses.size());
            return validCourses;
            
        } catch (Exception e) {
            logger.error("获取当前学期课程失败", e);
            // Callers cannot tell a lookup failure from a semester with no courses. Both give an
            // empty list.
            return new ArrayList<>(); // 返回空列表而不是抛出异常
        }
    }
    
    /**
     * 重新计算所有课程的评教得分
     * 按照以下顺序执行：
     * 1. 重新计算所有课程的评教汇总数据
     * 2. 重新计算course_evaluation_summary表的数据
     * 3. 重新计算teacher_score_schedule表
     * 4. 重新计算college_score_schedule表
     */
    private void recalculateAllCoursesWithLock() {
        logger.info("检测到权重配置变更，准备重新计算所有课程的评教得分");
        
        try {
            logger.info("开始完整的重新计算流程");
            
            // 步骤1：重新计算所有课程的评教汇总数据
            logger.info("步骤1: 重新计算所有课程的评教汇总数据");
            evaluationSummaryCacheService.recalculateAllCoursesSummary();
            
            // 步骤2：再次确认course_evaluation_summary表的数据
            logger.info("步骤2: 再次确认course_evaluation_summary表数据");
            // Step 2 swallows per-course errors. It reaches step 3 even if some course summaries
            // failed to update.
            recalculateCourseEvaluationSummary();
            
            // 步骤3：重新计算teacher_score_schedule表
            logger.info("步骤3: 重新计算teacher_score_schedule表");
            recalculateTeacherScoreSchedule();
            
            // 步骤4：重新计算college_score_schedule表
            logger.info("步骤4: 重新计算college_score_schedule表");
            recalculateCollegeScoreSchedule();
            
            logger.info("完整的重新计算流程完成");
            
        } catch (Exception e) {
            logger.error("重新计算评教得分失败", e);
            throw new RuntimeException("重新计算评教得分失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 只重新计算学院排名（当企业权重发生变更时调用）
     */
    private void recalculateCollegeScoreScheduleOnly() {
        logger.info("检测到企业权重配置变更，只重新计算学院排名");
        
        try {
            logger.info("开始重新计算学院排名");
            
            // 只重新计算college_score_schedule表
            logger.info("重新计算college_score_schedule表（使用新的企业权重）");
            recalculateCollegeScoreSchedule();
            
            logger.info("学院排名重新计算完成");
            
        } catch (Exception e) {
            logger.error("重新计算学院排名失败", e);
            throw new RuntimeException("重新计算学院排名失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 重新计算course_evaluation_summary表
     * 更新course_evaluation_summary表中的所有数据
     */
    private void recalculateCourseEvaluationSummary() {
        logger.info("开始重新计算course_evaluation_summary表");
        
        try {
            // 获取当前学期的所有课程
            List<CourseDAO> courses = getCurrentSemesterCourses();
            logger.info("找到 {} 门当前学期课程，开始重新计算评教汇总数据", courses.size());
            
            int processedCount = 0;
            int errorCount = 0;
            
            // 为每个课程和教师重新计算汇总数据
            for (CourseDAO course : courses) {
                try {
                    // 获取该课程的所有教师
                    List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(course.getId());
                    
                    if (assignments != null && !assignments.isEmpty()) {
                        for (CourseTeacherAssignmentDAO assignment : assignments) {
                            Long teacherId = assignment.getTeacherUserId();
                            // 重新计算并更新该课程教师的汇总数据
                            evaluationSummaryCacheService.updateEvaluationSummary(
                                course.getId(),
                                teacherId,
                                course.getSemesterId()
                            );
                            logger.debug("已重新计算课程 {} 教师 {} 的评教汇总数据（已直接更新到MySQL）", 
                                       course.getId(), teacherId);
                        }
                        // processedCount counts courses that have at least one teacher, not
                        // course–teacher pairs.
                        processedCount++;
                    } else {
                        logger.debug("课程 {} 没有教师，跳过", course.getId());
                    }
                } catch (Exception e) {
                    errorCount++;
                    logger.error("重新计算课程 {} 的评教汇总数据失败", course.getId(), e);
                }
            }
            
            logger.info("course_evaluation_summary表重新计算完成 - 处理课程: {}, 错误: {}", 
                       processedCount, errorCount);
            
        } catch (Exception e) {
            logger.error("重新计算course_evaluation_summary表失败", e);
            throw new RuntimeException("重新计算course_evaluation_summary表失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 重新计算teacher_score_schedule表
     * 更新教师排名数据
     */
    private void recalculateTeacherScoreSchedule() {
        logger.info("开始重新计算teacher_score_schedule表");
        
        try {
            // 获取当前学期的所有课程和教师
            List<CourseDAO> courses = getCurrentSemesterCourses();
            // A set keeps each teacher once, even when the teacher is assigned to several courses.
            // The set only feeds the reported count; updateScoreSchedules() takes no teacher list.
            Set<Long> teacherIds = new HashSet<>();
            
            for (CourseDAO course : courses) {
                List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(course.getId());
                if (assignments != null) {
                    for (CourseTeacherAssignmentDAO assignment : assignments) {
                        teacherIds.add(assignment.getTeacherUserId());
                    }
                }
            }
            
            logger.info("找到 {} 名教师，开始重新计算教师排名", teacherIds.size());
            
            int processedCount = 0;
            int errorCount = 0;
            
            // 重新计算教师排名
            try {
                scoreScheduleService.updateScoreSchedules();
                // This figure is the number of distinct teachers gathered above, not a count
                // reported by updateScoreSchedules(). For example, 3 courses sharing 2 teachers
                // give 2.
                processedCount = teacherIds.size(); // 假设所有教师都被处理了
                logger.info("已重新计算所有教师的排名");
            } catch (Exception e) {
                errorCount++;
                logger.error("重新计算教师排名失败", e);
            }
            
            logger.info("teacher_score_schedule表重新计算完成 - 处理教师: {}, 错误: {}", 
                       processedCount, errorCount);
            
        } catch (Exception e) {
            logger.error("重新计算teacher_score_schedule表失败", e);
            throw new RuntimeException("重新计算teacher_score_schedule表失败: " + e.getMessage(), e);
        }
    }
}
