/*
 * Request payload for creating a notification; fastjson fills it from snake_case JSON keys, with
 * target units held as nested entries.
 */
package cn.edu.talnelia.cs.evaluation.vo.notification;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NotificationCreateRequestVO {
    @JSONField(name = "title")
    private String title;

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "sender_name")
    private String senderName;

    /**
     * Each entry names one college and department pair as a target.
     */
    @JSONField(name = "range")
    private List<NotificationRange> range;

    @JSONField(name = "roles")
    private List<String> roles;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class NotificationRange {
        /**
         * Boxed Long, so an absent id deserializes as null.
         */
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "department_id")
        private Long departmentId;
    }
}
