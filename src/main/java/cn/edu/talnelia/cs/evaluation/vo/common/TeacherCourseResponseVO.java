package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 老师课程响应类
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TeacherCourseResponseVO {

    /**
     * 课程 ID
     */
    @JSONField(name = "course_id")
    private Long courseId;

    /**
     * 课程全称
     */
    @JSONField(name = "course_name")
    private String courseName;

    /**
     * 班级名称
     */
    @JSONField(name = "class_name")
    private String className;

    /**
     * 课程号
     */
    @JSONField(name = "course_code")
    private String courseCode;


    /**
     * 学院名称
     */
    @JSONField(name = "college_name")
    private String collegeName;

    /**
     * 学期名称
     */
    @JSONField(name = "semester")
    private String semester;


    /**
     * 校区
     */
    @JSONField(name = "campus_name")
    private String campusName;

    /**
     * 教学部门
     */
    @JSONField(name = "department")
    private String department;

    /**
     * 课程序号
     */
    @JSONField(name = "course_order")
    private Integer courseOrder;


}
