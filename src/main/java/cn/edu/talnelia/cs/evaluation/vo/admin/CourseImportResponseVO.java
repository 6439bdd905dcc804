/*
 * Reports how many courses and lessons one import produced, serialised under the snake-case keys
 * course_num and lesson_num.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Both counts are Integer, so an unset one is null rather than zero, and fastjson by default
 * leaves null fields out of the output.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class CourseImportResponseVO {
    /**
     * 课程数量
     */
    @JSONField(name = "course_num")
    private Integer courseNum;

    /**
     * 章节数量（讲次）
     */
    @JSONField(name = "lesson_num")
    private Integer lessonNum;
}
