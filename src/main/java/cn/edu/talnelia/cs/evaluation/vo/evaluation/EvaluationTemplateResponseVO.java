/*
 * Everything a client needs to render and fill one evaluation form: template-level flags, metrics
 * grouped into categories, and a list of questions. Metrics form a two-level tree, with each
 * EvaluationCategory holding EvaluationMetric items. Questions are a flat list whose details or
 * options are filled by question type, and text-answer details may carry graded TextExample
 * entries. enrollments is filled only when attendance counting is on, so it stays null otherwise.
 */
package cn.edu.talnelia.cs.evaluation.vo.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教模板响应：指标、题目以及填写评教表所需的设置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EvaluationTemplateResponseVO {

    @JSONField(name = "template_id")
    private Integer templateId;

    /**
     * When true, enrollments carries the course's student count.
     */
    @JSONField(name = "is_attendance_count")
    private Boolean isAttendanceCount;

    @JSONField(name = "is_text_hidden")
    private Boolean isTextHidden;

    @JSONField(name = "is_score_option")
    private Boolean isScoreOption;

    /**
     * 是否必须上传教室图片（系统配置 required.image.classroom）
     */
    @JSONField(name = "is_image_classroom_required")
    private Boolean isImageClassroomRequired;

    /**
     * A two-level tree: each category holds its own list of metrics.
     */
    @JSONField(name = "metrics")
    private List<EvaluationCategory> metrics;

    @JSONField(name = "questions")
    private List<TemplateQuestion> questions;

    /**
     * 课程学生人数（仅模板开启出勤人数统计时返回）
     */
    @JSONField(name = "enrollments")
    private Integer enrollments;

    /**
     * 一级评价项
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class EvaluationCategory {

        /**
         * Categories carry only a name and no id; ids live on metrics and questions.
         */
        @JSONField(name = "evaluation_name")
        private String evaluationName;

        @JSONField(name = "evaluation_metrics")
        private List<EvaluationMetric> evaluationMetrics;
    }

    /**
     * 二级评价项
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class EvaluationMetric {

        @JSONField(name = "metric_id")
        private Integer metricId;

        @JSONField(name = "metric_name")
        private String metricName;

        @JSONField(name = "metric_text")
        private String metricText;

        @JSONField(name = "score_ratio")
        private Integer scoreRatio;
    }

    /**
     * 题目
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class TemplateQuestion {

        @JSONField(name = "question_id")
        private Long questionId;

        @JSONField(name = "question_name")
        private String questionName;

        @JSONField(name = "question_text")
        private String questionText;

        /**
         * Decides which optional part is filled: TEXT_ANSWER questions get details, and single- or
         * multiple-choice questions get options. The other part is left null.
         */
        @JSONField(name = "question_type")
        private String questionType;

        @JSONField(name = "is_basic")
        private Boolean isBasic;

        @JSONField(name = "max_score_limit")
        private Integer maxScoreLimit;

        /**
         * 简答题详情（仅 TEXT_ANSWER）
         */
        @JSONField(name = "details")
        private QuestionDetails details;

        /**
         * 选项（仅单选/多选）
         */
        @JSONField(name = "options")
        private List<QuestionChoice> options;
    }

    /**
     * 简答题详情
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class QuestionDetails {

        @JSONField(name = "is_image_allow")
        private Boolean isImageAllow;

        @JSONField(name = "required_type")
        private String requiredType;

        /**
         * The score bounds are doubles, unlike the question's Integer max_score_limit, so
         * fractional bounds survive serialization.
         */
        @JSONField(name = "max_score")
        private Double maxScore;

        @JSONField(name = "min_score")
        private Double minScore;

        @JSONField(name = "is_anonymous_allowed")
        private Boolean isAnonymousAllowed;

        /**
         * Read together with examples: this flag says whether examples are provided, and the list
         * holds them.
         */
        @JSONField(name = "is_examples_provided")
        private Boolean isExamplesProvided;

        @JSONField(name = "min_word_count")
        private Integer minWordCount;

        /**
         * Each entry pairs a grade level with a sample answer for that level.
         */
        @JSONField(name = "examples")
        private List<TextExample> examples;
    }

    /**
     * 选择题选项
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class QuestionChoice {

        @JSONField(name = "choice_id")
        private Long choiceId;

        @JSONField(name = "choice_name")
        private String choiceName;
    }

    /**
     * 简答题的等级文本示例
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class TextExample {

        /**
         * One graded sample answer. grade_id and grade_name label the level that example_text
         * illustrates.
         */
        @JSONField(name = "grade_id")
        private Integer gradeId;

        @JSONField(name = "grade_name")
        private String gradeName;

        @JSONField(name = "example_text")
        private String exampleText;
    }
}
