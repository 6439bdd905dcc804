/*
 * Plain data holder for one school-level evaluation record: ids linking evaluator, course,
 * teacher, lesson and schedule, a finish flag, audit fields, evaluator role flags and an
 * attendance rate. Lombok generates the accessors, equals, hashCode, toString and both
 * constructors.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationRecordSchoolDAO {
    private Long recordId;

    private Long evaluatorId;
    private Long courseId;
    private Long evaluatedTeacherId;
    private Long lessonId;
    private Long scheduleId;

    private Integer isFinished;
    private Long createBy;
    private Long updateBy;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    //评论人
    private Boolean isTeacher;
    private Boolean isLeader;
    private Boolean isPartSchoolSupervisor;
    private Boolean isFullSchoolSupervisor;
    private BigDecimal attendanceRate;
}
