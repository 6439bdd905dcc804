/*
 * Holds one evaluation summary row for a course and teacher: an overall average and record count,
 * the same pair for each of four rater roles, and an update time.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes its arguments in field order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CourseEvaluationSummaryDAO {
    private Long courseId;
    private Long teacherId;
    private BigDecimal totalAverage;
    private Integer totalRecords;
    private BigDecimal studentAverage;
    private Integer studentRecords;
    private BigDecimal teacherAverage;
    private Integer teacherRecords;
    private BigDecimal leaderAverage;
    private Integer leaderRecords;
    private BigDecimal supervisorAverage;
    private Integer supervisorRecords;
    private LocalDateTime updateTime;
}
