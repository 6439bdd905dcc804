package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模板文本问题的数据访问对象（DAO）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateQuestionTextDAO {
    /**
     * 问题 ID。
     */
    private Long questionId;
    /**
     * 是否允许图片。
     */
    private Integer isImageAllow;
    /**
     * 必须包含的文本类型。
     */
    private String requiredType;
    /**
     * 最高评分。
     */
    private BigDecimal maxScore;
    /**
     * 最低评分。
     */
    private BigDecimal minScore;
    /**
     * 是否提供评分示例。
     */
    private Integer isExamplesProvided;
    /**
     * 是否允许匿名。
     */
    private Integer isAnonymousAllowed;
    /**
     * 最低要求的字数。
     */
    private Integer minWordCount;
}
