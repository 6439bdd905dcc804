/*
 * Holds one college's scores for one week of a semester: a course average and a total average,
 * each with its rank.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollegeScoreScheduleDAO {
    private Long id;
    private Long collegeId;
    private Long semesterId;
    private Integer weekNum;
    private BigDecimal courseAverage;
    private Integer courseRank;
    private BigDecimal totalAverage;
    private Integer totalRank;
}
