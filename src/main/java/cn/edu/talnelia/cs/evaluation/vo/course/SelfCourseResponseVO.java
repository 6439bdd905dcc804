package cn.edu.talnelia.cs.evaluation.vo.course;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课程对象响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SelfCourseResponseVO {

    /**
     * 课程ID
     */
    @JSONField(name = "course_id")
    private Long courseId;

    /**
     * 课程名称
     */
    @JSONField(name = "course_name")
    private String courseName;

    /**
     * 课程班名称
     */
    @JSONField(name = "class_name")
    private String className;
    
    /**
     * 课程班编号
     */
    @JSONField(name = "course_code")
    private String courseCode;

    /**
     * 课程所在的学院名称
     */
    @JSONField(name = "college_name")
    private String collegeName;

    /**
     * 课程所在的校区名称
     */
    @JSONField(name = "campus_name")
    private String campusName;
}
