/*
 * Pairs a course-type ID with a course-type name, each bound by fastjson to its own snake_case
 * JSON key.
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
public class ModifyCourseTypeRequest {

    @JSONField(name = "course_type_id")
    private Long courseTypeId;

    @JSONField(name = "course_type_name")
    private String courseTypeName;
}
