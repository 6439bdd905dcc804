/*
 * Holds the full detail of an evaluation template as a JSON view: template-wide flags, a two-level
 * metric tree and a list of questions. Each question carries its settings, its choice options and
 * per-grade example texts. Each field's @JSONField name sets its snake_case JSON key when fastjson
 * writes or reads it, whatever accessor name Lombok generates. Lombok supplies accessors,
 * equals/hashCode, constructors and a builder for the outer and every nested class. The nested
 * classes are static, so fastjson can create them without an outer instance.
 */
package cn.edu.talnelia.cs.evaluation.vo.template;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class TemplateDetailVO {

    @JSONField(name = "template_name")
    private String templateName;

    /**
     * The template flags use the Boolean wrapper, so a key absent from parsed JSON leaves null
     * rather than false, and readers must handle null.
     */
    @JSONField(name = "is_attendance_count")
    private Boolean isAttendanceCount;

    @JSONField(name = "is_text_hidden")
    private Boolean isTextHidden;

    @JSONField(name = "is_score_option")
    private Boolean isScoreOption;

    @JSONField(name = "is_school_evaluation")
    private Boolean isSchoolEvaluation;

    /**
     * Each parent metric groups a list of child metrics; the tree stops at two levels because
     * ChildMetricItem holds no further list.
     */
    @JSONField(name = "metrics")
    private List<ParentMetricItem> metrics;

    @JSONField(name = "questions")
    private List<QuestionItem> questions;

    /**
     * 父评价项（一级评价项）
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Data
    public static class ParentMetricItem {

        @JSONField(name = "evaluation_name")
        private String evaluationName;

        @JSONField(name = "evaluation_metrics")
        private List<ChildMetricItem> evaluationMetrics;

    }

    /**
     * 子评价项（二级评价项）
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Data
    public static class ChildMetricItem {

        @JSONField(name = "metric_id")
        private Long metricId;

        @JSONField(name = "metric_name")
        private String metricName;

        @JSONField(name = "metric_text")
        private String metricText;

        @JSONField(name = "score_ratio")
        private Integer scoreRatio;

    }

    /**
     * 问题项
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Data
    public static class QuestionItem {

        @JSONField(name = "question_id")
        private Long questionId;

        @JSONField(name = "question_name")
        private String questionName;

        @JSONField(name = "question_text")
        private String questionText;

        /**
         * The question type is a free string here, so no set of allowed values is enforced by this
         * class.
         */
        @JSONField(name = "question_type")
        private String questionType;

        @JSONField(name = "is_basic")
        private Boolean isBasic;

        @JSONField(name = "max_score_limit")
        private Integer maxScoreLimit;

        /**
         * Details and options sit side by side on a question; either may be null when the JSON
         * omits it.
         */
        @JSONField(name = "details")
        private QuestionDetails details;

        @JSONField(name = "options")
        private List<ChoiceOption> options;

    }

    /**
     * 问题详情
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Data
    public static class QuestionDetails {

        @JSONField(name = "is_image_allow")
        private Boolean isImageAllow;

        @JSONField(name = "required_type")
        private String requiredType;

        /**
         * Score bounds are BigDecimal, so decimal values such as 4.5 pass through JSON without
         * binary floating-point rounding.
         */
        @JSONField(name = "max_score")
        private BigDecimal maxScore;

        @JSONField(name = "min_score")
        private BigDecimal minScore;

        @JSONField(name = "is_anonymous_allowed")
        private Boolean isAnonymousAllowed;

        @JSONField(name = "is_examples_provided")
        private Boolean isExamplesProvided;

        @JSONField(name = "min_word_count")
        private Integer minWordCount;

        /**
         * Each example pairs a grade name with its text, so one question can hold different sample
         * answers per grade.
         */
        @JSONField(name = "examples")
        private List<ExampleItem> examples;

    }

    /**
     * 选择项
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Data
    public static class ChoiceOption {

        @JSONField(name = "choice_id")
        private Long choiceId;

        @JSONField(name = "choice_name")
        private String choiceName;

    }

    /**
     * 示例所属年级详情
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Data
    public static class ExampleItem {

        @JSONField(name = "grade_name")
        private String gradeName;

        @JSONField(name = "example_text")
        private String exampleText;

    }

}
