package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教记录DAO类
 * 用于与数据库中的evaluation_record表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationRecordDAO {

    /**
     * 评教记录ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 评教模板ID
     * 对应数据库中的template_id字段
     */
    private Long templateId;

    /**
     * 评价人角色标识
     * 对应数据库中的role_key字段
     */
    private String roleKey;

    /**
     * 总分
     * 对应数据库中的total_score字段
     */
    private BigDecimal totalScore;

    /**
     * 出勤人数
     * 对应数据库中的attendance字段
     */
    private Integer attendance;

    /**
     * 创建人（评价人）ID
     * 对应数据库中的create_by字段
     */
    private Long createBy;

    /**
     * 创建时间
     * 对应数据库中的create_time字段
     */
    private LocalDateTime createTime;

    /**
     * 更新人ID
     * 对应数据库中的update_by字段
     */
    private Long updateBy;

    /**
     * 更新时间
     * 对应数据库中的update_time字段
     */
    private LocalDateTime updateTime;
}
