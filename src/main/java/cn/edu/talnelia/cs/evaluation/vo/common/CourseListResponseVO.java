package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title CourseListResponseVO
 * 全部课程列表中的一项
 * */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseListResponseVO {

    /**
     * course_name : 课程名
     */
    @JSONField(name = "course_name")
    private String courseName;

    /**
     * course_code : 课程代码
     */
    @JSONField(name = "course_code")
    private String courseCode;
}
