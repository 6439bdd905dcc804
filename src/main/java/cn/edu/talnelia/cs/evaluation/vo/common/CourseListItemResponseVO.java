package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title CourseListItemResponseVO
 * <p>
 * 课程列表返回列表页的一项
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseListItemResponseVO {

    /**
     * course_id : 课程id
     */
    @JSONField(name = "course_id")
    private Long courseId;

    /**
     * college_name : 学院名
     */
    @JSONField(name = "college_name")
    private String collegeName;

    /**
     * course_code : 课程代码
     */

    @JSONField(name = "course_code")
    private String courseCode;
    /**
     * course_name : 课程名
     */

    @JSONField(name = "course_name")
    private String courseName;
    /**
     * class_name : 班级名
     */

    @JSONField(name = "class_name")
    private String className;
    /**
     * campus_name : 校区名
     */

    @JSONField(name = "campus_name")
    private String campusName;

    /**
     * teachers : 一门课程可以有多门老师
     * 具体见 TeacherInfoResponseVO
     */

    @JSONField(name = "teachers")
    private List<TeacherInfoResponseVO> teachers;
}
