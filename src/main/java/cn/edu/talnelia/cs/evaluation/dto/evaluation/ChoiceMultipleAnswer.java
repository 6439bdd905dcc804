/*
 * Pairs one question ID with the list of choice IDs picked for it, bound to the JSON keys
 * question_id and choice_id.
 */
package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChoiceMultipleAnswer {
    @JSONField(name = "question_id")
    private Long questionId;

    @JSONField(name = "choice_id")
    private List<Long> choiceId;
}
