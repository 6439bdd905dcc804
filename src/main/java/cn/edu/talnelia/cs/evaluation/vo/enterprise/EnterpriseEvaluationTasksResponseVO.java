/*
 * Response body carrying a single integer, serialized under the key evaluation_num.
 */
package cn.edu.talnelia.cs.evaluation.vo.enterprise;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class EnterpriseEvaluationTasksResponseVO {
    @JSONField(name = "evaluation_num")
    private Integer evaluationNum;
}
