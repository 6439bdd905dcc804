/*
 * Serves a user's message inbox: paged listing, unread count, marking one or all messages read,
 * and deleting one. Every handler forwards to MessageService and returns its ApiResponseVO
 * unchanged. None of the handlers passes a user id.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.service.MessageService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.message.MessageListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.message.UnreadMessageCountResponseVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MessageController {
    @Autowired
    private MessageService messageService;

    /**
     * 获取用户消息列表
     */
    @GetMapping("/messages")
    public ApiResponseVO<MessageListResponseVO> getMessages(
            @RequestParam(value = "current_page", required = false) Integer currentPage,
            @RequestParam(value = "page_size", required = false) Integer pageSize) {
        // current_page and page_size are both optional and reach the service as null when omitted,
        // so any default paging is left to the service.
        return messageService.getMessageList(currentPage, pageSize);
    }

    /**
     * 获取未读消息数量
     */
    @GetMapping("/messages/unread")
    public ApiResponseVO<UnreadMessageCountResponseVO> getUnreadCount() {
        return messageService.getUnreadMessageCount();
    }

    /**
     * 标记消息为已读
     */
    @PutMapping("/messages/{user_message_id}/read")
    public ApiResponseVO<Void> markMessageAsRead(@PathVariable("user_message_id") Long userMessageId) {
        // user_message_id is taken from the path as a Long, in the same form the delete endpoint
        // uses.
        return messageService.markMessageAsRead(userMessageId);
    }

    /**
     * 批量标记所有消息为已读
     */
    @PutMapping("/messages/all/read")
    public ApiResponseVO<Void> markAllMessagesAsRead() {
        // Takes no parameters and marks all messages read in one call, with no separate request
        // for each message.
        return messageService.markAllMessagesAsRead();
    }

    /**
     * 删除消息
     */
    @DeleteMapping("/messages/{user_message_id}/delete")
    public ApiResponseVO<Void> deleteMessage(@PathVariable("user_message_id") Long userMessageId) {
        // Deletion goes through DELETE on a path ending in /delete, keyed by the same
        // user_message_id as the read endpoint.
        return messageService.deleteMessage(userMessageId);
    }
}
