package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CampusDAO;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigDAO;
import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleCreateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleUpdateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SemesterCreateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SemesterUpdateRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.ScheduleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.SemesterResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.permission.SystemConfigResponseVO;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
 * Admin operations for semesters and time schedules. A schedule has no row of its own: it is the
 * set of TimeScheduleDAO rows sharing one scheduleName, one row per session number. A campus
 * points at a schedule through the id of any one of those rows, so lookups resolve that id back to
 * its name.
 */
@Service
public class AdminServiceImpl implements AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private TimeScheduleMapper timeScheduleMapper;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private ScoreScheduleService scoreScheduleService;

    /**
     * 重新计算college_score_schedule表
     */
    private void recalculateCollegeScoreSchedule() {
        logger.info("\u5f00\u59cb\u91cd\u65b0\u8ba1\u7b97college_score_schedule\u8868");

        try {
            // 获取当前学期的所有课程（包含学院信息）
            List<CourseDAO> courses = getCurrentSemesterCourses();
            
            // 提取所有学院ID（去重）
            Set<Long> collegeIds = new HashSet<>();
            // Courses without a college id are skipped, so they never add to the reported count.
            for (CourseDAO course : courses) {
                if (course.getCollegeId() != null) {
                    collegeIds.add(course.getCollegeId());
                }
            }
            
            logger.info("\u627e\u5230 {} \u4e2a\u5b66\u9662\uff0c\u5f00\u59cb\u91cd\u65b0\u8ba1\u7b97\u5b66\u9662\u6392\u540d", collegeIds.size());

            // 调用ScoreScheduleService的更新方法，它会自动处理所有学院的计算
            int processedCount = 0;
            int errorCount = 0;
            
            // A failure of the service call is logged and counted, not rethrown. Only an error
            // while loading courses reaches the outer catch and becomes a RuntimeException.
            try {
                // This single call recomputes every college itself; the ids above serve only the
                // log figures.
                scoreScheduleService.updateScoreSchedules();
                processedCount = collegeIds.size(); // 估算处理的学院数
                logger.info("\u5df2\u91cd\u65b0\u8ba1\u7b97\u6240\u6709\u5b66\u9662\u7684\u6392\u540d");
            } catch (Exception e) {
                errorCount++;
                logger.error("\u91cd\u65b0\u8ba1\u7b97\u5b66\u9662\u6392\u540d\u5931\u8d25", e);
            }

            logger.info("college_score_schedule\u8868\u91cd\u65b0\u8ba1\u7b97\u5b8c\u6210 - \u5904\u7406\u5b66\u9662: {}, \u9519\u8bef: {}",
                    processedCount, errorCount);

        } catch (Exception e) {
            logger.error("\u91cd\u65b0\u8ba1\u7b97college_score_schedule\u8868\u5931\u8d25", e);
            throw new RuntimeException("\u91cd\u65b0\u8ba1\u7b97college_score_schedule\u8868\u5931\u8d25: " + e.getMessage(), e);
        }
    }

    /**
     * 学期管理方法实现
     */

    /**
     * 创建学期
     *
     * @param request 请求参数
     * @return 创建结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> createSemester(SemesterCreateRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // 校验学期名称
        if (request.getSemesterName() == null || request.getSemesterName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("\u5b66\u671f\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        // Only a logged-in user is required here. The id itself is not used further.
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }

        // 校验日期顺序
        if (request.getStartDate() == null || request.getEndDate() == null) {
            throw new IllegalRequestParameterException("\u5f00\u59cb\u65e5\u671f\u548c\u7ed3\u675f\u65e5\u671f\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // Equal start and end dates pass, so a one-day semester is allowed.
        if (request.getStartDate().isAfter(request.getEndDate())) {
            throw new IllegalRequestParameterException("\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u665a\u4e8e\u7ed3\u675f\u65e5\u671f");
        }

        // 校验时间重复性
        List<AcademicSemestersDAO> existingSemesters = academicSemestersMapper.selectAll();
        for (AcademicSemestersDAO semester : existingSemesters) {
            // The overlap test is inclusive at both ends. A range ending on day D and another
            // starting on D conflict, while a start on D+1 does not. Every stored semester is
            // compared.
            if (isDateRangeOverlap(request.getStartDate(), request.getEndDate(), semester.getStartDate(), semester.getEndDate())) {
                throw new BusinessException("\u5b66\u671f\u65f6\u95f4\u4e0e\u5df2\u6709\u5b66\u671f\u91cd\u590d");
            }
        }

        // 创建学期
        AcademicSemestersDAO semester = new AcademicSemestersDAO();
        semester.setSemesterName(request.getSemesterName());
        semester.setStartDate(request.getStartDate());
        semester.setEndDate(request.getEndDate());

        academicSemestersMapper.insert(semester);
        return ApiResponseVO.success();
    }

    /**
     * 更新学期
     *
     * @param semesterId 学期ID
     * @param request    请求参数
     * @return 更新结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> updateSemester(Long semesterId, SemesterUpdateRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }

        // 校验学期是否存在
        AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId);
        if (semester == null) {
            throw new BusinessException(404, "\u5b66\u671f\u4e0d\u5b58\u5728");
        }

        // 校验日期顺序（如果提供了日期）
        if (request.getStartDate() != null && request.getEndDate() != null) {
            if (request.getStartDate().isAfter(request.getEndDate())) {
                throw new IllegalRequestParameterException("\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u665a\u4e8e\u7ed3\u675f\u65e5\u671f");
            }

            // 校验时间重复性（排除自身）
            List<AcademicSemestersDAO> existingSemesters = academicSemestersMapper.selectAll();
            for (AcademicSemestersDAO existingSemester : existingSemesters) {
                // The semester's own row is skipped so its current dates cannot collide with the
                // new ones.
                if (!existingSemester.getId().equals(semesterId) &&
                        isDateRangeOverlap(request.getStartDate(), request.getEndDate(),
                                existingSemester.getStartDate(), existingSemester.getEndDate())) {
                    throw new IllegalRequestParameterException("\u5b66\u671f\u65f6\u95f4\u4e0e\u5df2\u6709\u5b66\u671f\u91cd\u590d");
                }
            }
        }

        // 更新学期信息
        if (request.getSemesterName() != null && !request.getSemesterName().trim().isEmpty()) {
            // A blank name keeps the stored name instead of being rejected.
            semester.setSemesterName(request.getSemesterName());
        }
        if (request.getStartDate() != null) {
            semester.setStartDate(request.getStartDate());
        }
        if (request.getEndDate() != null) {
            semester.setEndDate(request.getEndDate());
        }

        academicSemestersMapper.update(semester);
        return ApiResponseVO.success();
    }

    /**
     * 删除学期
     *
     * @param semesterId 学期ID
     * @return 删除结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> deleteSemester(Long semesterId) {
        // 参数校验
        if (semesterId == null) {
            throw new IllegalRequestParameterException("\u5b66\u671fID\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }

        // 校验学期是否存在
        AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId);
        if (semester == null) {
            throw new BusinessException(404, "\u5b66\u671f\u4e0d\u5b58\u5728");
        }

        // 校验当前时间是否在学期时间范围内（使用LocalDate比较，不需要考虑时分秒）
        LocalDate now = LocalDate.now();
        // Both ends are inclusive: a semester that starts or ends today counts as current. The
        // date comes from the server's default time zone.
        if (!now.isBefore(semester.getStartDate()) && !now.isAfter(semester.getEndDate())) {
            throw new BusinessException("\u5f53\u524d\u6b63\u5728\u4f7f\u7528\u7684\u5b66\u671f\u4e0d\u5141\u8bb8\u5220\u9664");
        }

        // 删除学期
        academicSemestersMapper.delete(semesterId);
        return ApiResponseVO.success();
    }

    /**
     * 获取学期列表
     * <p>
     * 业务规则：
     * - 查询所有学期，按开始日期降序排列
     *
     * @return 学期列表
     */
    @Override
    public ApiResponseVO<List<SemesterResponseVO>> getSemesters() {
        // 获取所有学期
        List<AcademicSemestersDAO> semesters = academicSemestersMapper.selectAll();

        // 转换为VO并按开始日期降序排列
        List<SemesterResponseVO> result = semesters.stream()
                .sorted((s1, s2) -> s2.getStartDate().compareTo(s1.getStartDate()))
                .map(this::convertToSemesterResponseVO)
                .collect(Collectors.toList());

        // Newest start date comes first. Stream.sorted is stable on this ordered list, so
        // semesters with equal start dates keep the mapper's order.
        return ApiResponseVO.success(result);
    }

    /**
     * 检查两个日期范围是否重叠
     *
     * @param start1 范围1开始日期
     * @param end1   范围1结束日期
     * @param start2 范围2开始日期
     * @param end2   范围2结束日期
     * @return 是否重叠（日期重叠，不判断时间是否存在重叠）
     */
    private boolean isDateRangeOverlap(LocalDate start1, LocalDate end1, LocalDate start2, LocalDate end2) {
        // 不允许任何形式的日期重叠（包括边界重叠）
        return !start1.isAfter(end2) && !end1.isBefore(start2);
    }

    /**
     * 解析时间字符串为LocalDateTime（使用1970-01-01作为日期部分）
     *
     * @param timeStr 时间字符串，格式：HH:mm:ss
     * @return LocalDateTime对象
     */
    private LocalDateTime parseTimeToDateTime(String timeStr) {
        LocalTime time = LocalTime.parse(timeStr);
        // The fixed 1970-01-01 date part means two values are equal exactly when their times are
        // equal. updateSchedule relies on this when it compares stored and requested times. A null
        // string or a string that is not an ISO local time, such as "8am", throws here.
        return LocalDateTime.of(LocalDate.of(1970, 1, 1), time);
    }
    
    /**
     * 作息表管理方法实现
     */
    
    /**
     * 获取作息表列表
     * 
     * 业务规则：
     * - 查询所有作息表，按作息表名称分组
     * - 有校区正在使用该作息表时为激活状态
     * - 返回作息表下所有的时间段
     * 
     * @return 作息表列表
     */
    @Override
    public ApiResponseVO<List<ScheduleResponseVO>> getSchedules() {
        // 1. 获取所有不重复的作息表名称
        List<String> scheduleNames = timeScheduleMapper.selectAllScheduleNames();
        
        // 2. 获取所有校区的active_schedule_id
        List<CampusDAO> campuses = campusMapper.selectAll();
        // 创建校区ID到作息表名称的映射（用于检查作息表是否被激活）
        Map<Long, String> campusScheduleMap = new HashMap<>(); // campusId -> scheduleName
        // 创建作息表名称到校区名称列表的映射（一个作息表名称可以对应多个校区名称）
        Map<String, List<String>> scheduleCampusMap = new HashMap<>(); // scheduleName -> campusNames列表
        // Any row id of a schedule held by a campus marks the whole named schedule as active. An
        // id whose row no longer exists is ignored.
        for (CampusDAO campus : campuses) {
            if (campus.getActiveSchedulesId() != null) {
                TimeScheduleDAO schedule = timeScheduleMapper.selectById(campus.getActiveSchedulesId());
                if (schedule != null) {
                    String scheduleName = schedule.getScheduleName();
                    campusScheduleMap.put(campus.getId(), scheduleName);
                    if (campus.getCampusName() != null) {
                        scheduleCampusMap.computeIfAbsent(scheduleName, k -> new ArrayList<>())
                                       .add(campus.getCampusName());
                    }
                }
            }
        }
        
        // 3. 构建返回列表
        List<ScheduleResponseVO> schedules = new ArrayList<>();
        
        // Session times are formatted with their date part, so clients receive the 1970-01-01
        // prefix, for example "1970-01-01 08:00:00".
        for (String scheduleName : scheduleNames) {
            // 查询该作息表的所有时间段
            List<TimeScheduleDAO> sessions = timeScheduleMapper.selectByScheduleName(scheduleName);
            
            // 构建时间段列表
            List<ScheduleResponseVO.SessionInfo> sessionInfos = sessions.stream()
                    .map(session -> ScheduleResponseVO.SessionInfo.builder()
                            .sessionNum(session.getSessionNum())  // Integer类型，直接使用
                            .startTime(session.getStartTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                            .endTime(session.getEndTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                            .build())
                    .collect(Collectors.toList());
            
            // 判断状态：如果有校区使用了这个作息表，就是激活状态
            boolean isActive = campusScheduleMap.containsValue(scheduleName);
            
            // 获取使用该作息表的校区名称列表
            List<String> campusNames = scheduleCampusMap.getOrDefault(scheduleName, new ArrayList<>());
            
            // 构建作息表信息（以第一个时间段的ID作为作息表ID）
            ScheduleResponseVO schedule = ScheduleResponseVO.builder()
                    .scheduleId(sessions.isEmpty() ? null : sessions.get(0).getId().intValue())
                    .scheduleName(scheduleName)
                    .status(isActive)
                    .campusName(campusNames)
                    .sessions(sessionInfos)
                    .build();
            
            // The scheduleId built above is the first returned row's id narrowed with intValue().
            // Update, delete and activate accept any row id of the schedule, not only this one. A
            // schedule no campus uses gets an empty campus list and status false.
            schedules.add(schedule);
        }
        
        return ApiResponseVO.success(schedules);
    }
    
    /**
     * 创建作息表
     * 
     * 业务规则：
     * - 验证表名不重复
     * - 创建成功后不自动激活（需要管理员手动激活）
     * 
     * @param request 创建请求
     * @return 创建结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> createSchedule(ScheduleCreateRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }
        
        // 验证作息表名称
        if (request.getScheduleName() == null || request.getScheduleName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("\u4f5c\u606f\u8868\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 验证时间段列表
        if (request.getTimeSlots() == null || request.getTimeSlots().isEmpty()) {
            throw new IllegalRequestParameterException("\u65f6\u95f4\u6bb5\u5217\u8868\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 验证表名不重复
        List<TimeScheduleDAO> existingSchedules = timeScheduleMapper.selectByScheduleName(request.getScheduleName());
        // The name is checked and stored exactly as sent, without trimming, while updateSchedule
        // trims the new name.
        if (!existingSchedules.isEmpty()) {
            throw new BusinessException("\u4f5c\u606f\u8868\u540d\u79f0\u5df2\u5b58\u5728");
        }
        
        // 创建作息表（一次性插入所有节次）
        for (ScheduleCreateRequest.TimeSlot slot : request.getTimeSlots()) {
            // Each slot becomes one row. Session numbers are inserted as given, without a
            // duplicate check on this path.
            TimeScheduleDAO schedule = new TimeScheduleDAO();
            schedule.setScheduleName(request.getScheduleName());
            schedule.setSessionNum(slot.getSessionNumber());  // Integer类型，直接使用
            // 使用1970-01-01作为日期部分，只存储时分秒
            schedule.setStartTime(parseTimeToDateTime(slot.getStartTime()));
            schedule.setEndTime(parseTimeToDateTime(slot.getEndTime()));
            
            timeScheduleMapper.insert(schedule);
        }
        
        return ApiResponseVO.success();
    }
    
    /**
     * 更新作息表
     * 
     * 业务规则：
     * - 一次性提交所有时间段修改
     * - 可选修改表名，新表名不能与已有表名重复
     * - 验证节次不重复
     * 
     * @param scheduleId 作息表ID
     * @param request 更新请求
     * @return 更新结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> updateSchedule(Long scheduleId, ScheduleUpdateRequest request) {
        // 参数校验
        if (scheduleId == null) {
            throw new IllegalRequestParameterException("\u4f5c\u606f\u8868ID\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        if (request == null) {
            throw new IllegalRequestParameterException("\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }
        
        // 查询作息表
        TimeScheduleDAO schedule = timeScheduleMapper.selectById(scheduleId);
        // The id may belong to any session row of the schedule; only that row's name is used
        // afterwards.
        if (schedule == null) {
            throw new BusinessException(404, "\u4f5c\u606f\u8868\u4e0d\u5b58\u5728");
        }
        
        // 验证时间段列表
        if (request.getTimeSlots() == null || request.getTimeSlots().isEmpty()) {
            // An empty list is refused because the diff below would then delete every row, and the
            // schedule name would vanish entirely.
            throw new BusinessException("\u8282\u6b21\u5217\u8868\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 获取旧的作息表名称（用于查询现有时间段）
        String oldScheduleName = schedule.getScheduleName();
        
        // 确定新的作息表名称
        String targetScheduleName = oldScheduleName;
        if (request.getScheduleName() != null) {
            // The name is trimmed before comparison, so a name differing from the old one only by
            // surrounding spaces counts as unchanged.
            String newScheduleName = request.getScheduleName().trim();
            // 如果新名称为空，抛出异常
            if (newScheduleName.isEmpty()) {
                throw new IllegalRequestParameterException("\u4f5c\u606f\u8868\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
            }
            
            // 如果新名称与旧名称不同，需要检查新名称是否已存在
            if (!newScheduleName.equals(oldScheduleName)) {
                List<TimeScheduleDAO> schedulesWithNewName = timeScheduleMapper.selectByScheduleName(newScheduleName);
                if (!schedulesWithNewName.isEmpty()) {
                    throw new BusinessException("\u4f5c\u606f\u8868\u540d\u79f0\u5df2\u5b58\u5728");
                }
                targetScheduleName = newScheduleName;
            }
        }

        // 查询该作息表的所有现有时间段（使用旧名称查询）
        List<TimeScheduleDAO> existingSessions = timeScheduleMapper.selectByScheduleName(oldScheduleName);
        // The map is keyed by session number. If stored rows ever share a number, only the last
        // one returned is kept here, and the others are neither updated nor deleted.
        Map<Integer, TimeScheduleDAO> existingSessionsMap = new HashMap<>();
        for (TimeScheduleDAO existingSession : existingSessions) {
            existingSessionsMap.put(existingSession.getSessionNum(), existingSession);
        }

        // 验证请求中的节次编号不重复，并构建新节次映射
        Map<Integer, ScheduleUpdateRequest.TimeSlot> requestSlotsMap = new HashMap<>();
        for (ScheduleUpdateRequest.TimeSlot slot : request.getTimeSlots()) {
            if (slot == null || slot.getSessionNumber() == null) {
                throw new IllegalRequestParameterException("\u8282\u6b21\u7f16\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
            }
            // Map.put returns the previous value, so a non-null result means the session number
            // was already sent in this request.
            if (requestSlotsMap.put(slot.getSessionNumber(), slot) != null) {
                throw new IllegalRequestParameterException("\u8282\u6b21\u7f16\u53f7\u91cd\u590d: " + slot.getSessionNumber());
            }
        }
        
        // 比较差异并进行增、删、改操作
        // 第一步：处理新作息表中存在的节次（更新现有或插入新的）
        for (Map.Entry<Integer, ScheduleUpdateRequest.TimeSlot> entry : requestSlotsMap.entrySet()) {
            Integer sessionNum = entry.getKey();
            ScheduleUpdateRequest.TimeSlot newSlot = entry.getValue();
            
            // Both times are parsed before any write for this slot. A parse failure is an
            // unchecked exception, so @Transactional rolls back the rows already written in this
            // call.
            LocalDateTime newStartTime = parseTimeToDateTime(newSlot.getStartTime());
            LocalDateTime newEndTime = parseTimeToDateTime(newSlot.getEndTime());
            
            // Removing, not just getting, matters: whatever is still in the map after this loop is
            // exactly the set of sessions that step two deletes.
            TimeScheduleDAO existingSession = existingSessionsMap.remove(sessionNum);
            
            if (existingSession != null) {
                // 节次存在，检查是否需要更新
                boolean needUpdate = false;
                
                // 检查是否需要更新作息表名称
                if (!targetScheduleName.equals(existingSession.getScheduleName())) {
                    // Every kept row passes through this branch and new rows take the target name.
                    // After the loop, no row of this schedule still carries the old name.
                    existingSession.setScheduleName(targetScheduleName);
                    needUpdate = true;
                }
                
                // 检查时间是否发生变化
                if (existingSession.getStartTime() == null 
                        || !existingSession.getStartTime().equals(newStartTime)) {
                    // This comparison holds only when the stored value also uses the 1970-01-01
                    // date part. A row stored with any other date is rewritten even if its time is
                    // unchanged.
                    existingSession.setStartTime(newStartTime);
                    needUpdate = true;
                }
                if (existingSession.getEndTime() == null 
                        || !existingSession.getEndTime().equals(newEndTime)) {
                    existingSession.setEndTime(newEndTime);
                    needUpdate = true;
                }
                
                // 如果有变化，则更新
                if (needUpdate) {
                    // Rows are written only when a field actually changed.
                    timeScheduleMapper.updateById(existingSession);
                }
            } else {
                // 节次不存在，插入新数据
                TimeScheduleDAO newSchedule = new TimeScheduleDAO();
                newSchedule.setScheduleName(targetScheduleName);
                newSchedule.setSessionNum(sessionNum);
                newSchedule.setStartTime(newStartTime);
                newSchedule.setEndTime(newEndTime);
                timeScheduleMapper.insert(newSchedule);
            }
        }
        
        // 第二步：删除新作息表中不存在的节次（existingSessionsMap 中剩余的数据）
        for (TimeScheduleDAO staleSession : existingSessionsMap.values()) {
            // If a campus holds a deleted row's id as its active schedule, getSchedules and
            // deleteSchedule afterwards treat that campus as having no active schedule.
            timeScheduleMapper.deleteById(staleSession.getId());
        }
        
        return ApiResponseVO.success();
    }
    
    /**
     * 删除作息表
     * 
     * 业务规则：
     * - 验证作息表是否存在
     * - 验证作息表是否被校区使用（只要状态为激活就不允许删除，即有校区使用了这个作息表）
     * - 删除作息表下的所有时间段
     * 
     * @param scheduleId 作息表ID
     * @return 删除结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> deleteSchedule(Long scheduleId) {
        // 参数校验
        if (scheduleId == null) {
            throw new IllegalRequestParameterException("\u4f5c\u606f\u8868ID\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }
        
        // 查询作息表
        TimeScheduleDAO schedule = timeScheduleMapper.selectById(scheduleId);
        if (schedule == null) {
            throw new BusinessException(404, "\u4f5c\u606f\u8868\u4e0d\u5b58\u5728");
        }
        
        String scheduleName = schedule.getScheduleName();
        
        // 检查是否有校区正在使用这个作息表
        List<CampusDAO> campuses = campusMapper.selectAll();
        for (CampusDAO campus : campuses) {
            if (campus.getActiveSchedulesId() != null) {
                TimeScheduleDAO campusSchedule = timeScheduleMapper.selectById(campus.getActiveSchedulesId());
                // Campuses are matched by name, not id, so a campus holding any row of this
                // schedule blocks deletion.
                if (campusSchedule != null && scheduleName.equals(campusSchedule.getScheduleName())) {
                    throw new BusinessException("\u8be5\u4f5c\u606f\u8868\u6b63\u5728\u88ab\u4f7f\u7528\uff0c\u65e0\u6cd5\u5220\u9664");
                }
            }
        }

        
        // 删除作息表的所有时间段
        List<TimeScheduleDAO> allSessions = timeScheduleMapper.selectByScheduleName(scheduleName);
        // All rows with the name are removed one by one. A failure part way rolls back the earlier
        // deletes.
        for (TimeScheduleDAO session : allSessions) {
            timeScheduleMapper.deleteById(session.getId());
        }
        
        return ApiResponseVO.success();
    }
    
    /**
     * 激活作息表
     * 
     * 业务规则：
     * - 将指定校区的
     * {@code campuses.active_schedules_id} 更新为作息表主键ID
     * 
     * @param scheduleId 作息表ID
     * @param campusName 校区名称
     * @return 激活结果
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> activateSchedule(Long scheduleId, String campusName) {
        // 参数校验
        if (scheduleId == null) {
            throw new IllegalRequestParameterException("\u4f5c\u606f\u8868ID\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        if (campusName == null || campusName.trim().isEmpty()) {
            throw new IllegalRequestParameterException("\u6821\u533a\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        }
        
        // 校验权限
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "\u7528\u6237\u672a\u767b\u5f55");
        }
        
        // 查询作息表（scheduleId是TimeScheduleDAO的id）
        TimeScheduleDAO schedule = timeScheduleMapper.selectById(scheduleId);
        if (schedule == null) {
            throw new BusinessException(404, "\u4f5c\u606f\u8868\u4e0d\u5b58\u5728");
        }
        
        // 检查校区是否存在并更新active_schedules_id
        // 如果校区不存在，抛出异常
        CampusDAO campus = campusMapper.selectByCampusName(campusName);
        // The lookup uses the name as passed; trimming above applies only to the blank check.
        if (campus == null) {
            throw new BusinessException(404, "\u6821\u533a\u4e0d\u5b58\u5728");
        }
        
        // 更新校区的active_schedules_id
        campus.setActiveSchedulesId(scheduleId);
        // Activation overwrites whatever schedule the campus held before. Other campuses are
        // untouched, so several campuses can share one schedule.
        campusMapper.updateById(campus);

        return ApiResponseVO.success();
    }

    // ========== 私有辅助方法 ==========

    private SystemConfigResponseVO convertToSystemConfigResponseVO(SystemConfigDAO config) {
        return SystemConfigResponseVO.builder()
                .id(config.getId())
                .configKey(config.getConfigKey())
                .configValue(config.getConfigValue())
                .description(config.getDescription())
                .build();
    }

    private SemesterResponseVO convertToSemesterResponseVO(AcademicSemestersDAO semester) {
        return SemesterResponseVO.builder()
                .semesterId(semester.getId())
                .semesterName(semester.getSemesterName())
                .startDate(semester.getStartDate().toString())
                .endDate(semester.getEndDate().toString())
                .build();
    }
}
