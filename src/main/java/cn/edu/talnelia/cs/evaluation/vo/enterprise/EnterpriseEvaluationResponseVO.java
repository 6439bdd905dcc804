/*
 * Holds one enterprise evaluation as JSON, with fastjson mapping each camelCase field to the
 * snake_case key in its annotation.
 */
package cn.edu.talnelia.cs.evaluation.vo.enterprise;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class EnterpriseEvaluationResponseVO {

    @JSONField(name = "evaluation_id")
    private Long evaluationId;

    @JSONField(name = "college_name")
    private String collegeName;

    @JSONField(name = "department_name")
    private String departmentName;

    @JSONField(name = "semester")
    private String semester;

    @JSONField(name = "comment_text")
    private String commentText;

    /**
     * A String, so the timestamp is emitted exactly as set, without date formatting.
     */
    @JSONField(name = "create_time")
    private String createTime;
}
