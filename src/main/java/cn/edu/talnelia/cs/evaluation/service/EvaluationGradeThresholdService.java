package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.GradeThresholdCheckResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.GradeThresholdResponseVO;

import java.math.BigDecimal;
import java.util.List;

/**
 * 评教等级阈值管理服务接口
 * 
 * @description 评教等级阈值管理相关接口
 */
public interface EvaluationGradeThresholdService {
    
    /**
     * 查询评教等级与阈值
     * 
     * @description 查询评教等级与阈值
     * 
     * @return 评教等级阈值列表
     */
    ApiResponseVO<List<GradeThresholdResponseVO>> getAllGradeThresholds();
    
    /**
     * 根据ID查询评教等级阈值
     * 
     * @param thresholdId 评教等级与阈值ID
     * @return 评教等级阈值实体
     */
    EvaluationGradeThresholdDAO getGradeThresholdById(Integer thresholdId);
    
    /**
     * 根据分数获取对应的评级
     * 
     * @param score 分数
     * @return 对应的评级阈值实体，若无匹配则返回null
     */
    EvaluationGradeThresholdDAO getGradeByScore(Double score);
    
    /**
     * 创建评教等级阈值
     * 
     * @param threshold 评教等级阈值实体
     * @return 创建结果
     */
    ApiResponseVO<GradeThresholdResponseVO> createGradeThreshold(EvaluationGradeThresholdDAO threshold);
    
    /**
     * 更新评教等级阈值
     * 
     * @param threshold 评教等级阈值实体
     * @return 更新结果
     */
    ApiResponseVO<GradeThresholdResponseVO> updateGradeThreshold(EvaluationGradeThresholdDAO threshold);
    
    /**
     * 删除评教等级阈值
     * 
     * @param thresholdId 评教等级与阈值ID
     * @return 删除结果
     */
    ApiResponseVO<Void> deleteGradeThreshold(Integer thresholdId);
    
    /**
     * 验证阈值分数和颜色是否重复
     * 
     * @param scoreThreshold 阈值分数
     * @param scoreColor 颜色
     * @throws IllegalArgumentException 如果分数或颜色重复，抛出异常
     */
    void validateDuplicateScoreAndColor(BigDecimal scoreThreshold, String scoreColor);
    
    /**
     * 检查评教等级阈值是否已被关联使用
     * 
     * @param thresholdId 评教等级与阈值ID
     * @return 检查结果
     */
    ApiResponseVO<GradeThresholdCheckResponseVO> checkGradeThresholdAttached(Integer thresholdId);
}
