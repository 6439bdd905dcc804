/*
 * Carries a course ID and a course-type ID, which fastjson binds to the JSON keys course_id and
 * course_type_id.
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
public class AssignCourseTypeRequest {

    @JSONField(name = "course_id")
    private Long courseId;

    @JSONField(name = "course_type_id")
    private Long courseTypeId;
}
