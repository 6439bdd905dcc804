/*
 * Pairs a metric id with its integer score as one element of EvaluationSubmitRequest's metrics
 * list, read from metric_id and score keys.
 */
package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 帮助类：用于 MetricScores
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricScore {
    @JSONField(name = "metric_id")
    private Integer metricId;

    @JSONField(name = "score")
    private Integer score;
}
