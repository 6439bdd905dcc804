/*
 * Builds evaluation reports for colleges, courses and teachers, and lists or reminds users who
 * have not finished evaluating. Sources are per-course summary rows, weekly schedule tables,
 * enterprise score rows and survey answers. Most public methods first check the semester and the
 * caller id from JwtUtil, then check scope through userRoleScopeMapper, where a null or empty list
 * of accessible college ids means school-wide reach. Averages are BigDecimal at two decimals
 * HALF_UP, mostly weighted score over credits or records, and the total blends in the enterprise
 * average using a configured weight out of 100. sendEvaluationReminder gets its recipients from
 * getUnfinishedEvaluationUsers and then writes one message and one link row per recipient in a
 * single transaction.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeEvaluationStatsDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.CollegeScoreScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeScoreScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationScoreStatsDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.MessageDAO;
import cn.edu.talnelia.cs.evaluation.dao.MessageMapper;
import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigDAO;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.TeacherScoreScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TeacherScoreScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserMessageDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMessageMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.CommonService;
import cn.edu.talnelia.cs.evaluation.service.ReportService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeRankVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeScheduleVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeSummaryVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CourseStatisticsVO;
import cn.edu.talnelia.cs.evaluation.vo.report.SchoolStudentTeacherReportVO;
import cn.edu.talnelia.cs.evaluation.vo.report.TeacherScoreVO;
import cn.edu.talnelia.cs.evaluation.vo.report.TeacherStatisticsVO;
import cn.edu.talnelia.cs.evaluation.vo.report.UnfinishedEvaluationResponseVO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 报表统计Service实现类
 */
@Service
public class ReportServiceImpl implements ReportService {
    
    private static final Logger logger = LoggerFactory.getLogger(ReportServiceImpl.class);
    
    @Autowired
    private CollegeMapper collegeMapper;
    
    @Autowired
    private CourseMapper courseMapper;
    
    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;
    
    @Autowired
    private UserMapper userMapper;
    
    /**
     * Scope source for every permission check in this class. A null or empty list from
     * selectAccessibleCollegeIds is treated as school-wide access, and a non-empty list limits the
     * caller to those college ids.
     */
    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;
    
    @Autowired
    private EvaluationGradeThresholdMapper evaluationGradeThresholdMapper;
    
    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;
    
    @Autowired
    private EnterpriseEvaluationRecordMapper enterpriseEvaluationRecordMapper;
    
    /**
     * Read for the enterprise weight, the reminder interval and the reminder texts. Values come
     * back as strings and are parsed where they are used, with defaults when parsing fails.
     */
    @Autowired
    private SystemConfigMapper systemConfigMapper;
    
    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;
    
    /**
     * Supplies the per-college and per-course summary rows. Most averages in this class are a
     * weighted score from these rows divided by credits or by record counts.
     */
    @Autowired
    private CourseEvaluationSummaryMapper courseEvaluationSummaryMapper;
    
    /**
     * Holds stored weekly teacher scores and ranks. getTeacherScore only reads these rows and
     * never recomputes them.
     */
    @Autowired
    private TeacherScoreScheduleMapper teacherScoreScheduleMapper;
    
    /**
     * Holds stored weekly college averages and ranks, which getCollegeSchedule returns or averages
     * per week.
     */
    @Autowired
    private CollegeScoreScheduleMapper collegeScoreScheduleMapper;
    
    @Autowired
    private DepartmentMapper departmentMapper;
    
    @Autowired
    private UserRoleMapper userRoleMapper;
    
    @Autowired
    private RoleMapper roleMapper;
    
    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;
    
    @Autowired
    private CourseStudentEnrollmentMapper courseStudentEnrollmentMapper;
    
    @Autowired
    private MessageMapper messageMapper;
    
    @Autowired
    private PermissionMapper permissionMapper;
    
    @Autowired
    private UserMessageMapper userMessageMapper;
    
    /**
     * Used only to resolve the current semester name when reminders are sent.
     */
    @Autowired
    private CommonService commonService;
    
    @Autowired
    private LessonMapper lessonMapper;
    
    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;
    
    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;
    
    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;
    
    // 角色常量
    private static final String ROLE_STUDENT = "STUDENT";
    private static final String ROLE_TEACHER = "TEACHER";
    private static final String ROLE_SUPERVISOR = "SUPERVISOR";
    private static final String ROLE_LEADER = "LEADER";
    
    // 权重配置key常量
    private static final String CONFIG_ENTERPRISE_WEIGHT = "evaluation.weight.enterprise";
    
    /**
     * Enterprise share in percent, used when the value under CONFIG_ENTERPRISE_WEIGHT is missing,
     * blank or not an integer. The course share is 100 minus this, so the default splits the total
     * 90 to 10.
     */
    private static final int DEFAULT_ENTERPRISE_WEIGHT = 10;
    
    /**
     * 获取学院/全校得分汇总
     * 根据课程评教汇总数据计算各维度得分
     */
    @Override
    public ApiResponseVO<CollegeSummaryVO> getCollegeSummary(Long collegeId, String semester) {
        // 参数校验
        if (semester == null || semester.trim().isEmpty()) {
            // A null or whitespace-only semester is rejected before any query runs.
            throw new IllegalRequestParameterException("学期参数不能为空");
        }
        
        // 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        // A null id from the JWT context means there is no authenticated caller, so the request
        // stops here.
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }
        
        logger.info("获取学院得分汇总: collegeId={}, semester={}, userId={}", collegeId, semester, userId);
        // The two checks cover different cases. This one acts only when collegeId is null and
        // demands school-wide scope. checkPermission acts only when collegeId is set and the
        // caller's non-empty scope list does not contain it.
        checkSchoolWidePermission(collegeId, userId);
        
        // 权限检查：验证用户是否有权限访问该学院的报表
        checkPermission(collegeId, userId);
        
        // 根据课程评教汇总数据计算各角色维度
        BigDecimal studentAverage = calculateRoleAverageFromSummary(collegeId, semester, "student");
        // Each role-average call reloads the semester's per-college summary rows. It takes
        // collegeId's row, or the sum of all rows when collegeId is null, and divides that role's
        // weighted score by its credits. Missing data or any exception gives 0.
        BigDecimal teacherAverage = calculateRoleAverageFromSummary(collegeId, semester, "teacher");
        BigDecimal supervisorAverage = calculateRoleAverageFromSummary(collegeId, semester, "supervisor");
        BigDecimal leaderAverage = calculateRoleAverageFromSummary(collegeId, semester, "leader");
        
        // 从课程评教汇总数据获取课程评教记录数
        int courseRecords = getTotalCourseRecords(collegeId, semester);
        // courseAverage is the total weighted score over total credits from the same kind of row.
        // courseRecords comes from a separate count query that returns 0 on failure.
        BigDecimal courseAverage = calculateCourseAverageFromSummary(collegeId, semester);
        
        // 获取企业评教合计均分
        BigDecimal enterpriseAverage = calculateEnterpriseAverage(collegeId, semester);
        
        // 综合得分（包含企业评教）
        // 综合得分 = (课程评教得分 * (100 - 企业权重) + 企业评教分数 * 企业权重) / 100
        BigDecimal totalAverage = calculateTotalAverageWithEnterprise(courseAverage, enterpriseAverage);
        
        // 计算六个维度的全校排名（如果是查看学院，则计算在全校的排名）
        Map<String, Integer> ranks = calculateRanks(collegeId, semester, 
            studentAverage, teacherAverage, supervisorAverage, leaderAverage, courseAverage, totalAverage);
        
        // 获取评教等级
        String gradeName = null;
        String gradeColor = null;
        // Thresholds are sorted by minScore, highest first, and the first one the total reaches
        // gives the grade. With thresholds 90, 80 and 60, a total of 85.00 skips 90 and stops at
        // 80. A total below every threshold leaves the name and color null.
        try {
            List<EvaluationGradeThresholdDAO> grades = evaluationGradeThresholdMapper.selectAll();
            // 按分数降序排序
            grades.sort((a, b) -> b.getMinScore().compareTo(a.getMinScore()));
            for (EvaluationGradeThresholdDAO grade : grades) {
                // compareTo >= 0 makes each threshold inclusive, so a total of exactly 80.00 gets
                // the 80 grade.
                if (totalAverage.compareTo(grade.getMinScore()) >= 0) {
                    gradeName = grade.getGradeName();
                    gradeColor = grade.getColor();
                    break;
                }
            }
        } catch (Exception e) {
            // A failure here only drops the grade name and color; the summary is still built and
            // returned.
            logger.warn("获取评教等级失败", e);
        }
        
        // 构建返回结果
            Integer collegeNums = collegeMapper.selectAll().size();
        // collegeNums counts every row from collegeMapper.selectAll, whatever the caller's scope.
        // The four role record counts are fetched inside the builder through getRoleRecords, one
        // query each, and each falls back to 0 on error.
        CollegeSummaryVO summary = CollegeSummaryVO.builder()
                .collegeNums(collegeNums)
                .studentRecords(getRoleRecords(collegeId, semester, "student"))
                .studentAverage(studentAverage)
                .studentRank(ranks.getOrDefault("student", 0))
                .teacherRecords(getRoleRecords(collegeId, semester, "teacher"))
                .teacherAverage(teacherAverage)
                .teacherRank(ranks.getOrDefault("teacher", 0))
                .supervisorRecords(getRoleRecords(collegeId, semester, "supervisor"))
                .supervisorAverage(supervisorAverage)
                .supervisorRank(ranks.getOrDefault("supervisor", 0))
                .leaderRecords(getRoleRecords(collegeId, semester, "leader"))
                .leaderAverage(leaderAverage)
                .leaderRank(ranks.getOrDefault("leader", 0))
                .courseRecords(courseRecords)
                .courseAverage(courseAverage)
                .courseRank(ranks.getOrDefault("course", 0))
                .totalAverage(totalAverage)
                .totalRank(ranks.getOrDefault("total", 0))
                .evaluationGradeName(gradeName)
                .evaluationGradeColor(gradeColor)
                .build();
        
        // Ranks read through getOrDefault fall back to 0. calculateRanks also puts 0 for a
        // school-wide view or after a failure, so 0 means no rank.
        return ApiResponseVO.success(summary);
    }
    
    /**
     * 获取全校学院得分排名
     * 功能：按六个维度分别获取全校学院的得分排名（只有全校权限可访问）
     */
    @Override
    public ApiResponseVO<CollegeRankVO> getCollegeRank(String semester) {
        // 学期为空，报错
        if (semester == null || semester.trim().isEmpty()) {
            throw new IllegalRequestParameterException("学期参数不能为空");
        }
        
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }
        
        logger.info("获取学院排名: semester={}, userId={}", semester, userId);
        
        // 检查权限：需要全校权限范围
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        // This scope test is the reverse of checkPermission. Any non-empty scope list is refused,
        // even one that names every college, so only callers whose scope list is null or empty get
        // the ranking.
        if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()) {
            // 如果用户只有特定学院的权限，返回错误
            throw new BusinessException("需要全校权限范围才能查看学院排名");
        }
        
        // 获取每个学院的本学期学生、老师、督导、领导评教的加权累加分和课程评教的加权累加分
        List<CollegeEvaluationStatsDAO> allCollegeStats = courseEvaluationSummaryMapper.selectAllCollegesSummaryStats(semester);
        
        // There is one map per dimension, keyed by college id. A college enters a map only when
        // its weighted score for that dimension is positive, so colleges without data are left out
        // of that ranking rather than ranked at 0.
        Map<Long, BigDecimal> studentAverages = new HashMap<>();
        Map<Long, BigDecimal> teacherAverages = new HashMap<>();
        Map<Long, BigDecimal> supervisorAverages = new HashMap<>();
        Map<Long, BigDecimal> leaderAverages = new HashMap<>();
        Map<Long, BigDecimal> courseAverages = new HashMap<>();
        
        // 计算每个学院的分数
        for (CollegeEvaluationStatsDAO stats : allCollegeStats) {
            Long collegeId = stats.getCollegeId();
            
            // 计算加权平均分
            BigDecimal totalCredits = stats.getTotalCredits();
            // A college with null or zero total credits is skipped in every dimension, including
            // the role ones, even if some role has credits.
            if (totalCredits == null || totalCredits.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            
            // 计算每个角色的平均分
            if (stats.getStudentWeightedScore() != null && stats.getStudentWeightedScore().compareTo(BigDecimal.ZERO) > 0) {
                // A role average is the role weighted score over the role credits at two decimals
                // HALF_UP. For example, 1710 over 20 credits gives 85.50.
                studentAverages.put(collegeId, stats.getStudentWeightedScore().divide(stats.getStudentCredits(), 2, RoundingMode.HALF_UP));
            }
            if (stats.getTeacherWeightedScore() != null && stats.getTeacherWeightedScore().compareTo(BigDecimal.ZERO) > 0) {
                teacherAverages.put(collegeId, stats.getTeacherWeightedScore().divide(stats.getTeacherCredits(), 2, RoundingMode.HALF_UP));
            }
            if (stats.getSupervisorWeightedScore() != null && stats.getSupervisorWeightedScore().compareTo(BigDecimal.ZERO) > 0) {
                supervisorAverages.put(collegeId, stats.getSupervisorWeightedScore().divide(stats.getSupervisorCredits(), 2, RoundingMode.HALF_UP));
            }
            if (stats.getLeaderWeightedScore() != null && stats.getLeaderWeightedScore().compareTo(BigDecimal.ZERO) > 0) {
                leaderAverages.put(collegeId, stats.getLeaderWeightedScore().divide(stats.getLeaderCredits(), 2, RoundingMode.HALF_UP));
            }
            
            // 课程评教综合得分
            if (stats.getTotalWeightedScore() != null && stats.getTotalWeightedScore().compareTo(BigDecimal.ZERO) > 0) {
                // The course average uses the overall weighted score and total credits, not the
                // role averages. The keys of this map decide which colleges later get enterprise
                // and total scores.
                courseAverages.put(collegeId, stats.getTotalWeightedScore().divide(totalCredits, 2, RoundingMode.HALF_UP));
            }
        }
        
        // 获取每个学院的企业评教得分
        Map<Long, BigDecimal> enterpriseAverages = new HashMap<>();
        // Enterprise averages are fetched with one query per college, and only for colleges that
        // have a course average. A result of 0 is not stored, so such a college drops out of the
        // enterprise ranking.
        for (Long collegeId : courseAverages.keySet()) {
            BigDecimal enterpriseAvg = calculateEnterpriseAverage(collegeId, semester);
            if (enterpriseAvg.compareTo(BigDecimal.ZERO) > 0) {
                enterpriseAverages.put(collegeId, enterpriseAvg);
            }
        }
        
        // 计算每个学院的综合得分（包含企业评教）
        Map<Long, BigDecimal> totalAverages = new HashMap<>();
        // A college without an enterprise score uses 0 here, which makes calculateTotalAverage
        // return its course average unchanged.
        for (Long collegeId : courseAverages.keySet()) {
            // P = 课程评教总得分（包含学生、老师、督导、领导的加权平均）
            BigDecimal courseAvg = courseAverages.get(collegeId);
            
            // S = 企业评教平均得分
            BigDecimal enterpriseAvg = enterpriseAverages.getOrDefault(collegeId, BigDecimal.ZERO);
            
            // 计算综合得分
            BigDecimal totalAvg = calculateTotalAverage(courseAvg, enterpriseAvg);
            totalAverages.put(collegeId, totalAvg);
        }
        
        // 按照各个维度的均分排名
        List<CollegeRankVO.StudentEvaluationRank> studentRanks = buildRankedList(studentAverages, CollegeRankVO.StudentEvaluationRank.class);
        // buildRankedList gives consecutive positions in descending order. Tied colleges therefore
        // get different ranks here, unlike calculateRankFromMap, where ties share a rank.
        List<CollegeRankVO.TeacherEvaluationRank> teacherRanks = buildRankedList(teacherAverages, CollegeRankVO.TeacherEvaluationRank.class);
        List<CollegeRankVO.SupervisorEvaluationRank> supervisorRanks = buildRankedList(supervisorAverages, CollegeRankVO.SupervisorEvaluationRank.class);
        List<CollegeRankVO.LeaderEvaluationRank> leaderRanks = buildRankedList(leaderAverages, CollegeRankVO.LeaderEvaluationRank.class);
        List<CollegeRankVO.CourseEvaluationRank> courseRanks = buildRankedList(courseAverages, CollegeRankVO.CourseEvaluationRank.class);
        List<CollegeRankVO.EnterpriseEvaluationRank> enterpriseRanks = buildRankedList(enterpriseAverages, CollegeRankVO.EnterpriseEvaluationRank.class);
        List<CollegeRankVO.TotalEvaluationRank> totalRanks = buildRankedList(totalAverages, CollegeRankVO.TotalEvaluationRank.class);
        
        // 计算评教参与度排名
        List<CollegeRankVO.StudentParticipationRank> studentParticipationRanks = calculateStudentParticipation(semester);
        // The participation rankings list every college from collegeMapper, not only those with
        // scores. Each method catches its own errors and may return an empty list.
        List<CollegeRankVO.TeacherParticipationRank> teacherParticipationRanks = calculateTeacherParticipation(semester);
        
        CollegeRankVO rankVO = CollegeRankVO.builder()
                .studentEvaluation(studentRanks)
                .teacherEvaluation(teacherRanks)
                .supervisorEvaluation(supervisorRanks)
                .leaderEvaluation(leaderRanks)
                .courseEvaluation(courseRanks)
                .enterpriseEvaluation(enterpriseRanks)
                .totalEvaluation(totalRanks)
                .studentParticipation(studentParticipationRanks)
                .teacherParticipation(teacherParticipationRanks)
                .build();
        
        return ApiResponseVO.success(rankVO);
    }
    
    /**
     * 获取分数排名随周次变化
     * 功能：获取指定学院或全校的各项得分和排名随周次的变化情况
     */
    @Override
    public ApiResponseVO<List<CollegeScheduleVO>> getCollegeSchedule(Long collegeId, String semester) {
        // 学期为空，报错
        if (semester == null || semester.trim().isEmpty()) {
            throw new IllegalRequestParameterException("学期参数不能为空");
        }
        
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }
        
        logger.info("获取分数排名随周次变化: collegeId={}, semester={}, userId={}", collegeId, semester, userId);
        // Same pair of scope checks as getCollegeSummary: a null collegeId needs school-wide
        // scope, and a given collegeId must be inside any non-empty scope list.
        checkSchoolWidePermission(collegeId, userId);
        
        // 权限检查：验证用户是否有权限访问该学院的报表
        checkPermission(collegeId, userId);
        
        // 获取学期信息
        AcademicSemestersDAO semesterInfo = academicSemestersMapper.selectBySemesterName(semester);
        // The semester name is turned into an id because the schedule table is keyed by semester
        // id.
        if (semesterInfo == null) {
            throw new BusinessException("找不到指定学期的信息");
        }
        
        // 从数据库college_score_schedule表查询定时存储的各项得分数据
        logger.info("查询college_score_schedule表 - collegeId: {}, semesterId: {}", collegeId, semesterInfo.getId());
        // collegeId is passed on even when it is null. In that case the rows that come back are
        // averaged per week further down.
        List<CollegeScoreScheduleDAO> scheduleDataList = collegeScoreScheduleMapper.selectByCollegeAndSemester(collegeId, semesterInfo.getId());
        logger.info("查询结果 - 数据条数: {}", scheduleDataList != null ? scheduleDataList.size() : 0);
        
        // With no rows, the method logs some table contents to help diagnosis and then returns an
        // empty list rather than an error.
        if (scheduleDataList == null || scheduleDataList.isEmpty()) {
            logger.warn("未找到学院 {} 在学期 {} 的定时存储数据", collegeId, semester);
            
            // 查询college_score_schedule表的所有数据用于调试
            List<CollegeScoreScheduleDAO> allData = collegeScoreScheduleMapper.selectAll();
            logger.info("college_score_schedule表总数据条数: {}", allData != null ? allData.size() : 0);
            if (allData != null && !allData.isEmpty()) {
                logger.info("数据库中的学院ID和学期ID示例:");
                // At most the first five rows are logged, so a large table does not flood the log.
                for (int i = 0; i < Math.min(5, allData.size()); i++) {
                    CollegeScoreScheduleDAO data = allData.get(i);
                    logger.info("  - college_id: {}, semester_id: {}, week_num: {}", 
                        data.getCollegeId(), data.getSemesterId(), data.getWeekNum());
                }
            }
            
            return ApiResponseVO.success(new ArrayList<>());
        }
        
        List<CollegeScheduleVO> scheduleList;
        
        // 如果是全校调查（collegeId为null），需要计算每周所有学院的平均值
        if (collegeId == null) {
            // School-wide view: every week gets the mean of the rows for that week, and both ranks
            // are left null.
            logger.info("计算全校每周平均值");
            scheduleList = calculateWeeklyAverages(scheduleDataList);
        } else {
            // 学院调查：直接转换定时存储数据为返回格式
            scheduleList = new ArrayList<>();
            // College view: stored averages and ranks are copied as they are, in the order the
            // mapper returned them.
            for (CollegeScoreScheduleDAO scheduleData : scheduleDataList) {
                CollegeScheduleVO scheduleVO = CollegeScheduleVO.builder()
                        .weekNum(scheduleData.getWeekNum())
                        .courseAverage(scheduleData.getCourseAverage())
                        .courseRank(scheduleData.getCourseRank())
                        .totalAverage(scheduleData.getTotalAverage())
                        .totalRank(scheduleData.getTotalRank())
                        .build();
                scheduleList.add(scheduleVO);
            }
        }
        
        logger.info("从college_score_schedule表查询到 {} 条数据", scheduleList.size());
        
        return ApiResponseVO.success(scheduleList);
    }
    
    /**
     * 计算全校每周各项得分的平均值
     * 功能：按周次分组，计算每周所有学院的各项得分的平均值（不计算排名）
     */
    private List<CollegeScheduleVO> calculateWeeklyAverages(List<CollegeScoreScheduleDAO> scheduleDataList) {
        // 按周次分组
        Map<Integer, List<CollegeScoreScheduleDAO>> weekMap = new HashMap<>();
        // Rows are grouped by week number in a HashMap, whose order is not fixed, so the result
        // list is sorted by week before it is returned.
        for (CollegeScoreScheduleDAO data : scheduleDataList) {
            weekMap.computeIfAbsent(data.getWeekNum(), k -> new ArrayList<>()).add(data);
        }
        
        // 计算每周各项得分的平均值
        List<CollegeScheduleVO> result = new ArrayList<>();
        for (Map.Entry<Integer, List<CollegeScoreScheduleDAO>> entry : weekMap.entrySet()) {
            Integer weekNum = entry.getKey();
            List<CollegeScoreScheduleDAO> weekData = entry.getValue();
            
            // 计算课程评教平均得分
            BigDecimal courseAverageSum = BigDecimal.ZERO;
            int courseCount = 0;
            // Rows with a null course average are left out of both the sum and the count, so they
            // do not pull the mean toward 0. For one week with 80.00, 90.00 and null, the mean is
            // 170.00 / 2 = 85.00.
            for (CollegeScoreScheduleDAO data : weekData) {
                if (data.getCourseAverage() != null) {
                    courseAverageSum = courseAverageSum.add(data.getCourseAverage());
                    courseCount++;
                }
            }
            // A week with no non-null course value gets null rather than 0.
            BigDecimal courseAverage = courseCount > 0 ? 
                courseAverageSum.divide(BigDecimal.valueOf(courseCount), 2, RoundingMode.HALF_UP) : null;
            
            // 计算总得分平均值
            BigDecimal totalAverageSum = BigDecimal.ZERO;
            int totalCount = 0;
            for (CollegeScoreScheduleDAO data : weekData) {
                if (data.getTotalAverage() != null) {
                    totalAverageSum = totalAverageSum.add(data.getTotalAverage());
                    totalCount++;
                }
            }
            // The total mean follows the same rule on its own, so a week can have a course mean
            // and a null total, or the other way round.
            BigDecimal totalAverage = totalCount > 0 ? 
                totalAverageSum.divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP) : null;
            
            // 构建返回对象
            CollegeScheduleVO scheduleVO = CollegeScheduleVO.builder()
                    .weekNum(weekNum)
                    .courseAverage(courseAverage)
                    .courseRank(null) // 全校调查时不计算排名
                    .totalAverage(totalAverage)
                    .totalRank(null) // 全校调查时不计算排名
                    .build();
            
            result.add(scheduleVO);
        }
        
        // 按周次排序
        result.sort(Comparator.comparing(CollegeScheduleVO::getWeekNum));
        
        return result;
    }
    
    /**
     * 查看课程统计信息
     * 功能：获取课程统计信息，包括课程基本信息、授课老师以及相关得分
     */
    @Override
    public ApiResponseVO<CourseStatisticsVO> getCourseStatistics(Long collegeId, String semester) {
        // 学期为空，报错
        if (semester == null || semester.trim().isEmpty()) {
            throw new IllegalRequestParameterException("学期参数不能为空");
        }
        
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }
        
        // Unlike the summary and schedule endpoints, there is no school-wide check here. With a
        // null collegeId, the college list comes from the caller's scope, or is every college for
        // an unscoped caller.
        logger.info("查看课程统计信息: collegeId={}, semester={}, userId={}", collegeId, semester, userId);
        
        // 权限检查：验证用户是否有权限访问该学院的报表
        checkPermission(collegeId, userId);
        
        // 获取学期信息
        AcademicSemestersDAO semesterInfo = academicSemestersMapper.selectBySemesterName(semester);
        // The semester id is needed below to filter the courses.
        if (semesterInfo == null) {
            throw new BusinessException("找不到指定学期的信息");
        }
        
        // 确定要查询的学院范围
        List<Long> collegeIds = getCollegeIdsForReport(collegeId, userId);
        // The list can be empty only when collegeId is null, the caller has no scope list and no
        // college exists.
        if (collegeIds.isEmpty()) {
            throw new BusinessException("没有可访问的学院数据");
        }
        
        // 获取课程信息列表
        List<CourseStatisticsVO.CourseInfo> courseInfoList = new ArrayList<>();
        
        // 遍历每个学院
        for (Long cid : collegeIds) {
            // 获取该学院的所有课程
            List<CourseDAO> allCourses = courseMapper.selectAll();
            // All courses are reloaded for each college and filtered in memory by college id and
            // semester id. Courses with a null college id or semester id never match.
            List<CourseDAO> courses = allCourses.stream()
                .filter(c -> c.getCollegeId() != null && c.getCollegeId().equals(cid))
                .filter(c -> c.getSemesterId() != null && c.getSemesterId().equals(semesterInfo.getId()))
                .collect(Collectors.toList());
            
            // 获取每门课程的统计信息
            for (CourseDAO course : courses) {
                // 获取授课老师信息
                List<CourseStatisticsVO.TeacherInfo> teachers = getTeachersForCourse(course.getId());
                
                // 从 course_evaluation_summary 直接获取统计数据
                List<CourseEvaluationSummaryDAO> summaries = courseEvaluationSummaryMapper.selectByCourseId(course.getId());
                
                // Every dimension starts at 0, so a course without summary rows still appears and
                // is ranked with a course average of 0.
                BigDecimal studentsAverage = BigDecimal.ZERO;
                BigDecimal teacherAverage = BigDecimal.ZERO;
                BigDecimal supervisorAverage = BigDecimal.ZERO;
                BigDecimal leaderAverage = BigDecimal.ZERO;
                BigDecimal courseAverage = BigDecimal.ZERO;
                
                if (summaries != null && !summaries.isEmpty()) {
                    // 按各角色评教记录条数加权累加对应的平均分
                    BigDecimal studentWeightedSum = BigDecimal.ZERO;
                    BigDecimal teacherWeightedSum = BigDecimal.ZERO;
                    BigDecimal supervisorWeightedSum = BigDecimal.ZERO;
                    BigDecimal leaderWeightedSum = BigDecimal.ZERO;
                    BigDecimal courseWeightedSum = BigDecimal.ZERO;
                    
                    int totalStudentRecords = 0;
                    int totalTeacherRecords = 0;
                    int totalSupervisorRecords = 0;
                    int totalLeaderRecords = 0;
                    int totalRecords = 0;
                    
                    // Each summary row adds its average times its record count to the weighted
                    // sum, and its record count to the divisor. A row whose average is null or not
                    // positive is skipped for that dimension only.
                    for (CourseEvaluationSummaryDAO summary : summaries) {
                        // 累加学生评教
                        if (summary.getStudentAverage() != null && summary.getStudentAverage().compareTo(BigDecimal.ZERO) > 0) {
                            // Example for students: rows of 90.00 with 10 records and 80.00 with
                            // 30 records give (900 + 2400) / 40 = 82.50.
                            studentWeightedSum = studentWeightedSum.add(
                                summary.getStudentAverage().multiply(BigDecimal.valueOf(summary.getStudentRecords().intValue()))
                            );
                            totalStudentRecords += summary.getStudentRecords().intValue();
                        }
                        
                        // 累加老师评教
                        if (summary.getTeacherAverage() != null && summary.getTeacherAverage().compareTo(BigDecimal.ZERO) > 0) {
                            teacherWeightedSum = teacherWeightedSum.add(
                                summary.getTeacherAverage().multiply(BigDecimal.valueOf(summary.getTeacherRecords().intValue()))
                            );
                            totalTeacherRecords += summary.getTeacherRecords().intValue();
                        }
                        
                        // 累加督导评教
                        if (summary.getSupervisorAverage() != null && summary.getSupervisorAverage().compareTo(BigDecimal.ZERO) > 0) {
                            supervisorWeightedSum = supervisorWeightedSum.add(
                                summary.getSupervisorAverage().multiply(BigDecimal.valueOf(summary.getSupervisorRecords().intValue()))
                            );
                            totalSupervisorRecords += summary.getSupervisorRecords().intValue();
                        }
                        
                        // 累加领导评教
                        if (summary.getLeaderAverage() != null && summary.getLeaderAverage().compareTo(BigDecimal.ZERO) > 0) {
                            leaderWeightedSum = leaderWeightedSum.add(
                                summary.getLeaderAverage().multiply(BigDecimal.valueOf(summary.getLeaderRecords().intValue()))
                            );
                            totalLeaderRecords += summary.getLeaderRecords().intValue();
                        }
                        
                        // 累加课程综合
                        if (summary.getTotalAverage() != null && summary.getTotalAverage().compareTo(BigDecimal.ZERO) > 0) {
                            courseWeightedSum = courseWeightedSum.add(
                                summary.getTotalAverage().multiply(BigDecimal.valueOf(summary.getTotalRecords().intValue()))
                            );
                            totalRecords += summary.getTotalRecords().intValue();
                        }
                    }
                    
                    // 计算平均分
                    if (totalStudentRecords > 0) {
                        // Each division runs only when some records were counted, so a dimension
                        // with no positive rows stays 0.
                        studentsAverage = studentWeightedSum.divide(BigDecimal.valueOf(totalStudentRecords), 2, RoundingMode.HALF_UP);
                    }
                    if (totalTeacherRecords > 0) {
                        teacherAverage = teacherWeightedSum.divide(BigDecimal.valueOf(totalTeacherRecords), 2, RoundingMode.HALF_UP);
                    }
                    if (totalSupervisorRecords > 0) {
                        supervisorAverage = supervisorWeightedSum.divide(BigDecimal.valueOf(totalSupervisorRecords), 2, RoundingMode.HALF_UP);
                    }
                    if (totalLeaderRecords > 0) {
                        leaderAverage = leaderWeightedSum.divide(BigDecimal.valueOf(totalLeaderRecords), 2, RoundingMode.HALF_UP);
                    }
                    if (totalRecords > 0) {
                        courseAverage = courseWeightedSum.divide(BigDecimal.valueOf(totalRecords), 2, RoundingMode.HALF_UP);
                    }
                }
                
                // 获取开课学院名称
                String collegeName = null;
                // The displayed college name comes from courseCollegeId, a separate field from the
                // collegeId used to pick the course. A missing id or college row leaves the name
                // null.
                if (course.getCourseCollegeId() != null) {
                    CollegeDAO college = collegeMapper.selectById(course.getCourseCollegeId());
                    if (college != null) {
                        collegeName = college.getCollegeName();
                    }
                }
                
                // 构建课程信息对象
                CourseStatisticsVO.CourseInfo courseInfo = CourseStatisticsVO.CourseInfo.builder()
                        .courseId(course.getId())
                        .courseName(course.getCourseName())
                        .className(course.getClassName())
                        .collegeName(collegeName)
                        .teachers(teachers)
                        .studentsAverage(studentsAverage)
                        .teacherAverage(teacherAverage)
                        .supervisorAverage(supervisorAverage)
                        .leaderAverage(leaderAverage)
                        .courseAverage(courseAverage)
                        .courseRank(0) // 默认值，稍后计算
                        .courseRankInSameCode(0) // 默认值，稍后计算
                        .build();
                
                // Both ranks start at 0 and are filled in after every college is processed,
                // because ranking needs the whole list.
                courseInfoList.add(courseInfo);
            }
        }
        
        // 计算课程排名
        calculateCourseRanks(courseInfoList);
        
        // 计算同课程号的排名
        calculateSameCodeRanks(courseInfoList, semester);
        
        // 构建返回结果
        CourseStatisticsVO statistics = CourseStatisticsVO.builder()
                .courses(courseInfoList)
                .build();
        
        return ApiResponseVO.success(statistics);
    }
    
    /**
     * 检查用户权限
     */
    private void checkPermission(Long collegeId, Long userId) {
        // A caller with a null or empty scope list may see any college, and a null collegeId
        // always passes. Only a given collegeId outside a non-empty scope list is rejected.
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        // Example: with scope [3, 5], collegeId 4 throws, while collegeId 5 or null passes.
        if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() 
            && collegeId != null && !accessibleCollegeIds.contains(collegeId)) {
            throw new BusinessException("无权限访问该学院的报表数据");
        }
    }
    
    /**
     * 未指定学院时，检查用户是否具有全校权限范围
     */
    private void checkSchoolWidePermission(Long collegeId, Long userId) {
        // A named college is left to checkPermission; this check only guards views of the whole
        // school.
        if (collegeId != null) {
            return;
        }
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        // Any non-empty scope list means the caller is limited to certain colleges, so a
        // whole-school view is refused.
        if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()) {
            throw new BusinessException("需要全校权限范围才能查看全校报表数据");
        }
    }
    
    /**
     * 获取需要查询的学院ID列表
     */
    private List<Long> getCollegeIdsForReport(Long collegeId, Long userId) {
        // An explicit collegeId is returned as given; getCourseStatistics has already run
        // checkPermission on it.
        if (collegeId != null) {
            // 指定学院
            return Collections.singletonList(collegeId);
        } else {
            // 查询用户可访问的所有学院
            List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
            // With no college given, a scoped caller gets their scope list and an unscoped caller
            // gets every college id.
            if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()) {
                return accessibleCollegeIds;
            } else {
                // 查询所有学院
                return collegeMapper.selectAll().stream()
                        .map(CollegeDAO::getId)
                        .collect(Collectors.toList());
            }
        }
    }
    
    /**
     * 获取课程的授课老师信息
     */
    private List<CourseStatisticsVO.TeacherInfo> getTeachersForCourse(Long courseId) {
        // One entry is built per assignment by looking up each teacher by id. Assignments whose
        // user does not exist are dropped, so the list can be shorter than the assignment list.
        List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(courseId);
        List<CourseStatisticsVO.TeacherInfo> teachers = new ArrayList<>();
        
        for (CourseTeacherAssignmentDAO assignment : assignments) {
            UserDAO teacher = userMapper.selectById(assignment.getTeacherUserId());
            if (teacher != null) {
                // teacherCode is the username, and the role in the course comes from the
                // assignment row, not from the user.
                CourseStatisticsVO.TeacherInfo teacherInfo = CourseStatisticsVO.TeacherInfo.builder()
                        .teacherCode(teacher.getUsername())
                        .teacherName(teacher.getFullName())
                        .teacherRoleInCourse(assignment.getRoleInCourse())
                        .build();
                teachers.add(teacherInfo);
            }
        }
        
        return teachers;
    }
    
    /**
     * 获取指定角色的平均分
     */
    private BigDecimal getAverageByRole(List<EvaluationScoreStatsDAO> scoreStats, String roleKey) {
        if (scoreStats == null) {
            return BigDecimal.ZERO;
        }
        
        Double average = scoreStats.stream()
                .filter(s -> roleKey.equals(s.getRoleKey()))
                .map(EvaluationScoreStatsDAO::getAverageScore)
                .findFirst()
                .orElse(null);
        
        if (average == null || average == 0.0) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(average).setScale(2, RoundingMode.HALF_UP);
    }
    
    /**
     * 计算单个课程的课程评教
     * 按照各个角色的平均分的算术平均值计算
     */
    private BigDecimal calculateCourseAverageForSingleCourse(BigDecimal studentsAverage, BigDecimal teacherAverage, BigDecimal supervisorAverage, BigDecimal leaderAverage) {
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        
        if (studentsAverage.compareTo(BigDecimal.ZERO) > 0) { total = total.add(studentsAverage); count++; }
        if (teacherAverage.compareTo(BigDecimal.ZERO) > 0) { total = total.add(teacherAverage); count++; }
        if (supervisorAverage.compareTo(BigDecimal.ZERO) > 0) { total = total.add(supervisorAverage); count++; }
        if (leaderAverage.compareTo(BigDecimal.ZERO) > 0) { total = total.add(leaderAverage); count++; }
        
        if (count == 0) {
            return BigDecimal.ZERO;
        }
        
        return total.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
    }
    
    /**
     * 计算课程列表内的课程评教排名
     * 按课程评教均分降序分配排名，并将列表按排名重新排序
     */
    private void calculateCourseRanks(List<CourseStatisticsVO.CourseInfo> courseInfoList) {
        // 按课程评教均分降序排序
        List<CourseStatisticsVO.CourseInfo> sortedList = courseInfoList.stream()
                .sorted((a, b) -> b.getCourseAverage().compareTo(a.getCourseAverage()))
                .collect(Collectors.toList());
        
        // Ranks are positions 1 to n in descending course average, so ties get distinct
        // consecutive ranks in the order the stable sort leaves them. The sorted copy holds the
        // same objects, so setting ranks here also updates courseInfoList, which is then reordered
        // by rank.
        for (int i = 0; i < sortedList.size(); i++) {
            sortedList.get(i).setCourseRank(i + 1);
        }
        
        // 原列表按排名重新排序
        courseInfoList.sort((a, b) -> Integer.compare(a.getCourseRank(), b.getCourseRank()));
    }
    
    /**
     * 计算同一课程号下的课程评教综合排名
     */
    private void calculateSameCodeRanks(List<CourseStatisticsVO.CourseInfo> courseInfoList, String semester) {
        // The semester is looked up again by name. If it is not found, every same-code rank stays
        // 0.
        AcademicSemestersDAO semesterInfo = academicSemestersMapper.selectBySemesterName(semester);
        if (semesterInfo == null) {
            return;
        }
        
        // 按课程号分组
        Map<String, List<CourseStatisticsVO.CourseInfo>> coursesByCode = new HashMap<>();
        // Each listed course is reloaded to read its course code. Courses that are missing or have
        // no code keep a same-code rank of 0.
        for (CourseStatisticsVO.CourseInfo courseInfo : courseInfoList) {
            // 获取课程的课程号
            CourseDAO course = courseMapper.selectById(courseInfo.getCourseId());
            if (course != null && course.getCourseCode() != null) {
                coursesByCode.computeIfAbsent(course.getCourseCode(), k -> new ArrayList<>()).add(courseInfo);
            }
        }
        
        // 对每个课程号，使用 course_evaluation_summary 数据计算排名
        for (String courseCode : coursesByCode.keySet()) {
            // Peers are all courses this semester with the same code, including ones outside the
            // colleges in the list. A course can therefore rank against courses from other
            // colleges.
            List<CourseStatisticsVO.CourseInfo> sameCourses = coursesByCode.get(courseCode);
            
            // 获取本学期同一课程号的所有课程
            List<CourseDAO> allSameCodeCourses = courseMapper.selectAll().stream()
                    .filter(c -> courseCode.equals(c.getCourseCode()))
                    .filter(c -> c.getSemesterId() != null && c.getSemesterId().equals(semesterInfo.getId()))
                    .collect(Collectors.toList());
            
            // 从 course_evaluation_summary 计算每门课程的综合均分
            Map<Long, BigDecimal> allCourseAverages = new HashMap<>();
            // Each peer's value is the record-weighted mean of its positive total averages. This
            // is the same rule used for courseAverage in getCourseStatistics, so a listed course
            // with data finds its own value among the peers.
            for (CourseDAO course : allSameCodeCourses) {
                List<CourseEvaluationSummaryDAO> summaries = courseEvaluationSummaryMapper.selectByCourseId(course.getId());
                if (summaries != null && !summaries.isEmpty()) {
                    // 按评教记录条数加权累加综合得分
                    BigDecimal courseWeightedSum = BigDecimal.ZERO;
                    int totalRecords = 0;
                    
                    for (CourseEvaluationSummaryDAO summary : summaries) {
                        if (summary.getTotalAverage() != null && summary.getTotalAverage().compareTo(BigDecimal.ZERO) > 0) {
                            courseWeightedSum = courseWeightedSum.add(
                                summary.getTotalAverage().multiply(BigDecimal.valueOf(summary.getTotalRecords().intValue()))
                            );
                            totalRecords += summary.getTotalRecords().intValue();
                        }
                    }
                    
                    // A peer with no positive total is left out of the map instead of counting as
                    // 0.
                    if (totalRecords > 0) {
                        BigDecimal courseAvg = courseWeightedSum.divide(BigDecimal.valueOf(totalRecords), 2, RoundingMode.HALF_UP);
                        allCourseAverages.put(course.getId(), courseAvg);
                    }
                }
            }
            
            // 计算每门课程在同课程号中的排名
            for (CourseStatisticsVO.CourseInfo courseInfo : sameCourses) {
                // calculateRankFromMap gives 1 plus the number of strictly higher peer values.
                // Peers 88.00, 85.00 and 85.00 put a course at 85.00 at rank 2. A course at 0 with
                // all peers positive ranks after all of them.
                int rank = calculateRankFromMap(courseInfo.getCourseId(), courseInfo.getCourseAverage(), allCourseAverages);
                courseInfo.setCourseRankInSameCode(rank);
            }
        }
    }
    
    // ============================================
    // 辅助方法
    // ============================================
    
    /**
     * 计算加权平均分
     * 规则：total_weighted_score除以total_credits
     */
    private BigDecimal calculateWeightedAverage(CollegeEvaluationStatsDAO stats) {
        // Null stats and null or zero credits return 0 instead of dividing by zero.
        if (stats == null || stats.getTotalCredits() == null || stats.getTotalCredits().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // A null or zero weighted score also returns 0. A college with such stats still takes part
        // in rankings, with a score of 0.
        if (stats.getTotalWeightedScore() == null || stats.getTotalWeightedScore().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // Example: a weighted score of 2550 over 30 credits gives 85.00.
        return stats.getTotalWeightedScore().divide(stats.getTotalCredits(), 2, RoundingMode.HALF_UP);
    }
    
    /**
     * 从 course_evaluation_summary 计算加权平均分
     * 规则：加权分除以学分
     */
    private BigDecimal calculateWeightedAverageFromSummary(BigDecimal weightedScore, BigDecimal totalCredits) {
        if (weightedScore == null || totalCredits == null || totalCredits.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        if (weightedScore.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return weightedScore.divide(totalCredits, 2, RoundingMode.HALF_UP);
    }
    
    /**
     * 从 course_evaluation_summary 获取角色评教记录数
     */
    private int getRoleRecords(Long collegeId, String semester, String roleKey) {
        try {
            // Returns the count the mapper gives for this role key. A null count or any exception
            // becomes 0, so the summary never fails because of counts.
            Integer count = courseEvaluationSummaryMapper.countRoleRecords(collegeId, semester, roleKey);
            return count != null ? count : 0;
        } catch (Exception e) {
            logger.error("获取角色 {} 评教记录数失败", roleKey, e);
            return 0;
        }
    }
    
    /**
     * 获取课程评教总份数（从 course_evaluation_summary 统计）
     */
    private int getTotalCourseRecords(Long collegeId, String semester) {
        try {
            // Same fallback as getRoleRecords: a null count or an exception gives 0.
            Integer count = courseEvaluationSummaryMapper.countTotalCourseRecords(collegeId, semester);
            return count != null ? count : 0;
        } catch (Exception e) {
            logger.error("获取课程评教总份数失败", e);
            return 0;
        }
    }
    
    /**
     * 计算角色平均分（基于课程评教汇总数据）
     * 公式：角色加权累加分 / 角色学分
     * 
     * 注意：查询结果包含所有学院在此学期的数据，需要按学院筛选或累加为全校数据
     */
    private BigDecimal calculateRoleAverageFromSummary(Long collegeId, String semester, String roleKey) {
        try {
            // 查询该学期的所有学院汇总数据
            List<CollegeEvaluationStatsDAO> allCollegeStats = courseEvaluationSummaryMapper.selectAllCollegesSummaryStats(semester);
            
            // With no summary rows for the semester, every role average is 0.
            if (allCollegeStats == null || allCollegeStats.isEmpty()) {
                logger.warn("学期 {} 没有课程评教汇总数据", semester);
                return BigDecimal.ZERO;
            }
            
            // 根据参数筛选数据，如果collegeId为null则返回全校综合数据
            CollegeEvaluationStatsDAO collegeStats = null;
            // For a named college, the first row with a matching college id is used. If no row
            // matches, the result is 0.
            if (collegeId != null) {
                for (CollegeEvaluationStatsDAO stats : allCollegeStats) {
                    if (collegeId.equals(stats.getCollegeId())) {
                        collegeStats = stats;
                        break;
                    }
                }
            } else {
                // 全校综合，累加所有学院的数据
                collegeStats = calculateUniversitySummary(allCollegeStats);
            }
            
            if (collegeStats == null) {
                logger.warn("学院 {} 在学期 {} 没有课程评教汇总数据", collegeId, semester);
                return BigDecimal.ZERO;
            }
            
            // 根据角色类型获取相应的字段
            BigDecimal weightedScore = null;
            BigDecimal roleCredits = null;
            
            // Role keys are the lowercase strings passed by getCollegeSummary. Any other key is
            // logged and gives 0.
            switch (roleKey) {
                case "student":
                    weightedScore = collegeStats.getStudentWeightedScore();
                    roleCredits = collegeStats.getStudentCredits();
                    break;
                case "teacher":
                    weightedScore = collegeStats.getTeacherWeightedScore();
                    roleCredits = collegeStats.getTeacherCredits();
                    break;
                case "supervisor":
                    weightedScore = collegeStats.getSupervisorWeightedScore();
                    roleCredits = collegeStats.getSupervisorCredits();
                    break;
                case "leader":
                    weightedScore = collegeStats.getLeaderWeightedScore();
                    roleCredits = collegeStats.getLeaderCredits();
                    break;
                default:
                    logger.warn("未知的角色类型: {}", roleKey);
                    return BigDecimal.ZERO;
            }
            
            // null值校验，避免NPE
            if (weightedScore == null || weightedScore.compareTo(BigDecimal.ZERO) == 0 ||
                roleCredits == null || roleCredits.compareTo(BigDecimal.ZERO) == 0) {
                // A zero weighted score or zero credits means the role has no data. The result is
                // then 0, which also avoids dividing by zero.
                logger.warn("学院 {} 角色 {} 在学期 {} 没有评教数据", collegeId, roleKey, semester);
                return BigDecimal.ZERO;
            }
            
            // 计算平均分
            BigDecimal roleAverage = weightedScore.divide(roleCredits, 2, RoundingMode.HALF_UP);
            
            logger.debug("学院 {} 角色 {} 平均分计算: 加权总分={}, 角色学分={}, 平均分={}", 
                collegeId, roleKey, weightedScore, roleCredits, roleAverage);
            
            // Example: a weighted score of 3420 over 40 credits gives 85.50.
            return roleAverage;
        } catch (Exception e) {
            // Any exception is logged and turned into 0, so to the caller a failure looks the same
            // as missing data.
            logger.error("计算角色 {} 平均分失败", roleKey, e);
            return BigDecimal.ZERO;
        }
    }
    
    /**
     * 计算课程评教平均分（基于课程评教汇总数据）
     * 公式：总加权分除以总学分
     * 
     * 注意：查询结果包含所有学院在此学期的数据，需要按学院筛选或累加为全校数据
     */
    private BigDecimal calculateCourseAverageFromSummary(Long collegeId, String semester) {
        try {
            // 查询该学期的所有学院汇总数据
            List<CollegeEvaluationStatsDAO> allCollegeStats = courseEvaluationSummaryMapper.selectAllCollegesSummaryStats(semester);
            
            // Same row lookup as calculateRoleAverageFromSummary, but it uses the total weighted
            // score and total credits.
            if (allCollegeStats == null || allCollegeStats.isEmpty()) {
                logger.warn("学期 {} 没有课程评教汇总数据", semester);
                return BigDecimal.ZERO;
            }
            
            // 根据参数筛选数据，如果collegeId为null则返回全校综合数据
            CollegeEvaluationStatsDAO collegeStats = null;
            if (collegeId != null) {
                for (CollegeEvaluationStatsDAO stats : allCollegeStats) {
                    if (collegeId.equals(stats.getCollegeId())) {
                        collegeStats = stats;
                        break;
                    }
                }
            } else {
                // 全校综合，累加所有学院的数据
                collegeStats = calculateUniversitySummary(allCollegeStats);
            }
            
            // null值校验，避免NPE
            if (collegeStats == null || 
                collegeStats.getTotalCredits() == null || collegeStats.getTotalCredits().compareTo(BigDecimal.ZERO) == 0 ||
                collegeStats.getTotalWeightedScore() == null || collegeStats.getTotalWeightedScore().compareTo(BigDecimal.ZERO) == 0) {
                // A missing college row, zero credits or a zero weighted score all return 0.
                logger.warn("学院 {} 在学期 {} 没有课程评教汇总数据", collegeId, semester);
                return BigDecimal.ZERO;
            }
            
            // 计算平均分：总加权分除以总学分
            BigDecimal courseAverage = collegeStats.getTotalWeightedScore()
                    .divide(collegeStats.getTotalCredits(), 2, RoundingMode.HALF_UP);
            
            logger.debug("学院 {} 课程评教平均分计算: 加权总分={}, 总学分={}, 平均分={}", 
                collegeId, collegeStats.getTotalWeightedScore(), collegeStats.getTotalCredits(), courseAverage);
            
            return courseAverage;
        } catch (Exception e) {
            // Failures also return 0 instead of failing the summary request.
            logger.error("计算课程评教平均分失败", e);
            return BigDecimal.ZERO;
        }
    }

    /**
     * 计算课程评教平均分
     * 按照各个角色的平均分加权计算
     */
    private BigDecimal calculateCourseAverage(CollegeEvaluationStatsDAO studentStats,
                                             CollegeEvaluationStatsDAO teacherStats,
                                             CollegeEvaluationStatsDAO supervisorStats,
                                             CollegeEvaluationStatsDAO leaderStats) {
        // 从system_configs获取角色权重（可配置）
        int studentWeight = getWeightFromConfig("evaluation.weight.student", 40);
        int teacherWeight = getWeightFromConfig("evaluation.weight.teacher", 20);
        int supervisorWeight = getWeightFromConfig("evaluation.weight.supervisor", 20);
        int leaderWeight = getWeightFromConfig("evaluation.weight.leader", 20);
        
        // 按照各个角色的平均分加权计算
        BigDecimal totalRoleWeightedScore = BigDecimal.ZERO; // 各角色加权平均分总和
        int totalRoleWeight = 0; // 实际参与计算的角色权重之和
        
        // 学生
        if (studentStats != null && studentWeight > 0) {
            if (studentStats.getTotalWeightedScore() != null && studentStats.getTotalCredits() != null && studentStats.getTotalCredits().compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal studentAvg = studentStats.getTotalWeightedScore().divide(studentStats.getTotalCredits(), 2, RoundingMode.HALF_UP);
                totalRoleWeightedScore = totalRoleWeightedScore.add(studentAvg.multiply(BigDecimal.valueOf(studentWeight)));
                totalRoleWeight += studentWeight;
            }
        }
        
        // 老师
        if (teacherStats != null && teacherWeight > 0) {
            if (teacherStats.getTotalWeightedScore() != null && teacherStats.getTotalCredits() != null && teacherStats.getTotalCredits().compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal teacherAvg = teacherStats.getTotalWeightedScore().divide(teacherStats.getTotalCredits(), 2, RoundingMode.HALF_UP);
                totalRoleWeightedScore = totalRoleWeightedScore.add(teacherAvg.multiply(BigDecimal.valueOf(teacherWeight)));
                totalRoleWeight += teacherWeight;
            }
        }
        
        // 督导
        if (supervisorStats != null && supervisorWeight > 0) {
            if (supervisorStats.getTotalWeightedScore() != null && supervisorStats.getTotalCredits() != null && supervisorStats.getTotalCredits().compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal supervisorAvg = supervisorStats.getTotalWeightedScore().divide(supervisorStats.getTotalCredits(), 2, RoundingMode.HALF_UP);
                totalRoleWeightedScore = totalRoleWeightedScore.add(supervisorAvg.multiply(BigDecimal.valueOf(supervisorWeight)));
                totalRoleWeight += supervisorWeight;
            }
        }
        
        // 领导
        if (leaderStats != null && leaderWeight > 0) {
            if (leaderStats.getTotalWeightedScore() != null && leaderStats.getTotalCredits() != null && leaderStats.getTotalCredits().compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal leaderAvg = leaderStats.getTotalWeightedScore().divide(leaderStats.getTotalCredits(), 2, RoundingMode.HALF_UP);
                totalRoleWeightedScore = totalRoleWeightedScore.add(leaderAvg.multiply(BigDecimal.valueOf(leaderWeight)));
                totalRoleWeight += leaderWeight;
            }
        }
        
        // 计算加权平均分
        if (totalRoleWeight == 0) {
            return BigDecimal.ZERO;
        }
        return totalRoleWeightedScore.divide(BigDecimal.valueOf(totalRoleWeight), 2, RoundingMode.HALF_UP);
    }
    
    /**
     * 从system_configs获取权重配置
     */
    private int getWeightFromConfig(String configKey, int defaultValue) {
        try {
            // Looks up the raw string for configKey. Null, or blank after trimming, falls back to
            // defaultValue.
            String configValue = systemConfigMapper.getConfigValue(configKey);
            if (configValue == null || configValue.trim().isEmpty()) {
                return defaultValue;
            }
            // parseInt does not trim, so a value with spaces around it throws and ends with the
            // default through the catch.
            return Integer.parseInt(configValue);
        } catch (Exception e) {
            // A non-numeric value or a failed query only logs a warning; the default is returned.
            logger.warn("获取权重配置失败: {}, 使用默认值: {}", configKey, defaultValue);
            return defaultValue;
        }
    }
    
    /**
     * 创建空的汇总数据
     */
    private CollegeSummaryVO createEmptySummary() {
        return CollegeSummaryVO.builder()
                .collegeNums(0)
                .studentRecords(0)
                .studentAverage(BigDecimal.ZERO)
                .studentRank(0)
                .teacherRecords(0)
                .teacherAverage(BigDecimal.ZERO)
                .teacherRank(0)
                .supervisorRecords(0)
                .supervisorAverage(BigDecimal.ZERO)
                .supervisorRank(0)
                .leaderRecords(0)
                .leaderAverage(BigDecimal.ZERO)
                .leaderRank(0)
                .courseRecords(0)
                .courseAverage(BigDecimal.ZERO)
                .courseRank(0)
                .totalAverage(BigDecimal.ZERO)
                .totalRank(0)
                .evaluationGradeName(null)
                .evaluationGradeColor(null)
                .build();
    }
    
    /**
     * 计算全校汇总数据（累加所有学院的数据）
     */
    private CollegeEvaluationStatsDAO calculateUniversitySummary(List<CollegeEvaluationStatsDAO> allCollegeStats) {
        // Builds a new stats object whose fields are sums over all colleges. School-wide averages
        // are therefore weighted by credit across colleges, not means of the college averages.
        CollegeEvaluationStatsDAO summary = new CollegeEvaluationStatsDAO();
        
        int totalCount = 0;
        BigDecimal totalStudentWeightedScore = BigDecimal.ZERO;
        BigDecimal totalTeacherWeightedScore = BigDecimal.ZERO;
        BigDecimal totalSupervisorWeightedScore = BigDecimal.ZERO;
        BigDecimal totalLeaderWeightedScore = BigDecimal.ZERO;
        BigDecimal totalWeightedScore = BigDecimal.ZERO;
        BigDecimal totalCredits = BigDecimal.ZERO;
        BigDecimal totalStudentCredits = BigDecimal.ZERO;
        BigDecimal totalTeacherCredits = BigDecimal.ZERO;
        BigDecimal totalSupervisorCredits = BigDecimal.ZERO;
        BigDecimal totalLeaderCredits = BigDecimal.ZERO;
        
        // 累加所有学院的数据
        for (CollegeEvaluationStatsDAO stats : allCollegeStats) {
            // Null fields are skipped, which counts them as 0.
            if (stats.getCount() != null) {
                totalCount += stats.getCount();
            }
            
            if (stats.getStudentWeightedScore() != null) {
                totalStudentWeightedScore = totalStudentWeightedScore.add(stats.getStudentWeightedScore());
            }
            if (stats.getTeacherWeightedScore() != null) {
                totalTeacherWeightedScore = totalTeacherWeightedScore.add(stats.getTeacherWeightedScore());
            }
            if (stats.getSupervisorWeightedScore() != null) {
                totalSupervisorWeightedScore = totalSupervisorWeightedScore.add(stats.getSupervisorWeightedScore());
            }
            if (stats.getLeaderWeightedScore() != null) {
                totalLeaderWeightedScore = totalLeaderWeightedScore.add(stats.getLeaderWeightedScore());
            }
            
            if (stats.getTotalWeightedScore() != null) {
                totalWeightedScore = totalWeightedScore.add(stats.getTotalWeightedScore());
            }
            if (stats.getTotalCredits() != null) {
                totalCredits = totalCredits.add(stats.getTotalCredits());
            }
            
            if (stats.getStudentCredits() != null) {
                totalStudentCredits = totalStudentCredits.add(stats.getStudentCredits());
            }
            if (stats.getTeacherCredits() != null) {
                totalTeacherCredits = totalTeacherCredits.add(stats.getTeacherCredits());
            }
            if (stats.getSupervisorCredits() != null) {
                totalSupervisorCredits = totalSupervisorCredits.add(stats.getSupervisorCredits());
            }
            if (stats.getLeaderCredits() != null) {
                totalLeaderCredits = totalLeaderCredits.add(stats.getLeaderCredits());
            }
        }
        
        // Every summed field is set, even when it is 0, so callers never read null from this
        // object. Example: student weighted scores 1700 and 900 with student credits 20 and 10
        // give 2600 / 30 = 86.67 school-wide.
        summary.setCount(totalCount);
        summary.setStudentWeightedScore(totalStudentWeightedScore);
        summary.setTeacherWeightedScore(totalTeacherWeightedScore);
        summary.setSupervisorWeightedScore(totalSupervisorWeightedScore);
        summary.setLeaderWeightedScore(totalLeaderWeightedScore);
        summary.setTotalWeightedScore(totalWeightedScore);
        summary.setTotalCredits(totalCredits);
        summary.setStudentCredits(totalStudentCredits);
        summary.setTeacherCredits(totalTeacherCredits);
        summary.setSupervisorCredits(totalSupervisorCredits);
        summary.setLeaderCredits(totalLeaderCredits);
        
        return summary;
    }
    
    /**
     * 计算企业评教平均分
     * 规则：所有企业评教得分的算术平均值
     */
    private BigDecimal calculateEnterpriseAverage(Long collegeId, String semester) {
        // Plain mean of enterprise scores for collegeId and semester. A null collegeId is passed
        // to the mapper unchanged.
        try {
            // 根据学期和学院筛选企业评教记录
            List<EnterpriseEvaluationSummaryDAO> enterpriseRecords = 
                enterpriseEvaluationRecordMapper.selectScoreSummary(
                    collegeId, semester);
            
            // No rows gives 0, which both total formulas treat as no enterprise data.
            if (enterpriseRecords == null || enterpriseRecords.isEmpty()) {
                logger.debug("学院 {} 在学期 {} 没有企业评教数据", collegeId, semester);
                return BigDecimal.ZERO;
            }
            
            // 计算算术平均分
            BigDecimal totalScore = BigDecimal.ZERO;
            int count = 0;
            
            for (EnterpriseEvaluationSummaryDAO record : enterpriseRecords) {
                // Rows with a null score are neither summed nor counted. Scores 80, 90 and null
                // give 170 / 2 = 85.00.
                if (record.getScore() != null) {
                    totalScore = totalScore.add(record.getScore());
                    count++;
                    logger.debug("企业评教记录 - 学院ID: {}, 专业ID: {}, 得分: {}", 
                        record.getCollegeId(), record.getDepartmentId(), record.getScore());
                }
            }
            
            // If every score is null, the result is 0.
            if (count == 0) {
                return BigDecimal.ZERO;
            }
            
            BigDecimal average = totalScore.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
            logger.info("学院 {} 在学期 {} 的企业评教平均分: {} (共{}条记录)", 
                collegeId, semester, average, count);
            
            return average;
        } catch (Exception e) {
            // Errors return 0, so a failed query drops the enterprise part of the total instead of
            // failing the request.
            logger.error("计算企业评教平均分失败", e);
            return BigDecimal.ZERO;
        }
    }
    
    /**
     * 计算综合评教得分（包含企业评教）
     * 计算规则：综合得分 = (课程评教得分 * (100 - 企业权重) + 企业评教分数 * 企业权重) / 100
     * @param courseAverage 课程评教均分（包含学生、老师、督导、领导的总和）
     * @param enterpriseAverage 企业评教均分
     */
    private BigDecimal calculateTotalAverageWithEnterprise(BigDecimal courseAverage, BigDecimal enterpriseAverage) {
        // 从system_configs获取企业评价权重
        int enterpriseWeight = getWeightFromConfig(CONFIG_ENTERPRISE_WEIGHT, DEFAULT_ENTERPRISE_WEIGHT);
        
        // 使用总权重100计算，课程评教占比 = 100 - 企业权重
        if (enterpriseWeight == 0) {
            // 如果企业评教权重为0，则忽略企业评教，最终得分=课程评教得分
            logger.debug("企业评价权重为0，忽略企业评教，综合得分=课程评教: {}", courseAverage);
            // A configured enterprise weight of 0 returns the course average as is.
            return courseAverage;
        }
        
        // 如果没有企业评教数据，则忽略企业权重，最终得分=课程评教得分
        if (enterpriseAverage == null || enterpriseAverage.compareTo(BigDecimal.ZERO) == 0) {
            // An enterprise average that is null or 0 counts as no data. The course average is
            // then returned whole, not scaled by 100 minus the weight.
            logger.info("没有企业评教数据，忽略企业权重({}%)，综合得分=课程评教: {}", enterpriseWeight, courseAverage);
            // courseAverage 已经是包含学生、老师、督导、领导的总和，直接返回即可
            return courseAverage;
        }
        
        // 计算综合得分 = (企业评教分数 * 企业权重 + 课程评教得分 * (100 - 企业权重)) / 100
        BigDecimal enterprisePart = enterpriseAverage.multiply(BigDecimal.valueOf(enterpriseWeight));
        // Worked case with weight 10: enterprise 90 times 10 gives 900, course 80 times 90 gives
        // 7200, and (900 + 7200) / 100 = 81.00.
        BigDecimal coursePart = courseAverage.multiply(BigDecimal.valueOf(100 - enterpriseWeight));
        // The division by 100 rounds to two decimals HALF_UP, the same as the other averages.
        BigDecimal total = enterprisePart.add(coursePart).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        
        logger.debug("综合得分计算: 课程评教={}, 企业评教={}, 权重={}%, 综合得分={}", 
            courseAverage, enterpriseAverage, enterpriseWeight, total);
        
        return total;
    }
    
    /**
     * 计算综合评教得分（包含企业评教）
     */
    private BigDecimal calculateTotalAverage(BigDecimal courseAverage, BigDecimal enterpriseAverage) {
        // 从系统配置获取企业权重
        int enterpriseWeight = DEFAULT_ENTERPRISE_WEIGHT;
        // Reads the enterprise weight directly instead of through getWeightFromConfig. An empty
        // string keeps the default, and a value that is not an integer is logged and also keeps
        // the default.
        try {
            String weightStr = systemConfigMapper.getConfigValue(CONFIG_ENTERPRISE_WEIGHT);
            if (weightStr != null && !weightStr.isEmpty()) {
                enterpriseWeight = Integer.parseInt(weightStr);
            }
        } catch (Exception e) {
            logger.warn("读取企业评价权重配置失败，使用默认值 {}", DEFAULT_ENTERPRISE_WEIGHT, e);
        }
        
        // 使用总权重100计算：(课程评教得分 * (100 - 企业权重) + 企业评教分数 * 企业权重) / 100
        if (enterpriseWeight == 0) {
            // 如果企业评教权重为0，则忽略企业评教，最终得分=课程评教得分
            logger.debug("企业评价权重为0，忽略企业评教，综合得分=课程评教: {}", courseAverage);
            return courseAverage;
        }
        
        // 如果没有企业评教数据，则忽略企业权重，最终得分=课程评教得分
        if (enterpriseAverage == null || enterpriseAverage.compareTo(BigDecimal.ZERO) == 0) {
            // Same rule as calculateTotalAverageWithEnterprise: with no enterprise score, the
            // total equals the course average.
            logger.info("没有企业评教数据，忽略企业权重({}%)，综合得分=课程评教: {}", enterpriseWeight, courseAverage);
            return courseAverage;
        }
        
        // 计算综合得分 = (企业评教分数 * 企业权重 + 课程评教得分 * (100 - 企业权重)) / 100
        BigDecimal enterprisePart = enterpriseAverage.multiply(BigDecimal.valueOf(enterpriseWeight));
        BigDecimal coursePart = courseAverage.multiply(BigDecimal.valueOf(100 - enterpriseWeight));
        // Example with weight 20: course 85.00 and enterprise 75.00 give (1500 + 6800) / 100 =
        // 83.00.
        BigDecimal total = enterprisePart.add(coursePart).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        
        logger.debug("综合得分计算: 课程评教={}, 企业评教={}, 权重={}%, 综合得分={}", 
            courseAverage, enterpriseAverage, enterpriseWeight, total);
        
        return total;
    }
    /**
     * 计算六个维度的全校排名
     * 规则：
     * 1. 如果是查看学院，则计算以上六个维度该学院在全校的排名
     * 2. 如果是全校查看，所有排名为0
     * 3. 返回各维度名称到排名的映射
     */
    private Map<String, Integer> calculateRanks(Long collegeId, String semester,
                                               BigDecimal studentAverage,
                                               BigDecimal teacherAverage,
                                               BigDecimal supervisorAverage,
                                               BigDecimal leaderAverage,
                                               BigDecimal courseAverage,
                                               BigDecimal totalAverage) {
        Map<String, Integer> ranks = new HashMap<>();
        
        // 如果是全校查看，排名为0
        if (collegeId == null) {
            // School-wide view: every rank is 0, which the summary shows as no rank.
            ranks.put("student", 0);
            ranks.put("teacher", 0);
            ranks.put("supervisor", 0);
            ranks.put("leader", 0);
            ranks.put("course", 0);
            ranks.put("total", 0);
            return ranks;
        }
        
        // Role ranks compare the averages passed in with per-college values from the evaluation
        // record stats for each role key. calculateRankForRole turns each row into weighted score
        // over credits.
        try {
            // 获取全校所有学院的评教数据
            List<CollegeEvaluationStatsDAO> allStudentStats = evaluationRecordMapper.selectAllCollegesEvaluationStats(semester, "STUDENT");
            List<CollegeEvaluationStatsDAO> allTeacherStats = evaluationRecordMapper.selectAllCollegesEvaluationStats(semester, "TEACHER");
            List<CollegeEvaluationStatsDAO> allSupervisorStats = evaluationRecordMapper.selectAllCollegesEvaluationStats(semester, "SUPERVISOR");
            List<CollegeEvaluationStatsDAO> allLeaderStats = evaluationRecordMapper.selectAllCollegesEvaluationStats(semester, "LEADER");

            // 计算学生排名
            ranks.put("student", calculateRankForRole(collegeId, studentAverage, allStudentStats));
            // 计算老师排名
            ranks.put("teacher", calculateRankForRole(collegeId, teacherAverage, allTeacherStats));
            // 计算督导排名
            ranks.put("supervisor", calculateRankForRole(collegeId, supervisorAverage, allSupervisorStats));
            // 计算领导排名
            ranks.put("leader", calculateRankForRole(collegeId, leaderAverage, allLeaderStats));
            
            // 计算课程评教排名 - 需要获取所有学院的课程评教综合均分
            // 课程评教综合均分需要按学院汇总统计
            Map<Long, BigDecimal> collegeCourseAverages = new HashMap<>();
            // The pool for the course ranking is every college seen in any role list or in the
            // summary rows.
            Set<Long> allCollegeIds = new HashSet<>();
            allStudentStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            allTeacherStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            allSupervisorStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            allLeaderStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            
            Map<Long, CollegeEvaluationStatsDAO> summaryStatsMap = new HashMap<>();
            // Summary rows are keyed by college id. A college seen only in the role lists has no
            // entry and gets 0 from calculateWeightedAverage.
            for (CollegeEvaluationStatsDAO stats : courseEvaluationSummaryMapper.selectAllCollegesSummaryStats(semester)) {
                summaryStatsMap.put(stats.getCollegeId(), stats);
                allCollegeIds.add(stats.getCollegeId());
            }
            
            // 为每个学院计算课程评教综合均分（按课程评教汇总数据，加权分除以学分）
            for (Long cid : allCollegeIds) {
                BigDecimal avg = calculateWeightedAverage(summaryStatsMap.get(cid));
                collegeCourseAverages.put(cid, avg);
            }
            // Example: a pool of 88.00, 85.00 and 80.00 with this college at 85.00 gives a course
            // rank of 2.
            ranks.put("course", calculateRankFromMap(collegeId, courseAverage, collegeCourseAverages));
            
            // 计算综合排名
            Map<Long, BigDecimal> collegeTotalAverages = new HashMap<>();
            // Each college's total uses its own enterprise average, fetched with one query per
            // college, and the same weight rule as the totals shown elsewhere.
            for (Long cid : allCollegeIds) {
                BigDecimal courseAvg = collegeCourseAverages.getOrDefault(cid, BigDecimal.ZERO);
                BigDecimal enterpriseAvg = calculateEnterpriseAverage(cid, semester);
                // 综合得分 = (课程评教得分 * (100 - 企业权重) + 企业评教分数 * 企业权重) / 100
                BigDecimal totalAvg = calculateTotalAverage(courseAvg, enterpriseAvg);
                collegeTotalAverages.put(cid, totalAvg);
            }
            ranks.put("total", calculateRankFromMap(collegeId, totalAverage, collegeTotalAverages));
            
        } catch (Exception e) {
            // Any exception resets all six ranks to 0, so partial ranks are never returned.
            logger.error("计算排名失败", e);
            // 发生错误时，所有排名设为0
            ranks.put("student", 0);
            ranks.put("teacher", 0);
            ranks.put("supervisor", 0);
            ranks.put("leader", 0);
            ranks.put("course", 0);
            ranks.put("total", 0);
        }
        
        return ranks;
    }
    
    /**
     * 计算特定角色的排名
     */
    private int calculateRankForRole(Long collegeId, BigDecimal average, List<CollegeEvaluationStatsDAO> allStats) {
        // 计算每个学院的该角色平均分
        Map<Long, BigDecimal> averages = new HashMap<>();
        // Each stats row becomes weighted score over credits for its college. A later row with the
        // same college id replaces an earlier one.
        for (CollegeEvaluationStatsDAO stats : allStats) {
            // 计算该学院的该角色平均分
            BigDecimal avg = calculateWeightedAverage(stats);
            averages.put(stats.getCollegeId(), avg);
        }
        
        // The rank is then read from the map, so ties share a rank.
        return calculateRankFromMap(collegeId, average, averages);
    }
    
    /**
     * 从平均分Map中计算给定分数的排名
     * 排名 = 1 + 分数严格高于该分数的数量，分数相同时排名相同
     */
    private int calculateRankFromMap(Long collegeId, BigDecimal average, Map<Long, BigDecimal> averages) {
        // 按分数降序排列
        List<BigDecimal> sortedScores = averages.values().stream()
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        
        // 找到该分数的排名
        int rank = 1;
        // Walks the scores from highest down and stops at the first one the given average equals
        // or beats. The number of higher scores passed, plus 1, is the rank.
        for (BigDecimal score : sortedScores) {
            // Example: with scores 90, 85 and 85, an average of 85 gives rank 2, 92 gives rank 1,
            // and 70 runs past all three and gives 4. An empty map gives 1.
            if (average.compareTo(score) >= 0) {
                return rank;
            }
            rank++;
        }
        
        return rank;
    }
    
    /**
     * 查找指定学院的统计数据
     */
    private CollegeEvaluationStatsDAO findStatsForCollege(Long collegeId, List<CollegeEvaluationStatsDAO> statsList) {
        if (statsList == null) return null;
        return statsList.stream()
                .filter(s -> s.getCollegeId().equals(collegeId))
                .findFirst()
                .orElse(null);
    }
    
    /**
     * 计算周数
     */
    private int calculateWeeks(LocalDate startDate, LocalDate endDate) {
        long days = ChronoUnit.DAYS.between(startDate, endDate) + 1;
        return (int) Math.ceil(days / 7.0);
    }
    
    /**
     * 计算指定日期范围内的企业评教平均分
     */
    private BigDecimal calculateEnterpriseAverageByDate(Long collegeId, String semester, String endDate) {
        try {
            // 根据学期、学院和日期范围筛选企业评教记录
            List<EnterpriseEvaluationSummaryDAO> enterpriseRecords = 
                enterpriseEvaluationRecordMapper.selectScoreSummaryByDate(
                    collegeId, semester, endDate);
            
            if (enterpriseRecords == null || enterpriseRecords.isEmpty()) {
                return BigDecimal.ZERO;
            }
            
            // 计算算术平均分
            BigDecimal totalScore = BigDecimal.ZERO;
            int count = 0;
            
            for (EnterpriseEvaluationSummaryDAO record : enterpriseRecords) {
                if (record.getScore() != null) {
                    totalScore = totalScore.add(record.getScore());
                    count++;
                }
            }
            
            if (count == 0) {
                return BigDecimal.ZERO;
            }
            
            return totalScore.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
        } catch (Exception e) {
            logger.error("计算企业评教平均分失败", e);
            return BigDecimal.ZERO;
        }
    }
    
    /**
     * 计算指定日期范围内的课程评教排名
     */
    private int calculateCourseRankByDate(Long collegeId, String semester, String endDate, BigDecimal courseAverage) {
        try {
            // 获取全校所有学院在指定日期累计的评教数据
            List<CollegeEvaluationStatsDAO> allStudentStats = evaluationRecordMapper.selectAllCollegesEvaluationStatsByDate(semester, "STUDENT", endDate);
            List<CollegeEvaluationStatsDAO> allTeacherStats = evaluationRecordMapper.selectAllCollegesEvaluationStatsByDate(semester, "TEACHER", endDate);
            List<CollegeEvaluationStatsDAO> allSupervisorStats = evaluationRecordMapper.selectAllCollegesEvaluationStatsByDate(semester, "SUPERVISOR", endDate);
            List<CollegeEvaluationStatsDAO> allLeaderStats = evaluationRecordMapper.selectAllCollegesEvaluationStatsByDate(semester, "LEADER", endDate);
            
            // 计算每个学院的课程评教综合均分（按照课程评教的计算方式）
            Map<Long, BigDecimal> collegeCourseAverages = new HashMap<>();
            Set<Long> allCollegeIds = new HashSet<>();
            if (allStudentStats != null) allStudentStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            if (allTeacherStats != null) allTeacherStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            if (allSupervisorStats != null) allSupervisorStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            if (allLeaderStats != null) allLeaderStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            
            // 为每个学院计算课程评教综合均分（按角色加权平均）
            for (Long cid : allCollegeIds) {
                CollegeEvaluationStatsDAO studentS = findStatsForCollege(cid, allStudentStats);
                CollegeEvaluationStatsDAO teacherS = findStatsForCollege(cid, allTeacherStats);
                CollegeEvaluationStatsDAO supervisorS = findStatsForCollege(cid, allSupervisorStats);
                CollegeEvaluationStatsDAO leaderS = findStatsForCollege(cid, allLeaderStats);
                
                BigDecimal avg = calculateCourseAverage(studentS, teacherS, supervisorS, leaderS);
                collegeCourseAverages.put(cid, avg);
            }
            
            // 计算排名
            return calculateRankFromMap(collegeId, courseAverage, collegeCourseAverages);
        } catch (Exception e) {
            logger.error("计算课程评教排名失败", e);
            return 0;
        }
    }
    
    /**
     * 计算指定日期范围内的综合排名
     */
    private int calculateTotalRankByDate(Long collegeId, String semester, String endDate, BigDecimal totalAverage) {
        try {
            // 获取全校所有学院在指定日期累计的评教数据
            List<CollegeEvaluationStatsDAO> allStudentStats = evaluationRecordMapper.selectAllCollegesEvaluationStatsByDate(semester, "STUDENT", endDate);
            List<CollegeEvaluationStatsDAO> allTeacherStats = evaluationRecordMapper.selectAllCollegesEvaluationStatsByDate(semester, "TEACHER", endDate);
            List<CollegeEvaluationStatsDAO> allSupervisorStats = evaluationRecordMapper.selectAllCollegesEvaluationStatsByDate(semester, "SUPERVISOR", endDate);
            List<CollegeEvaluationStatsDAO> allLeaderStats = evaluationRecordMapper.selectAllCollegesEvaluationStatsByDate(semester, "LEADER", endDate);
            
            // 计算每个学院的课程评教综合均分
            Map<Long, BigDecimal> collegeCourseAverages = new HashMap<>();
            Set<Long> allCollegeIds = new HashSet<>();
            if (allStudentStats != null) allStudentStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            if (allTeacherStats != null) allTeacherStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            if (allSupervisorStats != null) allSupervisorStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            if (allLeaderStats != null) allLeaderStats.forEach(s -> allCollegeIds.add(s.getCollegeId()));
            
            for (Long cid : allCollegeIds) {
                CollegeEvaluationStatsDAO studentS = findStatsForCollege(cid, allStudentStats);
                CollegeEvaluationStatsDAO teacherS = findStatsForCollege(cid, allTeacherStats);
                CollegeEvaluationStatsDAO supervisorS = findStatsForCollege(cid, allSupervisorStats);
                CollegeEvaluationStatsDAO leaderS = findStatsForCollege(cid, allLeaderStats);
                
                // 使用课程评教的计算逻辑
                BigDecimal courseAvg = calculateCourseAverage(studentS, teacherS, supervisorS, leaderS);
                collegeCourseAverages.put(cid, courseAvg);
            }
            
            // 使用各个学院的课程评教平均分加上各个学院的企业评教平均分计算当前综合评教总分
            Map<Long, BigDecimal> collegeTotalAverages = new HashMap<>();
            for (Long cid : allCollegeIds) {
                BigDecimal courseAvg = collegeCourseAverages.getOrDefault(cid, BigDecimal.ZERO);
                // 计算该学院截至指定日期的企业评教平均分
                BigDecimal enterpriseAvg = calculateEnterpriseAverageByDate(cid, semester, endDate);
                // 计算综合得分，如果有企业评教数据则使用权重，否则按课程评教排名
                BigDecimal totalAvg = calculateTotalAverage(courseAvg, enterpriseAvg);
                collegeTotalAverages.put(cid, totalAvg);
            }
            
            // 计算排名
            return calculateRankFromMap(collegeId, totalAverage, collegeTotalAverages);
        } catch (Exception e) {
            logger.error("计算综合排名失败", e);
            return 0;
        }
    }
    
    /**
     * 从统计DAO列表中计算各学院的平均分
     */
    private Map<Long, BigDecimal> calculateAveragesFromStats(List<CollegeEvaluationStatsDAO> statsList) {
        Map<Long, BigDecimal> averages = new HashMap<>();
        if (statsList != null) {
            for (CollegeEvaluationStatsDAO stats : statsList) {
                BigDecimal avg = calculateWeightedAverage(stats);
                averages.put(stats.getCollegeId(), avg);
            }
        }
        return averages;
    }
    
    /**
     * 构建排名列表
     * 按分数降序排列，依次分配排名
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> buildRankedList(Map<Long, BigDecimal> averages, Class<T> rankClass) {
        // 将Map转换为List并按分数降序排列
        List<Map.Entry<Long, BigDecimal>> sortedEntries = averages.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue())) // 按分数降序
                .collect(Collectors.toList());
        
        List<T> rankedList = new ArrayList<>();
        // The rank counts only colleges that are output. A college missing from collegeMapper is
        // skipped before rank is incremented, so it takes no rank.
        int rank = 1;
        
        for (Map.Entry<Long, BigDecimal> entry : sortedEntries) {
            Long collegeId = entry.getKey();
            BigDecimal average = entry.getValue();
            
            // 获取学院信息
            CollegeDAO college = collegeMapper.selectById(collegeId);
            // Each entry costs one college lookup; the name shown comes from that row.
            if (college == null) continue;
            
            // 根据排名类型构建对应对象
            Object rankObj = null;
            
            // The rank class decides which builder is used. A class outside these seven adds no
            // entry but still advances the rank.
            if (rankClass == CollegeRankVO.StudentEvaluationRank.class) {
                rankObj = CollegeRankVO.StudentEvaluationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .studentAverage(average)
                        .studentRank(rank)
                        .build();
            } else if (rankClass == CollegeRankVO.TeacherEvaluationRank.class) {
                rankObj = CollegeRankVO.TeacherEvaluationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .teacherAverage(average)
                        .teacherRank(rank)
                        .build();
            } else if (rankClass == CollegeRankVO.SupervisorEvaluationRank.class) {
                rankObj = CollegeRankVO.SupervisorEvaluationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .supervisorAverage(average)
                        .supervisorRank(rank)
                        .build();
            } else if (rankClass == CollegeRankVO.LeaderEvaluationRank.class) {
                rankObj = CollegeRankVO.LeaderEvaluationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .leaderAverage(average)
                        .leaderRank(rank)
                        .build();
            } else if (rankClass == CollegeRankVO.CourseEvaluationRank.class) {
                rankObj = CollegeRankVO.CourseEvaluationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .courseAverage(average)
                        .courseRank(rank)
                        .build();
            } else if (rankClass == CollegeRankVO.EnterpriseEvaluationRank.class) {
                rankObj = CollegeRankVO.EnterpriseEvaluationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .enterpriseAverage(average)
                        .enterpriseRank(rank)
                        .build();
            } else if (rankClass == CollegeRankVO.TotalEvaluationRank.class) {
                rankObj = CollegeRankVO.TotalEvaluationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .totalAverage(average)
                        .totalRank(rank)
                        .build();
            }
            
            if (rankObj != null) {
                rankedList.add((T) rankObj);
            }
            // The rank goes up even on ties, so scores 90, 85 and 85 become ranks 1, 2 and 3.
            rank++;
        }
        
        return rankedList;
    }
    
    /**
     * 计算当前周次
     * 根据学期开始日期和当前日期计算
     */
    private Integer calculateCurrentWeek(AcademicSemestersDAO semester) {
        try {
            LocalDate now = LocalDate.now();
            LocalDate startDate = semester.getStartDate();
            
            // 如果当前日期在学期开始之前，返回0
            if (now.isBefore(startDate)) {
                return 0;
            }
            
            // 计算从开始日期到当前日期的天数差
            long daysBetween = ChronoUnit.DAYS.between(startDate, now);
            
            // 计算周次：天数差/7 + 1
            int weekNum = (int) Math.ceil((daysBetween + 1) / 7.0);
            
            return weekNum;
        } catch (Exception e) {
            logger.error("计算周次失败", e);
            return null;
        }
    }

    /**
     * Builds per-teacher averages for a semester from summary rows, weighted by course credit.
     * Teachers are then ranked school-wide and within their college before the list is cut down to
     * collegeId.
     */
    @Override
    public ApiResponseVO<TeacherStatisticsVO> getTeacherStatistics(Long collegeId, String semester) {
        // 学期为空，报错
        if (semester == null || semester.trim().isEmpty()) {
            throw new IllegalRequestParameterException("学期参数不能为空");
        }

        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }

        logger.info("查看教师统计信息: collegeId={}, semester={}, userId={}", collegeId, semester, userId);
        // Same scope rules as getCollegeSummary: a null collegeId needs school-wide scope, and a
        // given collegeId must be in any non-empty scope list.
        checkSchoolWidePermission(collegeId, userId);

        // 权限检查：验证用户是否有权限访问该学院的报表
        checkPermission(collegeId, userId);

        // 获取学期信息
        AcademicSemestersDAO semesterDAO = academicSemestersMapper.selectBySemesterName(semester);
        if (semesterDAO == null) {
            throw new BusinessException("学期不存在");
        }

        // 步骤1：获取学期的所有课程，然后获取所有教师ID
        List<CourseDAO> courses = courseMapper.selectBySemesterId(semesterDAO.getId());
        // Teachers are those assigned to any course in this semester. The set removes duplicates
        // for teachers on several courses.
        Set<Long> allTeacherIds = new HashSet<>();
        for (CourseDAO course : courses) {
            List<CourseTeacherAssignmentDAO> assignments = courseTeacherAssignmentMapper.selectByCourseId(course.getId());
            if (assignments != null) {
                for (CourseTeacherAssignmentDAO assignment : assignments) {
                    allTeacherIds.add(assignment.getTeacherUserId());
                }
            }
        }
        
        // With no assigned teacher, the response is a success with an empty list.
        if (allTeacherIds.isEmpty()) {
            logger.info("当前学期没有授课教师");
            TeacherStatisticsVO emptyResult = TeacherStatisticsVO.builder()
                    .teachers(new ArrayList<>())
                    .build();
            return ApiResponseVO.success(emptyResult);
        }

        // 步骤2：从 course_evaluation_summary 表获取该学期所有教师的评教汇总数据
        List<CourseEvaluationSummaryDAO> allSummaries = courseEvaluationSummaryMapper.selectBySemester(semester);
        
        // 步骤3：按教师ID分组
        Map<Long, List<CourseEvaluationSummaryDAO>> teacherSummariesMap = allSummaries != null 
            ? allSummaries.stream().collect(Collectors.groupingBy(CourseEvaluationSummaryDAO::getTeacherId))
            : new HashMap<>();

        // 步骤4：构建课程ID到课程信息的映射（用于获取学分）
        Map<Long, CourseDAO> courseMap = new HashMap<>();
        // Credits are looked up only among this semester's courses, so summary rows for other
        // courses are skipped below.
        for (CourseDAO course : courses) {
            courseMap.put(course.getId(), course);
        }

        // 步骤5：处理所有教师的数据
        List<TeacherStatisticsVO.TeacherInfo> allTeacherInfos = new ArrayList<>();
        
        // The loop runs over a HashSet, so the order before sorting, and with it the order of tied
        // ranks, is not fixed.
        for (Long teacherId : allTeacherIds) {
            // 获取教师基本信息
            UserDAO teacher = userMapper.selectById(teacherId);
            // Assignments that point at a missing user are skipped with a warning.
            if (teacher == null) {
                logger.warn("教师ID={} 不存在，跳过", teacherId);
                continue;
            }
            
            // 获取学院名称
            String collegeName = null;
            // College and department names are fetched for each teacher. A missing id or row
            // leaves the name null.
            if (teacher.getCollegeId() != null) {
                CollegeDAO college = collegeMapper.selectById(teacher.getCollegeId());
                if (college != null) {
                    collegeName = college.getCollegeName();
                }
            }
            
            // 获取专业名称
            String departmentName = null;
            if (teacher.getDepartmentId() != null) {
                DepartmentDAO department = departmentMapper.selectById(teacher.getDepartmentId());
                if (department != null) {
                    departmentName = department.getDepartmentName();
                }
            }
            
            // 从 teacherSummariesMap 获取该教师的课程评教汇总数据
            List<CourseEvaluationSummaryDAO> teacherData = teacherSummariesMap.get(teacherId);
            
            // 如果教师没有汇总数据，默认为0分
            BigDecimal studentsAverage = BigDecimal.ZERO;
            BigDecimal teacherAverage = BigDecimal.ZERO;
            BigDecimal supervisorAverage = BigDecimal.ZERO;
            BigDecimal leaderAverage = BigDecimal.ZERO;
            BigDecimal courseAverage = BigDecimal.ZERO;
            
            // A teacher with no summary rows keeps 0 in every dimension and is still ranked.
            if (teacherData != null && !teacherData.isEmpty()) {
                // 累加计算教师的各种加权分数
                BigDecimal studentWeightedSum = BigDecimal.ZERO;
                BigDecimal totalCreditsForStudent = BigDecimal.ZERO;
                
                BigDecimal teacherWeightedSum = BigDecimal.ZERO;
                BigDecimal totalCreditsForTeacher = BigDecimal.ZERO;
                
                BigDecimal supervisorWeightedSum = BigDecimal.ZERO;
                BigDecimal totalCreditsForSupervisor = BigDecimal.ZERO;
                
                BigDecimal leaderWeightedSum = BigDecimal.ZERO;
                BigDecimal totalCreditsForLeader = BigDecimal.ZERO;
                
                BigDecimal courseWeightedSum = BigDecimal.ZERO;
                BigDecimal totalCreditsForCourse = BigDecimal.ZERO;
                
                for (CourseEvaluationSummaryDAO summary : teacherData) {
                    // 从课程信息中获取学分
                    CourseDAO course = courseMap.get(summary.getCourseId());
                    // Rows for courses outside this semester's list, or with a null or
                    // non-positive credit, are skipped completely.
                    if (course == null || course.getCredit() == null || course.getCredit() <= 0) {
                        logger.warn("课程ID={} 不存在或学分无效，跳过", summary.getCourseId());
                        continue;
                    }
                    
                    // Credit is the weight here, while getCourseStatistics weights by record
                    // count. Example: 90.00 on a 2-credit course and 80.00 on a 3-credit course
                    // give (180 + 240) / 5 = 84.00.
                    BigDecimal credit = BigDecimal.valueOf(course.getCredit());
                    
                    // 累加学生评教分数
                    if (summary.getStudentAverage() != null && summary.getStudentAverage().compareTo(BigDecimal.ZERO) > 0) {
                        studentWeightedSum = studentWeightedSum.add(
                            summary.getStudentAverage().multiply(credit)
                        );
                        totalCreditsForStudent = totalCreditsForStudent.add(credit);
                    }
                    
                    // 累加老师评教分数
                    if (summary.getTeacherAverage() != null && summary.getTeacherAverage().compareTo(BigDecimal.ZERO) > 0) {
                        teacherWeightedSum = teacherWeightedSum.add(
                            summary.getTeacherAverage().multiply(credit)
                        );
                        totalCreditsForTeacher = totalCreditsForTeacher.add(credit);
                    }
                    
                    // 累加督导评教分数
                    if (summary.getSupervisorAverage() != null && summary.getSupervisorAverage().compareTo(BigDecimal.ZERO) > 0) {
                        supervisorWeightedSum = supervisorWeightedSum.add(
                            summary.getSupervisorAverage().multiply(credit)
                        );
                        totalCreditsForSupervisor = totalCreditsForSupervisor.add(credit);
                    }
                    
                    // 累加领导评教分数
                    if (summary.getLeaderAverage() != null && summary.getLeaderAverage().compareTo(BigDecimal.ZERO) > 0) {
                        leaderWeightedSum = leaderWeightedSum.add(
                            summary.getLeaderAverage().multiply(credit)
                        );
                        totalCreditsForLeader = totalCreditsForLeader.add(credit);
                    }
                    
                    // 累加总评教分数
                    if (summary.getTotalAverage() != null && summary.getTotalAverage().compareTo(BigDecimal.ZERO) > 0) {
                        courseWeightedSum = courseWeightedSum.add(
                            summary.getTotalAverage().multiply(credit)
                        );
                        totalCreditsForCourse = totalCreditsForCourse.add(credit);
                    }
                }
                
                // 计算各类加权平均分
                if (totalCreditsForStudent.compareTo(BigDecimal.ZERO) > 0) {
                    // Only dimensions that collected some credit are divided; the others stay 0.
                    studentsAverage = studentWeightedSum.divide(totalCreditsForStudent, 2, RoundingMode.HALF_UP);
                }
                if (totalCreditsForTeacher.compareTo(BigDecimal.ZERO) > 0) {
                    teacherAverage = teacherWeightedSum.divide(totalCreditsForTeacher, 2, RoundingMode.HALF_UP);
                }
                if (totalCreditsForSupervisor.compareTo(BigDecimal.ZERO) > 0) {
                    supervisorAverage = supervisorWeightedSum.divide(totalCreditsForSupervisor, 2, RoundingMode.HALF_UP);
                }
                if (totalCreditsForLeader.compareTo(BigDecimal.ZERO) > 0) {
                    leaderAverage = leaderWeightedSum.divide(totalCreditsForLeader, 2, RoundingMode.HALF_UP);
                }
                if (totalCreditsForCourse.compareTo(BigDecimal.ZERO) > 0) {
                    courseAverage = courseWeightedSum.divide(totalCreditsForCourse, 2, RoundingMode.HALF_UP);
                }
            }
            
            // 构建教师信息
            TeacherStatisticsVO.TeacherInfo info = TeacherStatisticsVO.TeacherInfo.builder()
                    .teacherCode(teacher.getUsername())
                    .teacherName(teacher.getFullName())
                    .collegeId(teacher.getCollegeId())
                    .collegeName(collegeName)
                    .departmentId(teacher.getDepartmentId())
                    .departmentName(departmentName)
                    .studentsAverage(studentsAverage)
                    .teacherAverage(teacherAverage)
                    .supervisorAverage(supervisorAverage)
                    .leaderAverage(leaderAverage)
                    .courseAverage(courseAverage)
                    .rankInCollege(null) // 稍后计算
                    .rankInUniv(null)    // 稍后计算
                    .build();
            
            allTeacherInfos.add(info);
        }

        // 步骤6：计算综合得分的全校排名
        allTeacherInfos.sort((a, b) -> {
            // Sorts by course average, highest first, with nulls last. The averages here are never
            // null because they start at 0.
            if (b.getCourseAverage() == null) return -1;
            if (a.getCourseAverage() == null) return 1;
            return b.getCourseAverage().compareTo(a.getCourseAverage());
        });
        
        // The school rank is the list position, so ties get distinct consecutive ranks.
        for (int i = 0; i < allTeacherInfos.size(); i++) {
            allTeacherInfos.get(i).setRankInUniv(i + 1);
        }
        
        // 步骤7：计算每个学院内的排名
        Map<Long, List<TeacherStatisticsVO.TeacherInfo>> collegeGroups = allTeacherInfos.stream()
                .filter(t -> t.getCollegeId() != null)
                .collect(Collectors.groupingBy(TeacherStatisticsVO.TeacherInfo::getCollegeId));
        
        // Sorting a college group reorders only that group's list. The objects are shared, so
        // setting rankInCollege also updates allTeacherInfos. Teachers with a null college id are
        // in no group and keep a null college rank.
        for (List<TeacherStatisticsVO.TeacherInfo> collegeTeachers : collegeGroups.values()) {
            collegeTeachers.sort((a, b) -> {
                if (b.getCourseAverage() == null) return -1;
                if (a.getCourseAverage() == null) return 1;
                return b.getCourseAverage().compareTo(a.getCourseAverage());
            });
            
            for (int i = 0; i < collegeTeachers.size(); i++) {
                collegeTeachers.get(i).setRankInCollege(i + 1);
            }
        }

        // 步骤8：根据参数过滤结果
        List<TeacherStatisticsVO.TeacherInfo> teacherInfos;
        // Ranks are computed over all teachers before this filter, so a college view still shows
        // each teacher's school-wide rank.
        if (collegeId != null) {
            // 筛选指定学院
            teacherInfos = allTeacherInfos.stream()
                    .filter(t -> collegeId.equals(t.getCollegeId()))
                    .collect(Collectors.toList());
        } else {
            // 全校数据
            teacherInfos = allTeacherInfos;
        }
        
        // 步骤9：按排名排序（如果是学院内，按学院排名；如果是全校，按全校排名）
        if (collegeId != null) {
            // The college view is ordered by college rank, with nulls last.
            teacherInfos.sort(Comparator.comparing(TeacherStatisticsVO.TeacherInfo::getRankInCollege, Comparator.nullsLast(Comparator.naturalOrder())));
        } else {
            // The school view keeps school-rank order, and teachers without a college are still
            // listed.
            teacherInfos.sort(Comparator.comparing(TeacherStatisticsVO.TeacherInfo::getRankInUniv, Comparator.nullsLast(Comparator.naturalOrder())));
        }

        // 构建返回结果
        TeacherStatisticsVO statistics = TeacherStatisticsVO.builder()
                .teachers(teacherInfos)
                .build();

        return ApiResponseVO.success(statistics);
    }

    /**
     * Returns a teacher's stored weekly scores and ranks for a semester from the schedule table.
     * Teachers may read their own scores without any extra permission.
     */
    @Override
    public ApiResponseVO<TeacherScoreVO> getTeacherScore(String teacherCode, String semester) {
        // 工号为空，应该返回错误
        if (teacherCode == null || teacherCode.trim().isEmpty()) {
            throw new IllegalRequestParameterException("教师工号不能为空");
        }

        // 学期为空时，应该返回错误
        if (semester == null || semester.trim().isEmpty()) {
            throw new IllegalRequestParameterException("学期参数不能为空");
        }

        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }

        logger.info("查看教师综合得分: teacherCode={}, semester={}, userId={}", teacherCode, semester, userId);

        // 获取教师信息验证是否存在
        UserDAO teacher = userMapper.selectByUsername(teacherCode);
        // teacherCode is matched against usernames. No match is an error, not an empty result.
        if (teacher == null) {
            throw new BusinessException("教师不存在");
        }

        // 查看其他教师的得分与排名需要教师排名查看权限，且教师所在学院须在用户的权限范围内
        if (!teacher.getId().equals(userId)) {
            // Viewing another teacher needs the STATISTICS:VIEW_TEACHER_RANK permission, and that
            // teacher's college must be in the caller's scope. A teacher with a null college
            // passes the scope check.
            logger.debug("用户 {} 查看其他教师 {} 的得分", userId, teacherCode);
            if (!permissionMapper.hasPermission(userId, "STATISTICS:VIEW_TEACHER_RANK")) {
                throw new BusinessException("无权限查看其他教师的得分");
            }
            checkPermission(teacher.getCollegeId(), userId);
        }

        // 获取学期信息
        AcademicSemestersDAO semesterDAO = academicSemestersMapper.selectBySemesterName(semester);
        if (semesterDAO == null) {
            throw new BusinessException("学期不存在");
        }

        // 从 teacher_score_schedule 表读取数据
        List<TeacherScoreScheduleDAO> scoreList = teacherScoreScheduleMapper.selectByTeacherAndSemester(
                teacher.getId(), 
                semesterDAO.getId()
        );

        // 如果未找到记录，返回空列表
        if (scoreList == null || scoreList.isEmpty()) {
            // With no stored rows, the response is a success with an empty scores list.
            logger.info("教师 {} 在学期 {} 没有评教数据", teacherCode, semester);
            TeacherScoreVO emptyResult = TeacherScoreVO.builder()
                    .scores(new ArrayList<>())
                    .build();
            return ApiResponseVO.success(emptyResult);
        }

        // 转换 DAO 为 VO
        List<TeacherScoreVO.WeekScore> weekScores = scoreList.stream()
                .map(score -> TeacherScoreVO.WeekScore.builder()
                        .studentAverage(score.getStudentAverage() != null ? score.getStudentAverage() : BigDecimal.ZERO)
                        .teacherAverage(score.getTeacherAverage() != null ? score.getTeacherAverage() : BigDecimal.ZERO)
                        .leaderAverage(score.getLeaderAverage() != null ? score.getLeaderAverage() : BigDecimal.ZERO)
                        .supervisorAverage(score.getSupervisorAverage() != null ? score.getSupervisorAverage() : BigDecimal.ZERO)
                        .courseAverage(score.getCourseAverage() != null ? score.getCourseAverage() : BigDecimal.ZERO)
                        .rankInCollege(score.getRankInCollege() != null ? score.getRankInCollege().intValue() : 0)
                        .rankInUniv(score.getRankInUniv() != null ? score.getRankInUniv().intValue() : 0)
                        .weekNum(score.getWeekNum() != null ? score.getWeekNum().intValue() : 0)
                        .build())
                .collect(Collectors.toList());

        // Null fields in stored rows were turned into 0 above, so a week without a rank shows rank
        // 0. The weeks keep the mapper's row order.
        TeacherScoreVO scoreVO = TeacherScoreVO.builder()
                .scores(weekScores)
                .build();

        return ApiResponseVO.success(scoreVO);
    }
    
    /**
     * 获取未完成评教的人员名单
     * 功能：查询指定学期内未完成（或已完成）评教的用户名单
     */
    @Override
    public ApiResponseVO<UnfinishedEvaluationResponseVO> getUnfinishedEvaluationUsers(Long collegeId, Long departmentId, 
            String semester, Integer currentPage, Integer pageSize, String parentRoleKey, String username, String fullName, String status) {
        // 学期为空，报错
        if (semester == null || semester.trim().isEmpty()) {
            throw new IllegalRequestParameterException("学期参数不能为空");
        }
        
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new BusinessException("用户未登录");
        }
        
        logger.info("获取未完成评教人员名单: collegeId={}, departmentId={}, semester={}, currentPage={}, pageSize={}, status={}", 
            collegeId, departmentId, semester, currentPage, pageSize, status);
        
        // 权限检查：验证用户是否有权限访问该学院的报表
        checkPermission(collegeId, userId);
        
        // 获取学期信息
        AcademicSemestersDAO semesterInfo = academicSemestersMapper.selectBySemesterName(semester);
        // Only the semester id is used after this point; an unknown semester name is an error.
        if (semesterInfo == null) {
            throw new BusinessException("找不到指定学期的信息");
        }
        
        // 设置默认值
        if (currentPage == null || currentPage < 1) {
            // Pages start at 1, so a null page number or one below 1 becomes page 1.
            currentPage = 1;
        }
        if (pageSize == null || pageSize < 1) {
            // A null page size or one below 1 becomes 10. Example: page 3 with size 10 starts at
            // offset 20.
            pageSize = 10;
        }
        
        // 计算分页偏移量
        int offset = (currentPage - 1) * pageSize;
        
        // 获取用户的访问范围
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(userId);
        
        // Filtering and paging happen in memory on the full list built below, not in the database.
        try {
            // 查询所有符合条件的用户及其评教状态
            List<UnfinishedUserInfo> allUnfinishedUsers = 
                getAllUnfinishedUsersList(collegeId, departmentId, 
                    semesterInfo.getId(), parentRoleKey, username, fullName, accessibleCollegeIds, userId);
            
            // 根据状态参数过滤：UNFINISH-未完成（默认），FINISH-已完成
            if (status != null && !"UNFINISH".equals(status)) {
                // Status handling: null or UNFINISH keeps users with fewer completions than tasks,
                // FINISH keeps everyone else, and any other value applies no filter.
                if ("FINISH".equals(status)) {
                    // 只返回已完成的用户
                    allUnfinishedUsers = allUnfinishedUsers.stream()
                        .filter(user -> {
                            Integer evaluationNum = user.getEvaluationNum();
                            Integer userEvaluationTasks = user.getUserEvaluationTasks();
                            // Nulls count as 0, so a user with 0 tasks and 0 completions counts as
                            // finished, because 0 >= 0.
                            if (evaluationNum == null) evaluationNum = 0;
                            if (userEvaluationTasks == null) userEvaluationTasks = 0;
                            // 已完成：evaluationNum >= userEvaluationTasks
                            return evaluationNum >= userEvaluationTasks;
                        })
                        .collect(Collectors.toList());
                }
            } else {
                // 默认返回未完成的用户
                allUnfinishedUsers = allUnfinishedUsers.stream()
                    .filter(user -> {
                        // Unfinished means strictly fewer completions than tasks: 3 of 5 is
                        // unfinished, and 5 of 5 is not.
                        Integer evaluationNum = user.getEvaluationNum();
                        Integer userEvaluationTasks = user.getUserEvaluationTasks();
                        if (evaluationNum == null) evaluationNum = 0;
                        if (userEvaluationTasks == null) userEvaluationTasks = 0;
                        // 未完成：evaluationNum < userEvaluationTasks
                        return evaluationNum < userEvaluationTasks;
                    })
                    .collect(Collectors.toList());
            }
            
            // 实现分页
            int total = allUnfinishedUsers.size();
            
            // An offset past the end gives an empty page. Example: with 25 users, page 3 and size
            // 10, the indices run from 20 to 25, giving five users.
            int startIndex = Math.min(offset, allUnfinishedUsers.size());
            int endIndex = Math.min(startIndex + pageSize, allUnfinishedUsers.size());
            
            // subList is a view of the filtered list, and it is copied at once into new response
            // objects.
            List<UnfinishedUserInfo> pagedUsers = startIndex < endIndex ? 
                allUnfinishedUsers.subList(startIndex, endIndex) : new ArrayList<>();
            
            // 转换为UserInfo列表
            List<UnfinishedEvaluationResponseVO.UserInfo> userInfoList = pagedUsers.stream()
                .map(user -> {
                    UnfinishedEvaluationResponseVO.UserInfo userInfo = UnfinishedEvaluationResponseVO.UserInfo.builder()
                        .username(user.getUsername())
                        .fullName(user.getFullName())
                        .collegeName(user.getCollegeName())
                        .departmentName(user.getDepartmentName())
                        .userEvaluationTasks(user.getUserEvaluationTasks())
                        .evaluationNum(user.getEvaluationNum())
                        .parentRoleKey(user.getParentRoleKey())
                        .build();
                    
                    return userInfo;
                })
                .collect(Collectors.toList());
            
            // 构建响应对象
            UnfinishedEvaluationResponseVO result = UnfinishedEvaluationResponseVO.builder()
                .total(total)
                .currentPage(currentPage)
                .pageSize(pageSize)
                .content(userInfoList)
                .build();
            
            // total is the filtered count before paging, so clients can work out the number of
            // pages.
            return ApiResponseVO.success(result);
            
        } catch (Exception e) {
            // Any failure, including a BusinessException from building the list, is wrapped again
            // with its message.
            logger.error("获取未完成评教人员名单失败", e);
            throw new BusinessException("查询失败: " + e.getMessage());
        }
    }
    
    /**
     * 查询所有符合条件的用户及其评教状态
     * 使用批量查询获取角色详情、选课数量、已完成数量以及学院、专业、角色信息，避免逐个用户查询
     */
    private List<UnfinishedUserInfo> getAllUnfinishedUsersList(Long collegeId, Long departmentId,
                                                             Long semesterId, String parentRoleKey, String username,
                                                             String fullName, List<Long> accessibleCollegeIds,
                                                             Long userId) {
        List<UnfinishedUserInfo> result = new ArrayList<>();
        
        // Loads the caller's full scope rows, which hold college and department ids, for the check
        // on each user later.
        try {
            // 获取当前用户的权限范围（用于过滤有权限的用户）
            List<UserRoleScopeDAO> userScopes = userRoleScopeMapper.selectByUserId(userId);
            
            // 构建允许查询的角色列表：指定父角色及其直接子角色
            List<String> roleKeys = null;
            // A parentRoleKey limits the query to that role and its direct children; grandchildren
            // are not added. An empty or unknown key leaves roleKeys null.
            if (parentRoleKey != null && !parentRoleKey.isEmpty()) {
                RoleDAO parentRole = roleMapper.selectByRoleKey(parentRoleKey);
                if (parentRole != null) {
                    roleKeys = new ArrayList<>();
                    roleKeys.add(parentRoleKey); // 添加父角色本身
                    
                    // 查询直接子角色key
                    List<RoleDAO> childRoles = roleMapper.selectByParentId(parentRole.getId());
                    if (childRoles != null) {
                        for (RoleDAO child : childRoles) {
                            roleKeys.add(child.getRoleKey());
                        }
                    }
                }
            }
            
            // 一次性从数据库批量查询符合条件的用户
            List<UserDAO> users;
            
            // 根据用户权限构建查询条件
            if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()) {
                // 有权限限制的查询，传入可访问的学院ID列表
                users = userMapper.selectUserListWithRolesByScope(
                    username,
                    fullName,
                    true,
                    null,
                    roleKeys,
                    collegeId != null ? collegeId.intValue() : null,
                    departmentId != null ? departmentId.intValue() : null,
                    null,
                    null,
                    null,
                    accessibleCollegeIds,
                    null,
                    0,         // offset：不在数据库层面分页
                    Integer.MAX_VALUE // limit：不在数据库层面分页
                );
            } else {
                // 无权限限制的查询，collegeId和departmentId直接作为查询条件
                users = userMapper.selectUserListWithRoles(
                    username,
                    fullName,
                    true,
                    null,
                    roleKeys,
                    collegeId != null ? collegeId.intValue() : null,
                    departmentId != null ? departmentId.intValue() : null,
                    null,
                    null,
                    null,
                    0,         // offset：不在数据库层面分页
                    Integer.MAX_VALUE // limit：不在数据库层面分页
                );
            }
            
            // Both queries ask for every matching row at once, with offset 0 and limit
            // Integer.MAX_VALUE, and a scoped caller's query also gets the accessible college ids.
            // With no matching users, an empty list is returned.
            if (users == null || users.isEmpty()) {
                return result;
            }
            
            // 在业务层过滤禁用账号：只处理启用状态的用户（status=1）
            int queriedUserCount = users.size();
            // Only users with status 1 are kept, and null entries are dropped too.
            users = users.stream()
                .filter(user -> user != null && Integer.valueOf(1).equals(user.getStatus()))
                .collect(Collectors.toList());
            if (queriedUserCount != users.size()) {
                logger.info("未完成评教用户列表已过滤禁用账号: 过滤前={}, 过滤后={}", queriedUserCount, users.size());
            }
            
            if (users.isEmpty()) {
                return result;
            }
            
            // 提取用户ID列表，用于批量查询
            List<Long> userIds = users.stream()
                .map(UserDAO::getId)
                .collect(Collectors.toList());
            
            // 一次性批量获取所有用户的角色详情（角色名称和任务数量）
            Map<Long, List<RoleDAO>> userRoleDetailsMap = toUserRoleDetailsMap(userRoleMapper.selectRoleDetailsByUserIds(userIds));
            
            // 一次性批量获取所有用户的选课数量（用于学生的评教任务数）
            Map<Long, Integer> studentCourseCountMap = toGroupedCountMap(
                courseStudentEnrollmentMapper.countByStudentUserIds(userIds),
                "studentUserId",
                "courseCount"
            );
            
            // 一次性批量获取所有用户在该学期的已完成评教数量
            Map<Long, Integer> completedCountMap = toGroupedCountMap(
                evaluationRecordSchoolMapper.countFinishedByEvaluatorIdsAndSemesterWithRoleMatch(
                    userIds, semesterId
                ),
                "evaluatorId",
                "completedNum"
            );
            
            // 一次性预加载所有学院和专业信息，避免重复查询
            Map<Long, String> collegeNameMap = collegeMapper.selectAll().stream()
                .collect(Collectors.toMap(
                    CollegeDAO::getId,
                    CollegeDAO::getCollegeName,
                    (a, b) -> a
                ));
            
            // The batch lookups above turn rows into maps keyed by user id. College and department
            // names are loaded once, and when ids repeat the first name wins. After this, each
            // user needs no further queries apart from the template-role walk.
            Map<Long, String> departmentNameMap = departmentMapper.selectAll().stream()
                .collect(Collectors.toMap(
                    DepartmentDAO::getId,
                    DepartmentDAO::getDepartmentName,
                    (a, b) -> a
                ));
            
            // 一次性预加载所有角色信息，用于沿父链判断ADMIN/ENTERPRISE模板角色
            Map<Long, RoleDAO> idRoleMap = roleMapper.selectAll().stream()
                .collect(Collectors.toMap(RoleDAO::getId, role -> role));
            
            // 遍历用户计算评教状态（此时已经过滤禁用用户）
            for (UserDAO user : users) {
                // Users the caller may not see, users without roles and users left out by the task
                // rule come back as null and are skipped.
                UnfinishedUserInfo unfinishedUser = calculateUserEvaluationStatus(
                    user, semesterId, userScopes,
                    userRoleDetailsMap, studentCourseCountMap, completedCountMap,
                    collegeNameMap, departmentNameMap, idRoleMap
                );
                
                if (unfinishedUser != null) {
                    result.add(unfinishedUser);
                }
            }
            
        } catch (Exception e) {
            // Any error is rethrown as a BusinessException, which the public method wraps again.
            logger.error("查询所有未完成评教人员列表失败", e);
            throw new BusinessException("查询未完成评教人员列表失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 计算用户评教状态并返回UnfinishedUserInfo对象（无权限、无角色或不纳入统计时返回null）
     * 包含username, full_name, college_name, department_name, 
     * user_evaluation_tasks, evaluation_num, parent_role_key字段
     */
    private UnfinishedUserInfo calculateUserEvaluationStatus(
            UserDAO user, Long semesterId, List<UserRoleScopeDAO> userScopes,
            Map<Long, List<RoleDAO>> userRoleDetailsMap, Map<Long, Integer> studentCourseCountMap,
            Map<Long, Integer> completedCountMap, Map<Long, String> collegeNameMap,
            Map<Long, String> departmentNameMap, Map<Long, RoleDAO> idRoleMap) {
        
        try {
            // 权限检查：验证当前用户是否有权限查看该用户
            // 如果 userScopes 为空或 null，表示有全校权限，不需要权限检查
            if (userScopes != null && !userScopes.isEmpty()) {
                // A null or empty scope list means the caller may see every user.
                boolean hasPermission = false;
                
                for (UserRoleScopeDAO scope : userScopes) {
                    // A scope row with a null college id gives school-wide sight and ends the
                    // search.
                    if (scope.getCollegeId() == null) {
                        // 全校权限
                        hasPermission = true;
                        break;
                    }
                    
                    if (user.getCollegeId() != null && user.getCollegeId().equals(scope.getCollegeId())) {
                        // A matching college with a null department id covers every department in
                        // that college.
                        if (scope.getDepartmentId() == null) {
                            // 学院权限，可访问该学院所有专业
                            hasPermission = true;
                            break;
                        }
                        
                        // Otherwise the user's department must equal the department in the scope
                        // row.
                        if (user.getDepartmentId() != null && user.getDepartmentId().equals(scope.getDepartmentId())) {
                            // 专业权限，可访问该专业
                            hasPermission = true;
                            break;
                        }
                    }
                }
                
                // 如果没有权限，跳过该用户
                if (!hasPermission) {
                    // With no matching scope row, the user is left out.
                    return null;
                }
            }
            
            // 从批量查询结果中获取用户的角色详情（包含角色名称和任务数量）
            List<RoleDAO> userRoleDetails = userRoleDetailsMap.getOrDefault(user.getId(), Collections.emptyList());
            
            if (userRoleDetails.isEmpty()) {
                return null; // 没有角色，无需评教
            }
            
            // 计算用户的parent_role_key
            String parentRoleKey = calculateParentRoleKey(user.getId(), userRoleDetails);
            if (parentRoleKey == null) {
                return null; // 该用户无纳入统计的角色
            }
            
            // Task count: students use their number of enrolled courses, and everyone else uses
            // the largest evaluationTasks among their roles. Roles with 5 and 8 tasks give 8, not
            // 13.
            int totalTasks = 0;
            
            // 检查用户是否有STUDENT角色
            boolean hasStudentRole = userRoleDetails.stream()
                .anyMatch(role -> "STUDENT".equals(role.getRoleKey()));
            
            // 从批量查询结果中获取学生选课数量
            if (hasStudentRole) {
                // STUDENT用户的user_evaluation_tasks通过选课表count得出
                totalTasks = studentCourseCountMap.getOrDefault(user.getId(), 0);
            } else {
                // 取所有角色evaluation_tasks的最大值
                for (RoleDAO role : userRoleDetails) {
                    if (role != null && role.getEvaluationTasks() != null) {
                        totalTasks = Math.max(totalTasks, role.getEvaluationTasks());
                    }
                }
                
            }
            
            // 特殊处理：只有ENTERPRISE/ADMIN类型模板角色的用户，totalTasks为0时仍然纳入
            boolean isOnlyAdminOrEnterprise = isUserOnlyAdminOrEnterpriseByRoleDetails(userRoleDetails, idRoleMap);
            // A user with no tasks is kept only if every one of their roles is under ADMIN or
            // ENTERPRISE.
            if (totalTasks == 0 && !isOnlyAdminOrEnterprise) {
                return null;  // 有非ENTERPRISE/ADMIN角色，且无评教任务，才跳过
            }
            
            // 从批量查询结果中获取已完成评教数量
            int evaluationNum = completedCountMap.getOrDefault(user.getId(), 0);
            
            // 从预加载的Map中获取学院和专业信息
            String collegeName = null;
            // Names come from the preloaded maps; an unknown id gives a null name.
            if (user.getCollegeId() != null) {
                collegeName = collegeNameMap.get(user.getCollegeId());
            }
            
            String departmentName = null;
            if (user.getDepartmentId() != null) {
                departmentName = departmentNameMap.get(user.getDepartmentId());
            }
            
            // 构建并返回UnfinishedUserInfo对象
            UnfinishedUserInfo unfinishedUser = new UnfinishedUserInfo();
            unfinishedUser.setUsername(user.getUsername());
            unfinishedUser.setFullName(user.getFullName());
            unfinishedUser.setCollegeName(collegeName);
            unfinishedUser.setDepartmentName(departmentName);
            unfinishedUser.setUserEvaluationTasks(totalTasks);
            unfinishedUser.setEvaluationNum(evaluationNum);
            unfinishedUser.setParentRoleKey(parentRoleKey);
            
            return unfinishedUser;
            
        } catch (Exception e) {
            // An error on one user drops only that user.
            logger.error("计算用户评教状态失败: userId={}", user.getId(), e);
            return null;
        }
    }

    /**
     * Turns raw role-detail rows into small RoleDAO objects grouped by user id. Rows without a
     * numeric userId or without a roleKey are skipped. roleId, parentId and evaluationTasks are
     * set only when they are numeric and are otherwise left null.
     */
    private Map<Long, List<RoleDAO>> toUserRoleDetailsMap(List<Map<String, Object>> rows) {
        Map<Long, List<RoleDAO>> roleDetailsMap = new HashMap<>();
        if (rows == null || rows.isEmpty()) {
            return roleDetailsMap;
        }

        for (Map<String, Object> row : rows) {
            if (row == null) {
                continue;
            }
            Object userIdObj = row.get("userId");
            Object roleKeyObj = row.get("roleKey");
            if (!(userIdObj instanceof Number) || roleKeyObj == null) {
                continue;
            }

            RoleDAO role = new RoleDAO();
            Object roleIdObj = row.get("roleId");
            Object parentIdObj = row.get("parentId");
            Object evaluationTasksObj = row.get("evaluationTasks");
            if (roleIdObj instanceof Number) {
                role.setId(((Number) roleIdObj).longValue());
            }
            if (parentIdObj instanceof Number) {
                role.setParentId(((Number) parentIdObj).longValue());
            }
            if (evaluationTasksObj instanceof Number) {
                role.setEvaluationTasks(((Number) evaluationTasksObj).intValue());
            }
            // roleKey is turned into a string, so a value that is not a String is kept in its
            // toString form.
            role.setRoleKey(String.valueOf(roleKeyObj));

            Long userKey = ((Number) userIdObj).longValue();
            // A user with several roles gets one list entry per row, in row order.
            roleDetailsMap.computeIfAbsent(userKey, key -> new ArrayList<>()).add(role);
        }
        return roleDetailsMap;
    }

    /**
     * Maps one numeric key column to one numeric count column, using the column names given. Rows
     * with a key or count that is not a number are ignored.
     */
    private Map<Long, Integer> toGroupedCountMap(List<Map<String, Object>> rows, String keyName, String countKey) {
        Map<Long, Integer> countMap = new HashMap<>();
        if (rows == null || rows.isEmpty()) {
            return countMap;
        }

        for (Map<String, Object> row : rows) {
            if (row == null) {
                continue;
            }
            Object keyObj = row.get(keyName);
            Object countObj = row.get(countKey);
            if (keyObj instanceof Number && countObj instanceof Number) {
                // When a key repeats, the last row's count is kept. Counts are narrowed with
                // intValue.
                countMap.put(((Number) keyObj).longValue(), ((Number) countObj).intValue());
            }
        }
        return countMap;
    }

    
    /**
     * 检查用户是否只有ADMIN/ENTERPRISE类型模板角色
     * 用于处理特殊规则：这类用户如果无评教任务也应该被纳入列表
     */
    private boolean isUserOnlyAdminOrEnterpriseByRoleDetails(List<RoleDAO> roleDetails, Map<Long, RoleDAO> idRoleMap) {
        // An empty role list gives false, so such a user is never kept by this rule.
        if (roleDetails == null || roleDetails.isEmpty()) {
            return false;
        }

        for (RoleDAO role : roleDetails) {
            // Roles with a null key are ignored, so a user whose roles all lack keys gives true.
            if (role == null || role.getRoleKey() == null) {
                continue;
            }
            // 检查角色是否属于ADMIN或ENTERPRISE模板角色
            if (!isAdminTemplateRole(role, idRoleMap) && !isEnterpriseTemplateRole(role, idRoleMap)) {
                return false;  // 有非ADMIN/ENTERPRISE角色
            }
        }
        return true;
    }
    
    /**
     * 检查角色是否属于ADMIN模板角色
     * 规则：角色本身或其任一祖先角色为ADMIN时返回true
     */
    private boolean isAdminTemplateRole(RoleDAO role, Map<Long, RoleDAO> idRoleMap) {
        // True when the role key is ADMIN, or when any ancestor found through idRoleMap is ADMIN.
        try {
            // 如果角色本身是ADMIN，直接返回true
            if ("ADMIN".equals(role.getRoleKey())) {
                return true;
            }
            
            if (role == null) {
                return false;
            }
            
            // 检查父链路，只要有任何一个父角色是ADMIN，就返回true
            if (role.getParentId() == null) {
                return false;
            }
            
            // Ancestors are walked through the preloaded map, without database calls.
            return isAdminTemplateRoleByParentId(role.getParentId(), idRoleMap);
        } catch (Exception e) {
            logger.error("检查ADMIN模板角色失败", e);
            return false;
        }
    }
    
    /**
     * 通过父角色ID检查是否属于ADMIN模板角色（使用预加载的roleMap，避免DB查询）
     */
    private boolean isAdminTemplateRoleByParentId(Long parentId, Map<Long, RoleDAO> idRoleMap) {
        if (parentId == null) {
            return false;
        }
        
        try {
            // A parent id that is not in the map ends the walk with false.
            RoleDAO parentRole = idRoleMap.get(parentId);
            if (parentRole == null) {
                return false;
            }
            
            String parentRoleKey = parentRole.getRoleKey();
            
            // 如果父角色是ADMIN，直接返回true
            if ("ADMIN".equals(parentRoleKey)) {
                return true;
            }
            
            // 继续向上检查父角色
            if (parentRole.getParentId() == null) {
                return false;
            }
            
            // Each call moves one level up, until it finds ADMIN, a root role or a missing id.
            return isAdminTemplateRoleByParentId(parentRole.getParentId(), idRoleMap);
        } catch (Exception e) {
            logger.error("通过父角色ID检查ADMIN模板角色失败", e);
            return false;
        }
    }
    
    /**
     * 检查角色是否属于ENTERPRISE模板角色
     * 规则：角色本身或其任一祖先角色为ENTERPRISE时返回true
     */
    private boolean isEnterpriseTemplateRole(RoleDAO role, Map<Long, RoleDAO> idRoleMap) {
        // Same walk as the ADMIN check, looking for ENTERPRISE instead.
        try {
            // 如果角色本身是ENTERPRISE，直接返回true
            if ("ENTERPRISE".equals(role.getRoleKey())) {
                return true;
            }
            
            if (role == null) {
                return false;
            }
            
            // 检查父链路，只要有任何一个父角色是ENTERPRISE，就返回true
            if (role.getParentId() == null) {
                return false;
            }
            
            return isEnterpriseTemplateRoleByParentId(role.getParentId(), idRoleMap);
        } catch (Exception e) {
            logger.error("检查ENTERPRISE模板角色失败", e);
            return false;
        }
    }
    
    /**
     * 通过父角色ID检查是否属于ENTERPRISE模板角色（使用预加载的roleMap，避免DB查询）
     */
    private boolean isEnterpriseTemplateRoleByParentId(Long parentId, Map<Long, RoleDAO> idRoleMap) {
        if (parentId == null) {
            return false;
        }
        
        try {
            // Same ending rules as the ADMIN walk: a missing parent or a root role gives false.
            RoleDAO parentRole = idRoleMap.get(parentId);
            if (parentRole == null) {
                return false;
            }
            
            String parentRoleKey = parentRole.getRoleKey();
            
            // 如果父角色是ENTERPRISE，直接返回true
            if ("ENTERPRISE".equals(parentRoleKey)) {
                return true;
            }
            
            // 继续向上检查父角色
            if (parentRole.getParentId() == null) {
                return false;
            }
            
            return isEnterpriseTemplateRoleByParentId(parentRole.getParentId(), idRoleMap);
        } catch (Exception e) {
            logger.error("通过父角色ID检查ENTERPRISE模板角色失败", e);
            return false;
        }
    }
    
    /**
     * 递归查找模板角色（第一层角色，parent_id为null）
     */
    private String findTemplateRoleRecursively(Long roleId) {
        // Walks up from roleId with one database lookup per level. It returns the key of the first
        // role whose parent id is null. A missing role or an error gives null.
        try {
            if (roleId == null) {
                return null;
            }
            RoleDAO role = roleMapper.selectById(roleId);
            if (role == null) {
                return null;
            }
            // 如果当前角色的parent_id为null，它就是模板角色
            if (role.getParentId() == null) {
                return role.getRoleKey();
            }
            // 继续向上查找
            return findTemplateRoleRecursively(role.getParentId());
        } catch (Exception e) {
            logger.error("递归查找模板角色失败: roleId={}", roleId, e);
            return null;
        }
    }
    
    /**
     * 计算用户的parent_role_key
     * 规则：
     * - 拥有STUDENT角色时返回STUDENT
     * - 将用户的各角色映射到其模板角色（第一层角色）
     * - 模板角色只有ADMIN/ENTERPRISE时返回null
     * - 否则按LEADER > SUPERVISOR > TEACHER优先级返回，都不匹配时返回其他任一模板角色
     */
    private String calculateParentRoleKey(Long userId, List<RoleDAO> userRoleDetails) {
        try {
            
            // 检查是否有STUDENT角色
            boolean hasStudentRole = userRoleDetails.stream()
                .anyMatch(role -> "STUDENT".equals(role.getRoleKey()));
            // Only the exact key STUDENT counts here, and it wins over every other role.
            if (hasStudentRole) {
                return "STUDENT";
            }
            
            // 用户角色与模板角色的map
            HashMap<String, RoleDAO> rolesByKey;
            HashMap<String, String> templateRoleKeys;
         
            // 按role_key去重后的用户角色
            rolesByKey = new HashMap<>();
            // Roles are de-duplicated by key, and the last row for a key wins.
            for (RoleDAO role : userRoleDetails) {
                rolesByKey.put(role.getRoleKey(), role);
            }
            // 各角色对应的模板角色key
            templateRoleKeys = new HashMap<>();
            for (RoleDAO role : rolesByKey.values()) {
                // A root role maps to itself; a child role is mapped to its root by walking up
                // from its parent.
                if (role.getParentId() == null) {
                    // 第一层角色本身
                    templateRoleKeys.put(role.getRoleKey(), role.getRoleKey());
                } else {
                    // 递归查找模板角色（第一层角色）
                    String templateRoleKey = findTemplateRoleRecursively(role.getParentId());
                    // A role whose chain cannot be resolved adds no template key.
                    if (templateRoleKey != null) {
                        templateRoleKeys.put(templateRoleKey, templateRoleKey);
                    }
                }
            }
            
            // 获取所有模板角色的key
            Set<String> allTemplateRoles = templateRoleKeys.keySet();
            
            // 检查是否只有ADMIN或ENTERPRISE
            boolean onlyAdminOrEnterprise = true;
            // Checks whether every template key is ADMIN or ENTERPRISE.
            for (String templateRoleKey : allTemplateRoles) {
                if (!"ADMIN".equals(templateRoleKey) && 
                    !"ENTERPRISE".equals(templateRoleKey)) {
                    onlyAdminOrEnterprise = false;
                    break;
                }
            }
            // 非空且只有ADMIN，ENTERPRISE，直接返回null
            if (onlyAdminOrEnterprise && !allTemplateRoles.isEmpty()) {
                // Users whose roles all lead to ADMIN or ENTERPRISE get null and are left out of
                // the list.
                return null;
            }
            
            // 过滤掉ADMIN和ENTERPRISE，只计算其他角色
            Set<String> filteredTemplateRoles = new HashSet<>();
            for (String templateRoleKey : allTemplateRoles) {
                if (!"ADMIN".equals(templateRoleKey) && 
                    !"ENTERPRISE".equals(templateRoleKey)) {
                    filteredTemplateRoles.add(templateRoleKey);
                }
            }
            
            // 按优先级：LEADER > SUPERVISOR > TEACHER
            if (filteredTemplateRoles.contains("LEADER")) {
                // Priority example: a user with TEACHER and SUPERVISOR templates reports
                // SUPERVISOR.
                return "LEADER";
            }
            if (filteredTemplateRoles.contains("SUPERVISOR")) {
                return "SUPERVISOR";
            }
            // Beyond these three keys, which remaining template key is returned depends on HashSet
            // order.
            if (filteredTemplateRoles.contains("TEACHER")) {
                return "TEACHER";
            }
            
            // 如果都不匹配，返回第一个非ADMIN/ENTERPRISE角色
            return filteredTemplateRoles.iterator().next();
            
        } catch (Exception e) {
            // An error gives null, which leaves the user out.
            logger.error("计算用户parent_role_key失败: userId={}", userId, e);
            return null;
        }
    }
    
    /**
     * 检查用户是否有评教任务
     */
    private boolean checkUserHasEvaluationTasks(Long userId) {
        try {
            // 获取用户的所有角色
            List<UserRoleDAO> userRoles = userRoleMapper.selectByUserId(userId);
            
            // 检查是否有角色的evaluation_tasks大于0
            for (UserRoleDAO userRole : userRoles) {
                RoleDAO role = roleMapper.selectById(userRole.getRoleId());
                if (role != null && role.getEvaluationTasks() != null && role.getEvaluationTasks() > 0) {
                    return true;
                }
            }
            
            return false;
        } catch (Exception e) {
            logger.error("检查用户是否有评教任务失败: userId={}", userId, e);
            return false;
        }
    }
    
    /**
     * 未完成评教用户信息（内部类）
     * 用于存储查询结果
     */
    private static class UnfinishedUserInfo {
        /**
         * Per-user row built by calculateUserEvaluationStatus. It is filtered by status and paged
         * before being copied into the response type.
         */
        private String username;
        private String fullName;
        private String collegeName;
        private String departmentName;
        /**
         * Required evaluations: the enrolled course count for students, or the largest role
         * evaluationTasks for everyone else.
         */
        private Integer userEvaluationTasks;
        /**
         * Completed evaluations in the semester, taken from the batched finished counts.
         */
        private Integer evaluationNum;
        /**
         * Template role key chosen by calculateParentRoleKey.
         */
        private String parentRoleKey;
        
        public String getUsername() {
            return username;
        }
        
        public void setUsername(String username) {
            this.username = username;
        }
        
        public String getFullName() {
            return fullName;
        }
        
        public void setFullName(String fullName) {
            this.fullName = fullName;
        }
        
        public String getCollegeName() {
            return collegeName;
        }
        
        public void setCollegeName(String collegeName) {
            this.collegeName = collegeName;
        }
        
        public String getDepartmentName() {
            return departmentName;
        }
        
        public void setDepartmentName(String departmentName) {
            this.departmentName = departmentName;
        }
        
        public Integer getUserEvaluationTasks() {
            return userEvaluationTasks;
        }
        
        public void setUserEvaluationTasks(Integer userEvaluationTasks) {
            this.userEvaluationTasks = userEvaluationTasks;
        }
        
        public Integer getEvaluationNum() {
            return evaluationNum;
        }
        
        public void setEvaluationNum(Integer evaluationNum) {
            this.evaluationNum = evaluationNum;
        }
        
        public String getParentRoleKey() {
            return parentRoleKey;
        }
        
        public void setParentRoleKey(String parentRoleKey) {
            this.parentRoleKey = parentRoleKey;
        }
    }
    
    /**
     * 一键提醒未完成评教人员
     * 功能：自动获取所有未完成评教人员名单，给每个人发送提醒消息
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> sendEvaluationReminder(Long collegeId, Long departmentId, 
            String parentRoleKey, String username, String fullName,
            Boolean quickSend, String title, String content, String senderName) {
        // 参数校验
        if (quickSend == null) {
            // quickSend chooses between configured texts and caller-supplied texts, so it must be
            // given.
            throw new IllegalRequestParameterException("quick_send参数不能为空");
        }
        
        
        Long senderId = JwtUtil.getCurrentUserId();
        if (senderId == null) {
            throw new BusinessException("用户未登录");
        }
        
        logger.info("发送评教提醒 - 学院ID: {}, 系ID: {}, 快速发送: {}, 发送者ID: {}", 
            collegeId, departmentId, quickSend, senderId);

        // 获取当前学期
        String currentSemester = commonService.getCurrentSemester();
        // Reminders always use the current semester; outside any semester, nothing is sent.
        if (currentSemester == null) {
            throw new BusinessException("当前不处于任何学期范围内，无法发送提醒");
        }
        logger.info("使用当前学期: {}", currentSemester);
        
        // 1. 调用查询未完成评教人员的API获取名单
        // parentRoleKey 参数：如果未指定，传null查询全部
        // collegeId 和 departmentId：如果未指定（null），传null查询全部
        // semester 使用当前学期
        // currentPage=1、pageSize=Integer.MAX_VALUE，查询全部名单，不分页
        ApiResponseVO<UnfinishedEvaluationResponseVO> unfinishedUsersResponse = 
            getUnfinishedEvaluationUsers(
                collegeId,  // 如果未指定，传null
                departmentId,  // 如果未指定，传null
                currentSemester,
                1,  // currentPage: 从第一页开始
                Integer.MAX_VALUE,  // pageSize: 不分页，查询全部
                parentRoleKey,  // 如果未指定，传null查询全部
                username,
                fullName,
                "UNFINISH"  // status: 只获取未完成的用户
            );
        
        // The list call repeats the sender's scope check and applies the UNFINISH filter. It uses
        // page 1 with a page size of Integer.MAX_VALUE, so every match arrives on one page.
        UnfinishedEvaluationResponseVO unfinishedUsers = unfinishedUsersResponse.getData();
        if (unfinishedUsers == null || unfinishedUsers.getContent() == null || 
            unfinishedUsers.getContent().isEmpty()) {
            logger.info("没有找到需要发送提醒的用户");
            // With no one to remind, the method returns code 0 and writes no message.
            return ApiResponseVO.<Void>builder()
                    .code(0)
                    .msg("success")
                    .data(null)
                    .build();
        }
        
        logger.info("找到未完成评教人员数量: {}", unfinishedUsers.getContent().size());
        
        // 2. 获取间隔的配置（从system_configs表读取，单位：秒）
        SystemConfigDAO intervalConfig = systemConfigMapper.selectByConfigKey("reminder.interval");
        // The default interval is 24 * 60 = 1440 seconds, and a configured value that does not
        // parse keeps it.
        int reminderIntervalSeconds = 24 * 60; // 默认值：1440秒
        
        if (intervalConfig != null) {
            try {
                reminderIntervalSeconds = Integer.parseInt(intervalConfig.getConfigValue());
            } catch (NumberFormatException e) {
                logger.warn("提醒间隔配置格式错误，使用默认值1440秒");
            }
        }
        
        // 3. 为每个用户检查是否在间隔内，并收集需要提醒的用户ID
        List<Long> validUserIds = new ArrayList<>();
        int skipCount = 0;
        
        // Each listed user is looked up again by username to get the id the link rows need.
        // Unknown usernames are skipped and are not counted as skips.
        for (UnfinishedEvaluationResponseVO.UserInfo user : unfinishedUsers.getContent()) {
            // 通过username查询userId
            UserDAO userDAO = userMapper.selectByUsername(user.getUsername());
            if (userDAO == null) {
                logger.warn("用户不存在: {}", user.getUsername());
                continue;
            }
            
            Long userId = userDAO.getId();
            
            // 检查该用户是否在间隔内已收到发送者发的评教提醒消息
            if (isWithinReminderInterval(userId, senderId, reminderIntervalSeconds)) {
                // A user this sender already reminded within the interval is counted as skipped.
                skipCount++;
                continue; // 如果在间隔内已发送，跳过该用户
            }
            
            validUserIds.add(userId);
        }
        
        // 如果所有用户都被跳过，不应该创建消息
        if (validUserIds.isEmpty() && skipCount > 0) {
            // When every user found was skipped, no message row is written and code 2 is returned.
            logger.info("所有用户都在提醒间隔内，不创建消息");
            return ApiResponseVO.<Void>builder()
                    .code(2)
                    .msg("所有用户都在提醒间隔内，消息未成功发出")
                    .data(null)
                    .build();
        }
        
        // 确定消息内容
        String finalTitle;
        String finalContent;
        String finalSenderName;
        
        // With quickSend true, the title, content and sender name come from config, with fixed
        // defaults for any missing key.
        if (quickSend) {
            // quickSend为true，从系统配置获取
            SystemConfigDAO titleConfig = systemConfigMapper.selectByConfigKey("reminder.title");
            SystemConfigDAO contentConfig = systemConfigMapper.selectByConfigKey("reminder.content");
            SystemConfigDAO senderNameConfig = systemConfigMapper.selectByConfigKey("reminder.sender_name");
            
            finalTitle = titleConfig != null ? titleConfig.getConfigValue() : "评教提醒";
            finalContent = contentConfig != null ? contentConfig.getConfigValue() : "请及时完成评教任务";
            finalSenderName = senderNameConfig != null ? senderNameConfig.getConfigValue() : "系统";
        } else {
            // quickSend为false，使用传入的参数
            finalTitle = title != null ? title : "评教提醒";
            // Caller texts get the same defaults when null; empty strings are kept as given.
            finalContent = content != null ? content : "请及时完成评教任务";
            finalSenderName = senderName != null ? senderName : "系统";
        }
        
        // 4. 创建消息记录
        MessageDAO message = new MessageDAO();
        message.setTitle(finalTitle);
        message.setContent(finalContent);
        // One message row is shared by all recipients, and each recipient gets a link row of its
        // own.
        message.setType("REMINDER");
        message.setSenderId(senderId);
        message.setSenderName(finalSenderName);
        message.setCreateTime(LocalDateTime.now());
        message.setUpdateTime(LocalDateTime.now());
        message.setIsDeleted(0);
        
        messageMapper.insert(message);
        // The id read back from the message after insert is what ties the per-user rows to it.
        Long messageId = message.getId();
        
        logger.info("创建提醒消息成功 - 消息ID: {}, 标题: {}", messageId, finalTitle);
        
        // 5. 为每个未完成评教的用户创建消息关联记录
        int successCount = 0;
        
        // These inserts run inside the method's transaction, so a runtime exception rolls back the
        // message and the links already written.
        for (Long userId : validUserIds) {
            // 创建用户消息关联记录
            UserMessageDAO userMessage = new UserMessageDAO();
            userMessage.setUserId(userId);
            userMessage.setMessageId(messageId);
            userMessage.setIsRead(0);
            userMessage.setIsDeleted(0);
            
            userMessageMapper.insert(userMessage);
            successCount++;
        }
        
         logger.info("发送评教提醒完成 - 成功: {}, 跳过: {}", successCount, skipCount);
        
        // 根据发送结果返回不同的code：
        // code=2：全部拦截（所有用户都在提醒间隔内，消息未成功发出）
        // code=1：部分拦截（部分用户在间隔内，部分用户收到消息）
        // code=0：全部未拦截（所有用户都成功接收消息）
        int code;
        String msg;
        // Result codes: 2 when everyone was skipped, 1 when some were sent and some skipped, 0
        // otherwise. Example: 8 sent and 2 skipped gives code 1.
        if (successCount == 0 && skipCount > 0) {
            // 全部拦截
            code = 2;
            msg = "所有用户都在提醒间隔内，消息未成功发出";
        } else if (successCount > 0 && skipCount > 0) {
            // 部分拦截
            code = 1;
            msg = "部分用户被重复提醒";
        } else {
            // 全部未拦截
            code = 0;
            msg = "success";
        }
        
        return ApiResponseVO.<Void>builder()
                .code(code)
                .msg(msg)
                .data(null)
                .build();
    }
    
    /**
     * 检查用户是否在提醒间隔内已收到发送者发的评教提醒消息
     * @param userId 用户ID
     * @param senderId 发送者ID
     * @param intervalSeconds 间隔时间（秒）
     * @return true-在间隔内已发送，false-不在间隔内或未发送过
     */
    private boolean isWithinReminderInterval(Long userId, Long senderId, int intervalSeconds) {
        try {
            // 查询用户最近收到的、发送者为指定用户的评教提醒消息时间
            LocalDateTime latestReminderTime = userMessageMapper.selectLatestReminderTime(userId, senderId);
            
            // With no earlier reminder from this sender, the user can be reminded.
            if (latestReminderTime == null) {
                // 从未收到过该发送者的提醒，可以发送
                return false;
            }
            
            // 计算时间差（秒）
            LocalDateTime now = LocalDateTime.now();
            // Counts whole seconds since the latest reminder. With an interval of 1440, a reminder
            // 1000 seconds ago blocks a new one, and one 1500 seconds ago does not.
            long secondsBetween = java.time.temporal.ChronoUnit.SECONDS.between(latestReminderTime, now);
            
            // 如果时间差小于间隔配置，说明在间隔内，不发送
            return secondsBetween < intervalSeconds;
            
        } catch (Exception e) {
            // Errors do not block sending; the user is treated as outside the interval.
            logger.error("检查提醒间隔失败 - userId: {}, senderId: {}", userId, senderId, e);
            // 出错时不阻止发送
            return false;
        }
    }
    
    /**
     * 计算学生评教参与度排名
     * 参与度 = 已完成评教数 / 评教目标数 * 100（上限100），保留两位小数
     */
    private List<CollegeRankVO.StudentParticipationRank> calculateStudentParticipation(String semester) {
        // Errors at any step are logged, and whatever was built so far is returned, possibly
        // nothing.
        List<CollegeRankVO.StudentParticipationRank> result = new ArrayList<>();
        
        try {
            AcademicSemestersDAO semesterDAO = academicSemestersMapper.selectBySemesterName(semester);
            if (semesterDAO == null) {
                logger.warn("学期不存在: {}", semester);
                return result;
            }
            
            Long semesterId = semesterDAO.getId();
            
            // 获取所有学院
            List<CollegeDAO> allColleges = collegeMapper.selectAll();
            
            // 获取STUDENT角色及其子角色
            RoleDAO studentTemplateRole = roleMapper.selectByRoleKey("STUDENT");
            // The STUDENT role must exist. Its own key and every descendant key are then gathered
            // for both queries.
            if (studentTemplateRole == null) {
                logger.warn("STUDENT角色不存在");
                return result;
            }
            
            // 递归获取STUDENT角色及其所有子角色的role_key
            List<String> studentRoleKeys = getRoleKeysWithChildren("STUDENT");

            // Target and completed counts come back per college from two grouped queries, keyed by
            // the collegeId column.
            Map<Long, Integer> targetByCollege = toCollegeCountMap(
                courseStudentEnrollmentMapper.countStudentParticipationTargetByCollege(semesterId, studentRoleKeys),
                "targetNum"
            );
            Map<Long, Integer> completedByCollege = toCollegeCountMap(
                evaluationRecordSchoolMapper.countFinishedParticipationByCollege(semesterId, studentRoleKeys, studentRoleKeys, null),
                "completedNum"
            );

            // Every college gets an entry, and a missing count is 0.
            for (CollegeDAO college : allColleges) {
                Long collegeId = college.getId();

                int totalTarget = targetByCollege.getOrDefault(collegeId, 0);
                int completedNum = completedByCollege.getOrDefault(collegeId, 0);

                // 如果目标数为0，比率设置为0
                BigDecimal ratio;
                // A target of 0 gives a ratio of 0 instead of dividing by zero.
                if (totalTarget == 0) {
                    ratio = BigDecimal.ZERO;
                } else {
                    // The ratio is completed over target to four decimals, times 100, then rounded
                    // to two decimals. Example: 45 of 60 gives 0.7500, then 75.00.
                    ratio = BigDecimal.valueOf(completedNum)
                            .divide(BigDecimal.valueOf(totalTarget), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100))
                            .setScale(2, RoundingMode.HALF_UP);
                    
                    // 比率上限为100
                    if (ratio.compareTo(BigDecimal.valueOf(100)) > 0) {
                        // The ratio is capped at 100: 70 of 60 would be 116.67 and is shown as
                        // 100.00.
                        ratio = BigDecimal.valueOf(100).setScale(2, RoundingMode.HALF_UP);
                    }
                }
                
                result.add(CollegeRankVO.StudentParticipationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .studentParticipationNum(completedNum)
                        .studentParticipationTarget(totalTarget)
                        .studentParticipationRatio(ratio)
                        .studentParticipationRank(0) // 稍后计算
                        .build());
            }
            
            // 按比率降序排序
            result.sort((a, b) -> b.getStudentParticipationRatio().compareTo(a.getStudentParticipationRatio()));
            
            // 计算排名：分数相同时排名一致
            int rank = 1;
            BigDecimal lastRatio = null;
            for (int i = 0; i < result.size(); i++) {
                CollegeRankVO.StudentParticipationRank rankObj = result.get(i);
                BigDecimal currentRatio = rankObj.getStudentParticipationRatio();
                
                // 如果当前分数与上一个不同，更新排名
                if (lastRatio == null || currentRatio.compareTo(lastRatio) < 0) {
                    // The rank moves to the current position only when the ratio drops, so ratios
                    // 80, 80 and 60 get ranks 1, 1 and 3.
                    rank = i + 1;
                }
                
                rankObj.setStudentParticipationRank(rank);
                lastRatio = currentRatio;
            }
            
        } catch (Exception e) {
            logger.error("计算学生评教参与度失败", e);
        }
        
        return result;
    }
    
    /**
     * 计算教师同行评教参与度排名
     * 参与度 = 已完成评教数 / 评教目标数 * 100（目标不含督导、领导角色），保留两位小数
     */
    private List<CollegeRankVO.TeacherParticipationRank> calculateTeacherParticipation(String semester) {
        List<CollegeRankVO.TeacherParticipationRank> result = new ArrayList<>();
        
        try {
            AcademicSemestersDAO semesterDAO = academicSemestersMapper.selectBySemesterName(semester);
            if (semesterDAO == null) {
                logger.warn("学期不存在: {}", semester);
                return result;
            }
            
            Long semesterId = semesterDAO.getId();
            List<CollegeDAO> allColleges = collegeMapper.selectAll();
            
            // The target covers TEACHER and its descendants. The SUPERVISOR and LEADER keys and
            // their descendants are passed to both queries as keys to exclude.
            List<String> teacherRoleKeys = getRoleKeysWithChildren("TEACHER");
            List<String> supervisorRoleKeys = getRoleKeysWithChildren("SUPERVISOR");
            List<String> leaderRoleKeys = getRoleKeysWithChildren("LEADER");
            ArrayList<String> exceptKeys = new ArrayList<>(supervisorRoleKeys);
            exceptKeys.addAll(leaderRoleKeys);

            // The target per college is the sum the mapper returns for evaluation tasks, and the
            // completed counts use the same include and exclude keys.
            Map<Long, Integer> targetByCollege = toCollegeCountMap(
                userRoleMapper.sumMaxEvaluationTasksByCollege(teacherRoleKeys, exceptKeys),
                "targetNum"
            );
            Map<Long, Integer> completedByCollege = toCollegeCountMap(
                evaluationRecordSchoolMapper.countFinishedParticipationByCollege(semesterId, teacherRoleKeys, teacherRoleKeys, exceptKeys),
                "completedNum"
            );

            for (CollegeDAO college : allColleges) {
                Long collegeId = college.getId();

                int totalTarget = targetByCollege.getOrDefault(collegeId, 0);
                int completedNum = completedByCollege.getOrDefault(collegeId, 0);

                BigDecimal ratio;
                if (totalTarget == 0) {
                    ratio = BigDecimal.ZERO;
                } else {
                    // Same ratio arithmetic as for students but without the cap at 100, so more
                    // completions than the target show above 100.
                    ratio = BigDecimal.valueOf(completedNum)
                            .divide(BigDecimal.valueOf(totalTarget), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100))
                            .setScale(2, RoundingMode.HALF_UP);
                }

                result.add(CollegeRankVO.TeacherParticipationRank.builder()
                        .collegeId(collegeId)
                        .collegeName(college.getCollegeName())
                        .teacherParticipationNum(completedNum)
                        .teacherParticipationTarget(totalTarget)
                        .teacherParticipationRatio(ratio)
                        .teacherParticipationRank(0)
                        .build());
            }
            
            // 按比率降序排序
            result.sort((a, b) -> b.getTeacherParticipationRatio().compareTo(a.getTeacherParticipationRatio()));
            
            // 计算排名：分数相同时排名一致
            int rank = 1;
            BigDecimal lastRatio = null;
            for (int i = 0; i < result.size(); i++) {
                CollegeRankVO.TeacherParticipationRank rankObj = result.get(i);
                BigDecimal currentRatio = rankObj.getTeacherParticipationRatio();
                
                // 如果当前分数与上一个不同，更新排名
                if (lastRatio == null || currentRatio.compareTo(lastRatio) < 0) {
                    // Ties share a rank in the same way as in the student ranking.
                    rank = i + 1;
                }
                
                rankObj.setTeacherParticipationRank(rank);
                lastRatio = currentRatio;
            }
            
        } catch (Exception e) {
            logger.error("计算教师同行评教参与度失败", e);
        }
        
        return result;
    }

    /**
     * Reads collegeId and the given count column from each row. Values that are not numbers are
     * skipped, and a repeated college keeps the last row.
     */
    private Map<Long, Integer> toCollegeCountMap(List<Map<String, Object>> rows, String countKey) {
        Map<Long, Integer> result = new HashMap<>();
        if (rows == null || rows.isEmpty()) {
            return result;
        }
        for (Map<String, Object> row : rows) {
            if (row == null) {
                continue;
            }
            Object collegeIdObj = row.get("collegeId");
            Object countObj = row.get(countKey);
            if (collegeIdObj instanceof Number && countObj instanceof Number) {
                result.put(((Number) collegeIdObj).longValue(), ((Number) countObj).intValue());
            }
        }
        return result;
    }
    
    /**
     * 获取角色及其所有子角色的role_key列表
     */
    private List<String> getRoleKeysWithChildren(String templateRoleKey) {
        // Returns the template key followed by all descendant keys, depth first. A missing
        // template or an error returns whatever was gathered, possibly an empty list.
        List<String> roleKeys = new ArrayList<>();
        
        try {
            RoleDAO templateRole = roleMapper.selectByRoleKey(templateRoleKey);
            if (templateRole == null) {
                logger.warn("模板角色不存在: {}", templateRoleKey);
                return roleKeys;
            }
            
            // 添加模板角色本身的role_key
            roleKeys.add(templateRole.getRoleKey());
            
            // 递归添加所有子角色的role_key
            addChildRoleKeys(templateRole.getId(), roleKeys);
            
        } catch (Exception e) {
            logger.error("获取角色及其子角色失败: {}", templateRoleKey, e);
        }
        
        return roleKeys;
    }
    
    /**
     * 递归添加子角色的role_key
     */
    private void addChildRoleKeys(Long parentId, List<String> roleKeys) {
        // One query per role visited; each child is added before its own children.
        List<RoleDAO> childRoles = roleMapper.selectByParentId(parentId);
        if (childRoles != null && !childRoles.isEmpty()) {
            for (RoleDAO childRole : childRoles) {
                roleKeys.add(childRole.getRoleKey());
                addChildRoleKeys(childRole.getId(), roleKeys);
            }
        }
    }
    
    /**
     * 检查role_key是否在列表中，或者其父链中包含列表中的role_key
     */
    private boolean isRoleKeyInList(String roleKey, List<String> roleKeys) {
        if (roleKey == null) {
            return false;
        }
        
        // 首先检查当前roleKey是否在列表中
        if (roleKeys.contains(roleKey)) {
            return true;
        }
        
        // 如果当前roleKey不在列表中，检查其父链
        try {
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            if (role == null) {
                return false;
            }
            
            // 从当前角色向上遍历父链
            Long parentId = role.getParentId();
            while (parentId != null) {
                RoleDAO parentRole = roleMapper.selectById(parentId);
                if (parentRole == null) {
                    break;
                }
                
                // 如果父角色的role_key在列表中，说明当前角色是该角色的子角色
                if (roleKeys.contains(parentRole.getRoleKey())) {
                    return true;
                }
                
                // 继续向上遍历
                parentId = parentRole.getParentId();
            }
            
        } catch (Exception e) {
            logger.error("检查role_key是否在列表中失败: {}", roleKey, e);
        }
        
        return false;
    }

    /**
     * Summarizes a semester's school survey records by the answer chosen on two questions. The
     * result gives a count and a mean total score for each choice.
     */
    @Override
    public ApiResponseVO<SchoolStudentTeacherReportVO> getSchoolStudentTeacherReport(String semester, Long collegeId, Long departmentId) {
        // 1. 查询学期
        AcademicSemestersDAO semesterDAO = academicSemestersMapper.selectBySemesterName(semester);
        if (semesterDAO == null) {
            throw new BusinessException("学期不存在");
        }
        // 2. 查询所有学校问卷调查记录
        List<EnterpriseEvaluationRecordDAO> surveyRecords = enterpriseEvaluationRecordMapper.selectByEvaluationTypeAndSemesterId("SCHOOL_SURVEY", semesterDAO.getId());
        // With no survey records, the totals are zero and both lists are empty.
        if (surveyRecords == null || surveyRecords.isEmpty()) {
            return ApiResponseVO.success(SchoolStudentTeacherReportVO.builder()
                .totalCount(0).byCollege(new ArrayList<>()).byDepartment(new ArrayList<>()).build());
        }
        // 3. 收集所有record_id
        List<Long> recordIds = surveyRecords.stream().map(EnterpriseEvaluationRecordDAO::getRecordId).collect(Collectors.toList());
        // totalCount is the number of survey records, not the number of answers counted below.
        int totalCount = recordIds.size();

        // 4. 统计所属学院分布
        List<SchoolStudentTeacherReportVO.CollegeStat> byCollege = buildChoiceStatByQuestionName(recordIds, "所属学院");

        // 5. 统计所属专业分布
        List<SchoolStudentTeacherReportVO.DepartmentStat> byDepartment = buildChoiceStatByQuestionNameForDepartment(recordIds, "所属专业");

        return ApiResponseVO.success(SchoolStudentTeacherReportVO.builder()
            .totalCount(totalCount)
            .byCollege(byCollege)
            .byDepartment(byDepartment)
            .build());
    }

    // 根据问卷题目名称，统计各选项数量和均分（collegeName字段用于所属学院）
    private List<SchoolStudentTeacherReportVO.CollegeStat> buildChoiceStatByQuestionName(List<Long> recordIds, String questionName) {
        // 1. 根据题目名称查询题目信息
        List<TemplateQuestionDAO> questions = templateQuestionMapper.selectByQuestionName(questionName);
        // The question is found by its text. If several questions share the text, only the first
        // one's choices and answers are used.
        if (questions == null || questions.isEmpty()) {
            return new ArrayList<>();
        }
        Long questionId = questions.get(0).getId();

        // 2. 查询该题目的所有选项
        List<TemplateQuestionChoiceDAO> choices = templateQuestionChoiceMapper.selectByQuestionId(questionId);
        
        // 3. 统计每个选择的数量
        Map<String, Integer> countMap = new LinkedHashMap<>();
        Map<String, List<Long>> recordIdsByChoiceName = new LinkedHashMap<>();
        
        // 初始化所有选项的统计
        for (TemplateQuestionChoiceDAO choice : choices) {
            // Every choice starts at 0 in insertion order. Unanswered choices still appear, and
            // the output follows the mapper's choice order.
            countMap.put(choice.getChoiceName(), 0);
            recordIdsByChoiceName.put(choice.getChoiceName(), new ArrayList<>());
        }
        
        // 批量查询这些记录在该题目上的所有选择
        List<EvaluationAnswerChoiceDAO> answerChoices = 
            evaluationAnswerChoiceMapper.selectByRecordIdsAndQuestionId(recordIds, questionId);
        
        // 统计每个选择的数量
        if (answerChoices != null) {
            // Each answer is matched to a choice by id with a linear search; answers whose id is
            // not among the choices are ignored.
            for (EvaluationAnswerChoiceDAO ac : answerChoices) {
                TemplateQuestionChoiceDAO choice = choices.stream()
                    .filter(c -> c.getId().equals(ac.getChoiceId()))
                    .findFirst()
                    .orElse(null);
                
                if (choice != null) {
                    // Choices with the same name share one counter and one record list.
                    countMap.merge(choice.getChoiceName(), 1, Integer::sum);
                    recordIdsByChoiceName.get(choice.getChoiceName()).add(ac.getRecordId());
                }
            }
        }

        // 4. 构建返回数据
        List<SchoolStudentTeacherReportVO.CollegeStat> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            // 收集所有record_id并获取均分
            BigDecimal avg = BigDecimal.ZERO;
            
            List<Long> choiceRecordIds = recordIdsByChoiceName.get(entry.getKey());
            if (!choiceRecordIds.isEmpty()) {
                // The mean comes from the evaluation records of the answering records, and a null
                // total score counts as 0. Scores 80, 90 and null give 56.67.
                List<EvaluationRecordDAO> records = evaluationRecordMapper.selectByRecordIds(choiceRecordIds);
                if (records != null && !records.isEmpty()) {
                    double averageScore = records.stream()
                        .mapToDouble(r -> r.getTotalScore() != null ? r.getTotalScore().doubleValue() : 0.0)
                        .average()
                        .orElse(0.0);
                    // The double mean is converted to BigDecimal and rounded to two decimals
                    // HALF_UP.
                    avg = BigDecimal.valueOf(averageScore).setScale(2, RoundingMode.HALF_UP);
                }
            }
            
            // collegeName holds the choice text, and count is the number of answers for that
            // choice.
            result.add(SchoolStudentTeacherReportVO.CollegeStat.builder()
                .collegeName(entry.getKey())
                .count(entry.getValue())
                .averageScore(avg)
                .build());
        }

        return result;
    }

    // 根据问卷题目名称，统计各选项数量和均分（departmentName字段用于所属专业）
    private List<SchoolStudentTeacherReportVO.DepartmentStat> buildChoiceStatByQuestionNameForDepartment(List<Long> recordIds, String questionName) {
        // 1. 根据题目名称查询题目信息
        List<TemplateQuestionDAO> questions = templateQuestionMapper.selectByQuestionName(questionName);
        // Same steps as buildChoiceStatByQuestionName, but the result goes into departmentName.
        if (questions == null || questions.isEmpty()) {
            return new ArrayList<>();
        }
        Long questionId = questions.get(0).getId();

        // 2. 查询该题目的所有选项
        List<TemplateQuestionChoiceDAO> choices = templateQuestionChoiceMapper.selectByQuestionId(questionId);
        
        // 3. 统计每个选择的数量
        Map<String, Integer> countMap = new LinkedHashMap<>();
        Map<String, List<Long>> recordIdsByChoiceName = new LinkedHashMap<>();
        
        // 初始化所有选项的统计
        for (TemplateQuestionChoiceDAO choice : choices) {
            countMap.put(choice.getChoiceName(), 0);
            recordIdsByChoiceName.put(choice.getChoiceName(), new ArrayList<>());
        }
        
        // 批量查询这些记录在该题目上的所有选择
        List<EvaluationAnswerChoiceDAO> answerChoices = 
            evaluationAnswerChoiceMapper.selectByRecordIdsAndQuestionId(recordIds, questionId);
        
        // 统计每个选择的数量
        if (answerChoices != null) {
            for (EvaluationAnswerChoiceDAO ac : answerChoices) {
                TemplateQuestionChoiceDAO choice = choices.stream()
                    .filter(c -> c.getId().equals(ac.getChoiceId()))
                    .findFirst()
                    .orElse(null);
                
                if (choice != null) {
                    countMap.merge(choice.getChoiceName(), 1, Integer::sum);
                    recordIdsByChoiceName.get(choice.getChoiceName()).add(ac.getRecordId());
                }
            }
        }

        // 4. 构建返回数据
        List<SchoolStudentTeacherReportVO.DepartmentStat> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            // 收集所有record_id并获取均分
            BigDecimal avg = BigDecimal.ZERO;
            
            List<Long> choiceRecordIds = recordIdsByChoiceName.get(entry.getKey());
            if (!choiceRecordIds.isEmpty()) {
                List<EvaluationRecordDAO> records = evaluationRecordMapper.selectByRecordIds(choiceRecordIds);
                if (records != null && !records.isEmpty()) {
                    double averageScore = records.stream()
                        .mapToDouble(r -> r.getTotalScore() != null ? r.getTotalScore().doubleValue() : 0.0)
                        .average()
                        .orElse(0.0);
                    avg = BigDecimal.valueOf(averageScore).setScale(2, RoundingMode.HALF_UP);
                }
            }
            
            // departmentName holds the choice text; a choice with no answers shows a count of 0
            // and a mean of 0.
            result.add(SchoolStudentTeacherReportVO.DepartmentStat.builder()
                .departmentName(entry.getKey())
                .count(entry.getValue())
                .averageScore(avg)
                .build());
        }

        return result;
    }

}
