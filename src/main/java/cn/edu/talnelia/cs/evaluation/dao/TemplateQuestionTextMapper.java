/*
 * Declares MyBatis operations on a question's text settings, keyed by question id with no separate
 * row id.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TemplateQuestionTextMapper {
    TemplateQuestionTextDAO selectByQuestionId(@Param("questionId") Long questionId);
    int insert(TemplateQuestionTextDAO text);
    int updateByQuestionId(TemplateQuestionTextDAO text);
    int deleteByQuestionId(@Param("questionId") Long questionId);
}
