/*
 * Declares MyBatis operations on TemplateQuestionChoiceDAO rows: lookup by id, listing by
 * question, single and batch insert, update, and delete by id or by question.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 问卷模板题目选项Mapper
 */
@Mapper
public interface TemplateQuestionChoiceMapper {
    TemplateQuestionChoiceDAO selectById(@Param("id") Long id);

    List<TemplateQuestionChoiceDAO> selectByQuestionId(@Param("questionId") Long questionId);

    int insert(TemplateQuestionChoiceDAO choice);

    int batchInsert(@Param("choices") List<TemplateQuestionChoiceDAO> choices);

    int updateById(TemplateQuestionChoiceDAO choice);

    int deleteById(@Param("id") Long id);

    /**
     * Removes all choices of one question at once; returns the number of removed rows, which is
     * zero for a question without choices.
     */
    int deleteByQuestionId(@Param("questionId") Long questionId);
}
