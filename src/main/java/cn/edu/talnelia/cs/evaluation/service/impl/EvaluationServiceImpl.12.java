package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.service.ScheduleService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;

import jakarta.servlet.http.HttpServletRequest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    @Autowired
    private RolePermissionMapper rolePermissionMapper;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * 获取全校的教师ID列表
     */
    private List<Long> getAllTeachersInSchool() {
        // Returns an empty list when the role is missing, no scope rows exist, or any query fails.
        // Callers cannot tell these cases apart and treat all of them as "no teachers".
        try {
            // 查询TEACHER角色的ID
            RoleDAO teacherRole = roleMapper.selectByRoleKey("TEACHER");
            if (teacherRole == null) {
                logger.warn("TEACHER角色不存在");
                return new ArrayList<>();
            }
            Long teacherRoleId = teacherRole.getId();

            // 查询所有具有TEACHER角色的用户（不指定学院，查询全校）
            List<UserRoleScopeDAO> userRoleScopes = userRoleScopeMapper.selectByRoleId(teacherRoleId);

            if (userRoleScopes == null || userRoleScopes.isEmpty()) {
                logger.debug("全校没有教师");
                return new ArrayList<>();
            }

            // 收集所有教师ID（去重）
            Set<Long> teacherIdSet = new HashSet<>();
            for (UserRoleScopeDAO scope : userRoleScopes) {
                if (scope.getUserId() != null) {
                    teacherIdSet.add(scope.getUserId());
                }
            }

            List<Long> teacherIds = new ArrayList<>(teacherIdSet);

            logger.debug("全校的教师数量: {}", teacherIds.size());
            return teacherIds;
        } catch (Exception e) {
            logger.error("查询全校的教师失败", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 检查课程是否已被其他用户以当前角色评教过
     * @param courseId 课程ID
     * @param currentUserId 当前用户ID
     * @param roleKey 当前用户JWT token中的实际角色key
     * @return 如果被其他用户以同一角色评教过返回true，否则返回false
     */
    private boolean hasOtherTeacherEvaluatedCourse(Long courseId, Long currentUserId, String roleKey) {
        try {
            EvaluationRecordSchoolDAO record = null;
            
            // 根据当前用户的角色，查询对应角色的评教记录
            if ("TEACHER".equals(roleKey)) {
                // 教师用户：查询其他教师用TEACHER角色评教的记录
                record = evaluationRecordSchoolMapper.selectByCourseIdAndTeacherRole(courseId, currentUserId);
            } else if ("FULL_SCHOOL_SUPERVISOR".equals(roleKey)) {
                // 全校督导：查询FULL_SCHOOL_SUPERVISOR角色的评教记录
                record = evaluationRecordSchoolMapper.selectByCourseIdAndFullSupervisorRole(courseId, currentUserId);
            } else if ("PART_SCHOOL_SUPERVISOR".equals(roleKey)) {
                // 校内督导：查询PART_SCHOOL_SUPERVISOR角色的评教记录
                record = evaluationRecordSchoolMapper.selectByCourseIdAndPartSupervisorRole(courseId, currentUserId);
            }
            
            // Any same-role record returned for the course counts as evaluated by someone else. A
            // roleKey outside the three known ones leaves record null, so the method returns
            // false.
            if (record != null) {
                logger.debug("课程 {} 已被其他{}角色 {} 评教过", courseId, roleKey, record.getEvaluatorId());
                return true;
            }
            
            logger.debug("课程 {} 没有被其他{}角色评教过", courseId, roleKey);
            return false;
        } catch (Exception e) {
            logger.error("检查课程 {} 是否被其他教师评教过失败", courseId, e);
            return false;
        }
    }

    /**
     * 检查学院中的所有教师是否都已被当前角色评教过
     * @param collegeId 学院ID（为null时返回false）
     * @param roleKey 当前用户JWT token中的实际角色key
     * @return 如果学院中所有有课程的教师都已被当前角色评教过返回true，否则返回false
     */
    private boolean hasAllTeachersInCollegeBeenEvaluated(Long collegeId, String roleKey) {
        // A null college never counts as complete.
        if (collegeId == null) {
            return false;
        }
        
        try {
            // 获取学院中的所有教师
            List<Long> teacherIds = getTeachersByCollegeId(collegeId);
            
            if (teacherIds.isEmpty()) {
                logger.debug("学院 {} 没有教师", collegeId);
                return true; // 没有教师，认为条件满足
            }
            
            // 检查每个教师是否都被同角色评教过
            for (Long teacherId : teacherIds) {
                // 先检查教师是否有课程
                List<CourseTeacherAssignmentDAO> teacherCourses = courseTeacherAssignmentMapper.selectByTeacherId(teacherId);
                // Teachers with no course assignments are left out. A college where no teacher has
                // courses therefore returns true.
                if (teacherCourses == null || teacherCourses.isEmpty()) {
                    // 教师没有课程，无法评教，跳过检查
                    logger.debug("学院 {} 的教师 {} 没有课程，跳过检查", collegeId, teacherId);
                    continue;
                }
                // 根据角色查询该教师的评教记录，只要有一门课程被评教过，就算该教师已被评教
                EvaluationRecordSchoolDAO record = null;
                // An unrecognised roleKey leaves record null, so the first teacher who has courses
                // makes the method return false.
                if ("TEACHER".equals(roleKey)) {
                    record = evaluationRecordSchoolMapper.selectByTeacherIdAndTeacherRole(teacherId);
                } else if ("FULL_SCHOOL_SUPERVISOR".equals(roleKey)) {
                    record = evaluationRecordSchoolMapper.selectByTeacherIdAndFullSupervisorRole(teacherId);
                } else if ("PART_SCHOOL_SUPERVISOR".equals(roleKey)) {
                    record = evaluationRecordSchoolMapper.selectByTeacherIdAndPartSupervisorRole(teacherId);
                }
                
                if (record == null) {
                    // 教师有课程但尚未被同角色评教，说明学院中还有教师未被评教
                    logger.debug("学院 {} 的教师 {} 尚未被{}角色评教过", collegeId, teacherId, roleKey);
                    return false;
                }
            }
            
            // 所有有课程的教师都被同角色评教过了（没有课程的教师被跳过）
            logger.debug("学院 {} 的所有教师都已被{}角色评教过", collegeId, roleKey);
            return true;
        } catch (Exception e) {
            logger.error("检查学院 {} 所有教师评教状态失败", collegeId, e);
            // The caller turns this false into an error response, so a failed query blocks the
            // evaluation.
            return false; // 查询失败时，保守地返回false
        }
    }
    
    /**
     * 检查全校的所有教师是否都已被FULL_SCHOOL_SUPERVISOR角色评教过
     * @param collegeId 未使用
     * @return 如果全校的所有教师都已被评教过返回true，否则返回false
     */
    private boolean hasAllTeachersInSchoolBeenEvaluated(Long collegeId) {
        try {
            // 获取全校的所有教师
            List<Long> teacherIds = getAllTeachersInSchool();
            
            if (teacherIds.isEmpty()) {
                logger.debug("全校没有教师");
                return true; // 没有教师，认为条件满足
            }
            
            // 检查每个教师是否都被FULL_SCHOOL_SUPERVISOR角色评教过
            for (Long teacherId : teacherIds) {
                // 先检查教师是否有课程
                List<CourseTeacherAssignmentDAO> teacherCourses = courseTeacherAssignmentMapper.selectByTeacherId(teacherId);
                // As in the college check, teachers without assignments are not required to have a
                // record.
                if (teacherCourses == null || teacherCourses.isEmpty()) {
                    // 教师没有课程，无法评教，跳过检查
                    logger.debug("全校的教师 {} 没有课程，跳过检查", teacherId);
                    continue;
                }
                // 查询该教师的FULL_SCHOOL_SUPERVISOR角色评教记录
                // 只要有一门课程被评教过，就算该教师已被评教
                EvaluationRecordSchoolDAO record = evaluationRecordSchoolMapper.selectByTeacherIdAndFullSupervisorRole(teacherId);
                
                if (record == null) {
                    // 教师有课程但尚未被FULL_SCHOOL_SUPERVISOR角色评教，说明全校还有教师未被评教
                    logger.debug("全校的教师 {} 尚未被FULL_SCHOOL_SUPERVISOR角色评教过", teacherId);
                    return false;
                }
            }
            
            // 所有有课程的教师都被FULL_SCHOOL_SUPERVISOR角色评教过了
            logger.debug("全校的所有教师都已被FULL_SCHOOL_SUPERVISOR角色评教过");
            return true;
        } catch (Exception e) {
            logger.error("检查全校所有教师评教状态失败", e);
            // The caller turns this false into an error response.
            return false; // 查询失败时，保守地返回false
        }
    }

    /**
     * Checks run in this order: login, target teacher, duplicate record, then (for teacher and
     * supervisor roles) own-course, scope, dual-role prompt and the already-evaluated bypass. The
     * lesson time window is checked last. The first failed check decides the error message.
     */
    @Override
    public ApiResponseVO<Object> checkEvaluation(Long courseId, Integer lessonId, String teacherCode) {
        try {
            // 获取当前用户ID
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                return ApiResponseVO.error("用户未登录");
            }

            // 检查教师是否存在及是否启用
            UserDAO teacher = userMapper.selectByUsername(teacherCode);
            if (teacher == null) {
                return ApiResponseVO.error("教师不存在");
            }
            // A status of 0 marks a disabled teacher account.
            if (teacher.getStatus() == 0) {
                return ApiResponseVO.error("教师账户已禁用");
            }
            // 检查当前用户是否已对该课程的该教师评教过
            Long teacherId = teacher.getId();
            
            // 查询evaluation_record_school表
            EvaluationRecordSchoolDAO existingRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId.longValue(), teacherId, currentUserId);
            
            // This duplicate check runs for every role, before any role-based check. The same user
            // cannot evaluate the same course and teacher twice.
            if (existingRecord != null) {
                return ApiResponseVO.error("您已经对该课程进行过评教，请选择其他老师进行评价");
            }

            // 获取当前用户JWT token中的实际角色（用于评教权限判断）
            String roleKey = getRoleKeyFromJwtToken();
            
            // 对TEACHER和督导角色进行特殊检查
            boolean isTeacherOrSupervisor = (roleKey != null && 
                ("TEACHER".equals(roleKey) || 
                 "FULL_SCHOOL_SUPERVISOR".equals(roleKey) || 
                 "PART_SCHOOL_SUPERVISOR".equals(roleKey)));
            
            // Roles other than these three skip the assignment, scope and already-evaluated checks
            // and go straight to the lesson time check.
            if (isTeacherOrSupervisor) {
                // 检查当前用户是否参与该课程的教学
                // 如果参与教学，不能评教该课程
                CourseTeacherAssignmentDAO assignment = courseTeacherAssignmentMapper.selectByCourseIdAndTeacherId(
                    courseId.longValue(), currentUserId);
                if (assignment != null) {
                    return ApiResponseVO.error("该课程为当前用户参与教学，不能评教");
                }

                // 检查该课程所在学院的课程是否有权限评教
                // 如果教师的is_temp_open为true，跳过权限检查
                Boolean teacherIsTempOpen = teacher.getIsTempOpen();
                // A null isTempOpen counts as false.
                boolean tempOpenBypassScope = (teacherIsTempOpen != null && teacherIsTempOpen);
                
                CourseDAO course = courseMapper.selectById(courseId.longValue());
                if (course == null) {
                    return ApiResponseVO.error("课程不存在");
                }

                Long courseCollegeId = course.getCollegeId();
                
                // 检查当前用户是否有该学院或全校权限（使用roleKey）
                boolean hasPermission = false;
                // 在外部声明，方便后续使用
                Long currentRoleId = null;
                Boolean hasGlobalPermission = null;
                
                if (tempOpenBypassScope) {
                    // 如果教师的is_temp_open为true，跳过学院范围权限检查
                    hasPermission = true;
                } else {
                    // This exception, like the one below, is caught by the outer catch and
                    // returned as "检查失败: " plus its message.
                    if (roleKey == null || roleKey.trim().isEmpty()) {
                        throw new IllegalRequestParameterException("无法获取当前用户角色");
                    }
                    
                    // 根据roleKey查询角色ID
                    RoleDAO currentRole = roleMapper.selectByRoleKey(roleKey);
                    if (currentRole == null || currentRole.getId() == null) {
                        throw new IllegalRequestParameterException("角色不存在: " + roleKey);
                    }
                    currentRoleId = currentRole.getId();
                    
                    // 检查是否有全校权限
                    hasGlobalPermission = userRoleScopeMapper.hasGlobalPermissionByRoleId(currentUserId, currentRoleId);
                    
                    if (hasGlobalPermission != null && hasGlobalPermission) {
                        hasPermission = true;
                    } else {
                        // 检查是否有该课程学院的权限
                        if (courseCollegeId != null) {
                            List<UserRoleScopeDAO> scopes = userRoleScopeMapper.selectByUserIdAndCollegeIdAndRoleId(
                                currentUserId, currentRoleId, courseCollegeId);
                            if (scopes != null && !scopes.isEmpty()) {
                                hasPermission = true;
                            }
                        }
                    }
                }

                if (!hasPermission) {
                    return ApiResponseVO.error("无权限评教该学院的课程");
                }

                // 检查用户是否同时拥有TEACHER和督导（SUPERVISOR）角色
                // 如果拥有两个角色，且当前是以TEACHER身份登录的，需要提示切换到督导角色
                try {
                    // 查询用户的所有角色
                    List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(currentUserId);
                    if (userRoles != null && !userRoles.isEmpty()) {
                        // 获取所有角色的模板角色
                        Set<String> templateRoles = new HashSet<>();
                        for (RoleDAO role : userRoles) {
                            String templateRole = getTemplateRole(role.getRoleKey());
                            if (templateRole != null) {
                                templateRoles.add(templateRole);
                            }
                        }
                        
                        // 检查是否同时拥有TEACHER和SUPERVISOR模板角色
                        boolean hasTeacher = templateRoles.contains("TEACHER");
                        boolean hasSupervisor = templateRoles.contains("SUPERVISOR");
                        
                        if (hasTeacher && hasSupervisor) {
                            // 获取当前JWT token中的模板角色
                            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
                            // Outside a servlet request, or without a "Bearer " header, the
                            // switch-role prompt is skipped. Spring's currentRequestAttributes
                            // throws when no request is bound, and the catch below absorbs that.
                            if (requestAttributes instanceof ServletRequestAttributes) {
                                HttpServletRequest httpRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
                                String authHeader = httpRequest.getHeader("Authorization");
                                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                                    // Strips the 7-character "Bearer " prefix.
                                    String token = authHeader.substring(7);
                                    String currentTemplateRole = jwtUtil.getRoleKeyFromToken(token);
                                    
                                    // 如果当前是TEACHER身份，提示切换到督导身份
                                    if ("TEACHER".equals(currentTemplateRole)) {
                                        return ApiResponseVO.error("请切换至督导角色进行评教");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // 如果查询角色失败，记录警告但继续执行权限校验
                    logger.warn("检查用户角色失败: {}", e.getMessage());
                }

                // 检查课程是否已被其他用户以同一角色评教过
                boolean hasOtherTeacherEvaluated = hasOtherTeacherEvaluatedCourse(courseId.longValue(), currentUserId, roleKey);
                // Reaching here means another user with the same role has already evaluated this
                // course. The user may go on only if every teacher with courses in their scope
                // already has a record from this role. The branches are checked in this order:
                // full-school supervisor (always checks the whole school), temp-open teacher
                // (passes), global scope (whole school), and finally every college the user can
                // access.
                if (hasOtherTeacherEvaluated) {
                    // 如果课程已被其他教师评教过，检查是否可以绕过：
                    // 1. FULL_SCHOOL_SUPERVISOR：检查全校的所有教师是否都被评教过
                    // 2. 其他角色：检查学院的所有教师是否都被评教过
                    
                    boolean allTeachersEvaluated = false;
                    
                    // This branch comes before the tempOpenBypassScope branch, so a temp-open
                    // teacher does not relax the whole-school check for FULL_SCHOOL_SUPERVISOR.
                    if ("FULL_SCHOOL_SUPERVISOR".equals(roleKey)) {
                        // FULL_SCHOOL_SUPERVISOR：检查全校的所有教师是否都被评教过
                        // 注意：即使is_temp_open为true，也要检查全校的所有教师是否都被评教过
                        allTeachersEvaluated = hasAllTeachersInSchoolBeenEvaluated(null);
                        if (!allTeachersEvaluated) {
                            return ApiResponseVO.error("该教师已经被其他人评教过，请选择其他老师进行评价");
                        }
                        // 如果全校所有教师都已被评教，则可以绕过
                    } else if (tempOpenBypassScope) {
                        // 如果教师的is_temp_open为true，跳过学院范围权限检查
                        // 所以跳过后续的学院检查逻辑
                        allTeachersEvaluated = true;
                    } else if (hasGlobalPermission != null && hasGlobalPermission) {
                        // 其他角色有全校权限：检查全校的所有教师是否都被评教过
                        allTeachersEvaluated = hasAllTeachersInSchoolBeenEvaluated(null);
                        if (!allTeachersEvaluated) {
                            return ApiResponseVO.error("该教师已经被其他人评教过，请选择其他老师进行评价");
                        }
                    } else {
                        // 其他角色只有学院权限：检查学院的所有教师是否都被评教过
                        // 检查所有有权限的学院
                        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIdsByRoleId(currentUserId, currentRoleId);
                        
                        // A null or empty list of accessible colleges lets the check pass without
                        // looking at any teacher.
                        if (accessibleCollegeIds == null || accessibleCollegeIds.isEmpty()) {
                            // 没有任何有权限的学院，视为条件满足
                            allTeachersEvaluated = true;
                        } else {
                            // 检查所有有权限的学院中的教师是否都被评教过
                            for (Long collegeId : accessibleCollegeIds) {
                                allTeachersEvaluated = hasAllTeachersInCollegeBeenEvaluated(collegeId, roleKey);
                                if (!allTeachersEvaluated) {
                                    // 只要有一个学院的教师未被评教完成，就无法评教
                                    return ApiResponseVO.error("您有权限的学院还有教师未被评教，无法评教该课程");
                                }
                            }
                            // 所有有权限的学院的所有教师都已被评教过，可以评教
                        }
                    }
                }
            }

            // 课程没有被其他教师评教过，或者虽然被评教过但所有教师都被评教过，继续执行时间校验
            // 获取课次信息
            LessonDAO lesson = lessonMapper.selectById(lessonId.longValue());
            if (lesson == null) {
                return ApiResponseVO.error("课次不存在");
            }

            // 获取课次的时间信息
            ScheduleService.LessonTimeInfo timeInfo = scheduleService.getLessonTimeInfo(
                lesson.getCourseId(), lesson.getLessonDate(),
                lesson.getStartSession(), lesson.getEndSession());

            if (timeInfo == null) {
                return ApiResponseVO.error("无法获取课次时间信息");
            }

            // 检查用户是否有 EVALUATION:NO_TIME_LIMIT 权限，如果有则跳过时间校验
            // 获取当前用户的角色信息
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            // The no-time-limit permission is looked up by the JWT role for every role, including
            // roles that skipped the checks above.
            boolean bypassTimeValidation = rolePermissionMapper.hasPermission(
                role.getId(), "EVALUATION:NO_TIME_LIMIT");

            // 如果没有 EVALUATION:NO_TIME_LIMIT 权限，则需要进行时间校验
            if (!bypassTimeValidation) {
                // 校验当前时间是否在课次的上课时间范围内
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime lessonStartTime = timeInfo.getStartDateTime();
                LocalDateTime lessonEndTime = timeInfo.getEndDateTime();

                // Both bounds are inclusive. For a lesson from 08:00 to 09:35, 09:35:00 passes and
                // 09:35:01 is rejected.
                if (now.isBefore(lessonStartTime) || now.isAfter(lessonEndTime)) {
                    return ApiResponseVO.error("当前时间不在该课次的上课时间范围内");
                }
            }

            // 所有检查通过
            return ApiResponseVO.success(new Object());

        } catch (Exception e) {
            logger.error("检查是否可听课失败: courseId={}, lessonId={}, teacherCode={}", 
                courseId, lessonId, teacherCode, e);
            // The exception message is sent back to the caller in the response.
            return ApiResponseVO.error("检查失败: " + e.getMessage());
        }
    }

}
