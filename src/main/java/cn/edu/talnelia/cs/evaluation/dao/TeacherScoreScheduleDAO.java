/*
 * Holds one teacher's score record for a semester and week, with averages per rater group and
 * overall plus ranks.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 教师评分安排DAO
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TeacherScoreScheduleDAO {
    private Long id;
    private Long teacherId;
    private Long semesterId;
    private Integer weekNum;
    /**
     * BigDecimal keeps the averages exact, but Lombok's equals compares these fields with
     * BigDecimal.equals, where 4.5 and 4.50 are not equal.
     */
    private BigDecimal studentAverage;
    private BigDecimal teacherAverage;
    private BigDecimal leaderAverage;
    private BigDecimal supervisorAverage;
    private BigDecimal courseAverage;
    private Integer rankInCollege;
    private Integer rankInUniv;
}
