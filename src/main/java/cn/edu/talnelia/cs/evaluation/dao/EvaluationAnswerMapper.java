package cn.edu.talnelia.cs.evaluation.dao;

import java.math.BigDecimal;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 答案数据访问接口
 */
@Mapper
public interface EvaluationAnswerMapper {
    
    /**
     * 插入答案
     * @param answer 答案信息
     * @return 影响行数
     */
    int insert(EvaluationAnswerDAO answer);
    
    /**
     * 根据记录ID查询答案列表
     * @param recordId 评教记录ID
     * @return 答案列表
     */
    List<EvaluationAnswerDAO> selectByRecordId(@Param("recordId") Long recordId);
    
    /**
     * 根据记录ID删除答案
     * @param recordId 评教记录ID
     * @return 影响行数
     */
    int deleteByRecordId(@Param("recordId") Long recordId);

    /**
     * 返回某课程下该度量的平均分
     */
    java.math.BigDecimal selectAvgScoreByCourseAndMetric(@Param("courseId") Long courseId, @Param("metricId") Long metricId);

    /**
     * 返回某课程-教师该度量的平均分
     */
    java.math.BigDecimal selectAvgScoreByCourseTeacherAndMetric(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId, @Param("metricId") Long metricId);
    
    /**
     * 根据指定角色返回某课程-教师该度量的平均分
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param metricId 度量标准ID
     * @param roleKey 角色键
     * @return 平均分
     */
    java.math.BigDecimal selectAvgScoreByCourseTeacherMetricAndRole(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId, @Param("metricId") Long metricId, @Param("roleKey") String roleKey);
}
