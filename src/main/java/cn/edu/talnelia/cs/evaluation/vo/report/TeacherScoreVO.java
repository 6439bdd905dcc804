/*
 * Holds a teacher's evaluation results as a JSON list of weekly entries. Each entry gives the
 * average scores from student, teacher, leader and supervisor evaluators, a course average, and
 * the teacher's rank within the college and the university.
 */
package cn.edu.talnelia.cs.evaluation.vo.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TeacherScoreVO {
    @JSONField(name = "scores")
    private List<WeekScore> scores;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class WeekScore {
        @JSONField(name = "student_average")
        private BigDecimal studentAverage;
        @JSONField(name = "teacher_average")
        private BigDecimal teacherAverage;
        @JSONField(name = "leader_average")
        private BigDecimal leaderAverage;
        @JSONField(name = "supervisor_average")
        private BigDecimal supervisorAverage;
        @JSONField(name = "course_average")
        private BigDecimal courseAverage;
        /**
         * These are boxed Integers, so a builder or the no-args constructor leaves them null when
         * they are not set.
         */
        @JSONField(name = "rank_in_college")
        private Integer  rankInCollege;
        @JSONField(name = "rank_in_univ")
        private Integer rankInUniv;
        @JSONField(name = "week_num")
        private Integer weekNum;
    }
}
