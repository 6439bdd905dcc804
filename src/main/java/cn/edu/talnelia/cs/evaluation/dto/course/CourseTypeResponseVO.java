/*
 * Pairs a course-type ID with its name, which fastjson reads and writes under the snake_case keys
 * course_type_id and course_type_name.
 */
package cn.edu.talnelia.cs.evaluation.dto.course;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseTypeResponseVO {

    @JSONField(name = "course_type_id")
    private Long courseTypeId;

    @JSONField(name = "course_type_name")
    private String courseTypeName;
}
