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
     * @param enterpriseCode 企业工号
     * @param semester 学期
     * @return 分数及等级汇总
     */
    EnterpriseScoreSummaryVO getEnterpriseScoreSummary(Long enterpriseCode, String semester);
    
    /**
     * 获取企业指标详细
     * 
     * @description 获取企业指标详细
     * 
     * @param enterpriseCode 企业工号
     * @param semester 学期
     * @param templateId 模板ID
     * @return 企业指标详细
     */
    EnterpriseMetricDetailsVO getEnterpriseMetricDetails(Long enterpriseCode, String semester, Long templateId);
    
    /**
     * 获取文本或图片内容
     * 
     * @param enterpriseCode 企业工号
     * @param semester 学期
     * @param questionEntryId 种课条目索引ID
     * @param questionType 种课类型
     * @return 文本或图片内容
     */
    EnterpriseQuestionResponseVO getEnterpriseQuestionContents(Long enterpriseCode, Long semester,
            Long questionEntryId, String questionType);
}
