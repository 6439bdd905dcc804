package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学校提交评价请求DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchoolEvaluationSubmitRequest {

    /**
     * 模板id
     */
    @JSONField(name = "template_id")
    private Integer templateId;

    /**
     * 指标评分列表（存储指标id+评分）
     * 示例：id=1,score=62 → [{"id":1,"score":62}]
     */
    @JSONField(name = "metrics")
    private String metrics;

    /**
     * 选择题单选答案列表（存储答案内容）
     */
    @JSONField(name = "answers_choice_single")
    private String answersChoiceSingle;

    /**
     * 选择题多选答案列表（存储答案内容）
     * 示例：存储“优秀|良好”等多选项内容
     */
    @JSONField(name = "answers_choice_multiple")
    private String answersChoiceMultiple;

    /**
     * 问答题答案列表（结构化为[{questionId,content,isAnonymous}]）
     */
    @JSONField(name = "answers_text")
    private String answersText;
}
