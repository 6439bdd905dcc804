/*
 * A response payload for one evaluation's details: a text-hidden flag, named groups of scored
 * metrics, and questionnaire questions, each carrying a choice-answer block and a text-answer
 * block. Lombok generates accessors, a builder and both constructors for every class, and
 * fastjson's JSONField annotations give each field its snake_case JSON key. Boxed types are used
 * throughout, so any field may be null.
 */
package cn.edu.talnelia.cs.evaluation.vo.enterprise;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评价详情
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EnterpriseEvaluationDetailResponseVO {
    /**
     * 是否隐藏文本
     */
    @JSONField(name = "is_text_hidden")
    private Boolean isTextHidden;

    /**
     * 指标集合
     */
    @JSONField(name = "metrics")
    private List<MetricGroup> metrics;

    /**
     * 问卷题目列表
     */
    @JSONField(name = "questions")
    private List<Question> questions;

    /**
     * Pairs one evaluation name with its list of metrics; each group is one element of the
     * top-level metrics array.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MetricGroup {
        @JSONField(name = "evaluation_name")
        private String evaluationName;

        @JSONField(name = "evaluation_metrics")
        private List<EvaluationMetric> evaluationMetrics;
    }

    /**
     * One scored metric; score and score_ratio are plain integers with no range enforced here.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EvaluationMetric {
        @JSONField(name = "metric_id")
        private Integer metricId;

        @JSONField(name = "metric_name")
        private String metricName;

        @JSONField(name = "metric_text")
        private String metricText;

        @JSONField(name = "score")
        private Integer score;

        @JSONField(name = "score_ratio")
        private Integer scoreRatio;
    }

    // ====== 问卷结构 ======

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Question {
        // 题目相关字段
        @JSONField(name = "question_id")
        private Integer questionId;

        @JSONField(name = "question_name")
        private String questionName;

        @JSONField(name = "question_text")
        private String questionText;

        @JSONField(name = "question_type")
        private String questionType;

        // 选择题答案
        @JSONField(name = "answers_choice")
        private AnswersChoice answersChoice;

        // 文字题答案
        @JSONField(name = "answers_text")
        private AnswersText answersText;
    }

    /**
     * Holds a list of choice ids alongside the full option list, each option carrying its own id
     * and name.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AnswersChoice {
        /**
         * This is a list under the same choice_id key that ChoiceOption uses for a single Integer,
         * so the JSON shape differs by nesting level.
         */
        @JSONField(name = "choice_id")
        private List<Integer> choiceId;

        // 选项列表
        @JSONField(name = "options")
        private List<ChoiceOption> options;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChoiceOption {
        @JSONField(name = "choice_id")
        private Integer choiceId;

        @JSONField(name = "choice_name")
        private String choiceName;
    }

    /**
     * A free-text answer together with a flag for whether it is anonymous.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AnswersText {
        @JSONField(name = "content")
        private String content;

        @JSONField(name = "is_anonymous")
        private Boolean isAnonymous;
    }
}
