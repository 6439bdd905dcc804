package cn.edu.talnelia.cs.evaluation.vo.notification;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NotificationModifyRequestVO {

    @JSONField(name = "message_id")
    private Long messageId;

    @JSONField(name = "title")
    private String title;

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "sender_name")
    private String senderName;
}
