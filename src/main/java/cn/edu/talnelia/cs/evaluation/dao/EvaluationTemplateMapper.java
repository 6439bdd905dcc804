/*
 * Declares the MyBatis data access for evaluation templates: lookups by role, by id or by name, a
 * full listing, a filtered search, and insert, update and delete by template id.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EvaluationTemplateMapper {
    // 根据角色ID查询评价模板
    EvaluationTemplateDAO selectByRoleId(@Param("roleId") Long roleId);

    // 根据模板ID查询
    EvaluationTemplateDAO selectById(@Param("templateId") Long templateId);

    // 查询全部评价模板
    List<EvaluationTemplateDAO> selectAll();

    // 插入新评价模板
    int insert(EvaluationTemplateDAO evaluationTemplateDAO);

    // 根据模板ID更新评价模板
    int updateById(EvaluationTemplateDAO evaluationTemplateDAO);

    // 根据模板ID删除评价模板
    int deleteById(@Param("templateId") Long templateId);

    /**
     * 按条件筛选模板
     */
    List<EvaluationTemplateDAO> selectByFilters(
            @Param("courseId") Long courseId,
            @Param("teacherCode") String teacherCode,
            @Param("templateName") String templateName,
            @Param("parentRoleKey") String parentRoleKey,
            @Param("roleKey") String roleKey,
            @Param("courseTypeName") String courseTypeName);

    /**
     * 根据模板名称查询
     */
    EvaluationTemplateDAO selectByTemplateName(@Param("templateName") String templateName);
}
