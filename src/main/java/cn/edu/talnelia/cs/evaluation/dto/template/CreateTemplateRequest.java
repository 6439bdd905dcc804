/*
 * Carries the body of a request that creates an evaluation template, mapped from snake_case JSON
 * keys to Java fields by fastjson's JSONField names. Top-level flags sit beside two lists: metrics
 * group child metrics under named parents, and each question carries optional details, which in
 * turn hold graded text examples. Lombok generates accessors plus no-arg and all-args constructors
 * for every level.
 */
package cn.edu.talnelia.cs.evaluation.dto.template;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * No checks are made here: wrapper fields such as Boolean and Integer stay null when a key is
 * absent from the JSON, so readers must treat null apart from false or zero.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateTemplateRequest {

    @JSONField(name = "template_name")
    private String templateName;

    @JSONField(name = "is_attendance_count")
    private Boolean isAttendanceCount;

    @JSONField(name = "is_text_hidden")
    private Boolean isTextHidden;

    @JSONField(name = "is_score_option")
    private Boolean isScoreOption;

    @JSONField(name = "is_school_evaluation")
    private Boolean isSchoolEvaluation;

    @JSONField(name = "metrics")
    private List<ParentMetricItem> metrics;

    @JSONField(name = "questions")
    private List<QuestionItem> questions;

    /**
     * Groups child metrics under one named parent; a missing evaluation_metrics key leaves the
     * list null rather than empty.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParentMetricItem {
        @JSONField(name = "evaluation_name")
        private String evaluationName;

        @JSONField(name = "evaluation_metrics")
        private List<ChildMetricItem> evaluationMetrics;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChildMetricItem {
        @JSONField(name = "metric_name")
        private String metricName;

        @JSONField(name = "metric_text")
        private String metricText;

        /**
         * Held as a whole number; nothing in this class checks its range or that sibling ratios
         * add up to any total.
         */
        @JSONField(name = "score_ratio")
        private Integer scoreRatio;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class QuestionItem {
        @JSONField(name = "question_name")
        private String questionName;

        @JSONField(name = "question_text")
        private String questionText;

        @JSONField(name = "question_type")
        private String questionType;

        @JSONField(name = "is_basic")
        private Boolean isBasic;

        @JSONField(name = "max_score_limit")
        private Integer maxScoreLimit;

        @JSONField(name = "details")
        private QuestionDetails details;

        @JSONField(name = "options")
        private List<String> options;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class QuestionDetails {
        @JSONField(name = "is_image_allow")
        private Boolean isImageAllow;

        @JSONField(name = "required_type")
        private String requiredType;

        /**
         * BigDecimal keeps decimal score bounds exact; this class does not check that min_score is
         * below max_score.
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

        @JSONField(name = "examples")
        private List<TextExample> examples;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TextExample {
        /**
         * Pairs a numeric grade id with its display name so each example text is tied to one
         * grade.
         */
        @JSONField(name = "grade_id")
        private Integer gradeId;

        @JSONField(name = "grade_name")
        private String gradeName;

        @JSONField(name = "example_text")
        private String exampleText;
    }
}
