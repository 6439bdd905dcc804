/*
 * Holds a two-level JSON payload for enterprise metric review: a visibility flag, then named
 * evaluation groups that each hold child metrics with name, text, score and ratio. Fastjson maps
 * each field to the snake_case key in its annotation, and Lombok generates accessors, constructors
 * and builders.
 */
package cn.edu.talnelia.cs.evaluation.vo.enterprise;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * @description: 企业评价维度-指标评审VO
 */
@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EnterpriseMetricDetailsVO {
    /**
     * Boxed Boolean, so it stays null when the key is absent.
     */
    @JSONField(name = "is_text_hidden")
    private Boolean isTextHidden;

    @JSONField(name = "metrics")
    private List<ParentMetricItem> metrics;

    @Data
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ParentMetricItem {
        @JSONField(name = "evaluation_name")
        private String evaluationName;
        @JSONField(name = "evaluation_metrics")
        private List<ChildMetricItem> evaluationMetrics;
    }

    @Data
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ChildMetricItem {
        @JSONField(name = "metric_name")
        private String metricName;
        @JSONField(name = "metric_text")
        private String metricText;
        /**
         * BigDecimal keeps decimal scores exact, unlike double.
         */
        @JSONField(name = "score")
        private BigDecimal score;
        @JSONField(name = "score_ratio")
        private Integer scoreRatio;
    }
}
