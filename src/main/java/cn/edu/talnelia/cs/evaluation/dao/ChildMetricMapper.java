package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 子指标表数据访问对象
 */
@Mapper
public interface ChildMetricMapper {

    /**
     * 根据模板ID查询子指标列表
     * @param templateId 模板ID
     * @return 子指标列表
     */
    List<ChildMetricDAO> selectByTemplateId(@Param("templateId") Long templateId);

    /**
     * 根据父指标ID查询子指标列表
     * @param parentMetricId 父指标ID
     * @return 子指标列表
     */
    List<ChildMetricDAO> selectByParentMetricId(@Param("parentMetricId") Long parentMetricId);

    /**
     * 根据ID查询子指标
     * @param id 子指标ID
     * @return 子指标信息
     */
    ChildMetricDAO selectById(@Param("id") Long id);

    /**
     * 插入新子指标
     * @param childMetric 子指标
     * @return 影响行数
     */
    int insert(ChildMetricDAO childMetric);

    /**
     * 更新子指标信息
     * @param childMetric 子指标
     * @return 影响行数
     */
    int updateById(ChildMetricDAO childMetric);

    /**
     * 删除子指标
     * @param id 子指标ID
     * @return 影响行数
     */
    int deleteById(@Param("id") Long id);
}
