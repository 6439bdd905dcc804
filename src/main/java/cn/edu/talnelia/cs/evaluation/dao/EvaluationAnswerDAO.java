package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教指标答案DAO类
 * 用于与数据库中的evaluation_answer表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationAnswerDAO {

    /**
     * 评教记录ID
     * 对应数据库中的record_id字段
     */
    private Long recordId;

    /**
     * 指标ID
     * 对应数据库中的metric_id字段
     */
    private Long metricId;

    /**
     * 指标得分
     * 对应数据库中的score字段
     */
    private Integer score;

    /**
     * 创建时间
     * 对应数据库中的create_time字段
     */
    private LocalDateTime createTime;

    /**
     * 更新时间
     * 对应数据库中的update_time字段
     */
    private LocalDateTime updateTime;
}
