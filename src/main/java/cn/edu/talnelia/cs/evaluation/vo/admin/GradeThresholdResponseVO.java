/*
 * Describes one grade band by its id, name, minimum score and colour, serialised with snake-case
 * keys such as min_score.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * minScore is a BigDecimal, so a decimal boundary such as 85.5 keeps its exact value instead of a
 * binary floating-point approximation.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GradeThresholdResponseVO {
    /**
     * 等级ID
     */
    @JSONField( name = "grade_id")
    private Integer gradeId;

    /**
     * 等级名称
     */
    @JSONField( name = "grade_name")
    private String gradeName;

    /**
     * 最小分值
     */
    @JSONField( name = "min_score")
    private BigDecimal minScore;

    /**
     * 等级颜色
     */
    @JSONField( name = "color")
    private String color;
}
