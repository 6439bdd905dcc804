/*
 * Declares MyBatis reads and writes for template question rows, found by question id, template id
 * or question name.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TemplateQuestionMapper {
    TemplateQuestionDAO selectById(@Param("id") Long id);
    List<TemplateQuestionDAO> selectByTemplateId(@Param("templateId") Long templateId);
    int insert(TemplateQuestionDAO question);
    /**
     * The list is bound as questions; the int returned is the affected-row count.
     */
    int batchInsert(@Param("questions") List<TemplateQuestionDAO> questions);
    int updateById(TemplateQuestionDAO question);
    int deleteById(@Param("id") Long id);
    int deleteByTemplateId(@Param("templateId") Long templateId);
    List<TemplateQuestionDAO> selectByQuestionName(@Param("questionName") String questionName);
}
