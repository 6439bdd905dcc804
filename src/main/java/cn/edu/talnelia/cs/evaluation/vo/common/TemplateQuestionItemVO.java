/*
 * Describes one template question by id, name and type, and each field maps to a snake_case
 * fastjson key.
 */
package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateQuestionItemVO {
    @JSONField(name = "question_id")
    private Long questionId;

    @JSONField(name = "question_name")
    private String questionName;

    /**
     * Type is a free string, and nothing here limits its values.
     */
    @JSONField(name = "question_type")
    private String questionType;
}
