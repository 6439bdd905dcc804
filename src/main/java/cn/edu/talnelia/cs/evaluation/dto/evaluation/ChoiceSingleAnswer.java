/*
 * Pairs one question ID with the one choice ID picked for it, read from question_id and choice_id.
 */
package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChoiceSingleAnswer {
    @JSONField(name = "question_id")
    private Long questionId;

    /**
     * The key matches the multiple-choice answer's, but the value here is a single Long.
     */
    @JSONField(name = "choice_id")
    private Long choiceId;
}
