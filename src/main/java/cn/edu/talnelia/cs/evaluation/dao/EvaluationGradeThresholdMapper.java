package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 评教等级阈值数据访问层
 */
@Mapper
public interface EvaluationGradeThresholdMapper {
    /**
     * 根据ID查询等级阈值信息
     * 
     * @param id 等级阈值ID
     * @return 等级阈值信息
     */
    EvaluationGradeThresholdDAO selectById(@Param("id") Integer id);
    
    /**
     * 查询所有等级阈值信息
     * 
     * @return 等级阈值信息列表
     */
    List<EvaluationGradeThresholdDAO> selectAll();
    
    /**
     * 根据分数查询对应的等级阈值信息
     * 
     * @param score 分数
     * @return 等级阈值信息
     */
    EvaluationGradeThresholdDAO selectByScore(@Param("score") Double score);
    
    /**
     * 添加等级阈值信息
     * 
     * @param gradeThreshold 等级阈值信息
     * @return 影响的行数
     */
    int insert(EvaluationGradeThresholdDAO gradeThreshold);
    
    /**
     * 更新等级阈值信息
     * 
     * @param gradeThreshold 等级阈值信息
     * @return 影响的行数
     */
    int updateById(EvaluationGradeThresholdDAO gradeThreshold);
    
    /**
     * 删除等级阈值信息
     * 
     * @param id 等级阈值ID
     * @return 影响的行数
     */
    int deleteById(@Param("id") Integer id);
}
