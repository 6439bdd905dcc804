/*
 * Holds a computed total score and its grade name, which fastjson maps to snake_case JSON keys.
 */
package cn.edu.talnelia.cs.evaluation.vo.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ScoreComputeResponseVO {
    /**
     * Boxed, so an unset score stays null rather than zero.
     */
    @JSONField(name = "total_score")
    private Double totalScore;

    @JSONField(name = "evaluation_grade_name")
    private String evaluationGradeName;
}
