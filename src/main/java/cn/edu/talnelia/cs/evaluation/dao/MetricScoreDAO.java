/*
 * Holds one second-level metric's averaged score, its share of the score and the first-level
 * metric it belongs to, flattening both levels into one row.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricScoreDAO {
    private Long metricId;          // 指标ID
    private String metricName;      // 指标名称（二级指标）
    private String metricText;      // 指标描述
    private Integer scoreRatio;     // 指标分值占比
    private BigDecimal averageScore; // 平均得分
    private Long parentMetricId;    // 一级指标ID
    private String parentMetricName; // 一级指标名称
}
