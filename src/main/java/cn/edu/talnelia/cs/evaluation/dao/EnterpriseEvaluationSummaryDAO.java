package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 企业评教分数汇总数据访问对象
 * 用于存储企业评教记录的分数汇总信息，包含学院、系部、模板等关联信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class EnterpriseEvaluationSummaryDAO {
    /**
     * 评教记录ID
     */
    private Long recordId;

    /**
     * 学院ID
     */
    private Long collegeId;

    /**
     * 学院名称
     */
    private String collegeName;

    /**
     * 系部ID
     */
    private Long departmentId;

    /**
     * 系部名称
     */
    private String departmentName;

    /**
     * 模板ID
     */
    private Long templateId;

    /**
     * 模板名称
     */
    private String templateName;

    /**
     * 总分
     */
    private BigDecimal score;
}
