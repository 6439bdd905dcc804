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
     * @param evaluationId 评教ID
     * @param userId 用户ID
     * @param evaluatedCode 评教老师/课程代码
     */
    void updateEvaluationSummary(Long evaluationId, Long userId, Long evaluatedCode);
    
    /**
     * 获取评教汇总数据
     * 
     * @description 从Redis获取评教汇总数据
     * 
     * @param evaluationId 评教ID
     * @param userId 用户ID
     * @param evaluatedCode 评教老师/课程代码
     * @return 评教汇总数据
     */
    CourseEvaluationSummaryDAO getEvaluationSummary(Long evaluationId, Long userId, Long evaluatedCode);
    
    /**
     * 持久化评教汇总到数据库
     * 
     * @description 将Redis中的评教汇总数据持久化到数据库
     * 
     * @param evaluationId 评教ID
     * @param userId 用户ID
     * @param evaluatedCode 评教老师/课程代码
     */
    void persistSummaryToDatabase(Long evaluationId, Long userId, Long evaluatedCode);
    
    /**
     * 删除评教汇总缓存
     * 
     * @description 删除Redis中的评教汇总数据
     * 
     * @param evaluationId 评教ID
     * @param userId 用户ID
     * @param evaluatedCode 评教老师/课程代码
     */
    void deleteEvaluationSummary(Long evaluationId, Long userId, Long evaluatedCode);
    
    /**
     * 添加评教分数到汇总
     * 
     * @description 评教提交后，将分数添加到Redis中的评教汇总数据
     * 
     * @param evaluationId 评教ID
     * @param userId 用户ID
     * @param evaluatedCode 评教老师/课程代码
     * @param contentClass 内容分类
     * @param score 分数
     */
    void addEvaluationScore(Long evaluationId, Long userId, Long evaluatedCode, String contentClass, BigDecimal score);
    
    /**
     * 重新计算所有课程的评教汇总
     */
    void recalculateAllCoursesSummary();
}
