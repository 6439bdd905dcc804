/*
 * Builds the paged JSON response for a lecture course listing. The outer object carries paging
 * fields and a list of CourseInfo items, and each course nests a list of TeacherInfo items. Lombok
 * generates accessors, builders and both constructors for all three classes.
 */
package cn.edu.talnelia.cs.evaluation.vo.lecture;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 可约听课返回值对象
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AvailableLectureResponseVO {
    /**
     * fastjson reads and writes each field under the snake_case name in its JSONField, so renaming
     * a Java field leaves the JSON key unchanged.
     */
    @JSONField(name = "total")
    private Integer total; // 总记录数
    @JSONField(name = "current_page")
    private Integer currentPage; // 当前页码
    @JSONField(name = "page_size")
    private Integer pageSize;
    @JSONField(name = "courses")
    private List<CourseInfo> courses; // 课程/听课信息
    /**
     * A boxed Boolean stays null when it is not set, and fastjson by default leaves null fields
     * out of the output.
     */
    @JSONField(name = "required_appointment")
    private Boolean requiredAppointment; // 是否需要预约（true/false）


    /**
     * 课程信息项
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CourseInfo {
        /**
         * A boxed Long, so a course built without an id holds null rather than zero.
         */
        @JSONField(name = "course_id")
        private Long courseId; // 课程唯一标识/内部ID
        @JSONField(name = "college_name")
        private String collegeName; // 开课单位/学院
        @JSONField(name = "course_code")
        private String courseCode; // 课程代码
        @JSONField(name = "course_name")
        private String courseName; // 课程名称
        @JSONField(name = "class_name")
        private String className; // 班级名称
        @JSONField(name = "campus_name")
        private String campusName; // 校区名称
        @JSONField(name = "location")
        private String location; // 上课地点
        /**
         * Serialized as a JSON array of TeacherInfo objects.
         */
        @JSONField(name = "teachers")
        private List<TeacherInfo> teachers; // 授课老师列表

    }

    /**
     * 老师信息（授课老师项）
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TeacherInfo {
        /**
         * These strings are not checked, so any name or role text passes through as given.
         */
        @JSONField(name = "teacher_name")
        private String teacherName; // 老师姓名
        @JSONField(name = "teacher_role_in_course")
        private String teacherRoleInCourse; // 老师在课程中的角色
    }


}
