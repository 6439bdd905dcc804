/*
 * Serves the current user's message inbox: a paged list with a separate total, an unread count,
 * marking one or all messages as read, and soft deletion. Every method first resolves the user
 * through JwtUtil. The single-message operations then load the message by id and compare its owner
 * with that user before writing, so a message id alone cannot change another user's message.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.UserMessageDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMessageMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.MessageService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.message.MessageListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.message.UnreadMessageCountResponseVO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageServiceImpl implements MessageService {

    private static final Logger logger = LoggerFactory.getLogger(MessageServiceImpl.class);

    @Autowired
    private UserMessageMapper userMessageMapper;

    /**
     * Unlike the lecture listings, bad paging is rejected rather than defaulted, and a missing
     * user is reported as a parameter error.
     */
    @Override
    public ApiResponseVO<MessageListResponseVO> getMessageList(Integer currentPage, Integer pageSize) {
        // 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new IllegalRequestParameterException("用户ID不能为空");
        }

        // Logged before validation, so rejected paging values still appear in the log.
        logger.info("获取用户消息列表 - userId: {}, currentPage: {}, pageSize: {}", userId, currentPage, pageSize);

        // 参数校验
        if (currentPage == null || currentPage < 1) {
            throw new IllegalRequestParameterException("当前页数不能为空且必须大于0");
        }
        if (pageSize == null || pageSize < 1) {
            // After this check, offset = (currentPage - 1) * pageSize, so page 2 with size 10
            // starts at row 10. The total counts all of the user's messages regardless of the
            // page.
            throw new IllegalRequestParameterException("每页大小不能为空且必须大于0");
        }

        // 计算偏移量
        int offset = (currentPage - 1) * pageSize;

        // 查询消息列表
        List<MessageListResponseVO.MessageItem> messages = userMessageMapper.selectMessagesByUserId(userId, offset, pageSize);

        // 查询总数
        int total = userMessageMapper.countMessagesByUserId(userId);

        // 构建响应对象
        MessageListResponseVO result = MessageListResponseVO.builder()
                .total(total)
                .currentPage(currentPage)
                .pageSize(pageSize)
                .messages(messages)
                .build();

        return ApiResponseVO.success(result);
    }

    /**
     * Returns only a count, and the query is keyed on the user id alone.
     */
    @Override
    public ApiResponseVO<UnreadMessageCountResponseVO> getUnreadMessageCount() {
        // 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new IllegalRequestParameterException("用户ID不能为空");
        }

        logger.info("获取用户未读消息数量 - userId: {}", userId);
        
        // 查询未读消息数量
        int count = userMessageMapper.countUnreadMessagesByUserId(userId);
        
        // 构建响应对象
        UnreadMessageCountResponseVO result = UnreadMessageCountResponseVO.builder()
                .count(count)
                .build();

        return ApiResponseVO.success(result);
    }

    /**
     * The steps run in order: existence, then ownership, then the update. The update is keyed by
     * message id only, so the ownership check is what confines it to the caller's own messages.
     */
    @Override
    public ApiResponseVO<Void> markMessageAsRead(Long userMessageId) {
        // 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new IllegalRequestParameterException("用户ID不能为空");
        }

        logger.info("标记消息为已读 - userMessageId: {}, userId: {}", userMessageId, userId);

        // 参数校验
        if (userMessageId == null) {
            throw new IllegalRequestParameterException("消息ID不能为空");
        }

        // 查询消息是否存在且属于当前用户
        UserMessageDAO userMessage = userMessageMapper.selectById(userMessageId);
        if (userMessage == null) {
            throw new BusinessException("消息不存在");
        }

        // Comparing from the non-null userId side means a message with a null owner is refused
        // rather than causing a NullPointerException.
        if (!userId.equals(userMessage.getUserId())) {
            throw new BusinessException("无权限操作此消息");
        }

        // 标记为已读
        int updated = userMessageMapper.markAsRead(userMessageId);
        // A zero update count is reported as a failure.
        if (updated == 0) {
            throw new BusinessException("标记消息为已读失败");
        }

        logger.info("消息标记为已读成功 - userMessageId: {}", userMessageId);

        return ApiResponseVO.success();
    }

    /**
     * A bulk update with no failure case: zero updated rows, for instance when no row matches,
     * still returns success and is only logged.
     */
    @Override
    public ApiResponseVO<Void> markAllMessagesAsRead() {
        // 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new IllegalRequestParameterException("用户ID不能为空");
        }

        logger.info("标记用户所有消息为已读 - userId: {}", userId);

        // 标记所有未读消息为已读
        int updated = userMessageMapper.markAllAsReadByUserId(userId);

        logger.info("用户所有消息标记为已读成功 - userId: {}, 更新数量: {}", userId, updated);

        return ApiResponseVO.success();
    }

    /**
     * Applies the same existence and ownership checks as markMessageAsRead before flagging the
     * row, which stays stored.
     */
    @Override
    public ApiResponseVO<Void> deleteMessage(Long userMessageId) {
        // 获取当前用户ID
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new IllegalRequestParameterException("用户ID不能为空");
        }

        logger.info("删除消息 - userMessageId: {}, userId: {}", userMessageId, userId);

        // 参数校验
        if (userMessageId == null) {
            throw new IllegalRequestParameterException("消息ID不能为空");
        }

        // 查询消息是否存在且属于当前用户
        UserMessageDAO userMessage = userMessageMapper.selectById(userMessageId);
        if (userMessage == null) {
            throw new BusinessException("消息不存在");
        }

        if (!userId.equals(userMessage.getUserId())) {
            throw new BusinessException("无权限操作此消息");
        }

        // 标记消息为已删除（软删除）
        int deleted = userMessageMapper.markAsDeleted(userMessageId);
        // Zero affected rows is reported as a failure.
        if (deleted == 0) {
            throw new BusinessException("删除消息失败");
        }

        logger.info("消息删除成功 - userMessageId: {}", userMessageId);

        return ApiResponseVO.success();
    }
}
