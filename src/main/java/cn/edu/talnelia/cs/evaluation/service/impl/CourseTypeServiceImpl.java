/*
 * Manages course types and per-course evaluation settings through mapper calls, each write running
 * inside a Spring transaction. Create and modify trim the name and reject duplicates found by
 * selectByTypeName. Delete refuses id 1 and any type that courses still reference.
 * assignCourseType and modifyEvaluationTime first check the caller's accessible colleges, then
 * update the course row. modifyEvaluationTime compares the new times with the stored ones before
 * overwriting them, then passes those change flags to ScheduledTaskManager so notification tasks
 * are touched only when a time actually moved.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.course.AssignCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.CourseTypeResponseVO;
import cn.edu.talnelia.cs.evaluation.dto.course.CreateCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.ModifyCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.ModifyEvaluationTimeRequest;
import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.CourseTypeService;
import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskManager;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 课程类型服务实现类
 * 实现课程类型管理功能
 *
 * @see CourseTypeService 课程类型服务接口
 */
@Service
public class CourseTypeServiceImpl implements CourseTypeService {

    private static final Logger logger = LoggerFactory.getLogger(CourseTypeServiceImpl.class);

    @Autowired
    private CourseTypeMapper courseTypeMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private ScheduledTaskManager scheduledTaskManager;

    /**
     * 获取所有课程类型
     */
    @Override
    public List<CourseTypeResponseVO> getCourseTypes() {
        // Each row becomes a response object through convertToResponseVO, in the order the mapper
        // returns them.
        List<CourseTypeDAO> courseTypes = courseTypeMapper.selectAll();
        return courseTypes.stream()
                .map(this::convertToResponseVO)
                .collect(Collectors.toList());
    }

    /**
     * 创建课程类型
     * @param request 创建请求
     * @param currentUserId 当前用户ID
     */
    @Override
    @Transactional
    public void createCourseType(CreateCourseTypeRequest request, Long currentUserId) {
        // 参数验证
        if (request.getCourseTypeName() == null || request.getCourseTypeName().trim().isEmpty()) {
            // Whitespace-only names such as "   " are rejected here, so the trimmed name used
            // below is never empty.
            throw new IllegalRequestParameterException("课程类型名称不能为空");
        }

        // 检查名称是否已存在
        CourseTypeDAO existingType = courseTypeMapper.selectByTypeName(request.getCourseTypeName().trim());
        // The lookup uses the trimmed name, so a request for "  Lab " collides with an existing
        // "Lab".
        if (existingType != null) {
            throw new BusinessException("课程类型名称已存在");
        }

        // 创建课程类型
        CourseTypeDAO courseType = CourseTypeDAO.builder()
                .typeName(request.getCourseTypeName().trim())
                .build();

        // The mapper returns the affected row count; zero or less is treated as a failed insert.
        int result = courseTypeMapper.insert(courseType);
        if (result <= 0) {
            throw new BusinessException("创建课程类型失败");
        }

        // The log shows the raw request name, which may still carry the spaces that were trimmed
        // before storage.
        logger.info("成功创建课程类型: {}", request.getCourseTypeName());
    }

    /**
     * 修改课程类型（名称）
     * @param request 修改请求
     * @param currentUserId 当前用户ID
     */
    @Override
    @Transactional
    public void modifyCourseType(ModifyCourseTypeRequest request, Long currentUserId) {
        // 参数验证
        if (request.getCourseTypeId() == null) {
            throw new IllegalRequestParameterException("课程类型ID不能为空");
        }

        if (request.getCourseTypeName() == null || request.getCourseTypeName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("课程类型名称不能为空");
        }

        // 检查课程类型是否存在
        CourseTypeDAO existingType = courseTypeMapper.selectById(request.getCourseTypeId());
        if (existingType == null) {
            throw new BusinessException("课程类型不存在");
        }

        // 检查新名称是否已存在（排除自己）
        CourseTypeDAO duplicateType = courseTypeMapper.selectByTypeName(request.getCourseTypeName().trim());
        // The match is ignored when it is the row being renamed, so renaming type 3 from "Lab" to
        // "Lab" passes, while renaming it to a name held by type 4 fails.
        if (duplicateType != null && !duplicateType.getId().equals(request.getCourseTypeId())) {
            throw new BusinessException("课程类型名称已存在");
        }

        // 更新课程类型
        existingType.setTypeName(request.getCourseTypeName().trim());
        // The loaded entity is changed and written back whole, so its other columns keep the
        // values just read.
        int result = courseTypeMapper.updateById(existingType);
        if (result <= 0) {
            throw new BusinessException("修改课程类型失败");
        }

        logger.info("成功修改课程类型: ID={}, 新名称={}", request.getCourseTypeId(), request.getCourseTypeName());
    }

    /**
     * 删除课程类型（带验证）
     * @param courseTypeId 课程类型ID
     * @param currentUserId 当前用户ID
     */
    @Override
    @Transactional
    public void deleteCourseType(Long courseTypeId, Long currentUserId) {
        // 参数验证
        if (courseTypeId == null) {
            throw new IllegalRequestParameterException("课程类型ID不能为空");
        }

        // 检查课程类型是否存在
        CourseTypeDAO courseType = courseTypeMapper.selectById(courseTypeId);
        // The checks run in this order: existence, then the protected default id 1, then usage. A
        // missing id therefore reports "not exist" even when it is 1.
        if (courseType == null) {
            throw new BusinessException("课程类型不存在");
        }

        // 检查是否为默认课程类型
        if (courseTypeId.equals(1L)) {
            throw new BusinessException("不能删除默认课程类型");
        }

        // 检查是否有课程正在使用该课程类型
        List<CourseDAO> courses = courseMapper.selectByCourseTypeId(courseTypeId);
        // Deletion is blocked while at least one course points at this type, so no course is left
        // referring to a removed type id.
        if (!courses.isEmpty()) {
            throw new BusinessException("该课程类型正在被使用，无法删除");
        }

        // 删除课程类型
        int result = courseTypeMapper.deleteById(courseTypeId);
        // A zero row count here means the row was gone by the time of the delete, even though it
        // existed at the selectById above.
        if (result <= 0) {
            throw new BusinessException("删除课程类型失败");
        }

        logger.info("成功删除课程类型: ID={}, 名称={}", courseTypeId, courseType.getTypeName());
    }

    /**
     * 为课程分配课程类型
     * @param request 分配请求
     * @param currentUserId 当前用户ID
     */
    @Override
    @Transactional
    public void assignCourseType(AssignCourseTypeRequest request, Long currentUserId) {
        // 参数验证
        if (request.getCourseId() == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }

        if (request.getCourseTypeId() == null) {
            throw new IllegalRequestParameterException("课程类型ID不能为空");
        }

        // 检查课程是否存在
        CourseDAO course = courseMapper.selectById(request.getCourseId());
        if (course == null) {
            throw new BusinessException("课程不存在");
        }

        // 检查课程类型是否存在
        CourseTypeDAO courseType = courseTypeMapper.selectById(request.getCourseTypeId());
        if (courseType == null) {
            throw new BusinessException("课程类型不存在");
        }

        // 检查权限范围
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);
        // The scope check blocks only when the caller's college list is non-empty and the course
        // has a college outside it. With scope [2, 5], a course in college 3 is rejected and one
        // in college 5 passes. An empty list, or a course with no college, passes.
        if (!accessibleCollegeIds.isEmpty() && course.getCollegeId() != null &&
            !accessibleCollegeIds.contains(course.getCollegeId())) {
            throw new BusinessException("权限不足，无法修改该课程的课程类型");
        }

        // 更新课程的课程类型
        course.setCourseTypeId(request.getCourseTypeId());
        // A database lock-wait timeout is recognised by its message text and becomes a "busy,
        // retry later" BusinessException. Every other exception, including the zero-row
        // BusinessException thrown just inside, is rethrown unchanged.
        try {
            int result = courseMapper.updateById(course);
            if (result <= 0) {
                throw new BusinessException("分配课程类型失败");
            }
        } catch (Exception e) {
            // 处理数据库锁等待超时异常
            if (e.getMessage() != null && e.getMessage().contains("Lock wait timeout exceeded")) {
                logger.warn("为课程 {} 分配课程类型时发生锁等待超时，可能是并发操作导致", request.getCourseId());
                throw new BusinessException("系统繁忙，请稍后重试");
            }
            throw e; // 重新抛出其他异常
        }

        logger.info("成功为课程 {} 分配课程类型: {}", request.getCourseId(), request.getCourseTypeId());
    }

    /**
     * 修改指定课程的评教时间
     * @param request 修改请求
     * @param currentUserId 当前用户ID
     */
    @Override
    @Transactional
    public void modifyEvaluationTime(ModifyEvaluationTimeRequest request, Long currentUserId) {
        // 参数验证
        if (request.getCourseId() == null || request.getCourseId().trim().isEmpty()) {
            // Unlike assignCourseType, the course id arrives as a String, so it is checked for
            // blankness here and parsed further down.
            throw new IllegalRequestParameterException("课程ID不能为空");
        }

        if (request.getStudentEvaluationStartTime() == null) {
            throw new IllegalRequestParameterException("学生评教开始时间不能为空");
        }

        if (request.getStudentEvaluationEndTime() == null) {
            throw new IllegalRequestParameterException("学生评教结束时间不能为空");
        }

        // 验证时间逻辑
        if (request.getStudentEvaluationEndTime().isBefore(request.getStudentEvaluationStartTime())) {
            // Only an end strictly before the start is rejected, so a window of 09:00 to 09:00 is
            // accepted.
            throw new IllegalRequestParameterException("学生评教结束时间必须在开始时间之后");
        }

        // 解析课程ID
        Long courseId;
        try {
            // Non-numeric text such as "12a", and values beyond the long range, both raise
            // NumberFormatException and are reported as a bad course id format.
            courseId = Long.parseLong(request.getCourseId());
        } catch (NumberFormatException e) {
            throw new IllegalRequestParameterException("课程ID格式不正确");
        }

        // 检查课程是否存在
        CourseDAO course = courseMapper.selectById(courseId);
        if (course == null) {
            throw new BusinessException("课程不存在");
        }

        // 检查权限范围
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);
        // This is the same college-scope rule as in assignCourseType: an empty scope list or a
        // course without a college is not blocked.
        if (!accessibleCollegeIds.isEmpty() && course.getCollegeId() != null &&
            !accessibleCollegeIds.contains(course.getCollegeId())) {
            throw new BusinessException("权限不足，无法修改该课程的评教时间");
        }

        // 检查时间是否发生变化
        boolean startTimeChanged = !java.util.Objects.equals(
            request.getStudentEvaluationStartTime(),
            course.getEvaluationStartTime()
        );

        // Both flags must be computed before the setters below overwrite the course's times;
        // afterwards both comparisons would always report no change.
        boolean endTimeChanged = !java.util.Objects.equals(
            request.getStudentEvaluationEndTime(),
            course.getEvaluationEndTime()
        );

        logger.info("课程 {} 评教时间变化检查 - 开始时间变化: {}, 结束时间变化: {}",
            courseId, startTimeChanged, endTimeChanged);

        // 更新评教时间
        course.setEvaluationStartTime(request.getStudentEvaluationStartTime());
        // These setters change only the in-memory course; the database row is written by
        // updateById below.
        course.setEvaluationEndTime(request.getStudentEvaluationEndTime());

        try {
            // Lock-timeout handling is the same as in assignCourseType. If this step fails, the
            // notification tasks below are never updated.
            int result = courseMapper.updateById(course);
            if (result <= 0) {
                throw new BusinessException("修改课程评教时间失败");
            }
        } catch (Exception e) {
            // 处理数据库锁等待超时异常
            if (e.getMessage() != null && e.getMessage().contains("Lock wait timeout exceeded")) {
                logger.warn("修改课程 {} 评教时间时发生锁等待超时，可能是并发操作导致", courseId);
                throw new BusinessException("系统繁忙，请稍后重试");
            }
            throw e; // 重新抛出其他异常
        }

        // 只有在时间真正发生变化时才更新通知任务
        updateNotificationTasksSelectively(course, startTimeChanged, endTimeChanged);

        logger.info("成功修改课程 {} 的评教时间: {} - {}", courseId,
            request.getStudentEvaluationStartTime(), request.getStudentEvaluationEndTime());
    }

    /**
     * 将CourseTypeDAO转换为CourseTypeResponseVO
     * @param courseType 课程类型DAO
     * @return 课程类型响应VO
     */
    private CourseTypeResponseVO convertToResponseVO(CourseTypeDAO courseType) {
        // Only the id and the name are copied into the response.
        return CourseTypeResponseVO.builder()
                .courseTypeId(courseType.getId())
                .courseTypeName(courseType.getTypeName())
                .build();
    }

    /**
     * 选择性更新课程通知相关的任务
     * 只有在评教时间真正发生变化时才更新任务
     * @param course 课程信息
     * @param startTimeChanged 开始时间是否发生变化
     * @param endTimeChanged 结束时间是否发生变化
     */
    private void updateNotificationTasksSelectively(CourseDAO course, boolean startTimeChanged, boolean endTimeChanged) {
        // Every exception from building the DTO or from the task manager is logged and swallowed,
        // so a task failure never makes modifyEvaluationTime fail after the course row has been
        // updated.
        try {
            // 构造EvaluationNotificationDTO用于任务更新
            cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO notification =
                    cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO.builder()
                            .courseId(course.getId())
                            .courseName(course.getCourseName())
                            .className(course.getClassName())
                            .startTime(course.getEvaluationStartTime())
                            .endTime(course.getEvaluationEndTime())
                            .notificationType("EVALUATION")
                            .build();

            // 如果时间都没有变化，跳过所有操作
            if (!startTimeChanged && !endTimeChanged) {
                // With both flags false, no scheduled task is touched, although the DTO above has
                // already been built.
                logger.info("课程 {} 的评教时间未发生变化，跳过通知任务更新", course.getId());
                return;
            }

            // 任一时间发生变化，都需要更新任务
            logger.info("课程 {} 的评教时间发生变化，选择性更新通知任务", course.getId());
            // The DTO carries the course's new times, because the setters ran before this call.
            // Both flags are passed on so the manager can act on just the start or just the end.
            scheduledTaskManager.updateCourseNotificationTasksSelectively(notification, startTimeChanged, endTimeChanged);

        } catch (Exception e) {
            // 即使任务更新失败，也不影响评教时间的修改结果
            logger.error("更新课程 {} 的通知任务失败: {}", course.getId(), e.getMessage(), e);
        }
    }
}
