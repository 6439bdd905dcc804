/*
 * Holds one enterprise evaluation comment row. Lombok generates accessors, equals, hashCode,
 * toString and both constructors, and the all-args constructor takes the fields in declaration
 * order.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用人单位评价附表记录表
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnterpriseEvaluationDAO {
    private Long id;

    /** 评价人/联络人ID */
    private Long evaluatorUserId;

    /** 学院ID */
    private Long collegeId;

    /** 专业ID */
    private Long departmentId;

    /** 评价意见（对本科人才培养工作的评价及意见建议） */
    private String commentText;

    /** 提交时间 */
    private LocalDateTime submissionTime;
}
