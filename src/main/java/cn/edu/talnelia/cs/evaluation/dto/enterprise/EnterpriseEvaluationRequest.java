/*
 * Carries one enterprise evaluation submission: the college, department, questionnaire template
 * and semester it targets, plus metric scores and single-choice, multiple-choice and text answers.
 * Fastjson maps the snake_case JSON keys onto the fields, and Lombok generates the accessors.
 */
package cn.edu.talnelia.cs.evaluation.dto.enterprise;

import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceMultipleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceSingleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.MetricScore;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.TextAnswer;

import com.alibaba.fastjson.annotation.JSONField;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EnterpriseEvaluationRequest {

    /**
     * Only the four scoping fields carry constraints, and these are checked only when a Jakarta
     * validator runs on the object; the scores and answer lists may arrive null.
     */
    @NotNull(message = "学院ID不能为空")
    @JSONField(name = "college_id")
    private Long collegeId;

    @NotNull(message = "专业/系ID不能为空")
    @JSONField(name = "department_id")
    private Long departmentId;

    @NotNull(message = "问卷模板ID不能为空")
    @JSONField(name = "template_id")
    private Long templateId;

    @NotBlank(message = "学期不能为空")
    @JSONField(name = "semester")
    private String semester;

    /**
     * 指标评分
     */
    @JSONField(name = "metrics")
    private List<MetricScore> metrics;

    /**
     * 单选答案列表
     */
    @JSONField(name = "answers_choice_single")
    private List<ChoiceSingleAnswer> answersChoiceSingle;

    /**
     * 多选答案列表
     */
    @JSONField(name = "answers_choice_multiple")
    private List<ChoiceMultipleAnswer> answersChoiceMultiple;

    /**
     * 文本答案列表
     */
    @JSONField(name = "answers_text")
    private List<TextAnswer> answersText;

    /**
     * Exposes commentText under the property name "comment"; Lombok's getCommentText and
     * setCommentText reach the same field.
     */
    @Deprecated
    public String getComment() { return commentText; }

    @Deprecated
    public void setComment(String comment) { this.commentText = comment; }

    /**
     * 旧版综合评语
     */
    @Deprecated
    private String commentText;
}
