/*
 * Declares MyBatis reads and writes for text question example rows, each tied to a question id and
 * a grade id.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TemplateQuestionTextExampleMapper {
    TemplateQuestionTextExampleDAO selectById(@Param("id") Long id);
    List<TemplateQuestionTextExampleDAO> selectByQuestionId(@Param("questionId") Long questionId);
    /**
     * Returns a single row, so at most one example may match a question and grade pair; MyBatis
     * raises an error if more match.
     */
    TemplateQuestionTextExampleDAO selectByQuestionIdAndGradeId(@Param("questionId") Long questionId, @Param("gradeId") Integer gradeId);
    int insert(TemplateQuestionTextExampleDAO example);
    int batchInsert(@Param("examples") List<TemplateQuestionTextExampleDAO> examples);
    int updateById(TemplateQuestionTextExampleDAO example);
    int deleteById(@Param("id") Long id);
    int deleteByQuestionId(@Param("questionId") Long questionId);
    int deleteByGradeId(@Param("gradeId") Integer gradeId);
    /**
     * Counts examples filtered only by grade id, not by question.
     */
    int countByGradeId(@Param("gradeId") Integer gradeId);
}
