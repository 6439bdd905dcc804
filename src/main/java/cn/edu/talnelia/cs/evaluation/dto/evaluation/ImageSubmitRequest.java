/*
 * Holds an image upload for one course and teacher, with fastjson binding the course_id,
 * teacher_id and image keys.
 */
package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 图片上传请求DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImageSubmitRequest {
    @JSONField(name = "course_id")
    private Long courseId;

    /**
     * Unlike EvaluationSubmitRequest, the teacher id here is read directly from JSON.
     */
    @JSONField(name = "teacher_id")
    private Integer teacherId;

    @JSONField(name = "image")
    private String image;
}
