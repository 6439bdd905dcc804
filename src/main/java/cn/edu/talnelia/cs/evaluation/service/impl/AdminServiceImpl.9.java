package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CampusDAO;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.BusinessExceptionWithData;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.CourseImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.TeacherNotFoundVO;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Admin operations: comparing and changing role levels, and importing one week of a semester's
 * course schedule. Every entry point needs a user id from JwtUtil and rejects the call when it is
 * null.
 */
@Service
public class AdminServiceImpl implements AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private CourseTypeMapper courseTypeMapper;

    /**
     * One parsed spreadsheet row. The numeric fields are boxed, so a row may leave them null.
     */
    private static class ExcelRowData {
        String notificationNumber;
        String location;
        String courseCode;
        String courseName;
        Integer credit;
        Integer hours;
        String collegeName;
        String teacherCode;
        String teacherName;
        String weekday;
        String session;
        String className;
        Integer studentNum;
        Long campusId;
    }

    /**
     * Result of handling one course group. newCourse feeds the imported-course count. wroteDb
     * feeds the batch flush counter.
     */
    private static class ProcessCourseResult {
        private final Long courseId;
        private final boolean newCourse;
        private final boolean wroteDb;

        private ProcessCourseResult(Long courseId, boolean newCourse, boolean wroteDb) {
            this.courseId = courseId;
            this.newCourse = newCourse;
            this.wroteDb = wroteDb;
        }
    }

    /**
     * Returns {"result": true} only when the target role's level is strictly below the caller's.
     * If the caller's level cannot be found, it answers false instead of failing.
     */
    @Override
    public ApiResponseVO<Map<String, Boolean>> isRoleLevelLower(String roleKey) {
        // 1. 参数校验
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色键名不能为空");
        }

        // 2. 获取当前用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        // Any failure in here, including a BusinessException from a lookup, is rethrown as one
        // generic message.
        try {
            // 3. 获取当前用户的权限等级
            Integer currentUserLevel = getCurrentUserLevel(currentUserId);
            if (currentUserLevel == null) {
                // 无法获取当前用户等级时返回false
                Map<String, Boolean> result = new HashMap<>();
                result.put("result", false);
                return ApiResponseVO.success(result);
            }

            // 4. 获取目标角色的权限等级
            int targetRoleLevel = getRoleLevel(roleKey);

            logger.info("权限等级比较：当前用户level({}) vs 目标角色level({})", currentUserLevel, targetRoleLevel);

            // 5. 判断目标角色等级是否小于当前用户等级（权限低）
            boolean isLower = targetRoleLevel < currentUserLevel;

            Map<String, Boolean> result = new HashMap<>();
            result.put("result", isLower);

            return ApiResponseVO.success(result);
        } catch (Exception e) {
            logger.error("判断角色权限等级失败: {}", e.getMessage(), e);
            throw new BusinessException("判断角色权限等级失败");
        }
    }

    /**
     * A caller may only edit roles strictly below their own level, and may only set a level
     * strictly below their own. A caller at 60 may set a role at 59 to any value from 0 to 59.
     * They may not touch a role at 60, and they may not set 60.
     */
    @Override
    public ApiResponseVO<Void> modifyRoleLevel(String roleKey, Integer level) {
        // 1. 参数校验
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色键名不能为空");
        }
        if (level == null) {
            throw new IllegalRequestParameterException("权限等级不能为空");
        }

        // 2. 获取当前用户ID
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }

        try {
            // 3. 校验新权限等级范围
            if (level < 0 || level > 100) {
                throw new IllegalRequestParameterException("权限等级必须在0-100之间");
            }

            // 4. 获取当前用户的权限等级
            Integer currentUserLevel = getCurrentUserLevel(currentUserId);
            if (currentUserLevel == null) {
                throw new BusinessException("无法获取当前用户权限等级");
            }

            // 5. 查询目标角色
            RoleDAO targetRole = roleMapper.selectByRoleKey(roleKey);
            if (targetRole == null) {
                throw new BusinessException(404, "角色不存在: " + roleKey);
            }

            // 6. 校验权限：当前用户权限等级必须大于目标角色权限等级
            if (currentUserLevel <= targetRole.getLevel()) {
                throw new BusinessException(403, "权限不足，无法修改该角色权限等级");
            }

            // 7. 校验：新权限等级不能大于等于当前用户权限等级
            if (currentUserLevel <= level) {
                throw new BusinessException(403, "修改后的权限等级不能大于等于当前用户权限等级");
            }

            // 8. 更新角色权限等级
            targetRole.setLevel(level);
            // Audit fields are written together with the new level.
            targetRole.setUpdateTime(LocalDateTime.now());
            targetRole.setUpdateBy(currentUserId);

            int updateResult = roleMapper.updateById(targetRole);
            // Zero affected rows counts as failure even though the role was found just above.
            if (updateResult <= 0) {
                throw new BusinessException("修改角色权限等级失败");
            }

            logger.info("成功修改角色 {} 的权限等级为 {}", roleKey, level);
            return ApiResponseVO.success();

        } catch (BusinessException | IllegalRequestParameterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("修改角色权限等级失败: {}", e.getMessage(), e);
            throw new BusinessException("修改角色权限等级失败: " + e.getMessage());
        }
    }

    /**
     * Overwrite import for one week. The week's old lessons are deleted, then courses, lessons and
     * teacher assignments are written in that order. Any exception aborts the whole import.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponseVO<CourseImportResponseVO> importCourseSchedule(
            MultipartFile courseFile,
            Integer semesterId,
            Integer weekNum) {
        // 1. 参数校验
        if (courseFile == null || courseFile.isEmpty()) {
            throw new IllegalRequestParameterException("Excel文件不能为空");
        }
        if (semesterId == null) {
            throw new IllegalRequestParameterException("学期ID不能为空");
        }
        // weekNum is 1-based: week 1 starts on the semester start date, because the week start is
        // computed with plusWeeks(weekNum - 1).
        if (weekNum == null || weekNum < 1) {
            throw new IllegalRequestParameterException("周次必须大于等于1");
        }

        try {
            // 2. 解析Excel文件
            List<ExcelRowData> rows = parseExcelFile(courseFile);
            if (rows.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            // 2.1 按通知单号对行进行分组，相同分组的行对应同一个课程
            List<List<ExcelRowData>> groups = groupByNotificationNumber(rows);

            // 3. 获取学期信息
            AcademicSemestersDAO semester = academicSemestersMapper.selectById(semesterId.longValue());
            if (semester == null) {
                throw new IllegalRequestParameterException("学期不存在");
            }

            // 3.1 获取默认课程类型（ID为1的课程类型）
            CourseTypeDAO defaultCourseType = courseTypeMapper.selectById(1L);
            if (defaultCourseType == null) {
                throw new BusinessException("默认课程类型不存在");
            }
            Long courseTypeId = defaultCourseType.getId();

            // 3.2 获取当前用户ID
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }

            // 3.3 查询可访问的学院ID列表
            List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);

            // 3.4 查询是否具有全局权限
            Boolean hasGlobalPermissionResult = userRoleScopeMapper.hasGlobalPermission(currentUserId);
            // A null answer from the mapper counts as no global permission.
            boolean hasGlobalPermission = hasGlobalPermissionResult != null && hasGlobalPermissionResult;

            // 预构建学院ID集合，便于O(1)校验
            Set<Long> accessibleCollegeIdSet = accessibleCollegeIds == null
                ? Collections.emptySet()
                : new HashSet<>(accessibleCollegeIds);

            // 3.5 获取默认校区ID
            List<CampusDAO> campuses = campusMapper.selectAll();
            if (campuses == null || campuses.isEmpty()) {
                throw new BusinessException("系统中不存在可用校区");
            }
            campuses.get(0).getId();

            // 4. 初始化统计数据和缓存
            int courseNum = 0;
            int lessonNum = 0;
            List<TeacherNotFoundVO> notFoundTeachers = new ArrayList<>();
            Set<String> notFoundTeacherCodes = new HashSet<>();

            // 4.1 覆盖导入：删除当前学期第 weekNum 周的历史课次
            int deletedLessons = overwriteLessonsInWeek(semesterId.longValue(), semester.getStartDate(), weekNum);
            if (deletedLessons > 0) {
                logger.info("覆盖导入本周课表，已删除历史课次: semesterId={}, weekNum={}, deletedLessons={}", semesterId, weekNum, deletedLessons);
            }

            // 4.2 预构建上下文映射
            CourseImportContext importContext = buildCourseImportContext(rows, groups, semester, weekNum);

            // 5. 使用 BATCH 模式的 SqlSession 在同一会话内依次写入：
            //    课程 -> flush，课次 -> flush，教师分配 -> flush
            int pendingWriteCount = 0;
            // In BATCH mode with auto-commit off, statements are queued and only run at
            // flushStatements. Courses are flushed before lessons and assignments, so the rows
            // those statements depend on are already written.
            try (SqlSession sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false)) {
                CourseMapper batchCourseMapper = sqlSession.getMapper(CourseMapper.class);
                LessonMapper batchLessonMapper = sqlSession.getMapper(LessonMapper.class);
                CourseTeacherAssignmentMapper batchAssignmentMapper = sqlSession.getMapper(CourseTeacherAssignmentMapper.class);

                // 第一阶段：处理所有课程
                List<Long> courseIds = new ArrayList<>();
                try {
                    for (List<ExcelRowData> group : groups) {
                        if (group.isEmpty()) continue;
                        ExcelRowData firstRow = group.get(0);
                        ProcessCourseResult processResult = processCourse(
                                firstRow, semesterId.longValue(), courseTypeId, currentUserId,
                                importContext, batchCourseMapper);
                        if (processResult == null) continue;
                        courseIds.add(processResult.courseId);
                        if (processResult.wroteDb) {
                            pendingWriteCount++;
                        }
                        // Flushes every 1000 queued writes to limit how many statements pile up.
                        // The > 0 guard stops a flush before any write exists, since 0 % 1000 ==
                        // 0.
                        if (pendingWriteCount > 0 && pendingWriteCount % 1000 == 0) {
                            sqlSession.flushStatements();
                        }
                        // Only newly created courses are counted, not ones that already existed.
                        if (processResult.newCourse) courseNum++;
                    }
                    sqlSession.flushStatements();
                    // Each phase counts toward the 1000 threshold from zero.
                    pendingWriteCount = 0;

                    // 第二阶段：处理所有课次
                    int idx = 0;
                    for (List<ExcelRowData> group : groups) {
                        // courseIds is read by position, in the same order that groups was walked
                        // in phase one.
                        Long courseId = courseIds.get(idx++);
                        for (ExcelRowData row : group) {
                            boolean lessonCreated = processLesson(row, courseId, semester, weekNum,
                                    notFoundTeachers, notFoundTeacherCodes,
                                    importContext, batchLessonMapper);
                            if (lessonCreated) {
                                lessonNum++;
                                // Only lessons that were actually created count toward the flush
                                // threshold.
                                if ((++pendingWriteCount) % 1000 == 0) {
                                    sqlSession.flushStatements();
                                }
                            }
                        }
                    }
                    sqlSession.flushStatements();
                    pendingWriteCount = 0;

                    // 第三阶段：处理所有课程教师分配
                    idx = 0;
                    for (List<ExcelRowData> group : groups) {
                        Long courseId = courseIds.get(idx++);
                        for (ExcelRowData row : group) {
                            boolean assignmentWritten = processCourseTeacherAssignment(
                                    row, courseId,
                                    notFoundTeachers, notFoundTeacherCodes,
                                    importContext, batchAssignmentMapper);
                            if (assignmentWritten) {
                                pendingWriteCount++;
                            }
                            if (pendingWriteCount > 0 && pendingWriteCount % 1000 == 0) {
                                sqlSession.flushStatements();
                            }
                        }
                    }
                    sqlSession.flushStatements();

                    // 全量处理完毕后统一报告不存在的教师
                    if (!notFoundTeachers.isEmpty()) {
                        throw new BusinessExceptionWithData(1, "教师不存在", notFoundTeachers);
                    }

                    sqlSession.flushStatements();
                    sqlSession.commit();
                } catch (Exception e) {
                    // Roll back the batch session, then rethrow so the outer handlers and
                    // @Transactional see the failure.
                    sqlSession.rollback();
                    throw e;
                }
            }

            // 7. 构建响应数据
            CourseImportResponseVO result = CourseImportResponseVO.builder()
                    .courseNum(courseNum)
                    .lessonNum(lessonNum)
                    .build();

            logger.info("成功导入课表: 课程数={}, 课次数={}", courseNum, lessonNum);
            return ApiResponseVO.success(result);

        } catch (BusinessExceptionWithData e) {
            // 特殊处理教师不存在的异常，打印不存在的教师
            if (e.getCode() == 1 && e.getData() != null) {
                logger.warn("导入课表失败：发现不存在的教师，数量: {}",
                        e.getData() instanceof List ? ((List<?>) e.getData()).size() : "未知");
                if (e.getData() instanceof List) {
                    List<?> teachers = (List<?>) e.getData();
                    for (Object teacher : teachers) {
                        logger.warn("不存在的教师: {}", teacher);
                    }
                }
            } else if (e.getCode() == 2 && e.getData() != null) {
                // 学院不存在
                if (e.getData() instanceof List) {
                    List<?> colleges = (List<?>) e.getData();
                    logger.warn("导入课表失败：发现不存在的学院，数量: {}", colleges.size());
                    for (Object college : colleges) {
                        logger.warn("不存在的学院: {}", college);
                    }
                } else {
                    logger.warn("导入课表失败：发现不存在的学院: {}", e.getData());
                }
            }
            throw e;
        } catch (BusinessException | IllegalRequestParameterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("导入课表失败: {}", e.getMessage(), e);
            throw new BusinessException("导入课表失败: " + e.getMessage());
        }
    }

    /**
     * 覆盖导入本周课表：删除该学期第 weekNum 周内的所有历史课次。
     * 该周按 [学期开始日期 + (weekNum - 1) 周, 再加6天] 的日期范围计算。
     */
    int overwriteLessonsInWeek(Long semesterId, LocalDate semesterStartDate, Integer weekNum) {
        // Example: with weekNum 1 the range is the start date through start + 6 days. With weekNum
        // 3 it is start + 14 through start + 20 days.
        LocalDate weekStartDate = semesterStartDate.plusWeeks(weekNum - 1);
        LocalDate weekEndDate = weekStartDate.plusDays(6);
        return lessonMapper.deleteBySemesterAndDateRange(semesterId, weekStartDate, weekEndDate);
    }

}
