/*
 * Describes one page of a message list: paging figures plus a list of MessageItem entries.
 * fastjson serializes both the page and each nested item under the snake_case keys set by their
 * JSONField annotations. Lombok builders on both classes let callers assemble items first and then
 * the page that holds them.
 */
package cn.edu.talnelia.cs.evaluation.vo.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消息列表分页响应
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MessageListResponseVO {

    @JSONField(name = "total")
    private Integer total;

    @JSONField(name = "current_page")
    private Integer currentPage;

    @JSONField(name = "page_size")
    private Integer pageSize;

    @JSONField(name = "messages")
    private List<MessageItem> messages;

    /**
     * Static nested class, so items can be built and serialized without an enclosing page
     * instance.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class MessageItem {

        /** 用户消息ID */
        @JSONField(name = "user_message_id")
        private Long userMessageId;

        @JSONField(name = "title")
        private String title;

        @JSONField(name = "content")
        private String content;

        @JSONField(name = "type")
        private String type;

        @JSONField(name = "sender_name")
        private String senderName;

        /**
         * No format is given in the annotation, so fastjson applies its own date-time handling to
         * this value.
         */
        @JSONField(name = "create_time")
        private LocalDateTime createTime;

        /** 是否已读：true已读，false未读 */
        @JSONField(name = "is_read")
        private Boolean isRead;
    }
}
