/*
 * Holds the course detail returned by a course query and maps each field to a snake_case JSON key
 * through fastjson. Lombok generates accessors, equals and hashCode, an all-args constructor and a
 * builder for the outer class and for both nested classes. Each course carries lists of teacher
 * and lesson entries.
 */
package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response VO for course detail query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CourseDetailResponseVO {
    /**
     * The all-args constructor takes parameters in field declaration order, so inserting or
     * reordering fields changes its signature; the builder is unaffected.
     */
    @JSONField(name = "course_name")
    private String courseName;

    @JSONField(name = "course_code")
    private String courseCode;

    @JSONField(name = "class_name")
    private String className;

    @JSONField(name = "semester")
    private String semester;

    /**
     * Wrapper types allow null, and fastjson by default leaves null fields out of its output.
     */
    @JSONField(name = "credit")
    private Integer credit;

    @JSONField(name = "hours")
    private Integer hours;

    @JSONField(name = "location")
    private String location;

    @JSONField(name = "college_name")
    private String collegeName;

    @JSONField(name = "campus_name")
    private String campusName;

    @JSONField(name = "course_type_name")
    private String courseTypeName;

    /**
     * The evaluation window is kept as plain strings, so no time format is checked here.
     */
    @JSONField(name = "student_evaluation_start_time")
    private String studentEvaluationStartTime;

    @JSONField(name = "student_evaluation_end_time")
    private String studentEvaluationEndTime;

    @JSONField(name = "enrolled_student_count")
    private Integer enrolledStudentCount;

    @JSONField(name = "teachers")
    private List<TeacherInfo> teachers;

    @JSONField(name = "lessons")
    private List<LessonInfo> lessons;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class TeacherInfo {
        @JSONField(name = "teacher_code")
        private String teacherCode;

        @JSONField(name = "teacher_name")
        private String teacherName;

        @JSONField(name = "teacher_title")
        private String teacherTitle;

        @JSONField(name = "teacher_role_in_course")
        private String teacherRoleInCourse;
    }

    /**
     * Each lesson has its own teacher and location values, separate from the course-level ones.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class LessonInfo {
        @JSONField(name = "lesson_id")
        private Long lessonId;

        @JSONField(name = "teacher_code")
        private String teacherCode;

        @JSONField(name = "teacher_name")
        private String teacherName;

        @JSONField(name = "week_number")
        private Integer weekNumber;

        /**
         * dayOfWeek and day are set independently, and nothing here keeps them consistent.
         */
        @JSONField(name = "day_of_week")
        private Integer dayOfWeek;

        @JSONField(name = "day")
        private String day;

        @JSONField(name = "start_time")
        private String startTime;

        @JSONField(name = "end_time")
        private String endTime;

        /**
         * The session pair gives the span of periods a lesson covers.
         */
        @JSONField(name = "start_session")
        private Integer startSession;

        @JSONField(name = "end_session")
        private Integer endSession;

        @JSONField(name = "location")
        private String location;
    }
}
