package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dao.CourseEvaluationSummaryDAO;

import java.math.BigDecimal;

/**
 * 评教汇总缓存服务接口
 * 
 * @description 评教汇总缓存服务，用于管理Redis缓存和数据库同步
 */
public interface EvaluationSummaryCacheService {
    
    /**
     * 评教开始时更新评教汇总
     * 
     * @description 评教开始时更新评教汇总，将数据保存到Redis
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param semesterId 学期ID
     */
    void updateEvaluationSummary(Long courseId, Long teacherId, Long semesterId);
    
    /**
     * 获取评教汇总数据
     * 
     * @description 从Redis获取评教汇总数据
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param semesterId 学期ID
     * @return 评教汇总数据
     */
    CourseEvaluationSummaryDAO getEvaluationSummary(Long courseId, Long teacherId, Long semesterId);
    
    /**
     * 持久化评教汇总到数据库
     * 
     * @description 将Redis中的评教汇总数据持久化到数据库
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param semesterId 学期ID
     */
    void persistSummaryToDatabase(Long courseId, Long teacherId, Long semesterId);
    
    /**
     * 删除评教汇总缓存
     * 
     * @description 删除Redis中的评教汇总数据
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param semesterId 学期ID
     */
    void deleteEvaluationSummary(Long courseId, Long teacherId, Long semesterId);
    
    /**
     * 添加评教分数到汇总
     * 
     * @description 评教提交后，将分数添加到Redis中的评教汇总数据
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param semesterId 学期ID
     * @param roleKey 角色标识
     * @param score 分数
     */
    void addEvaluationScore(Long courseId, Long teacherId, Long semesterId, String roleKey, BigDecimal score);
    
    /**
     * 重新计算所有课程的评教汇总
     */
    void recalculateAllCoursesSummary();
}
