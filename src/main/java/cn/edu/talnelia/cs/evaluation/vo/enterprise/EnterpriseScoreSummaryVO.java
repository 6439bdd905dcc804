/*
 * Holds an enterprise score summary that fastjson writes as snake_case JSON, as the sample below
 * shows. It carries a list of per-record college, department and template scores, plus a record
 * count, an average score, and a grade name and display color.
 */
package cn.edu.talnelia.cs.evaluation.vo.enterprise;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the accessors, a builder and both constructors, so instances can be built
 * fluently or filled in field by field through setters.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnterpriseScoreSummaryVO {

    /*
     * {
     *      "record_list": [
     *              {
     *                  "record_id": "123",
     *                  "college_id": "123",
     *                  "college_name": "地理与信息工程学院",
     *                  "department_id": "123",
     *                  "department_name": "地理信息科学"
     *              }
     *      ],
     *      "record_nums": 156,
     *      "average_score": 98.55
     *      "evaluation_grade_name": "优秀"
     *      "evaluation_grade_color": "#05D250"
     * }
     */

    @JSONField(name = "record_list")
    private List<RecordInfo> recordList;

    /**
     * This count is set on its own and is not derived from recordList, so nothing here keeps the
     * two equal.
     */
    @JSONField(name = "record_nums")
    private Integer recordNums;

    /**
     * BigDecimal keeps a decimal average such as 98.55 exact rather than binary-rounded.
     */
    @JSONField(name = "average_score")
    private BigDecimal averageScore;

    @JSONField(name = "evaluation_grade_name")
    private String evaluationGradeName;

    /**
     * The color is stored as plain text, such as the hex string "#05D250" in the sample.
     */
    @JSONField(name = "evaluation_grade_color")
    private String evaluationGradeColor;

    /**
     * Being a static nested class, each record can be created through its own builder without an
     * outer summary instance.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RecordInfo {
        @JSONField(name = "record_id")
        private Long recordId;

        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "department_id")
        private Long departmentId;

        @JSONField(name = "department_name")
        private String departmentName;

        @JSONField(name = "template_id")
        private Long templateId;

        @JSONField(name = "template_name")
        private String templateName;

        /**
         * Each record's score is separate from averageScore, and no code here computes one from
         * the other.
         */
        @JSONField(name = "score")
        private BigDecimal score;
    }
}
