package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课程模板问题的数据访问对象（DAO）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateQuestionDAO {
    /**
     * 问题 ID。
     */
    private Long id;
    /**
     * 模板 ID。
     */
    private Long templateId;
    /**
     * 问题名称。
     */
    private String questionName;
    /**
     * 问题内容。
     */
    private String questionText;
    /**
     * 问题类型。
     */
    private String questionType;
    /**
     * 是否为基础题目。
     */
    private Integer isBasic;
    /**
     * 最大分数限制。
     */
    private Integer maxScoreLimit;
    /**
     * 问题顺序。
     */
    private Integer orderIndex;
}
