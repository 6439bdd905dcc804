/*
 * Holds one course evaluation submission read from JSON, with fastjson mapping snake_case keys
 * onto these fields and Lombok supplying accessors and both constructors. Answers can come as
 * metric scores, typed question answers or separate single-choice, multiple-choice and text lists.
 */
package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教提交请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationSubmitRequest {
    @JSONField(name = "course_id")
    private Long courseId;

    @JSONField(name = "teacher_code")
    private String teacherCode;

    /**
     * Excluded from both JSON reading and writing, so a teacher_id key in the request body is
     * ignored and this stays null unless code sets it; the client identifies the teacher only
     * through teacher_code.
     */
    @JSONField(serialize = false, deserialize = false)
    private Integer teacherId;

    @JSONField(name = "template_id")
    private Integer templateId;

    /**
     * Each element pairs a metric id with its integer score.
     */
    @JSONField(name = "metrics")
    private List<MetricScore> metrics;

    @JSONField(name = "is_anonymous")
    private Boolean isAnonymous;

    @JSONField(name = "comment")
    private String comment;

    @JSONField(name = "attendance")
    private Integer attendance;

    /**
     * Each element carries a question id and type with either choice ids or a text answer.
     */
    @JSONField(name = "question_answers")
    private List<QuestionAnswer> questionAnswers;

    @JSONField(name = "answers_choice_single")
    private List<ChoiceSingleAnswer> answersChoiceSingle;

    @JSONField(name = "answers_choice_multiple")
    private List<ChoiceMultipleAnswer> answersChoiceMultiple;

    @JSONField(name = "answers_text")
    private List<TextAnswer> answersText;
}
