/*
 * Carries course, teacher and total score without @JSONField names, so JSON keys bind by field
 * name.
 */
package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 图片上传请求DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaperImageSubmitRequest {
    private Long courseId;
    private Integer teacherId;
    private Float totalScore;
}
