package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模板文本问题示例的数据访问对象（DAO）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateQuestionTextExampleDAO {
    /**
     * 示例 ID。
     */
    private Long id;
    /**
     * 问题 ID。
     */
    private Long questionId;
    /**
     * 评分等级 ID。
     */
    private Integer gradeId;
    /**
     * 示例内容。
     */
    private String exampleText;
}
