/*
 * Holds per-college ranking data for an evaluation report, grouped into nine lists: seven by
 * evaluation category and two by participation. Each nested type is a flat record that pairs a
 * college's id and name with a decimal average or participation figures and an integer rank. The
 * outer class only gathers lists of these records. Nothing is calculated here: callers fill the
 * records, often through the builders, and fastjson writes or reads them under the snake_case keys
 * set on every field.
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
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CollegeRankVO {

    /**
     * Being static, this type can be built or deserialized without an enclosing CollegeRankVO
     * instance.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class StudentEvaluationRank {
        /**
         * The JSON key comes from the annotation name, so renaming the Java field leaves the
         * output unchanged, while editing the annotation changes the "college_id" key that clients
         * read.
         */
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        /**
         * BigDecimal keeps the average as an exact decimal rather than a binary floating-point
         * value; any rounding or scale is whatever the caller sets.
         */
        @JSONField(name = "student_average")
        private BigDecimal studentAverage;

        /**
         * Being a boxed Integer, an unset rank stays null instead of defaulting to 0.
         */
        @JSONField(name = "student_rank")
        private Integer studentRank;
    }

    /**
     * Has the same shape as StudentEvaluationRank; only the average and rank keys carry a
     * different prefix, so the entries of each list have distinct key names.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TeacherEvaluationRank {
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "teacher_average")
        private BigDecimal teacherAverage;

        @JSONField(name = "teacher_rank")
        private Integer teacherRank;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SupervisorEvaluationRank {
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "supervisor_average")
        private BigDecimal supervisorAverage;

        @JSONField(name = "supervisor_rank")
        private Integer supervisorRank;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LeaderEvaluationRank {
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "leader_average")
        private BigDecimal leaderAverage;

        @JSONField(name = "leader_rank")
        private Integer leaderRank;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CourseEvaluationRank {
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "course_average")
        private BigDecimal courseAverage;

        @JSONField(name = "course_rank")
        private Integer courseRank;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class EnterpriseEvaluationRank {
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "enterprise_average")
        private BigDecimal enterpriseAverage;

        @JSONField(name = "enterprise_rank")
        private Integer enterpriseRank;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TotalEvaluationRank {
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "total_average")
        private BigDecimal totalAverage;

        @JSONField(name = "total_rank")
        private Integer totalRank;
    }

    /**
     * Unlike the evaluation ranks, a participation record carries a count and a target besides the
     * ratio and rank. All of these are set independently by the caller, and nothing in this class
     * derives one from another.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class StudentParticipationRank {
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "student_participation_num")
        private Integer studentParticipationNum;

        @JSONField(name = "student_participation_target")
        private Integer studentParticipationTarget;

        @JSONField(name = "student_participation_ratio")
        private BigDecimal studentParticipationRatio;

        @JSONField(name = "student_participation_rank")
        private Integer studentParticipationRank;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TeacherParticipationRank {
        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "teacher_participation_num")
        private Integer teacherParticipationNum;

        @JSONField(name = "teacher_participation_target")
        private Integer teacherParticipationTarget;

        @JSONField(name = "teacher_participation_ratio")
        private BigDecimal teacherParticipationRatio;

        @JSONField(name = "teacher_participation_rank")
        private Integer teacherParticipationRank;
    }
    @JSONField(name = "student_evaluation")
    private List<StudentEvaluationRank> studentEvaluation;

    @JSONField(name = "teacher_evaluation")
    private List<TeacherEvaluationRank> teacherEvaluation;

    @JSONField(name = "supervisor_evaluation")
    private List<SupervisorEvaluationRank> supervisorEvaluation;

    @JSONField(name = "leader_evaluation")
    private List<LeaderEvaluationRank> leaderEvaluation;

    @JSONField(name = "course_evaluation")
    private List<CourseEvaluationRank> courseEvaluation;

    @JSONField(name = "enterprise_evaluation")
    private List<EnterpriseEvaluationRank> enterpriseEvaluation;

    /**
     * Stored as its own list; it is not derived here from the six category lists above.
     */
    @JSONField(name = "total_evaluation")
    private List<TotalEvaluationRank> totalEvaluation;

    @JSONField(name = "student_participation")
    private List<StudentParticipationRank> studentParticipation;

    /**
     * Each list keeps entries in the order the caller supplies, and fastjson writes them as a JSON
     * array in that same order.
     */
    @JSONField(name = "teacher_participation")
    private List<TeacherParticipationRank> teacherParticipation;


}
