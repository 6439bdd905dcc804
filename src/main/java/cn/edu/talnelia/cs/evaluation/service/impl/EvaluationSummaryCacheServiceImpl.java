/*
 * Maintains one summary row per course and teacher pair in a MySQL table, holding a record count
 * and an average for each of four evaluator roles plus a weighted overall average. Scores arrive
 * either one at a time through addEvaluationScore, which resolves the evaluator's role up its
 * parent chain to a template role and folds the score into that role's running average, or in bulk
 * through updateEvaluationSummary, which rebuilds all four role figures from per-role statistics
 * over the evaluation records. Both paths then derive the overall average from role weights held
 * in system configuration and save with insertOrUpdate. Writers for the same pair share a lock
 * from a striped pool, and recalculateAllCoursesSummary runs the bulk path for every teacher of
 * every course in the semester that covers today.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationScoreStatsDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.service.EvaluationSummaryCacheService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 评教汇总缓存服务实现类
 */
@Service
public class EvaluationSummaryCacheServiceImpl implements EvaluationSummaryCacheService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationSummaryCacheServiceImpl.class);

    /**
     * Source of the per-role average and count statistics that updateEvaluationSummary rebuilds a
     * summary from.
     */
    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;

    /**
     * Reads and upserts the summary row keyed by course ID and teacher ID; the semester ID is not
     * part of that lookup.
     */
    @Autowired
    private CourseEvaluationSummaryMapper courseEvaluationSummaryMapper;

    /**
     * Supplies the role weight values by configuration key; see getWeightFromConfig for how
     * missing or bad values fall back.
     */
    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private CourseMapper courseMapper;

    /**
     * Used to walk a role up its parent chain until a template role key is reached.
     */
    @Autowired
    private RoleMapper roleMapper;

    /**
     * 并发控制锁池
     * 用于控制对MySQL汇总表的并发访问
     */
    private static final Object[] locks = new Object[256];
    
    static {
        // Every slot gets its own distinct object so that pairs hashing to different slots never
        // contend with each other.
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new Object();
        }
    }

    /**
     * 获取锁对象
     * 通过课程ID和教师ID组合计算哈希值，从锁池中获取对应的锁对象
     */
    private Object getLock(Long courseId, Long teacherId) {
        // Masking with 0x7fffffff clears the sign bit so the modulo below can never give a
        // negative index. Example: course 3 and teacher 5 hash to 3 and 5, 3 ^ 5 = 6, so slot 6 is
        // used.
        int hash = (courseId.hashCode() ^ teacherId.hashCode()) & 0x7fffffff;
        // Distinct pairs can land on the same slot, for example course 5 with teacher 3 also gives
        // 6; they then simply wait for each other, which keeps correctness at the cost of some
        // extra waiting.
        return locks[hash % locks.length];
    }

    /**
     * 添加评教数据到汇总缓存
     * 
     * 核心流程：
     * 1. 根据role找到模板角色（向上追溯）
     * 2. 更新该角色的平均分和记录数
     * 3. 重新计算总平均分
     * 4. 保存到MySQL汇总表
     */
    @Override
    public synchronized void addEvaluationScore(Long courseId, Long teacherId, Long semesterId, String roleKey, BigDecimal score) {
        // The per-pair lock is taken after the instance monitor, so the read, modify and upsert
        // below run as one step for this course and teacher.
        Object lock = getLock(courseId, teacherId);
        
        synchronized(lock) {
            // Any failure, including one from the mapper, is logged and rethrown wrapped in a
            // RuntimeException, so callers see the error rather than a silent skip.
            try {
                logger.debug("添加新评教数据 - 课程ID: {}, 教师ID: {}, 角色: {}, 分数: {}", 
                        courseId, teacherId, roleKey, score);
                
                // 1. 从MySQL获取当前汇总数据
                CourseEvaluationSummaryDAO summary = courseEvaluationSummaryMapper
                    .selectByCourseIdAndTeacherId(courseId, teacherId);
                
                // 如果不存在，创建新的（所有数据从0开始）
                if (summary == null) {
                    // A missing row starts with every average at zero and every count at zero, so
                    // updateRoleData can treat it exactly like an existing row with no records.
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
                
                // 2. 找到模板角色
                String templateRole = getTemplateRole(roleKey);
                // A null or blank role key comes back unchanged, and an unresolvable one comes
                // back as null; both reach the default branch below.
                logger.debug("原始角色: {}, 模板角色: {}", roleKey, templateRole);
                
                // 3. 根据分类更新对应的平均分和记录数（无法识别的角色走default分支）
                switch (templateRole != null ? templateRole : "") {
                    case "STUDENT" -> updateRoleData(summary, "student", score);
                    case "TEACHER" -> updateRoleData(summary, "teacher", score);
                    case "SUPERVISOR" -> updateRoleData(summary, "supervisor", score);
                    case "LEADER" -> updateRoleData(summary, "leader", score);
                    // Keys such as ENTERPRISE or ADMIN pass isValidTemplateRole but match none of
                    // the four cases, so they also land here; returning leaves the row untouched
                    // and a newly created summary is never saved.
                    default -> {
                        logger.warn("未知的模板角色: {}", templateRole);
                        return;
                    }
                }
                
                // 4. 重新计算总平均分（加权平均）
                recalculateTotalAverage(summary);
                
                // 5. 更新更新时间
                summary.setUpdateTime(LocalDateTime.now());
                
                // 6. 保存到MySQL
                courseEvaluationSummaryMapper.insertOrUpdate(summary);
                
                logger.debug("新评教数据已添加到MySQL汇总中");
                
            } catch (Exception e) {
                logger.error("更新评教汇总数据失败", e);
                throw new RuntimeException("更新评教汇总数据失败", e);
            }
        }
    }

    /**
     * 更新某个角色的平均分和记录数
     */
    private void updateRoleData(CourseEvaluationSummaryDAO summary, String role, BigDecimal newScore) {
        // Reads the chosen role's current average and count, rebuilds the running total, adds the
        // new score and divides by the new count. Example: average 80.00 over 3 records plus a
        // score of 90 gives 240 + 90 = 330, and 330 / 4 = 82.50.
        BigDecimal currentAverage;
        int currentRecords;
        
        // 获取当前值
        switch (role) {
            case "student" -> {
                currentAverage = summary.getStudentAverage();
                currentRecords = summary.getStudentRecords();
            }
            case "teacher" -> {
                currentAverage = summary.getTeacherAverage();
                currentRecords = summary.getTeacherRecords();
            }
            case "supervisor" -> {
                currentAverage = summary.getSupervisorAverage();
                currentRecords = summary.getSupervisorRecords();
            }
            case "leader" -> {
                currentAverage = summary.getLeaderAverage();
                currentRecords = summary.getLeaderRecords();
            }
            // An unknown role name changes nothing, including the total record count.
            default -> {
                return;
            }
        }
        
        // 计算新的平均分：(旧总分 + 新分数) / 新记录数
        // 旧总分 = 旧平均分 * 旧记录数
        BigDecimal totalScore = currentAverage.multiply(new BigDecimal(currentRecords)).add(newScore);
        // The previous total is recovered as average times count, so any rounding already stored
        // in the average carries into the new one.
        int newRecords = currentRecords + 1;
        // The result is kept at two decimal places with half-up rounding, for example 250 / 3 =
        // 83.333... is stored as 83.33.
        BigDecimal newAverage = totalScore.divide(new BigDecimal(newRecords), 2, RoundingMode.HALF_UP);
        
        // 更新summary
        switch (role) {
            // The second switch writes back to the same role that was read above, keeping each
            // role's average and count paired.
            case "student" -> {
                summary.setStudentAverage(newAverage);
                summary.setStudentRecords(newRecords);
            }
            case "teacher" -> {
                summary.setTeacherAverage(newAverage);
                summary.setTeacherRecords(newRecords);
            }
            case "supervisor" -> {
                summary.setSupervisorAverage(newAverage);
                summary.setSupervisorRecords(newRecords);
            }
            case "leader" -> {
                summary.setLeaderAverage(newAverage);
                summary.setLeaderRecords(newRecords);
            }
        }
        
        // 更新总记录数
        summary.setTotalRecords(
            summary.getStudentRecords() + summary.getTeacherRecords() + 
            summary.getSupervisorRecords() + summary.getLeaderRecords()
        );
    }

    /**
     * 重新计算总平均分（加权平均）
     */
    private void recalculateTotalAverage(CourseEvaluationSummaryDAO summary) {
        // 获取权重配置
        final int studentWeight = getWeightFromConfig("evaluation.weight.student", 40);
        // Weights are read from configuration on every call, so a changed setting applies to the
        // next score without a restart; the defaults are 40 for students and 20 for each other
        // role.
        final int teacherWeight = getWeightFromConfig("evaluation.weight.teacher", 20);
        final int supervisorWeight = getWeightFromConfig("evaluation.weight.supervisor", 20);
        final int leaderWeight = getWeightFromConfig("evaluation.weight.leader", 20);
        
        logger.debug("重新计算总平均分 - 当前权重配置: 学生={}, 教师={}, 督导={}, 领导={}", 
            studentWeight, teacherWeight, supervisorWeight, leaderWeight);
        
        // 使用加权平均算法：总加权分 / 总权重
        double totalWeightedScore = 0;
        // Only roles that pass their check add both their weighted score and their weight, so the
        // result is divided by the weights actually used and the weights need not add up to 100.
        int totalWeight = 0;
        
        // 学生角色（有数据才计入）
        if (summary.getStudentRecords() > 0 && studentWeight > 0 && summary.getStudentAverage().compareTo(BigDecimal.ZERO) > 0) {
            // A role is counted only with at least one record, a positive weight and an average
            // above zero; unlike the bulk rebuild, a role whose average is exactly zero is left
            // out here.
            double studentWeightedScore = summary.getStudentAverage().doubleValue() * studentWeight;
            totalWeightedScore += studentWeightedScore;
            totalWeight += studentWeight;
            logger.debug("学生评教计入: 平均分={}, 权重={}, 加权分={}", 
                summary.getStudentAverage(), studentWeight, studentWeightedScore);
        }
        
        // 教师角色（有数据才计入）
        if (summary.getTeacherRecords() > 0 && teacherWeight > 0 && summary.getTeacherAverage().compareTo(BigDecimal.ZERO) > 0) {
            double teacherWeightedScore = summary.getTeacherAverage().doubleValue() * teacherWeight;
            totalWeightedScore += teacherWeightedScore;
            totalWeight += teacherWeight;
            logger.debug("教师评教计入: 平均分={}, 权重={}, 加权分={}", 
                summary.getTeacherAverage(), teacherWeight, teacherWeightedScore);
        }
        
        // 督导角色（有数据才计入）
        if (summary.getSupervisorRecords() > 0 && supervisorWeight > 0 && summary.getSupervisorAverage().compareTo(BigDecimal.ZERO) > 0) {
            double supervisorWeightedScore = summary.getSupervisorAverage().doubleValue() * supervisorWeight;
            totalWeightedScore += supervisorWeightedScore;
            totalWeight += supervisorWeight;
            logger.debug("督导评教计入: 平均分={}, 权重={}, 加权分={}", 
                summary.getSupervisorAverage(), supervisorWeight, supervisorWeightedScore);
        }
        
        // 领导角色（有数据才计入）
        if (summary.getLeaderRecords() > 0 && leaderWeight > 0 && summary.getLeaderAverage().compareTo(BigDecimal.ZERO) > 0) {
            double leaderWeightedScore = summary.getLeaderAverage().doubleValue() * leaderWeight;
            totalWeightedScore += leaderWeightedScore;
            totalWeight += leaderWeight;
            logger.debug("领导评教计入: 平均分={}, 权重={}, 加权分={}", 
                summary.getLeaderAverage(), leaderWeight, leaderWeightedScore);
        }
        
        // 计算加权平均
        if (totalWeight > 0) {
            // Example: students average 80 at weight 40 and teachers average 90 at weight 20 with
            // no other roles give (3200 + 1800) / 60 = 83.33...
            double weightedAverage = totalWeightedScore / totalWeight;
            // new BigDecimal(double) carries the full binary value of the double, so the overall
            // average is not rounded to two places the way role averages are.
            summary.setTotalAverage(new BigDecimal(weightedAverage));
            logger.info("重新计算完成 - 总权重: {}, 综合平均分: {}", totalWeight, weightedAverage);
        } else {
            // Reached when no role qualifies, for instance when every configured weight is zero or
            // no role has records.
            summary.setTotalAverage(BigDecimal.ZERO);
            logger.warn("所有角色权重为0或无评教数据，综合得分设为0");
        }
        
        // addEvaluationScore sets the update time again after this call, so the saved time is the
        // later of the two.
        summary.setUpdateTime(LocalDateTime.now());
    }

    /**
     * 更新评教汇总数据
     */
    @Override
    public synchronized void updateEvaluationSummary(Long courseId, Long teacherId, Long semesterId) {
        // Takes the same striped lock as addEvaluationScore, so a rebuild and a single-score
        // update for one pair never interleave.
        Object lock = getLock(courseId, teacherId);
        
        synchronized(lock) {
            try {
                logger.info("开始更新MySQL评教汇总数据 - 课程ID: {}, 教师ID: {}, 学期ID: {}", courseId, teacherId, semesterId);
                
                // 获取当前汇总数据（如果MySQL中有数据，只更新，不初始化）
                CourseEvaluationSummaryDAO summary = courseEvaluationSummaryMapper
                    .selectByCourseIdAndTeacherId(courseId, teacherId);
                
                // 如果不存在，才创建新的初始数据
                if (summary == null) {
                    logger.debug("MySQL中没有数据，创建新的汇总数据");
                    // Role fields are not set here because they are all reset to zero below before
                    // the statistics are applied.
                    summary = new CourseEvaluationSummaryDAO();
                    summary.setCourseId(courseId);
                    summary.setTeacherId(teacherId);
                    summary.setTotalAverage(BigDecimal.ZERO);
                summary.setTotalRecords(0);
                    summary.setUpdateTime(LocalDateTime.now());
                } else {
                    logger.debug("MySQL中已有数据，将在此基础上更新");
                }
                
                // 从数据库查询最新的评教记录统计
            List<EvaluationScoreStatsDAO> allStats = evaluationRecordMapper
                .selectAllScoreStatsByCourseIdAndTeacherId(courseId, teacherId);
                
                logger.debug("从数据库查询到评教统计数据: {} 条", allStats.size());
                
                // 处理每个角色的数据（先清零，再覆盖MySQL中的旧数据）
                summary.setStudentAverage(BigDecimal.ZERO);
                // Clearing first means any role missing from the fresh statistics ends at zero
                // with no records, instead of keeping figures from the stored row.
                summary.setStudentRecords(0);
                summary.setTeacherAverage(BigDecimal.ZERO);
                summary.setTeacherRecords(0);
                summary.setSupervisorAverage(BigDecimal.ZERO);
                summary.setSupervisorRecords(0);
                summary.setLeaderAverage(BigDecimal.ZERO);
                summary.setLeaderRecords(0);
                // Each statistics row replaces the figures of one role outright rather than adding
                // to them; if a role appears twice, the later row wins.
                for (EvaluationScoreStatsDAO stats : allStats) {
                    String roleKey = stats.getRoleKey();
                    Double averageScore = stats.getAverageScore();
                    Integer recordCount = stats.getRecordCount();
                    
                    logger.debug("处理角色数据: {}, 平均分: {}, 记录数: {}", roleKey, averageScore, recordCount);
                    
                    // Rows lacking either an average or a count are skipped, leaving that role at
                    // the zero values set above.
                    if (averageScore != null && recordCount != null) {
                        // Role keys are matched case-insensitively against the four role names;
                        // any other key is ignored and adds nothing to the totals.
                        switch (roleKey.toLowerCase()) {
                            case "student" -> {
                                // The double is converted without rounding, so this average may
                                // carry more decimal places than the two kept by updateRoleData.
                                summary.setStudentAverage(new BigDecimal(averageScore));
                                summary.setStudentRecords(recordCount);
                                logger.debug("更新学生数据: {}条记录, 平均分: {}", recordCount, averageScore);
                            }
                            case "teacher" -> {
                                summary.setTeacherAverage(new BigDecimal(averageScore));
                                summary.setTeacherRecords(recordCount);
                                logger.debug("更新教师数据: {}条记录, 平均分: {}", recordCount, averageScore);
                            }
                            case "supervisor" -> {
                                summary.setSupervisorAverage(new BigDecimal(averageScore));
                                summary.setSupervisorRecords(recordCount);
                                logger.debug("更新督导数据: {}条记录, 平均分: {}", recordCount, averageScore);
                            }
                            case "leader" -> {
                                summary.setLeaderAverage(new BigDecimal(averageScore));
                                summary.setLeaderRecords(recordCount);
                                logger.debug("更新领导数据: {}条记录, 平均分: {}", recordCount, averageScore);
                            }
                        }
                    }
                }
                
                // 更新总记录数
                int totalRecords = summary.getStudentRecords() + summary.getTeacherRecords() + 
                                 summary.getSupervisorRecords() + summary.getLeaderRecords();
                // The total count is the sum of the four role counts only, so records under
                // ignored role keys are not included.
                summary.setTotalRecords(totalRecords);
                
            // 重新计算总平均分（加权平均）
                final int studentWeight = getWeightFromConfig("evaluation.weight.student", 40);
                // Same configuration keys and defaults as recalculateTotalAverage, read again for
                // each rebuild.
                final int teacherWeight = getWeightFromConfig("evaluation.weight.teacher", 20);
                final int supervisorWeight = getWeightFromConfig("evaluation.weight.supervisor", 20);
                final int leaderWeight = getWeightFromConfig("evaluation.weight.leader", 20);
                
                logger.debug("当前权重配置 - 学生: {}, 教师: {}, 督导: {}, 领导: {}",
                    studentWeight, teacherWeight, supervisorWeight, leaderWeight);
                
                // 使用加权平均算法：总加权分 / 总权重
                double totalWeightedScore = 0;
                // Unlike recalculateTotalAverage, a role is counted whenever it has records and a
                // positive weight, even if its average is zero.
                int totalWeight = 0;
                
                // 学生角色（有数据才计入，防止0分拉低综合得分）
                if (summary.getStudentRecords() > 0 && studentWeight > 0) {
                    double studentWeightedScore = summary.getStudentAverage().doubleValue() * studentWeight;
                    totalWeightedScore += studentWeightedScore;
                    totalWeight += studentWeight;
                    logger.debug("学生评教计入: 平均分={}, 权重={}, 加权分={}", 
                        summary.getStudentAverage(), studentWeight, studentWeightedScore);
                }
                
                // 教师角色（有数据才计入）
                if (summary.getTeacherRecords() > 0 && teacherWeight > 0) {
                    double teacherWeightedScore = summary.getTeacherAverage().doubleValue() * teacherWeight;
                    totalWeightedScore += teacherWeightedScore;
                    totalWeight += teacherWeight;
                    logger.debug("教师评教计入: 平均分={}, 权重={}, 加权分={}", 
                        summary.getTeacherAverage(), teacherWeight, teacherWeightedScore);
                }
                
                // 督导角色（有数据才计入）
                if (summary.getSupervisorRecords() > 0 && supervisorWeight > 0) {
                    double supervisorWeightedScore = summary.getSupervisorAverage().doubleValue() * supervisorWeight;
                    totalWeightedScore += supervisorWeightedScore;
                    totalWeight += supervisorWeight;
                    logger.debug("督导评教计入: 平均分={}, 权重={}, 加权分={}", 
                        summary.getSupervisorAverage(), supervisorWeight, supervisorWeightedScore);
                }
                
                // 领导角色（有数据才计入）
                if (summary.getLeaderRecords() > 0 && leaderWeight > 0) {
                    double leaderWeightedScore = summary.getLeaderAverage().doubleValue() * leaderWeight;
                    totalWeightedScore += leaderWeightedScore;
                    totalWeight += leaderWeight;
                    logger.debug("领导评教计入: 平均分={}, 权重={}, 加权分={}", 
                        summary.getLeaderAverage(), leaderWeight, leaderWeightedScore);
                }
                
                // 计算加权平均
                if (totalWeight > 0) {
                    // Dividing by the summed weights of counted roles only means a missing role
                    // does not drag the result toward zero. Example: supervisors at 70 with weight
                    // 20 alone give 1400 / 20 = 70.
                    double weightedAverage = totalWeightedScore / totalWeight;
                    summary.setTotalAverage(new BigDecimal(weightedAverage));
                    logger.info("综合得分计算完成 - 总权重: {}, 总加权分: {}, 综合平均分: {}", 
                        totalWeight, totalWeightedScore, weightedAverage);
                } else {
                    // 如果总权重为0（所有角色都没数据或权重都是0），设置为0
                    summary.setTotalAverage(BigDecimal.ZERO);
                    // Also reached when the statistics list is empty, since every count was reset
                    // to zero above.
                    logger.warn("所有角色权重为0或无评教数据，综合得分设为0");
                }
                
            // 更新更新时间
                summary.setUpdateTime(LocalDateTime.now());
                
                // 保存到MySQL
                courseEvaluationSummaryMapper.insertOrUpdate(summary);
                
                logger.info("已更新MySQL中的评教汇总数据 - 课程ID: {}, 教师ID: {}, 学期ID: {}, 总记录数: {}, 总平均分: {}", 
                    courseId, teacherId, semesterId, summary.getTotalRecords(), summary.getTotalAverage());
                logger.debug("各角色数据 - 学生: {}条({}), 教师: {}条({}), 督导: {}条({}), 领导: {}条({})", 
                    summary.getStudentRecords(), summary.getStudentAverage(),
                    summary.getTeacherRecords(), summary.getTeacherAverage(),
                    summary.getSupervisorRecords(), summary.getSupervisorAverage(),
                    summary.getLeaderRecords(), summary.getLeaderAverage());
                
            } catch (Exception e) {
                logger.error("更新MySQL评教汇总数据失败", e);
                throw new RuntimeException("更新MySQL评教汇总数据失败", e);
            }
        }
    }

    /**
     * 获取评教汇总数据
     * 
     * 只从MySQL汇总表读取，不做实时聚合
     */
    @Override
    public CourseEvaluationSummaryDAO getEvaluationSummary(Long courseId, Long teacherId, Long semesterId) {
        // Read-only and not locked, so it can see a row between two writers' upserts but never a
        // half-written one from this code.
        try {
            logger.debug("从MySQL获取评教汇总数据 - 课程ID: {}, 教师ID: {}, 学期ID: {}", courseId, teacherId, semesterId);
            
            // 只从MySQL汇总表读取
            CourseEvaluationSummaryDAO summary = courseEvaluationSummaryMapper.selectByCourseIdAndTeacherId(courseId, teacherId);
            
            if (summary != null) {
                logger.debug("从MySQL获取到评教汇总数据");
                return summary;
            }
            
            // 如果MySQL中没有，返回null
            logger.debug("MySQL中没有找到数据");
            // Callers must handle null both when no row exists and when the query fails, since the
            // catch below also returns null.
            return null;
            
        } catch (Exception e) {
            logger.error("从MySQL获取评教汇总数据失败", e);
            return null;
        }
    }

    /**
     * 从配置中获取权重值
     * @param configKey 配置键
     * @param defaultValue 默认值
     * @return 权重值
     */
    private int getWeightFromConfig(String configKey, int defaultValue) {
        // Any exception, including a NumberFormatException from a non-numeric value, falls back to
        // the default rather than propagating.
        try {
            String configValue = systemConfigMapper.getConfigValue(configKey);
            // Missing or blank values use the default; the trim is only used for this emptiness
            // check.
            if (configValue == null || configValue.trim().isEmpty()) {
                return defaultValue;
            }
            // The untrimmed value is parsed, so a value with surrounding spaces such as " 30 "
            // throws and is caught, giving the default. Zero or negative numbers parse normally
            // and make the callers leave that role out.
            return Integer.parseInt(configValue);
        } catch (Exception e) {
            logger.warn("获取权重配置失败: {}, 使用默认值: {}", configKey, defaultValue);
            return defaultValue;
        }
    }
    
    /**
     * 找到角色对应的模板角色标识（向上追溯）
     * 例如：STUDENT_COMPUTER_SCIENCE -> STUDENT
     */
    private String getTemplateRole(String roleKey) {
        // Null or blank input is returned as is rather than converted to null; addEvaluationScore
        // treats both the same way.
        if (roleKey == null || roleKey.trim().isEmpty()) {
            return roleKey;
        }
        
        // 如果已经是模板角色，直接返回
        if (isValidTemplateRole(roleKey.trim())) {
            // A key that is already one of the six template names is returned trimmed without a
            // database lookup.
            return roleKey.trim();
        }
        
        try {
            // 获取角色信息
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());
            // Unknown role keys resolve to null and are logged.
            if (role == null) {
                logger.warn("角色不存在: {}", roleKey);
                return null;
            }
            
            // 向上追溯到根角色
            if (role.getParentId() == null) {
                // A role with no parent that is not itself a template name has no template role.
                return null;
            }
            // The search starts from the parent because the role's own key has already failed the
            // template check above.
            return findRootTemplateRole(role.getParentId());
            
        } catch (Exception e) {
            logger.error("获取模板角色失败", e);
            return null;
        }
    }
    
    /**
     * 检查是否是有效的模板角色
     */
    private boolean isValidTemplateRole(String roleKey) {
        // Exact, case-sensitive comparison, so lower-case keys such as "student" are not treated
        // as template roles.
        return "STUDENT".equals(roleKey) || "TEACHER".equals(roleKey) || 
               "LEADER".equals(roleKey) || "SUPERVISOR".equals(roleKey) || 
               "ENTERPRISE".equals(roleKey) || "ADMIN".equals(roleKey);
    }
    
    /**
     * 向上追溯找到根角色
     */
    private String findRootTemplateRole(Long roleId) {
        if (roleId == null) {
            return null;
        }
        
        try {
            // Each step loads one ancestor by ID and stops at the first one whose key is a
            // template name, or at a missing row or a role with no parent.
            RoleDAO role = roleMapper.selectById(roleId);
            if (role == null) {
                return null;
            }
            
            String roleKey = role.getRoleKey();
            
            // 找到根角色，返回
            if (isValidTemplateRole(roleKey)) {
                return roleKey;
            }
            
            // 继续向上追溯
            if (role.getParentId() == null) {
                return null;
            }
            // Recursion goes one level per ancestor, so its depth equals the number of steps to
            // the template role.
            return findRootTemplateRole(role.getParentId());
            
        } catch (Exception e) {
            logger.error("查找根模板角色失败", e);
            return null;
        }
    }

    /**
     * 持久化汇总数据到数据库
     * 
     * 数据已直接存储在MySQL中，此方法只记录日志
     */
    @Override
    public synchronized void persistSummaryToDatabase(Long courseId, Long teacherId, Long semesterId) {
        logger.debug("persistSummaryToDatabase已不需要，数据已直接存储在MySQL中");
    }

    /**
     * 删除评教汇总数据
     */
    @Override
    public synchronized void deleteEvaluationSummary(Long courseId, Long teacherId, Long semesterId) {
        // Locks the same way as the writers so the existence check does not overlap an update for
        // this pair.
        Object lock = getLock(courseId, teacherId);
        
        synchronized(lock) {
            try {
                // The row is only looked up and the request logged; nothing is removed, and errors
                // are logged rather than rethrown.
                CourseEvaluationSummaryDAO summary = courseEvaluationSummaryMapper
                    .selectByCourseIdAndTeacherId(courseId, teacherId);
                
                if (summary != null) {
                    logger.info("请求删除MySQL中的评教汇总数据 - 课程ID: {}, 教师ID: {}, 学期ID: {}", courseId, teacherId, semesterId);
                    // MySQL汇总表不做删除操作
                    // 如需删除，请手动处理
                    logger.warn("删除操作未实现，如需删除请手动处理");
                }
                
            } catch (Exception e) {
                logger.error("删除MySQL评教汇总数据失败", e);
            }
        }
    }

    /**
     * 重新计算当前学期的评教汇总数据
     * 
     * 智能识别当前学期：
     * 1. 查询当前日期所属的学期
     * 2. 如果在上一学期和下一学期过渡期，不在任何学期范围内，直接跳过
     * 3. 只重新计算当前学期的课程评教数据
     */
    @Override
    public synchronized void recalculateAllCoursesSummary() {
        // The start time is taken before any query so the logged duration covers the whole run,
        // including the failure path.
        long startTime = System.currentTimeMillis();
        logger.info("==== 开始重新计算当前学期的评教汇总数据 ====");
        
        // Today's date is passed as an ISO yyyy-MM-dd string from LocalDate.toString to find the
        // semester whose range contains it.
        try {
            // 1. 获取当前日期
            String currentDate = LocalDate.now().toString();
            
            // 2. 识别当前学期
            Long currentSemesterId = academicSemestersMapper.selectCurrentSemesterId(currentDate);
            
            // 3. 如果当前不在任何学期范围内，直接跳过
            if (currentSemesterId == null) {
                // Between semesters there is no current semester ID, so the method returns without
                // touching any summary.
                logger.info("当前处于学期过渡期，不在任何学期范围内，无需重新计算评教数据");
                logger.info("说明：上一学期已结束，历史数据不应修改；下一学期未开始，无评教数据");
                return;
            }
            
            // The semester name is used only for logging; a missing row logs a placeholder and the
            // run continues.
            AcademicSemestersDAO currentSemester = academicSemestersMapper.selectById(currentSemesterId);
            logger.info("当前学期: {} (ID: {})", 
                currentSemester != null ? currentSemester.getSemesterName() : "未知", 
                currentSemesterId);
            
            // 4. 查询当前学期的所有课程
            List<CourseDAO> currentSemesterCourses = courseMapper.selectBySemesterId(currentSemesterId);
            
            // Null and empty course lists are handled alike and end the run early.
            if (currentSemesterCourses == null || currentSemesterCourses.isEmpty()) {
                logger.info("当前学期没有课程，无需重新计算");
                return;
            }
            
            logger.info("当前学期共有 {} 门课程", currentSemesterCourses.size());
            
            // Counters for the final log: one success per teacher rebuilt, one skip per course
            // without teachers, one error per failed teacher or failed course.
            int recalculatedCount = 0;
            int skippedCount = 0;
            int errorCount = 0;
            
            // 5. 遍历当前学期的每门课程
            for (CourseDAO course : currentSemesterCourses) {
                // Errors are caught per course and per teacher so one bad pair does not stop the
                // remaining rebuilds.
                try {
                    Long courseId = course.getId();
                    
                    // 查询该课程的所有授课教师
                    List<Long> teacherIds = courseMapper.selectTeacherIdsByCourseId(courseId);
                    
                    // Courses with no teachers are counted as skipped, not as errors.
                    if (teacherIds == null || teacherIds.isEmpty()) {
                        skippedCount++;
                        logger.debug("课程ID={} 没有授课教师，跳过", courseId);
                        continue;
                    }
                    
                    // 6. 为每位教师重新计算评教汇总（只计算当前学期）
                    for (Long teacherId : teacherIds) {
                        // Java monitors are reentrant, so calling the synchronized
                        // updateEvaluationSummary while this synchronized method holds the same
                        // instance monitor does not block; each call then takes its own pair lock.
                        try {
                            // 调用现有的 updateEvaluationSummary 方法
                            updateEvaluationSummary(courseId, teacherId, currentSemesterId);
                            // Counted only after updateEvaluationSummary returns normally; its
                            // wrapped RuntimeException goes to the catch below instead.
                            recalculatedCount++;
                            
                            logger.debug("已重新计算当前学期评教汇总: courseId={}, teacherId={}, semesterId={}", 
                                courseId, teacherId, currentSemesterId);
                        } catch (Exception e) {
                            errorCount++;
                            logger.error("重新计算评教汇总失败: courseId={}, teacherId={}", 
                                courseId, teacherId, e);
                        }
                    }
                    
                } catch (Exception e) {
                    // Reached when the course itself fails, for example when loading its teacher
                    // IDs throws, and counted as one error for the whole course.
                    errorCount++;
                    logger.error("处理课程失败: courseId={}", course.getId(), e);
                }
            }
            
            // Per-pair failures have already been counted, so reaching this point means the run
            // finished even if some pairs failed.
            long duration = System.currentTimeMillis() - startTime;
            logger.info("重新计算完成: 成功={}, 跳过={}, 失败={}, 耗时={}ms", 
                recalculatedCount, skippedCount, errorCount, duration);
            logger.info("==== 当前学期评教汇总数据重新计算完成 ====");
            
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logger.error("重新计算评教汇总数据失败，耗时={}ms", duration, e);
            throw new RuntimeException("重新计算评教汇总数据失败", e);
        }
    }
}
