package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 课程类型表 Mapper 接口
 */
@Mapper
public interface CourseTypeMapper {
    
    /**
     * 根据ID查询课程类型
     * @param id 课程类型ID
     * @return 课程类型信息
     */
    CourseTypeDAO selectById(@Param("id") Long id);
    
    /**
     * 根据课程类型名称查询课程类型
     * @param typeName 课程类型名称
     * @return 课程类型信息
     */
    CourseTypeDAO selectByTypeName(@Param("typeName") String typeName);
    
    /**
     * 查询所有课程类型
     * @return 课程类型列表
     */
    List<CourseTypeDAO> selectAll();
    
    /**
     * 插入课程类型
     * @param courseTypeDAO 课程类型信息
     * @return 影响行数
     */
    int insert(CourseTypeDAO courseTypeDAO);
    
    /**
     * 更新课程类型
     * @param courseTypeDAO 课程类型信息
     * @return 影响行数
     */
    int updateById(CourseTypeDAO courseTypeDAO);
    
    /**
     * 根据ID删除课程类型
     * @param id 课程类型ID
     * @return 影响行数
     */
    int deleteById(@Param("id") Long id);
}
