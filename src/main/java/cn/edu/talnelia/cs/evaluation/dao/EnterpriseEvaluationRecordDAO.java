/*
 * Holds one enterprise evaluation record with Lombok accessors, plus alias accessors so that
 * callers using id, evaluatorUserId or comment work against recordId and evaluatorId.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用人单位评价记录主表
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnterpriseEvaluationRecordDAO {
    private Long recordId;

    /** 评价人用户ID */
    private Long evaluatorId;

    /** 学院ID */
    private Long collegeId;

    /** 专业ID */
    private Long departmentId;

    /** 学期ID */
    private Long semesterId;

    /** 评价周期/类型 */
    private String evaluationType;

    private Long createBy;

    private Long updateBy;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private String collegeName;

    private String departmentName;

    private Long templateId;

    private Double totalScore;

    private String semester;

    // 兼容服务层方法名：将id映射到recordId
    public Long getId() { return recordId; }

    /**
     * Writes go to recordId, so setId and setRecordId change the same value. Lombok's equals,
     * hashCode and toString read fields, not these aliases.
     */
    public void setId(Long id) { this.recordId = id; }

    // 兼容服务层方法名：将evaluatorUserId映射到evaluatorId
    public Long getEvaluatorUserId() { return this.evaluatorId; }

    public void setEvaluatorUserId(Long evaluatorUserId) { this.evaluatorId = evaluatorUserId; }

    // 本表无评论字段：读取恒为null，写入被忽略
    public String getComment() { return null; }

    /**
     * The argument is discarded, so a comment set here cannot be read back.
     */
    public void setComment(String comment) {}

}
