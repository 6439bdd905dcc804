package cn.edu.talnelia.cs.evaluation.vo.notification;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通知列表分页响应
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NotificationListResponseVO {

    @JSONField(name = "total")
    private Integer total;

    @JSONField(name = "current_page")
    private Integer currentPage;

    @JSONField(name = "page_size")
    private Integer pageSize;

    @JSONField(name = "notifications")
    private List<NotificationItem> notifications;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class NotificationItem {

        @JSONField(name = "message_id")
        private Long messageId;

        @JSONField(name = "title")
        private String title;

        @JSONField(name = "content")
        private String content;

        @JSONField(name = "sender_name")
        private String senderName;
    }
}
