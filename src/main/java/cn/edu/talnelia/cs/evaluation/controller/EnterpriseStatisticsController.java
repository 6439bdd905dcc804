/*
 * Serves read-only enterprise evaluation statistics: an overall score summary, per-metric score
 * details for a template, and the answers given to one multiple-choice question. Each handler is
 * guarded by @RequirePermission("STATISTICS:VIEW_UNIV_REPORT"). Each handler passes its query
 * parameters to EnterpriseStatisticsService and wraps the result with ApiResponseVO.success.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.service.EnterpriseStatisticsService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseMetricDetailsVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseQuestionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseScoreSummaryVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EnterpriseStatisticsController {
    /**
     * Only collaborator; the controller adds no computation of its own.
     */
    @Autowired
    private EnterpriseStatisticsService enterpriseStatisticsService;

    /**
     * 获取企业评价总体得分
     * 权限：STATISTICS:VIEW_UNIV_REPORT
     */
    @GetMapping("/evaluations/enterprise/summary")
    @RequirePermission("STATISTICS:VIEW_UNIV_REPORT")
    public ApiResponseVO<EnterpriseScoreSummaryVO> getEnterpriseScoreSummary(
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam("semester") String semester
    ) {
        // college_id is optional and reaches the service as null when omitted, while semester is
        // required.
        EnterpriseScoreSummaryVO data = enterpriseStatisticsService.getEnterpriseScoreSummary(collegeId, semester);
        return ApiResponseVO.success(data);
    }

    /**
     * 获取企业评价指标得分详情
     * 权限：STATISTICS:VIEW_UNIV_REPORT
     */
    @GetMapping("/evaluations/enterprise/metrics")
    @RequirePermission("STATISTICS:VIEW_UNIV_REPORT")
    public ApiResponseVO<EnterpriseMetricDetailsVO> getEnterpriseMetricDetails(
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam("semester") String semester,
            @RequestParam("template_id") Long templateId
    ) {
        // Takes the same optional college_id as the summary, plus a required template_id that is
        // passed after semester.
        EnterpriseMetricDetailsVO data = enterpriseStatisticsService.getEnterpriseMetricDetails(
                collegeId, semester, templateId
        );
        return ApiResponseVO.success(data);
    }

    /**
     * 获取企业多选题选项评价内容
     * 权限：STATISTICS:VIEW_UNIV_REPORT
     */
    @GetMapping("/evaluations/enterprise/questions")
    @RequirePermission("STATISTICS:VIEW_UNIV_REPORT")
    public ApiResponseVO<EnterpriseQuestionResponseVO> getEnterpriseQuestions(
            @RequestParam("template_id") Long templateId,
            @RequestParam("question_id") Long questionId,
            @RequestParam("college_id") Long collegeId,
            @RequestParam("semester") String semester
    ) {
        // Here college_id is required, unlike the other two endpoints. The arguments go to the
        // service as template, question, college, semester, while the other two methods put
        // college first.
        EnterpriseQuestionResponseVO data = enterpriseStatisticsService.getEnterpriseQuestionContents(
                templateId, questionId, collegeId, semester
        );
        return ApiResponseVO.success(data);
    }
}
