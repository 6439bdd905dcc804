package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教选择题答案DAO类
 * 用于与数据库中的evaluation_answer_choice表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationAnswerChoiceDAO {

    /**
     * 评教记录ID
     * 对应数据库中的record_id字段
     */
    private Long recordId;

    /**
     * 所选选项ID
     * 对应数据库中的choice_id字段
     */
    private Long choiceId;
}
