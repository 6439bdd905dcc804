/*
 * Carries one answered question as a JSON-mappable value, with a question's id, name, type, chosen
 * options, free-text answer and anonymity flag. Fastjson maps each field to its snake_case key,
 * while Lombok generates accessors, constructors and a builder.
 */
package cn.edu.talnelia.cs.evaluation.vo.evaluation;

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
public class QuestionAnswerDetail {

    @JSONField(name = "question_id")
    private Long questionId;

    @JSONField(name = "question_name")
    private String questionName;

    @JSONField(name = "question_type")
    private String questionType;

    // 既满足"数组类型"，也能优雅承载"复杂对象类型"
    @JSONField(name = "selected_choices")
    private List<SelectedChoice> selectedChoices;

    // 主观题作答文本
    @JSONField(name = "text_answer")
    private String textAnswer;

    // 题目是否匿名，注意：Java 中布尔类型的属性，应该用 Boolean 而不是 boolean
    @JSONField(name = "is_anonymous")
    private Boolean isAnonymous;

    /**
     * Each selected option keeps both its id and display name, so a choice answer is a list of
     * these pairs, empty or null when nothing was picked.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    @Builder
    public static class SelectedChoice {

        @JSONField(name = "choice_id")
        private Long choiceId;

        @JSONField(name = "choice_name")
        private String choiceName;
    }
}
