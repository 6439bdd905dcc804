/*
 * Holds one aggregated score row per evaluating role: its average score and how many records
 * produced it.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationScoreStatsDAO {
    private String roleKey; // 评价主体角色
    private Double averageScore; // 该主体的平均分
    private Integer recordCount; // 评价记录总数
}
