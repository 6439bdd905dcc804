/*
 * Recomputes weekly evaluation score tables for the current semester, once at startup and then
 * from a fixed-rate Spring schedule every 24 hours. updateScoreSchedules finds the semester for
 * today's date and derives the week number from the semester start date. It then runs the college
 * pass followed by the teacher pass. Each pass reads summary rows through mappers, computes
 * two-decimal BigDecimal averages, assigns ranks by sorted position and upserts each row. College
 * totals blend a credit-weighted course average with an enterprise average, while teacher scores
 * weight each course by its lesson count and combine four role averages with configurable
 * percentage weights, reread from system configuration on each use.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeEvaluationStatsDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeScoreScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeScoreScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryMapper;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.TeacherScoreScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TeacherScoreScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;

import jakarta.annotation.PostConstruct;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 评教分数统计定时任务服务实现
 */
@Service
public class ScoreScheduleServiceImpl implements ScoreScheduleService {

    private static final Logger logger = LoggerFactory.getLogger(ScoreScheduleServiceImpl.class);

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private CourseEvaluationSummaryMapper courseEvaluationSummaryMapper;

    @Autowired
    private CollegeScoreScheduleMapper collegeScoreScheduleMapper;

    @Autowired
    private TeacherScoreScheduleMapper teacherScoreScheduleMapper;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private EnterpriseEvaluationRecordMapper enterpriseEvaluationRecordMapper;
    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;

    @Autowired
    @Lazy
    private ScoreScheduleService self;

    // 定时任务间隔时间（毫秒），默认每日执行
    private long scheduleIntervalMillis = 24 * 60 * 60 * 1000L; // 24小时

    /**
     * 初始化定时任务
     */
    @PostConstruct
    public void initScheduledTask() {
        // Reads evaluation.timer as a whole number of hours. The parsed value only changes
        // scheduleIntervalMillis, which the scheduled method compares with its fixed 24-hour rate
        // to decide whether to log a warning; the timer itself keeps the annotation's rate.
        try {
            // 从系统配置读取定时器间隔时间
            String timerConfig = systemConfigMapper.getConfigValue("evaluation.timer");
            if (timerConfig != null && !timerConfig.trim().isEmpty()) {
                // A non-numeric value throws NumberFormatException here and the outer catch logs
                // it; because the startup run sits inside the same try, that run is skipped too.
                int hours = Integer.parseInt(timerConfig.trim());
                // Zero or negative hours fall through to the warning and leave the 24-hour default
                // in place.
                if (hours > 0) {
                    // The 60L literals make the product a long, so 12 hours becomes 12*60*60*1000
                    // = 43,200,000 ms with no int overflow.
                    this.scheduleIntervalMillis = hours * 60L * 60L * 1000L;
                    logger.info("读取定时任务配置 evaluation.timer = {} 小时，执行间隔 = {} 毫秒",
                            hours, this.scheduleIntervalMillis);
                } else {
                    logger.warn("配置项 evaluation.timer 的值无效: {}，使用默认值24小时", timerConfig);
                }
            } else {
                logger.info("未找到配置项 evaluation.timer，使用默认值24小时");
            }

            // 程序启动时立即执行一次
            logger.info("程序启动，立即执行一次评教分数统计表更新");
            // The inner catch keeps a failing first update from escaping @PostConstruct, so bean
            // creation still succeeds; this call is made directly on this rather than through
            // self.
            try {
                updateScoreSchedules();
            } catch (Exception e) {
                logger.error("启动时执行评教分数统计表更新失败", e);
            }
        } catch (Exception e) {
            logger.error("初始化定时任务配置失败，使用默认值24小时", e);
        }
    }

    /**
     * 定时任务 - 每日执行
     * 注意：@Scheduled 注解中的 fixedRate 使用的是固定值，需要与 scheduleIntervalMillis 保持一致
     * 如果 evaluation.timer 配置为 24 小时，则使用 24*60*60*1000 = 86400000 毫秒
     */
    @Scheduled(
            // 每日执行一次（24小时）
            fixedRate = 24 * 60 * 60 * 1000,
            initialDelay = 60 * 60 * 1000 // 延迟1小时启动
    )
    public void scheduledUpdateScoreSchedules() {
        // 检查配置是否与注解一致
        long expectedInterval = 24 * 60 * 60 * 1000;
        // expectedInterval equals the fixedRate above. If evaluation.timer was 12, the field holds
        // 43,200,000, the check fails and the warning reports 12 hours while runs stay 24 hours
        // apart.
        if (scheduleIntervalMillis != expectedInterval) {
            logger.warn("定时任务配置 evaluation.timer = {} 小时，但 @Scheduled 使用固定值 24 小时，实际执行间隔为 24 小时",
                    scheduleIntervalMillis / (60 * 60 * 1000));
        }
        logger.info("定时任务触发：开始更新评教分数统计表");
        try {
            // Calling through self routes the call via the proxy so the transaction applies; any
            // failure is logged here and the method returns normally.
            self.updateScoreSchedules();
        } catch (Exception e) {
            logger.error("定时任务执行失败", e);
        }
    }
    /**
     * synchronized serializes the startup run and scheduled runs on this instance. A failure in
     * any step is logged with the elapsed time and rethrown as a RuntimeException. When the call
     * came through the proxy, Spring's default rollback rule then undoes the transaction,
     * including college rows upserted before a teacher-pass failure.
     */
    @Override
    @Transactional
    public synchronized void updateScoreSchedules() {
        long startTime = System.currentTimeMillis();
        logger.info("==== 开始更新评教分数统计表 ====");

        try {
            // 1. 获取当前日期
            String currentDate = LocalDate.now().toString();

            // 2. 获取当前学期
            Long currentSemesterId = academicSemestersMapper.selectCurrentSemesterId(currentDate);
            // A null id means the mapper found no semester for today's date; the run ends without
            // writing anything.
            if (currentSemesterId == null) {
                logger.info("当前处于学期过渡期，跳过统计");
                return;
            }

            // 3. 获取学期详细信息
            AcademicSemestersDAO currentSemester = academicSemestersMapper.selectById(currentSemesterId);
            if (currentSemester == null) {
                logger.warn("未找到当前学期信息");
                return;
            }

            // 4. 计算当前周次
            Integer currentWeek = calculateCurrentWeek(currentSemester);
            // calculateCurrentWeek returns 0 before the semester starts and null when the
            // computation throws; both end the run here.
            if (currentWeek == null || currentWeek < 1) {
                logger.warn("无法计算当前周次或周次无效: {}", currentWeek);
                return;
            }

            logger.info("当前学期: {} (ID: {}), 当前周次: {}",
                    currentSemester.getSemesterName(), currentSemesterId, currentWeek);

            // 5. 更新学院评教分数统计
            updateCollegeScores(currentSemesterId, currentWeek);

            // 6. 更新教师评教分数统计
            updateTeacherScores(currentSemesterId, currentWeek);

            long duration = System.currentTimeMillis() - startTime;
            logger.info("评教分数统计表更新完成，耗时={}ms", duration);
            logger.info("==== 评教分数统计表更新任务完成 ====");

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logger.error("更新评教分数统计表失败，耗时={}ms", duration, e);
            throw new RuntimeException("更新评教分数统计表失败", e);
        }
    }

    /**
     * 计算当前周次
     * 根据学期开始日期计算当前周次
     */
    private Integer calculateCurrentWeek(AcademicSemestersDAO semester) {
        // Week 1 is the start day plus the six days after it: an offset of 0 days gives ceil(1/7)
        // = 1, 6 days gives ceil(7/7) = 1, and 7 days gives ceil(8/7) = 2.
        try {
            LocalDate now = LocalDate.now();
            LocalDate startDate = semester.getStartDate();
            // 如果当前日期在开始日期之前，返回第0周（未开始）
            if (now.isBefore(startDate)) {
                return 0;
            }
            long daysBetween = ChronoUnit.DAYS.between(startDate, now);
            int weekNum = (int) Math.ceil((daysBetween + 1) / 7.0);
            return weekNum;

        } catch (Exception e) {
            // A null start date makes isBefore throw and lands here, so the caller gets null.
            logger.error("计算周次失败", e);
            return null;
        }
    }

    /**
     * 更新学院评教分数统计
     */
    private void updateCollegeScores(Long semesterId, Integer weekNum) {
        logger.info("开始更新学院评教分数统计...");

        // Builds one row per college with usable data, ranks the rows twice and then upserts each
        // one; colleges filtered out below get no row for this week.
        try {
            // 1. 获取当前学期
            AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId);

            // 2. 获取所有学院的汇总数据
            List<CollegeEvaluationStatsDAO> collegeStatsList = courseEvaluationSummaryMapper.selectAllCollegesSummaryStats(semester.getSemesterName());


            // An empty result ends only the college pass; updateScoreSchedules still runs the
            // teacher pass afterwards.
            if (collegeStatsList == null || collegeStatsList.isEmpty()) {
                logger.info("当前学期没有学院评教数据");
                return;
            }

            // 3. 计算每个学院的总分和排名
            List<CollegeScoreScheduleDAO> scheduleList = new ArrayList<>();

            for (CollegeEvaluationStatsDAO stats : collegeStatsList) {
                // Null or zero total credits are skipped first, so no row is built whose course
                // average would need division by zero credits.
                if (stats.getTotalCredits() == null || stats.getTotalCredits().compareTo(BigDecimal.ZERO) == 0) {
                    logger.debug("学院 {} 没有评教数据，跳过", stats.getCollegeId());
                    continue;// 0学分直接跳过
                }
                
                // 检查是否有任何类型的评教数据（包括部分角色的数据）
                // 如果所有角色的加权分都为0或null，说明完全没有评教数据
                boolean hasAnyEvaluationData = (stats.getStudentWeightedScore() != null && stats.getStudentWeightedScore().compareTo(BigDecimal.ZERO) > 0) ||
                        (stats.getTeacherWeightedScore() != null && stats.getTeacherWeightedScore().compareTo(BigDecimal.ZERO) > 0) ||
                        (stats.getSupervisorWeightedScore() != null && stats.getSupervisorWeightedScore().compareTo(BigDecimal.ZERO) > 0) ||
                        (stats.getLeaderWeightedScore() != null && stats.getLeaderWeightedScore().compareTo(BigDecimal.ZERO) > 0);

                // A college whose four role weighted scores are all null or non-positive is
                // skipped even when it has credits.
                if (!hasAnyEvaluationData) {
                    logger.debug("学院 {} 没有任何评教数据，跳过", stats.getCollegeId());
                    continue; // 没有任何评教数据，跳过
                }


                CollegeScoreScheduleDAO schedule = new CollegeScoreScheduleDAO();
                schedule.setCollegeId(stats.getCollegeId());
                schedule.setSemesterId(semesterId);
                schedule.setWeekNum(weekNum);

                // 计算课程评教平均分
                BigDecimal courseAverage = calculateWeightedAverage(
                        stats.getTotalWeightedScore(),  // 使用总加权分数
                        stats.getTotalCredits()
                );
                // The average is the total weighted score divided by total credits, e.g. 870 over
                // 10 credits gives 87.00.
                schedule.setCourseAverage(courseAverage);

                // 计算综合得分
                AcademicSemestersDAO academicSemestersDAO = academicSemestersMapper.selectById(semesterId);
                // The enterprise average is looked up by college id and semester name; the
                // semester row is fetched again for each college.
                BigDecimal enterpriseAverage = calculateEnterpriseAverage(stats.getCollegeId(), academicSemestersDAO.getSemesterName());
                // With the default 10% enterprise weight, course 86 and enterprise 90 give (90*10
                // + 86*90)/100 = 86.40.
                BigDecimal totalAverage = calculateTotalAverageWithEnterprise(courseAverage, enterpriseAverage);
                schedule.setTotalAverage(totalAverage);

                scheduleList.add(schedule);

                logger.debug("学院 {} 评教数据: 课程平均分={}, 综合得分={}",
                        stats.getCollegeId(), courseAverage, totalAverage);
            }

            // 4. 计算课程排名
            scheduleList.sort((a, b) -> {
                // 处理null值
                if (b.getCourseAverage() == null) return -1;
                // Sorts descending so the highest course average gets rank 1; null averages sort
                // after non-null ones.
                if (a.getCourseAverage() == null) return 1;
                return b.getCourseAverage().compareTo(a.getCourseAverage());
            });

            for (int i = 0; i < scheduleList.size(); i++) {
                // Ranks are list positions, so equal averages still get distinct consecutive
                // ranks. List.sort is stable, so tied colleges keep their earlier order: the
                // mapper's order for course rank and the course ranking for total rank.
                scheduleList.get(i).setCourseRank(i + 1);
            }

            // 5. 计算综合排名
            scheduleList.sort((a, b) -> {
                // 处理null值
                if (b.getTotalAverage() == null) return -1;
                if (a.getTotalAverage() == null) return 1;
                return b.getTotalAverage().compareTo(a.getTotalAverage());
            });

            for (int i = 0; i < scheduleList.size(); i++) {
                scheduleList.get(i).setTotalRank(i + 1);
            }

            // 6. 批量更新统计表
            for (CollegeScoreScheduleDAO schedule : scheduleList) {
                // Writes happen only after both sorts, because each object carries both its course
                // rank and its total rank.
                collegeScoreScheduleMapper.insertOrUpdate(schedule);
            }

            logger.info("学院评教分数统计更新完成，共 {} 个学院", scheduleList.size());

        } catch (Exception e) {
            logger.error("更新学院评教分数统计失败", e);
            // The rethrow propagates to updateScoreSchedules, which wraps it again, so the teacher
            // pass does not run after a college-pass failure.
            throw new RuntimeException("更新学院评教分数统计失败", e);
        }
    }

    /**
     * 更新教师评教分数统计 - 使用课程汇总数据
     */

    private void updateTeacherScores(Long semesterId, Integer weekNum) {
        logger.info("开始更新教师评教分数统计...");

        // Groups course summaries by teacher, scores each teacher and ranks them across the
        // university and within each college, then upserts every row.
        try {
            // 1. 获取当前学期
            AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId);

            // 2. 获取当前学期的所有课程评教汇总数据
            List<CourseEvaluationSummaryDAO> allSummaries = courseEvaluationSummaryMapper.selectBySemester(semester.getSemesterName());

            // After this check the summaries are grouped by teacher id; groupingBy throws on a
            // null teacher id, which fails the whole pass.
            if (allSummaries == null || allSummaries.isEmpty()) {
                logger.info("当前学期没有评教汇总数据");
                return;
            }

            // 3. 按教师ID分组
            Map<Long, List<CourseEvaluationSummaryDAO>> teacherGroups = allSummaries.stream()
                    .collect(Collectors.groupingBy(CourseEvaluationSummaryDAO::getTeacherId));

            List<TeacherScoreScheduleDAO> scheduleList = new ArrayList<>();

            // 4. 为每个教师计算评教分数
            for (Map.Entry<Long, List<CourseEvaluationSummaryDAO>> entry : teacherGroups.entrySet()) {
                Long teacherId = entry.getKey();
                List<CourseEvaluationSummaryDAO> teacherSummaries = entry.getValue();

                // 计算该教师的评教分数
                TeacherScoreScheduleDAO schedule = calculateTeacherScore(
                        teacherId, semesterId, weekNum, teacherSummaries);

                if (schedule != null) {
                    scheduleList.add(schedule);
                }
            }

            // 5. 计算全校排名（按课程平均分排名）
            scheduleList.sort((a, b) -> {
                // 处理null值
                if (a.getCourseAverage() == null && b.getCourseAverage() == null) return 0;
                // Returning 0 when both averages are null keeps the comparator consistent;
                // teachers without a course average still get a university rank, after everyone
                // who has one.
                if (b.getCourseAverage() == null) return -1;
                if (a.getCourseAverage() == null) return 1;
                return b.getCourseAverage().compareTo(a.getCourseAverage());
            });

            for (int i = 0; i < scheduleList.size(); i++) {
                // University rank is positional over every teacher in scheduleList, so ties get
                // consecutive ranks.
                scheduleList.get(i).setRankInUniv(i + 1);
            }

            // 6. 计算学院内排名
            Map<Long, List<TeacherScoreScheduleDAO>> collegeGroups = new HashMap<>();

            // The lists in collegeGroups hold the same objects as scheduleList. Sorting them
            // leaves scheduleList's order alone, while setRankInCollege below updates the rows
            // that get written. Teachers whose user record is missing or has no college id keep
            // rankInCollege unset, and each teacher costs one user lookup.
            for (TeacherScoreScheduleDAO schedule : scheduleList) {
                // 获取教师所属学院
                Long collegeId = getTeacherCollegeId(schedule.getTeacherId());
                if (collegeId != null) {
                    collegeGroups.computeIfAbsent(collegeId, k -> new ArrayList<>()).add(schedule);
                }
            }

            // 为每个学院内部计算排名
            for (List<TeacherScoreScheduleDAO> collegeTeachers : collegeGroups.values()) {
                collegeTeachers.sort((a, b) -> {
                    // 处理null值
                    if (a.getCourseAverage() == null && b.getCourseAverage() == null) return 0;
                    if (b.getCourseAverage() == null) return -1;
                    if (a.getCourseAverage() == null) return 1;
                    return b.getCourseAverage().compareTo(a.getCourseAverage());
                });
                for (int i = 0; i < collegeTeachers.size(); i++) {
                    collegeTeachers.get(i).setRankInCollege(i + 1);
                }
            }

            // 7. 批量更新统计表
            for (TeacherScoreScheduleDAO schedule : scheduleList) {
                // Upserts in university-rank order, after both ranks have been set on each object.
                teacherScoreScheduleMapper.insertOrUpdate(schedule);
            }

            logger.info("教师评教分数统计更新完成，共 {} 个教师", scheduleList.size());

        } catch (Exception e) {
            logger.error("更新教师评教分数统计失败", e);
            // A teacher-pass failure also propagates, after the college rows were already upserted
            // in the same call.
            throw new RuntimeException("更新教师评教分数统计失败", e);
        }
    }

    /**
     * 计算单个教师的评教分数（按授课节次数加权）
     */
    private TeacherScoreScheduleDAO calculateTeacherScore(
            Long teacherId, Long semesterId, Integer weekNum,
            List<CourseEvaluationSummaryDAO> teacherSummaries) {

        // Each course with evaluation records adds its lesson count as weight to every role whose
        // average is positive, and to the course total when the blended course average is
        // positive. Example: student averages of 90 over 10 lessons and 80 over 30 lessons give
        // (900+2400)/40 = 82.50.
        TeacherScoreScheduleDAO schedule = new TeacherScoreScheduleDAO();
        schedule.setTeacherId(teacherId);
        schedule.setSemesterId(semesterId);
        schedule.setWeekNum(weekNum);

        // 初始化权重相关变量
        BigDecimal studentWeightedSum = BigDecimal.ZERO;
        BigDecimal teacherWeightedSum = BigDecimal.ZERO;
        BigDecimal leaderWeightedSum = BigDecimal.ZERO;
        BigDecimal supervisorWeightedSum = BigDecimal.ZERO;
        BigDecimal courseWeightedSum = BigDecimal.ZERO;

        BigDecimal studentTotalWeight = BigDecimal.ZERO;
        BigDecimal teacherTotalWeight = BigDecimal.ZERO;
        BigDecimal leaderTotalWeight = BigDecimal.ZERO;
        BigDecimal supervisorTotalWeight = BigDecimal.ZERO;
        BigDecimal courseTotalWeight = BigDecimal.ZERO;

        for (CourseEvaluationSummaryDAO summary : teacherSummaries) {
            // The lesson count for this course and teacher is the course's weight; a count of zero
            // or less becomes 1 so the course still counts once.
            Long courseId = summary.getCourseId();

            // 从 lesson 表中查询该教师在该课程中的实际授课节次数量
            int lessonCount = lessonMapper.countLessonsByCourseIdAndTeacherId(courseId, teacherId);

            // 如果查询结果不大于0，使用默认值1（避免权重为0）
            if (lessonCount <= 0) {
                logger.warn("教师ID={} 在课程ID={} 中没有授课记录，使用默认权重1",
                        teacherId, courseId);
                lessonCount = 1;
            }

            // 权重为该课程的实际讲授节次数量
            BigDecimal weight = BigDecimal.valueOf(lessonCount);

            logger.debug("教师ID={}, 课程ID={}, 实际授课节次数={}",
                    teacherId, courseId, lessonCount);

            // 检查该课程是否有任何评教数据
            boolean hasEvaluationData = (summary.getStudentRecords() != null && summary.getStudentRecords() > 0) ||
                    (summary.getTeacherRecords() != null && summary.getTeacherRecords() > 0) ||
                    (summary.getSupervisorRecords() != null && summary.getSupervisorRecords() > 0) ||
                    (summary.getLeaderRecords() != null && summary.getLeaderRecords() > 0);

            // A course whose four record counts are all null or zero is skipped and adds nothing
            // to any sum.
            if (!hasEvaluationData) {
                // 没有评教数据的课程，跳过计算
                logger.debug("教师ID={}, 课程ID={} 没有评教数据，跳过", teacherId, courseId);
                continue;
            }

            // 计算该课程中每个角色的平均分（按教学节次数加权）
            BigDecimal studentAvg = calculateLessonWeightedAverage(courseId, teacherId, "student");
            BigDecimal teacherAvg = calculateLessonWeightedAverage(courseId, teacherId, "teacher");
            BigDecimal leaderAvg = calculateLessonWeightedAverage(courseId, teacherId, "leader");
            BigDecimal supervisorAvg = calculateLessonWeightedAverage(courseId, teacherId, "supervisor");


            // 累加学生评教加权分（只累加非零平均分）
            if (studentAvg != null && studentAvg.compareTo(BigDecimal.ZERO) > 0) {
                studentWeightedSum = studentWeightedSum.add(studentAvg.multiply(weight));
                studentTotalWeight = studentTotalWeight.add(weight);
            }

            // 累加同行教师评教加权分（只累加非零平均分）
            if (teacherAvg != null && teacherAvg.compareTo(BigDecimal.ZERO) > 0) {
                teacherWeightedSum = teacherWeightedSum.add(teacherAvg.multiply(weight));
                teacherTotalWeight = teacherTotalWeight.add(weight);
            }

            // 累加领导评教加权分（只累加非零平均分）
            if (leaderAvg != null && leaderAvg.compareTo(BigDecimal.ZERO) > 0) {
                leaderWeightedSum = leaderWeightedSum.add(leaderAvg.multiply(weight));
                leaderTotalWeight = leaderTotalWeight.add(weight);
            }

            // 累加督导评教加权分（只累加非零平均分）
            if (supervisorAvg != null && supervisorAvg.compareTo(BigDecimal.ZERO) > 0) {
                supervisorWeightedSum = supervisorWeightedSum.add(supervisorAvg.multiply(weight));
                supervisorTotalWeight = supervisorTotalWeight.add(weight);
            }

            // 计算课程加权平均分
            BigDecimal courseAvg = calculateCourseAverageWithWeights(studentAvg, teacherAvg, leaderAvg, supervisorAvg);

            // 累加课程加权分（只累加非零平均分）
            if (courseAvg != null && courseAvg.compareTo(BigDecimal.ZERO) > 0) {
                // courseAvg comes from calculateCourseAverageWithWeights, so a course with only
                // supervisor scores contributes the supervisor average alone.
                courseWeightedSum = courseWeightedSum.add(courseAvg.multiply(weight));
                courseTotalWeight = courseTotalWeight.add(weight);
            }
        }

        // 计算各角色的平均分 - 只在有数据时设置
        if (studentTotalWeight.compareTo(BigDecimal.ZERO) > 0 && studentWeightedSum.compareTo(BigDecimal.ZERO) > 0) {
            // Each average is set only when its weight and sum are positive; otherwise the field
            // stays null, and a null courseAverage puts the teacher last in both rankings.
            schedule.setStudentAverage(studentWeightedSum.divide(studentTotalWeight, 2, RoundingMode.HALF_UP));
        }
        // 其他三个角色同样处理
        if (teacherTotalWeight.compareTo(BigDecimal.ZERO) > 0 && teacherWeightedSum.compareTo(BigDecimal.ZERO) > 0) {
            schedule.setTeacherAverage(teacherWeightedSum.divide(teacherTotalWeight, 2, RoundingMode.HALF_UP));
        }
        if (leaderTotalWeight.compareTo(BigDecimal.ZERO) > 0 && leaderWeightedSum.compareTo(BigDecimal.ZERO) > 0) {
            schedule.setLeaderAverage(leaderWeightedSum.divide(leaderTotalWeight, 2, RoundingMode.HALF_UP));
        }
        if (supervisorTotalWeight.compareTo(BigDecimal.ZERO) > 0 && supervisorWeightedSum.compareTo(BigDecimal.ZERO) > 0) {
            schedule.setSupervisorAverage(supervisorWeightedSum.divide(supervisorTotalWeight, 2, RoundingMode.HALF_UP));
        }

        // 计算课程平均分（所有课程加权平均） - 只在有数据时设置
        if (courseTotalWeight.compareTo(BigDecimal.ZERO) > 0 && courseWeightedSum.compareTo(BigDecimal.ZERO) > 0) {
            schedule.setCourseAverage(courseWeightedSum.divide(courseTotalWeight, 2, RoundingMode.HALF_UP));
        }

        return schedule;
    }


    /**
     * 计算每个角色的平均分
     */
    private BigDecimal calculateLessonWeightedAverage(Long courseId, Long teacherId, String roleKey) {
        // Every record in the loop uses the same lesson count, because the count depends only on
        // course and teacher, so the result equals the plain mean of the positive scores. For
        // example, scores 90, 80 and 0 with weight 12 give (1080+960)/24 = 85.00.
        try {
            List<EvaluationRecordDAO> records = evaluationRecordMapper.selectByCourseIdAndTeacherIdAndRole(
                    courseId, teacherId, roleKey);

            // Returns ZERO rather than null for no records, no positive scores or any exception.
            // calculateCourseAverageWithWeights depends on this, because it calls compareTo on its
            // arguments without null checks.
            if (records == null || records.isEmpty()) {
                return BigDecimal.ZERO;
            }

            BigDecimal totalWeightedScore = BigDecimal.ZERO;
            BigDecimal totalWeight = BigDecimal.ZERO;

            for (EvaluationRecordDAO record : records) {
                // 该评教记录的权重为该课程的实际讲授节次数量
                int lessonCount = lessonMapper.countLessonsByCourseIdAndTeacherId(courseId, teacherId);
                if (lessonCount <= 0) {
                    lessonCount = 1; // 默认权重1
                }
                BigDecimal weight = BigDecimal.valueOf(lessonCount);

                // 获取总得分
                BigDecimal score = record.getTotalScore();

                if (score != null && score.compareTo(BigDecimal.ZERO) > 0) {
                    totalWeightedScore = totalWeightedScore.add(score.multiply(weight));
                    totalWeight = totalWeight.add(weight);
                }
            }

            if (totalWeight.compareTo(BigDecimal.ZERO) > 0) {
                return totalWeightedScore.divide(totalWeight, 2, RoundingMode.HALF_UP);
            }

            return BigDecimal.ZERO;

        } catch (Exception e) {
            logger.error("计算按课程节次数加权的评教平均分失败: courseId={}, teacherId={}, roleKey={}",
                    courseId, teacherId, roleKey, e);
            return BigDecimal.ZERO;
        }
    }

    /**
     * 使用配置权重计算课程平均分
     */
    private BigDecimal calculateCourseAverageWithWeights(BigDecimal studentAvg, BigDecimal teacherAvg,
                                                         BigDecimal leaderAvg, BigDecimal supervisorAvg) {
        // 获取各角色权重配置
        int studentWeight = getWeightFromConfig("evaluation.weight.student", 40);      // 40%
        // Weights are reread from configuration on every call, which happens once per evaluated
        // course. Only roles with a positive average and a positive weight are counted, and the
        // sum is divided by the weights actually used. For example, student 90 and supervisor 80
        // alone give (90*40+80*20)/60 = 86.67 with the default weights.
        int teacherWeight = getWeightFromConfig("evaluation.weight.teacher", 20);      // 20%
        int supervisorWeight = getWeightFromConfig("evaluation.weight.supervisor", 20); // 20%
        int leaderWeight = getWeightFromConfig("evaluation.weight.leader", 20);        // 20%

        // 只考虑有数据的角色
        double weightedSum = 0.0;
        int totalWeight = 0;

        if (studentAvg.compareTo(BigDecimal.ZERO) > 0 && studentWeight > 0) {
            weightedSum += studentAvg.doubleValue() * studentWeight;
            totalWeight += studentWeight;
        }
        if (teacherAvg.compareTo(BigDecimal.ZERO) > 0 && teacherWeight > 0) {
            weightedSum += teacherAvg.doubleValue() * teacherWeight;
            totalWeight += teacherWeight;
        }
        if (supervisorAvg.compareTo(BigDecimal.ZERO) > 0 && supervisorWeight > 0) {
            weightedSum += supervisorAvg.doubleValue() * supervisorWeight;
            totalWeight += supervisorWeight;
        }
        if (leaderAvg.compareTo(BigDecimal.ZERO) > 0 && leaderWeight > 0) {
            weightedSum += leaderAvg.doubleValue() * leaderWeight;
            totalWeight += leaderWeight;
        }

        // When no role contributes, the method returns ZERO, which calculateTeacherScore leaves
        // out of the course sum.
        if (totalWeight > 0) {
            double courseAvg = weightedSum / totalWeight;
            // The double quotient is converted with new BigDecimal(double) and then rounded to two
            // places with HALF_UP.
            return new BigDecimal(courseAvg).setScale(2, RoundingMode.HALF_UP);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 获取教师所属学院ID - 使用 UserMapper
     */
    private Long getTeacherCollegeId(Long teacherId) {
        // Returns null for a missing user or a failed query, and updateTeacherScores then leaves
        // that teacher out of college ranking.
        try {
            // 使用 UserMapper 查询教师信息
            UserDAO teacher = userMapper.selectById(teacherId);
            return teacher != null ? teacher.getCollegeId() : null;
        } catch (Exception e) {
            logger.error("查询教师学院ID失败: teacherId={}", teacherId, e);
            return null;
        }
    }
    /**
     * 计算加权平均分
     */
    private BigDecimal calculateWeightedAverage(BigDecimal weightedScore, BigDecimal totalCredits) {
        // Null or zero inputs return ZERO instead of dividing; a zero weighted score also gives
        // ZERO.
        if (weightedScore == null || totalCredits == null || totalCredits.compareTo(BigDecimal.ZERO) == 0 || weightedScore.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // 加权总分除以总学分
        return weightedScore.divide(totalCredits, 2, RoundingMode.HALF_UP);
    }

    /**
     * 计算企业评教平均分
     */
    private BigDecimal calculateEnterpriseAverage(Long collegeId, String semester) {
        // Takes the plain mean of the non-null scores across the summary rows, e.g. 80, 90 and a
        // null give 170/2 = 85.00. No rows, no non-null scores or an exception all give ZERO,
        // which calculateTotalAverageWithEnterprise treats as having no enterprise data.
        try {
            // 查询该学院在该学期的企业评教汇总记录
            List<EnterpriseEvaluationSummaryDAO> enterpriseRecords =
                    enterpriseEvaluationRecordMapper.selectScoreSummary(collegeId, semester);

            if (enterpriseRecords == null || enterpriseRecords.isEmpty()) {
                logger.debug("学院 {} 在学期 {} 没有企业评教数据", collegeId, semester);
                return BigDecimal.ZERO;
            }

            BigDecimal totalScore = BigDecimal.ZERO;
            int count = 0;

            for (EnterpriseEvaluationSummaryDAO record : enterpriseRecords) {
                if (record.getScore() != null) {
                    totalScore = totalScore.add(record.getScore());
                    count++;
                    logger.debug("企业评教记录 - 学院ID: {}, 专业ID: {}, 得分: {}",
                            record.getCollegeId(), record.getDepartmentId(), record.getScore());
                }
            }

            if (count == 0) {
                return BigDecimal.ZERO;
            }

            BigDecimal average = totalScore.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
            logger.info("学院 {} 在学期 {} 的企业评教平均分: {} (共{}条记录)",
                    collegeId, semester, average, count);

            return average;

        } catch (Exception e) {
            logger.error("计算企业评教平均分失败", e);
            return BigDecimal.ZERO;
        }
    }

    /**
     * 计算包含企业评教的综合得分
     */
    private BigDecimal calculateTotalAverageWithEnterprise(BigDecimal courseAverage, BigDecimal enterpriseAverage) {
        // 从系统配置中获取企业评教权重，默认10%
        int enterpriseWeight = getWeightFromConfig("evaluation.weight.enterprise", 10);

        // 如果企业评教权重为0，则忽略企业评价
        if (enterpriseWeight == 0) {
            logger.debug("企业评价权重为0，忽略企业评教，综合得分=课程评教: {}", courseAverage);
            return courseAverage;
        }

        // 如果企业评分为0或null（没有企业评教数据）
        if (enterpriseAverage == null || enterpriseAverage.compareTo(BigDecimal.ZERO) == 0) {
            logger.info("没有企业评教数据，忽略企业权重({}%)，综合得分=课程评教: {}",
                    enterpriseWeight, courseAverage);
            // Without enterprise data the course average stands alone instead of being blended
            // with a zero enterprise part.
            return courseAverage;
        }

        // 使用企业评教权重计算综合得分
        BigDecimal enterprisePart = enterpriseAverage.multiply(BigDecimal.valueOf(enterpriseWeight));
        // The course part takes the remaining share of 100, so a weight of 10 gives the course 90%
        // and the enterprise 10%.
        BigDecimal coursePart = courseAverage.multiply(BigDecimal.valueOf(100 - enterpriseWeight));

        // Dividing by 100 turns the percentage weights back into a fraction, rounded to two
        // places.
        BigDecimal total = enterprisePart.add(coursePart)
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);

        logger.debug("综合得分计算: 课程评教={}, 企业评教={}, 权重={}%, 综合得分={}",
                courseAverage, enterpriseAverage, enterpriseWeight, total);

        return total;
    }

    /**
     * 获取配置权重
     */
    private int getWeightFromConfig(String configKey, int defaultValue) {
        // Unlike the timer setting, this value is parsed without trimming, so surrounding spaces
        // make parseInt throw and the default is used. A missing or blank value returns the
        // default directly, and negative numbers are returned as parsed.
        try {
            String configValue = systemConfigMapper.getConfigValue(configKey);
            if (configValue == null || configValue.trim().isEmpty()) {
                return defaultValue;
            }
            return Integer.parseInt(configValue);
        } catch (Exception e) {
            logger.warn("获取权重配置失败: key={}, 使用默认值={}", configKey, defaultValue, e);
            return defaultValue;
        }
    }

}
