/*
 * Carries one college's aggregated evaluation figures: a count, the overall weighted score, credit
 * and average totals, and a score and credit pair for each role. Lombok's all-arguments
 * constructor follows field declaration order, so reordering fields changes its parameter order.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学院管评统计数据DAO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollegeEvaluationStatsDAO {
    private Long collegeId;
    private String collegeName;
    private Integer count;
    private BigDecimal totalWeightedScore;
    private BigDecimal totalCredits;
    private BigDecimal weightedAverage;

    // 各角色分数
    private BigDecimal studentWeightedScore;
    private BigDecimal teacherWeightedScore;
    private BigDecimal supervisorWeightedScore;
    private BigDecimal leaderWeightedScore;

    // 各角色权重
    private BigDecimal studentCredits;
    private BigDecimal teacherCredits;
    private BigDecimal supervisorCredits;
    private BigDecimal leaderCredits;
}
