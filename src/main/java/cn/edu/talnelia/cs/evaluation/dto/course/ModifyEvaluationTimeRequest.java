/*
 * Carries a course ID with start and end times for student evaluation, which fastjson maps to
 * snake_case JSON keys.
 */
package cn.edu.talnelia.cs.evaluation.dto.course;

import com.alibaba.fastjson.annotation.JSONField;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyEvaluationTimeRequest {

    /**
     * Typed String here, whereas the other course DTOs hold the course ID as Long.
     */
    @JSONField(name = "course_id")
    private String courseId;

    @JSONField(name = "student_evaluation_start_time")
    private LocalDateTime studentEvaluationStartTime;

    @JSONField(name = "student_evaluation_end_time")
    private LocalDateTime studentEvaluationEndTime;
}
