/*
 * Holds a list of per-teacher statistics records that fastjson reads and writes under snake_case
 * keys, with Lombok supplying accessors, constructors and builders for both classes.
 */
package cn.edu.talnelia.cs.evaluation.vo.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 教师统计结果VO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TeacherStatisticsVO {

    /**
     * Maps to the top-level "teachers" array; it defaults to null until set.
     */
    @JSONField(name = "teachers")
    private List<TeacherInfo> teachers;

    /**
     * Static, so it can be built without an outer instance; each element carries one teacher's
     * identity, organization and scores.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class TeacherInfo {
        
        @JSONField(name = "teacher_code")
        private String teacherCode;
        
        @JSONField(name = "teacher_name")
        private String teacherName;
        
        @JSONField(name = "college_id")
        private Long collegeId;
        
        @JSONField(name = "college_name")
        private String collegeName;
        
        @JSONField(name = "department_id")
        private Long departmentId;
        
        @JSONField(name = "department_name")
        private String departmentName;
        
        /**
         * BigDecimal keeps whatever scale the producer sets; these averages are independent fields
         * with no relation computed here.
         */
        @JSONField(name = "students_average")
        private BigDecimal studentsAverage;
        
        @JSONField(name = "teacher_average")
        private BigDecimal teacherAverage;
        
        @JSONField(name = "supervisor_average")
        private BigDecimal supervisorAverage;
        
        @JSONField(name = "leader_average")
        private BigDecimal leaderAverage;
        
        @JSONField(name = "course_average")
        private BigDecimal courseAverage;
        
        /**
         * Boxed Integers, so either ranking stays null when unset.
         */
        @JSONField(name = "rank_in_college")
        private Integer rankInCollege;
        
        @JSONField(name = "rank_in_univ")
        private Integer rankInUniv;
    }
}
