/*
 * Response shape for course evaluation metrics, built with the Lombok builder or constructors and
 * serialized by fastjson under the snake_case keys given in each JSONField. It holds a text-hidden
 * flag and a two-level tree: parent items, each with a name and a list of child metrics carrying
 * name, description, decimal score and integer ratio.
 */
package cn.edu.talnelia.cs.evaluation.vo.course;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课程评价指标项目响应对象
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseMetricsResponseVO {

    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    @JSONField(name = "is_text_hidden")
    private Boolean isTextHidden;

    /**
     * Top level of the tree; child metrics are reached only through each parent's
     * evaluation_metrics list.
     */
    @JSONField(name = "metrics")
    private List<ParentMetricItem> metrics;

    /**
     * 课程评价指标项目中的父级指标项目
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParentMetricItem {

        /**
         * 父级指标项目评价项目名称
         */
        @JSONField(name = "evaluation_name")
        private String evaluationName;

        /**
         * 父级指标项目下的子级指标项目的集合
         */
        @JSONField(name = "evaluation_metrics")
        private List<ChildMetricItem> evaluationMetrics;
    }

    /**
     * 父级指标项目中的子级指标项目
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChildMetricItem {

        /**
         * 指标名称
         */
        @JSONField(name = "metric_name")
        private String metricName;

        /**
         * 指标描述
         */
        @JSONField(name = "metric_text")
        private String metricText;

        /**
         * 指标分数
         */
        @JSONField(name = "score")
        private BigDecimal score;

        /**
         * 指标按照模板的占比
         */
        @JSONField(name = "score_ratio")
        private Integer scoreRatio;
    }
}
