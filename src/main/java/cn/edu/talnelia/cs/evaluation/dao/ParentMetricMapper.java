/*
 * Declares MyBatis reads and writes for first-level metrics, listed per template or addressed by
 * id; write methods return affected row counts.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ParentMetricMapper {

    List<ParentMetricDAO> selectByTemplateId(@Param("templateId") Long templateId);

    ParentMetricDAO selectById(@Param("id") Long id);

    int insert(ParentMetricDAO parentMetricDAO);

    int updateById(ParentMetricDAO parentMetricDAO);

    int deleteById(@Param("id") Long id);
}
