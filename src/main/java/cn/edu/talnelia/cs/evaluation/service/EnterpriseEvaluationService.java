package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.enterprise.EnterpriseEvaluationRequest;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseEvaluationDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseEvaluationTasksResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseHistoryResponseVO;

import java.util.List;

/**
 * 企业评教服务接口
 * 
 * @description 企业评教相关服务接口
 */
public interface EnterpriseEvaluationService {
    
    /**
     * 提交企业评教
     * 
     * @description 提交企业评教表
     * 
     * @param request 企业评教请求
     */
    void submitEvaluation(EnterpriseEvaluationRequest request);
    
    /**
     * 获取评教历史记录列表
     * 
     * @description 获取评教历史记录列表
     * 
     * @param semester 学期（可选）
     * @return 评教历史列表
     */
    List<EnterpriseHistoryResponseVO.EnterpriseHistoryItem> getEvaluationHistory(String semester);
    
    /**
     * 获取评教历史详情
     * 
     * @description 获取评教历史详情
     * 
     * @param evaluationId 评教ID
     * @return 评教历史详情
     */
    EnterpriseEvaluationDetailResponseVO getEvaluationDetail(Integer evaluationId);
    
    /**
     * 获取企业评教任务列表
     * 
     * @description 获取企业评教任务列表
     * 
     * @return 企业评教任务列表
     */
    EnterpriseEvaluationTasksResponseVO getEvaluationTasks();
}
