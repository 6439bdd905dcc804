package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教问答题答案DAO类
 * 用于与数据库中的evaluation_answer_text表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationAnswerTextDAO {

    /**
     * 评教记录ID
     * 对应数据库中的record_id字段
     */
    private Long recordId;

    /**
     * 问题ID
     * 对应数据库中的question_id字段
     */
    private Long questionId;

    /**
     * 回答内容
     * 对应数据库中的answer_content字段
     */
    private String answerContent;

    /**
     * 是否匿名：1匿名，0实名
     * 对应数据库中的is_anonymous字段
     */
    private Integer isAnonymous;
}
