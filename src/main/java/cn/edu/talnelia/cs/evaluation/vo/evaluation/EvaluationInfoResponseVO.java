/*
 * Describes one evaluation as a JSON response: attendance and enrollment counts, the teacher,
 * course, class and time slot, grouped metrics, and questions with their answers. Each class maps
 * its fields to snake_case keys through fastjson's @JSONField names. Lombok generates accessors,
 * equals, hashCode, toString, both constructors and a builder for the outer class and every nested
 * class. Metrics nest as groups of details, and each question nests a choice-answer object and a
 * text-answer object.
 */
package cn.edu.talnelia.cs.evaluation.vo.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EvaluationInfoResponseVO {
    @JSONField(name = "attendance")
    private Integer attendance;
    @JSONField(name = "enrollments")
    private Integer enrollments;
    /**
     * Lombok names the getter of a Boolean wrapper getIsTextHidden, but the annotation keeps the
     * JSON key as is_text_hidden.
     */
    @JSONField(name = "is_text_hidden")
    private Boolean isTextHidden;
    @JSONField(name = "metrics")
    private List<EvaluationMetric> metrics;
    @JSONField(name = "questions")
    private List<Question> questions;
    @JSONField(name = "teacher_name")
    private String teacherName;
    @JSONField(name = "college_name")
    private String collegeName;
    @JSONField(name = "course_name")
    private String courseName;
    @JSONField(name = "class_name")
    private String className;
    @JSONField(name = "listen_week")
    private Integer listenWeek;
    @JSONField(name = "listen_dayofweek")
    private Integer listenDayofweek;
    @JSONField(name = "start_session")
    private Integer startSession;
    @JSONField(name = "end_session")
    private Integer endSession;
    @JSONField(name = "location")
    private String location;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class EvaluationMetric {
        @JSONField(name = "evaluation_name")
        private String evaluationName;
        @JSONField(name = "evaluation_metrics")
        private List<EvaluationMetricDetail> evaluationMetrics;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class EvaluationMetricDetail {
        @JSONField(name = "metric_id")
        private Long metricId;
        @JSONField(name = "metric_name")
        private String metricName;
        @JSONField(name = "metric_text")
        private String metricText;
        @JSONField(name = "score")
        private Integer score;
        @JSONField(name = "score_ratio")
        private Integer scoreRatio;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Question {
        @JSONField(name = "question_id")
        private Long questionId;
        @JSONField(name = "question_name")
        private String questionName;
        @JSONField(name = "question_text")
        private String questionText;
        @JSONField(name = "question_type")
        private String questionType;
        /**
         * Both answer objects are plain fields, and nothing in this class ties which one is filled
         * to questionType.
         */
        @JSONField(name = "answers_choice")
        private AnswersChoice answersChoice;
        @JSONField(name = "answers_text")
        private AnswersText answersText;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class AnswersChoice {
        /**
         * Holds a list, so several ids can be recorded at once, while each ChoiceOption carries a
         * single choiceId.
         */
        @JSONField(name = "choice_id")
        private List<Long> choiceId;
        @JSONField(name = "options")
        private List<ChoiceOption> options;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ChoiceOption {
        @JSONField(name = "choice_id")
        private Long choiceId;
        @JSONField(name = "choice_name")
        private String choiceName;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class AnswersText {
        @JSONField(name = "content")
        private String content;
        @JSONField(name = "is_anonymous")
        private Boolean isAnonymous;
    }
}
