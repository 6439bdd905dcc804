/*
 * Response body holding one unread-message total for JSON output.
 */
package cn.edu.talnelia.cs.evaluation.vo.message;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UnreadMessageCountResponseVO {
    /**
     * Integer, not int, so an unset count stays null.
     */
    @JSONField(name = "count")
    private Integer count;
}
