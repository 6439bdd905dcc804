/*
 * Response body for an enterprise's evaluation history, serialized by fastjson as an evaluations
 * array and a total.
 */
package cn.edu.talnelia.cs.evaluation.vo.enterprise;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EnterpriseEvaluationHistoryResponseVO {
    @JSONField(name = "evaluations")
    private List<EnterpriseEvaluationResponseVO> evaluations;

    /**
     * Set separately; nothing here derives it from the evaluations list.
     */
    @JSONField(name = "total")
    private Integer total;
}
