package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseMetricDetailsVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseQuestionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseScoreSummaryVO;

/**
 * 企业评教统计服务接口
 * 
 * @description 企业评教统计相关服务接口
 */
public interface EnterpriseStatisticsService {
    
    /**
     * 获取分数及等级汇总
     * 
     * @param collegeId 学院ID
     * @param semester 学期
     * @return 分数及等级汇总
     */
    EnterpriseScoreSummaryVO getEnterpriseScoreSummary(Long collegeId, String semester);
    
    /**
     * 获取企业指标详细
     * 
     * @description 获取企业指标详细
     * 
     * @param collegeId 学院ID
     * @param semester 学期
     * @param templateId 模板ID
     * @return 企业指标详细
     */
    EnterpriseMetricDetailsVO getEnterpriseMetricDetails(Long collegeId, String semester, Long templateId);
    
    /**
     * 获取文本或图片内容
     * 
     * @param templateId 模板ID
     * @param questionId 题目ID
     * @param collegeId 学院ID
     * @param semester 学期
     * @return 文本或图片内容
     */
    EnterpriseQuestionResponseVO getEnterpriseQuestionContents(Long templateId, Long questionId,
            Long collegeId, String semester);
}
