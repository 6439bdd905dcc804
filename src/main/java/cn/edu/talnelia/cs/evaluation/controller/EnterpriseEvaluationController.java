/*
 * Handles the enterprise side of evaluation: submitting an evaluation, listing past ones, viewing
 * one record in detail and listing tasks. Each handler forwards its input to
 * EnterpriseEvaluationService and wraps the result with ApiResponseVO.success. None of the
 * handlers passes a user id to the service.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.dto.enterprise.EnterpriseEvaluationRequest;
import cn.edu.talnelia.cs.evaluation.service.EnterpriseEvaluationService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseEvaluationDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseEvaluationTasksResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseHistoryResponseVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EnterpriseEvaluationController {
    /**
     * The only collaborator; every endpoint here is a single call into it.
     */
    @Autowired
    private EnterpriseEvaluationService enterpriseEvaluationService;

    /**
     * 提交企业评价
     */
    @PostMapping("/commit/enterprise")
    public ApiResponseVO<Void> submitEvaluation(@RequestBody EnterpriseEvaluationRequest request) {
        // The success response is returned only when submitEvaluation does not throw.
        enterpriseEvaluationService.submitEvaluation(request);
        return ApiResponseVO.success();
    }

    /**
     * 获取历史评价列表
     */
    @GetMapping("/query/enterprise/history")
    public ApiResponseVO<List<EnterpriseHistoryResponseVO.EnterpriseHistoryItem>> getEvaluationHistory(
            @RequestParam(value = "semester", required = false) String semester) {
        // semester is optional; when it is absent, null is passed to the service unchanged.
        List<EnterpriseHistoryResponseVO.EnterpriseHistoryItem> data = enterpriseEvaluationService.getEvaluationHistory(semester);
        return ApiResponseVO.success(data);
    }

    /**
     * 获取评价详情
     */
    @GetMapping("/query/enterprise/evaluation")
    public ApiResponseVO<EnterpriseEvaluationDetailResponseVO> getEvaluationDetail(
            @RequestParam("record_id") Integer recordId) {
        // record_id is required and bound as an Integer, so Spring rejects a missing or
        // non-numeric value before the service is called.
        EnterpriseEvaluationDetailResponseVO data = enterpriseEvaluationService.getEvaluationDetail(recordId);
        return ApiResponseVO.success(data);
    }
    /**
     * 获取评价任务列表
     */
    @GetMapping("/query/enterprise/tasks")
    public ApiResponseVO<EnterpriseEvaluationTasksResponseVO> getEvaluationTasks() {
        // Takes no parameters; the task list comes wholly from the service.
        EnterpriseEvaluationTasksResponseVO data = enterpriseEvaluationService.getEvaluationTasks();
        return ApiResponseVO.success(data);
    }



}
