/*
 * Holds only a course-type name, bound by fastjson to the JSON key course_type_name, and carries
 * no ID.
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
public class CreateCourseTypeRequest {

    @JSONField(name = "course_type_name")
    private String courseTypeName;
}
