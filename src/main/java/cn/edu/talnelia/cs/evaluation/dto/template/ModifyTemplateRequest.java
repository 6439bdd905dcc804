/*
 * Holds the JSON body for changing an evaluation template, which fastjson reads and writes through
 * the snake_case name given on each field. The data forms a tree: the template carries metric
 * groups, each listing child metrics, plus questions, each with one details object that may list
 * graded text examples. Lombok generates the accessors, equals, hashCode, toString and both
 * constructors for every class here.
 */
package cn.edu.talnelia.cs.evaluation.dto.template;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModifyTemplateRequest {

    @JSONField(name = "template_id")
    private Long templateId;

    @JSONField(name = "template_name")
    private String templateName;

    /**
     * All fields use wrapper types, so a key absent from the JSON leaves its field null rather
     * than false or zero.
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
     * Each group pairs an evaluation name with its own list of child metrics, giving two levels of
     * metrics.
     */
    @JSONField(name = "metrics")
    private List<ParentMetricItem> metrics;

    @JSONField(name = "questions")
    private List<QuestionItem> questions;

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
         * Held as a whole number, unlike the BigDecimal score bounds kept in QuestionDetails.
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

        /**
         * Free text rather than an enum, so any string from the JSON is accepted.
         */
        @JSONField(name = "question_type")
        private String questionType;

        @JSONField(name = "is_basic")
        private Boolean isBasic;

        @JSONField(name = "max_score_limit")
        private Integer maxScoreLimit;

        @JSONField(name = "details")
        private QuestionDetails details;

        /**
         * One plain string per choice.
         */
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
         * BigDecimal keeps decimal score bounds exact, with no binary floating-point rounding.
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
         * Each example pairs a grade id and grade name with its sample text.
         */
        @JSONField(name = "examples")
        private List<TextExample> examples;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TextExample {
        @JSONField(name = "grade_id")
        private Integer gradeId;

        @JSONField(name = "grade_name")
        private String gradeName;

        @JSONField(name = "example_text")
        private String exampleText;
    }
}
