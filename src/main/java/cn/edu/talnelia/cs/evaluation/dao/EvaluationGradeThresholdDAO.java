package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评价等级阈值DAO类
 * 用于与数据库中的evaluation_grade_threshold表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationGradeThresholdDAO {

    /**
     * 等级ID
     * 对应数据库中的id字段
     */
    private Integer id;

    /**
     * 等级名称
     * 对应数据库中的grade_name字段
     */
    private String gradeName;

    /**
     * 最低分数
     * 对应数据库中的min_score字段
     */
    private BigDecimal minScore;

    /**
     * 等级颜色
     * 对应数据库中的color字段
     */
    private String color;
}
