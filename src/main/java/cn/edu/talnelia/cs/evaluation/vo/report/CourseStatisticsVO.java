/*
 * Carries course statistics for a report as a value object that fastjson can serialize: the outer
 * object wraps a list of course entries, and each entry nests its own list of teachers. Every
 * field is renamed to a snake_case JSON key by @JSONField, and Lombok generates accessors, a
 * builder and both constructors for all three classes.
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
public class CourseStatisticsVO {
    
    /**
     * Serialized under the key courses; after the no-args constructor it stays null until set, not
     * an empty list.
     */
    @JSONField(name = "courses")
    private List<CourseInfo> courses;
    
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CourseInfo {
        @JSONField(name = "course_id")
        private Long courseId;
        
        @JSONField(name = "course_name")
        private String courseName;
        
        @JSONField(name = "class_name")
        private String className;
        
        @JSONField(name = "college_name")
        private String collegeName;
        
        @JSONField(name = "teachers")
        private List<TeacherInfo> teachers;
        
        /**
         * The four role averages and course_average use BigDecimal, which avoids binary
         * floating-point error in the serialized figures.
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
         * 课程排名
         */
        @JSONField(name = "course_rank")
        private Integer courseRank;
        
        /**
         * Integer rather than int, so an unranked course can be left null, and fastjson omits null
         * fields by default.
         */
        @JSONField(name = "course_rank_in_same_code")
        private Integer courseRankInSameCode;
    }
    
    /**
     * 授课教师信息
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TeacherInfo {
        @JSONField(name = "teacher_code")
        private String teacherCode;
        
        @JSONField(name = "teacher_name")
        private String teacherName;
        
        @JSONField(name = "teacher_role_in_course")
        private String teacherRoleInCourse;
    }
}
