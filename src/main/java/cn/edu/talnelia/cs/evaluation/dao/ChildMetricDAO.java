package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 子指标DAO类
 * 用于与数据库中的child_metrics表进行映射
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChildMetricDAO {

    /**
     * 子指标ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 指标模板ID
     * 对应数据库中的template_id字段
     */
    private Long templateId;

    /**
     * 父指标ID
     * 对应数据库中的parent_metric_id字段
     */
    private Long parentMetricId;

    /**
     * 子指标名称
     * 对应数据库中的metric_name字段
     */
    private String metricName;

    /**
     * 子指标文本
     * 对应数据库中的metric_text字段
     */
    private String metricText;

    /**
     * 分值占比
     * 对应数据库中的score_ratio字段
     */
    private Integer scoreRatio;

    /**
     * 次序
     * 对应数据库中的order_index字段
     */
    private Integer orderIndex;
}
