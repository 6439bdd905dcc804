/*
 * Delivers in-app notices and manages announcements, stored as one message row plus one per-user
 * link row marked unread. Evaluation start notices go to a course's enrolled students. End
 * reminders are filtered twice: first to students who have not evaluated every teacher assigned to
 * the course, then to those without an identical unread reminder. Announcements are written by the
 * caller's sender id to users matched by role and college/department scope, with the link rows
 * inserted through a separately opened BATCH session. Listing, editing and soft-deleting then act
 * on those message rows.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CourseStudentEnrollmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.MessageDAO;
import cn.edu.talnelia.cs.evaluation.dao.MessageMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserMessageDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMessageMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.NotificationService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationCreateRequestVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationModifyRequestVO;

import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean whose mappers are field-injected; the session factory is used only by
 * createNotification to open its BATCH session.
 */
@Service
public class NotificationServiceImpl implements NotificationService {

    private static final Logger logger = LoggerFactory.getLogger(NotificationServiceImpl.class);

    @Autowired
    private CourseStudentEnrollmentMapper courseStudentEnrollmentMapper;

    @Autowired
    private MessageMapper messageMapper;

    @Autowired
    private UserMessageMapper userMessageMapper;

    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;

    /**
     * Counts evaluation records per course, teacher and evaluating student; hasCompletedEvaluation
     * uses it to decide whether a student still needs a reminder.
     */
    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    /**
     * Resolves announcement recipients from a role list and optional college and department id
     * lists.
     */
    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Override
    @Transactional
    public void sendEvaluationStartNotification(EvaluationNotificationDTO notification) {
        try {
            logger.info("发送评教开始通知: 课程ID={}, 课程名称={}", notification.getCourseId(), notification.getCourseName());
            
            // 构建通知内容
            String message = buildStartNotificationMessage(notification);
            
            // 获取选课学生列表
            List<Long> targetUserIds = getTargetUserIds(notification.getCourseId());
            
            // 发送通知给目标用户
            for (Long userId : targetUserIds) {
                // sendNotificationToUser catches its own failures, so one student's failed insert
                // is logged and the loop goes on to the next student.
                sendNotificationToUser(userId, message, "EVALUATION_START");
            }
            
            logger.info("评教开始通知发送完成，目标用户数: {}", targetUserIds.size());
            
        } catch (Exception e) {
            logger.error("发送评教开始通知失败: {}", e.getMessage(), e);
            // Wrapping in an unchecked exception lets the @Transactional proxy roll back the rows
            // this call has already inserted.
            throw new RuntimeException("发送评教开始通知失败", e);
        }
    }

    @Override
    @Transactional
    public void sendEvaluationEndNotification(EvaluationNotificationDTO notification) {
        try {
            logger.info("发送评教结束通知: 课程ID={}, 课程名称={}", notification.getCourseId(), notification.getCourseName());
            
            // 获取课程的选课学生列表
            List<Long> studentIds = getTargetUserIds(notification.getCourseId());
            
            if (studentIds == null || studentIds.isEmpty()) {
                logger.info("课程 {} 没有选课学生，跳过发送提醒", notification.getCourseId());
                return;
            }
            
            // 检查每个学生对该课程的评教完成状态
            List<Long> unfinishedStudentIds = new ArrayList<>();
            for (Long studentId : studentIds) {
                // Each call re-reads the course's teacher assignments and issues up to one count
                // query per teacher. A course with 3 teachers and 40 students costs at most 40
                // assignment reads and 120 counts.
                boolean hasCompletedAllTeachers = hasCompletedEvaluation(studentId, notification.getCourseId());
                
                if (!hasCompletedAllTeachers) {
                    unfinishedStudentIds.add(studentId);
                }
            }
            
            if (unfinishedStudentIds.isEmpty()) {
                logger.info("课程 {} 的所有学生都已完成评教，跳过发送提醒", notification.getCourseId());
                return;
            }
            
            // 构建通知内容
            String message = buildEndNotificationMessage(notification);
            
            // 检查未完成评教的学生是否已经收到过该课程的相同提醒（未读消息）
            String messageTitle = "评教结束提醒";
            List<Long> targetStudentIds = new ArrayList<>();
            for (Long studentId : unfinishedStudentIds) {
                // The title must match what getNotificationTitle returns for "EVALUATION_END", and
                // the content names the course. This check skips students who still hold an unread
                // reminder for this course, so resending the end notice does not stack duplicates.
                // Read or deleted earlier reminders, and those of other courses, do not block a new one.
                boolean hasUnreadMessage = userMessageMapper.hasUnreadMessageByTitleAndContent(studentId, messageTitle, message);
                if (!hasUnreadMessage) {
                    targetStudentIds.add(studentId);
                } else {
                    logger.debug("学生 {} 已有该课程相同的未读提醒，跳过发送", studentId);
                }
            }
            
            if (targetStudentIds.isEmpty()) {
                logger.info("课程 {} 的所有未完成评教学生都已收到提醒消息，跳过重复发送", notification.getCourseId());
                return;
            }
            
            logger.info("课程 {} 需要发送提醒的学生数: {}/{} (已过滤重复消息)", 
                notification.getCourseId(), targetStudentIds.size(), unfinishedStudentIds.size());
            
            // 发送通知给目标学生
            for (Long userId : targetStudentIds) {
                sendNotificationToUser(userId, message, "EVALUATION_END");
            }
            
            logger.info("评教结束通知发送完成，目标用户数: {}", targetStudentIds.size());
            
        } catch (Exception e) {
            logger.error("发送评教结束通知失败: {}", e.getMessage(), e);
            throw new RuntimeException("发送评教结束通知失败", e);
        }
    }

    @Override
    public void cancelEvaluationStartNotification(Long courseId) {
        logger.info("取消课程 {} 的评教开始通知", courseId);
    }

    @Override
    public void cancelEvaluationEndNotification(Long courseId) {
        logger.info("取消课程 {} 的评教结束通知", courseId);
    }

    /**
     * 构建评教开始通知消息
     */
    private String buildStartNotificationMessage(EvaluationNotificationDTO notification) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        // Times are formatted to minute precision, so seconds are dropped. A null start or end
        // time throws here and is caught by the calling method.
        String startTimeStr = notification.getStartTime().format(formatter);
        String endTimeStr = notification.getEndTime().format(formatter);
        
        // Arguments fill the placeholders in order: course name, class name, start time, end time.
        // A null class name is printed as the text "null" by String.format.
        return String.format(
            "【评教通知】课程《%s》的学生评教已开始！\n" +
            "班级：%s\n" +
            "评教时间：%s 至 %s\n" +
            "请及时完成评教，感谢您的参与！",
            notification.getCourseName(),
            notification.getClassName(),
            startTimeStr,
            endTimeStr
        );
    }

    /**
     * 构建评教结束通知消息
     */
    private String buildEndNotificationMessage(EvaluationNotificationDTO notification) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        // Unlike the start notice, only the end time appears in the reminder text.
        String endTimeStr = notification.getEndTime().format(formatter);
        
        return String.format(
            "【评教提醒】课程《%s》的学生评教即将结束！\n" +
            "班级：%s\n" +
            "结束时间：%s\n" +
            "请抓紧时间完成评教，逾期将无法提交！",
            notification.getCourseName(),
            notification.getClassName(),
            endTimeStr
        );
    }

    /**
     * 获取目标用户ID列表（选课学生）
     */
    private List<Long> getTargetUserIds(Long courseId) {
        try {
            // 获取选课学生ID列表
            List<Long> studentIds = courseStudentEnrollmentMapper.selectStudentIdsByCourseId(courseId);
            
            logger.info("课程 {} 的选课学生数量: {}", courseId, studentIds != null ? studentIds.size() : 0);
            
            // Null and empty lists both only log a warning here. The start notice then throws on a
            // null list, while the end notice returns early on either.
            if (studentIds != null && !studentIds.isEmpty()) {
                logger.info("课程 {} 的选课学生ID列表: {}", courseId, studentIds);
            } else {
                logger.warn("课程 {} 没有选课学生，无法发送通知", courseId);
            }
            
            // The mapper's list is returned as is, so it may be null. When the query throws, the
            // failure is passed on to the caller, which rolls back instead of finishing normally.
            return studentIds;
            
        } catch (Exception e) {
            logger.error("获取课程 {} 的学生列表失败: {}", courseId, e.getMessage(), e);
            throw new RuntimeException("获取课程学生列表失败", e);
        }
    }

    /**
     * 发送通知给用户
     * 将消息保存到数据库中
     */
    private void sendNotificationToUser(Long userId, String message, String notificationType) {
        // Each recipient gets a message row of its own, so a course with 50 students yields 50
        // message rows and 50 link rows.
        try {
            logger.info("发送通知给用户 {}: 类型={}, 内容={}", userId, notificationType, message);
            
            // 1. 创建并保存消息DAO
            MessageDAO messageDAO = new MessageDAO();
            messageDAO.setTitle(getNotificationTitle(notificationType));
            messageDAO.setContent(message);
            messageDAO.setType("SYSTEM"); // 系统通知类型
            messageDAO.setSenderId(null); // 系统通知，发送者为null
            messageDAO.setSenderName("系统通知");
            LocalDateTime now = LocalDateTime.now();
            messageDAO.setCreateTime(now);
            messageDAO.setUpdateTime(now);
            messageDAO.setIsDeleted(0);
            
            // The link row below reads messageDAO.getId() after this insert, so the insert must
            // fill in the generated key.
            int messageResult = messageMapper.insert(messageDAO);
            
            // A failed insert returns without throwing. The caller keeps going and cannot tell
            // that this user got nothing.
            if (messageResult <= 0) {
                logger.error("保存消息到数据库失败，用户ID: {}, 消息标题: {}", userId, messageDAO.getTitle());
                return;
            }
            
            logger.info("消息已保存到数据库，消息ID: {}, 用户ID: {}", messageDAO.getId(), userId);
            
            // 2. 创建并保存用户消息关联记录
            UserMessageDAO userMessageDAO = new UserMessageDAO();
            userMessageDAO.setUserId(userId);
            userMessageDAO.setMessageId(messageDAO.getId());
            userMessageDAO.setIsRead(0); // 未读
            userMessageDAO.setIsDeleted(0);
            
            int userMessageResult = userMessageMapper.insert(userMessageDAO);
            
            // A failed link insert leaves the message row just saved with no recipient.
            if (userMessageResult <= 0) {
                logger.error("保存用户消息关联记录失败，用户ID: {}, 消息ID: {}", userId, messageDAO.getId());
                return;
            }
            
            logger.info("成功发送通知给用户 {}，消息ID: {}, 用户消息关联ID: {}", 
                userId, messageDAO.getId(), userMessageDAO.getId());
            
        } catch (Exception e) {
            // Every exception is logged and swallowed, so the surrounding transaction does not see
            // a per-user failure.
            logger.error("发送通知给用户 {} 失败: {}", userId, e.getMessage(), e);
        }
    }
    
    /**
     * 根据通知类型获取消息标题
     */
    private String getNotificationTitle(String notificationType) {
        // The END title must stay equal to the literal sendEvaluationEndNotification passes to its
        // duplicate check. Any unknown type falls back to the generic title, and a null type
        // throws from the switch.
        switch (notificationType) {
            case "EVALUATION_START":
                return "评教开始通知";
            case "EVALUATION_END":
                return "评教结束提醒";
            default:
                return "系统通知";
        }
    }

    /**
     * 检查学生对课程是否已完成所有教师的评教
     * 
     * @param studentId 学生ID
     * @param courseId 课程ID
     * @return true-已完成所有教师评教，false-未完成
     */
    private boolean hasCompletedEvaluation(Long studentId, Long courseId) {
        // Returns false at the first assigned teacher with no record. With teachers A and B and a
        // record only for A, B's count is 0, so the result is false and the student is reminded. A
        // course with no assignments returns true, so its students never get a reminder.
        try {
            // 获取课程分配的所有教师
            List<CourseTeacherAssignmentDAO> assignments = 
                courseTeacherAssignmentMapper.selectByCourseId(courseId);
            
            if (assignments == null || assignments.isEmpty()) {
                // 如果课程没有教师，认为已完成（无需评教）
                logger.debug("课程 {} 没有教师，学生 {} 无需评教", courseId, studentId);
                return true;
            }
            
            // 检查每个教师是否都已评教
            for (CourseTeacherAssignmentDAO assignment : assignments) {
                Long teacherId = assignment.getTeacherUserId();
                int count = evaluationRecordSchoolMapper.countByCourseTeacherEvaluator(
                    courseId, teacherId, studentId);
                
                // Any positive count counts as evaluated; several records for one teacher are not
                // told apart.
                if (count == 0) {
                    // 还有教师未评教
                    logger.debug("学生 {} 对课程 {} 的教师 {} 尚未完成评教", 
                        studentId, courseId, teacherId);
                    return false;
                }
            }
            
            // 所有教师都已评教
            logger.debug("学生 {} 对课程 {} 的所有教师都已完成评教", studentId, courseId);
            return true;
            
        } catch (Exception e) {
            // Returning false on a failed query errs toward sending the reminder rather than
            // silently skipping the student.
            logger.error("检查学生 {} 对课程 {} 的评教完成状态失败", studentId, courseId, e);
            // 出错时返回false，确保学生能收到通知
            return false;
        }
    }

    @Override
    public ApiResponseVO<NotificationListResponseVO> getNotificationList(Integer currentPage, Integer pageSize) {
        logger.info("获取通知列表 - 当前页: {}, 每页大小: {}", currentPage, pageSize);

        // 参数校验
        if (currentPage == null || currentPage < 1) {
            throw new IllegalRequestParameterException("当前页数不能为空且必须大于0");
        }
        if (pageSize == null || pageSize < 1) {
            throw new IllegalRequestParameterException("每页大小不能为空且必须大于0");
        }

        // 计算偏移量
        int offset = (currentPage - 1) * pageSize;

        // 查询通知列表
        List<MessageDAO> messages = messageMapper.selectAnnouncementsByPage(offset, pageSize);

        // 查询总数
        int total = messageMapper.countAnnouncements();

        // 转换为响应VO
        List<NotificationListResponseVO.NotificationItem> notificationItems = messages.stream()
                .map(message -> NotificationListResponseVO.NotificationItem.builder()
                        .messageId(message.getId())
                        .title(message.getTitle())
                        .content(message.getContent())
                        .senderName(message.getSenderName())
                        .build())
                .collect(Collectors.toList());

        // 构建响应
        NotificationListResponseVO response = NotificationListResponseVO.builder()
                .total(total)
                .currentPage(currentPage)
                .pageSize(pageSize)
                .notifications(notificationItems)
                .build();

        logger.info("获取通知列表成功 - 总数: {}, 当前页: {}, 返回数量: {}", total, currentPage, notificationItems.size());
        return ApiResponseVO.success(response);
    }

    @Override
    @Transactional
    public ApiResponseVO<Void> deleteNotification(Long messageId) {
        // 参数校验
        if (messageId == null) {
            throw new IllegalRequestParameterException("消息ID不能为空");
        }

        logger.info("删除通知 - 消息ID: {}", messageId);

        // 检查消息是否存在
        MessageDAO existingMessage = messageMapper.selectById(messageId);
        if (existingMessage == null) {
            throw new BusinessException("消息不存在");
        }
        // A null isDeleted flag is treated as not deleted.
        if (existingMessage.getIsDeleted() != null && existingMessage.getIsDeleted() == 1) {
            logger.warn("消息已被删除，消息ID: {}", messageId);
            return ApiResponseVO.success();
        }

        // 标记消息为已删除
        int messageDeleteResult = messageMapper.markAsDeleted(messageId);
        if (messageDeleteResult <= 0) {
            throw new BusinessException("删除消息失败");
        }
        logger.info("消息已标记为删除，消息ID: {}", messageId);

        // 标记所有用户消息关联记录为已删除
        int userMessageDeleteResult = userMessageMapper.markAsDeletedByMessageId(messageId);
        logger.info("已删除 {} 条用户消息关联记录，消息ID: {}", userMessageDeleteResult, messageId);

        logger.info("通知删除成功，消息ID: {}", messageId);
        return ApiResponseVO.success();
    }

    @Override
    @Transactional
    public ApiResponseVO<Void> createNotification(NotificationCreateRequestVO request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }
        if (request.getTitle() == null || request.getTitle().trim().isEmpty()) {
            throw new IllegalRequestParameterException("通知标题不能为空");
        }
        if (request.getContent() == null || request.getContent().trim().isEmpty()) {
            throw new IllegalRequestParameterException("通知内容不能为空");
        }
        if (request.getSenderName() == null || request.getSenderName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("发送者名称不能为空");
        }
        if (request.getRoles() == null || request.getRoles().isEmpty()) {
            throw new IllegalRequestParameterException("角色列表不能为空");
        }

        // 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new IllegalRequestParameterException("用户ID不能为空");
        }

        logger.info("创建通知 - 标题: {}, 发送者: {}, 范围数量: {}, 角色数量: {}", 
            request.getTitle(), request.getSenderName(), 
            request.getRange() != null ? request.getRange().size() : 0,
            request.getRoles() != null ? request.getRoles().size() : 0);

        // 1. 创建消息记录
        MessageDAO messageDAO = new MessageDAO();
        messageDAO.setTitle(request.getTitle());
        messageDAO.setContent(request.getContent());
        messageDAO.setType("ANNOUNCEMENT");
        messageDAO.setSenderId(userId);
        messageDAO.setSenderName(request.getSenderName());
        LocalDateTime now = LocalDateTime.now();
        messageDAO.setCreateTime(now);
        messageDAO.setUpdateTime(now);
        messageDAO.setIsDeleted(0);

        int messageResult = messageMapper.insert(messageDAO);
        if (messageResult <= 0) {
            throw new BusinessException("保存消息失败");
        }
        logger.info("消息已保存到数据库，消息ID: {}", messageDAO.getId());

        // 2. 查询符合条件的所有用户ID（去重）
        List<Long> targetUserIds = getTargetUserIdsByRangeAndRoles(request.getRange(), request.getRoles());
        
        if (targetUserIds == null || targetUserIds.isEmpty()) {
            logger.warn("未找到符合条件的用户，消息ID: {}", messageDAO.getId());
            return ApiResponseVO.success();
        }

        logger.info("找到 {} 个符合条件的用户", targetUserIds.size());

        // 3. 批量保存用户消息关联记录
        int successCount = 0;
        // Auto-commit is off, so the batched inserts only become permanent through the explicit
        // commit. Try-with-resources closes the session on every path.
        try (org.apache.ibatis.session.SqlSession sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false)) {
            UserMessageMapper mapper = sqlSession.getMapper(UserMessageMapper.class);

            try {
                for (Long targetUserId : targetUserIds) {
                    UserMessageDAO userMessageDAO = new UserMessageDAO();
                    userMessageDAO.setUserId(targetUserId);
                    userMessageDAO.setMessageId(messageDAO.getId());
                    userMessageDAO.setIsRead(0); // 未读
                    userMessageDAO.setIsDeleted(0);

                    mapper.insert(userMessageDAO);
                }

                // BATCH 模式下 insert 只返回占位值，写入行数取自 flushStatements 的执行结果
                for (BatchResult batchResult : sqlSession.flushStatements()) {
                    for (int updateCount : batchResult.getUpdateCounts()) {
                        // Each update count of 1 or more, or the driver's SUCCESS_NO_INFO marker,
                        // counts as one stored link. Three users reported as [1, 1, 1] or as three
                        // SUCCESS_NO_INFO values both give 3.
                        if (updateCount > 0 || updateCount == Statement.SUCCESS_NO_INFO) {
                            successCount++;
                        }
                    }
                }
                sqlSession.commit();
            } catch (Exception e) {
                logger.error("创建消息关联记录失败: {}", e.getMessage());
                // Undoes the batch before rethrowing; the cause is kept in the BusinessException,
                // but only its message is logged.
                sqlSession.rollback();
                throw new BusinessException("创建消息关联记录失败", e);
            }
        }

        // A shortfall between successCount and the target size is only logged; the call still
        // reports success.
        logger.info("通知创建完成，消息ID: {}, 成功关联用户数: {}/{}", messageDAO.getId(), successCount, targetUserIds.size());
        return ApiResponseVO.success();
    }

    /**
     * 根据范围和角色查询目标用户ID列表（去重）
     */
    private List<Long> getTargetUserIdsByRangeAndRoles(List<NotificationCreateRequestVO.NotificationRange> ranges, List<String> roles) {
        // 验证角色列表
        if (roles == null || roles.isEmpty()) {
            logger.warn("角色列表为空，无法查询用户");
            return new ArrayList<>();
        }

        // 构建查询参数
        Set<Long> collegeIds = new HashSet<>();
        Set<Long> departmentIds = new HashSet<>();

        // 检查是否需要全校/全院查询
        boolean hasGlobalCollege = false;
        boolean hasGlobalDepartment = false;

        if (ranges != null && !ranges.isEmpty()) {
            // Colleges and departments are gathered independently, so pairings are lost. Ranges
            // {college 5, department 12} and {college 7, department 30} become colleges [5, 7] and
            // departments [12, 30].
            for (NotificationCreateRequestVO.NotificationRange range : ranges) {
                // A single range with a null college lifts the college filter for the whole
                // request, even if other ranges name specific colleges; the same holds for
                // departments.
                if (range.getCollegeId() == null) {
                    hasGlobalCollege = true;
                } else {
                    collegeIds.add(range.getCollegeId());
                }

                if (range.getDepartmentId() == null) {
                    hasGlobalDepartment = true;
                } else {
                    departmentIds.add(range.getDepartmentId());
                }
            }
        } else {
            // 如果range为空，默认为全校/全院
            hasGlobalCollege = true;
            hasGlobalDepartment = true;
        }

        // 转换为查询参数（如果为全部，则传null）
        List<Long> collegeIdList = hasGlobalCollege ? null : new ArrayList<>(collegeIds);
        List<Long> departmentIdList = hasGlobalDepartment ? null : new ArrayList<>(departmentIds);

        logger.info("查询用户 - 角色: {}, 学院: {}, 系: {}", roles, 
            hasGlobalCollege ? "全校" : collegeIdList, 
            hasGlobalDepartment ? "全院" : departmentIdList);

        // 执行查询
        List<Long> userIds = userRoleScopeMapper.selectUserIdsByRangeAndRoles(roles, collegeIdList, departmentIdList);

        // 去重
        return userIds.stream()
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public ApiResponseVO<Void> modifyNotification(NotificationModifyRequestVO request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }
        if (request.getMessageId() == null) {
            throw new IllegalRequestParameterException("消息ID不能为空");
        }
        if (request.getTitle() == null || request.getTitle().trim().isEmpty()) {
            throw new IllegalRequestParameterException("通知标题不能为空");
        }
        if (request.getContent() == null || request.getContent().trim().isEmpty()) {
            throw new IllegalRequestParameterException("通知内容不能为空");
        }
        if (request.getSenderName() == null || request.getSenderName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("发送者名称不能为空");
        }

        logger.info("修改通知 - 消息ID: {}, 标题: {}", request.getMessageId(), request.getTitle());

        // 检查消息是否存在
        MessageDAO existingMessage = messageMapper.selectById(request.getMessageId());
        if (existingMessage == null) {
            throw new BusinessException("消息不存在");
        }
        // Unlike deleteNotification, editing an already deleted message is an error rather than a
        // silent success.
        if (existingMessage.getIsDeleted() != null && existingMessage.getIsDeleted() == 1) {
            throw new BusinessException("消息已被删除");
        }

        // 更新消息内容
        existingMessage.setTitle(request.getTitle());
        existingMessage.setContent(request.getContent());
        existingMessage.setSenderName(request.getSenderName());
        existingMessage.setUpdateTime(LocalDateTime.now());

        // The whole loaded entity is written back, so any fields changed by others since the
        // selectById above are overwritten with the values read then.
        int updateResult = messageMapper.updateById(existingMessage);
        if (updateResult <= 0) {
            throw new BusinessException("更新消息失败");
        }

        logger.info("通知修改成功，消息ID: {}", request.getMessageId());
        return ApiResponseVO.success();
    }
}
