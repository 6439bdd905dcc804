/*
 * Declares the MyBatis data access that reads and writes DepartmentDAO objects: single-row lookups
 * by id, number or name, list lookups by parent id or all rows, and writes that return affected
 * row counts.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DepartmentMapper {
    DepartmentDAO selectById(@Param("id") Long id);
    DepartmentDAO selectByDepartmentNum(@Param("departmentNum") String departmentNum);
    DepartmentDAO selectByDepartmentName(@Param("departmentName") String departmentName);
    /**
     * Single-result method: MyBatis returns null when nothing matches and throws when more than
     * one row does.
     */
    DepartmentDAO selectByDepartmentNameAndParentId(@Param("departmentName") String departmentName, @Param("parentId") Long parentId);
    List<DepartmentDAO> selectByParentId(@Param("parentId") Long parentId);
    List<DepartmentDAO> selectAll();
    int insert(DepartmentDAO department);
    int updateById(DepartmentDAO department);
    int deleteById(@Param("id") Long id);
}
