/*
 * Declares MyBatis operations on template-role rows, addressed by the role and course type pair,
 * by role id or by template id.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TemplateRoleMapper {
    /**
     * Returns one row, so a role and course type pair must match at most one record.
     */
    TemplateRoleDAO selectByRoleIdAndCourseTypeId(@Param("roleId") Long roleId, @Param("courseTypeId") Long courseTypeId);
    List<TemplateRoleDAO> selectByRoleId(@Param("roleId") Long roleId);
    List<TemplateRoleDAO> selectByTemplateId(@Param("templateId") Long templateId);
    List<TemplateRoleDAO> selectAll();
    int insert(TemplateRoleDAO role);
    int batchInsert(@Param("templateRoles") List<TemplateRoleDAO> templateRoles);
    int update(TemplateRoleDAO role);
    int delete(@Param("roleId") Long roleId, @Param("courseTypeId") Long courseTypeId);
    int deleteByRoleId(@Param("roleId") Long roleId);
    int deleteByTemplateId(@Param("templateId") Long templateId);
}
