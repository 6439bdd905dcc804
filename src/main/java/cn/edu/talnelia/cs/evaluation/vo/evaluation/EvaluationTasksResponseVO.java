package cn.edu.talnelia.cs.evaluation.vo.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教任务响应：需要评教的次数与已完成的评教数量
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EvaluationTasksResponseVO {

    /**
     * 需要完成的评教次数（多个角色取最大值）
     */
    @JSONField(name = "user_evaluation_tasks")
    private Integer userEvaluationTasks;

    /**
     * 已完成的评教数量
     */
    @JSONField(name = "evaluation_num")
    private Integer evaluationNum;
}
