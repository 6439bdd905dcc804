package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 问答题答案DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TextAnswer {
    /**
     * 问答题id
     */
    @JSONField(name = "question_id")
    private Long questionId;

    /**
     * 问答题内容
     */
    @JSONField(name = "content")
    private String content;

    /**
     * 是否匿名提交
     * true：匿名，false：非匿名
     */
    @JSONField(name = "is_anonymous")
    private Boolean isAnonymous;
}
