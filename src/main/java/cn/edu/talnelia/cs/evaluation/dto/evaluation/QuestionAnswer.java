/*
 * Describes one answer inside EvaluationSubmitRequest's question_answers list, with fastjson
 * mapping snake_case keys onto the fields.
 */
package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 问题与答 DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionAnswer {
    @JSONField(name = "question_id")
    private Long questionId;

    @JSONField(name = "question_type")
    private String questionType;

    /**
     * Choice ids and text answer sit side by side; nothing here checks that they match
     * questionType or that only one is set.
     */
    @JSONField(name = "choice_ids")
    private List<Long> choiceIds;

    @JSONField(name = "text_answer")
    private String textAnswer;

    @JSONField(name = "is_anonymous")
    private Boolean isAnonymous;
}
