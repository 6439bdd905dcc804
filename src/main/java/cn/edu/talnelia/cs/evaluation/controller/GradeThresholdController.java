/*
 * Manages evaluation grade thresholds: listing them, adding one, updating one by id, checking
 * whether one is attached to evaluation form data, and deleting one. Every handler requires an
 * Authorization header and returns the ApiResponseVO built by EvaluationGradeThresholdService as
 * it is. The add, update, check and delete handlers also carry @RequirePermission("GRADE:MANAGE").
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.service.EvaluationGradeThresholdService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.GradeThresholdCheckResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.GradeThresholdResponseVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GradeThresholdController {
    /**
     * Each handler returns this service's ApiResponseVO without changing it.
     */
    @Autowired
    private EvaluationGradeThresholdService evaluationGradeThresholdService;

    /**
     * 获取等级阈值管理列表
     */
    @GetMapping("/admin/grade-thresholds")
    public ApiResponseVO<List<GradeThresholdResponseVO>> getAllGradeThresholds(
            @RequestHeader("Authorization") String token) {
        
        // @RequestHeader makes the Authorization header required, so Spring rejects a request
        // without it with a 400 before the service is called.
        return evaluationGradeThresholdService.getAllGradeThresholds();
    }

    /**
     * 新增等级阈值
     * 权限：GRADE:MANAGE
     */
    @PostMapping("/admin/add_grade-thresholds")
    @RequirePermission("GRADE:MANAGE")
    public ApiResponseVO<GradeThresholdResponseVO> addGradeThreshold(
            @RequestBody EvaluationGradeThresholdDAO gradeThreshold,
            @RequestHeader("Authorization") String token) {

        // The request body is bound straight onto the EvaluationGradeThresholdDAO object and
        // handed to the service as it arrives.
        return evaluationGradeThresholdService.createGradeThreshold(gradeThreshold);
    }

    /**
     * 修改等级阈值
     * 权限：GRADE:MANAGE
     */
    @PutMapping("/admin/grade-thresholds/{grade_id}")
    @RequirePermission("GRADE:MANAGE")
    public ApiResponseVO<GradeThresholdResponseVO> updateGradeThreshold(
            @PathVariable("grade_id") Long id,
            @RequestBody EvaluationGradeThresholdDAO gradeThreshold,
            @RequestHeader("Authorization") String token) {

        // The id from the path is written onto the body object, so any id sent in the body is
        // replaced; for example, PUT /admin/grade-thresholds/7 updates threshold 7 whatever the
        // body says.
        gradeThreshold.setId(id.intValue());
        return evaluationGradeThresholdService.updateGradeThreshold(gradeThreshold);
    }

    /**
     * 检查等级阈值是否被评估表数据附属
     * 权限：GRADE:MANAGE
     */
    @GetMapping("/admin/grade-thresholds/{grade_id}/check")
    @RequirePermission("GRADE:MANAGE")
    public ApiResponseVO<GradeThresholdCheckResponseVO> checkGradeThresholdAttached(
            @PathVariable("grade_id") Integer id,
            @RequestHeader("Authorization") String token) {
        // grade_id is bound directly as an Integer here, while update and delete bind it as a Long
        // and convert it.
        return evaluationGradeThresholdService.checkGradeThresholdAttached(id);
    }

    /**
     * 删除等级阈值
     * 权限：GRADE:MANAGE
     */
    @DeleteMapping("/admin/del_grade-thresholds/{grade_id}")
    @RequirePermission("GRADE:MANAGE")
    public ApiResponseVO<Void> deleteGradeThreshold(
            @PathVariable("grade_id") Long id,
            @RequestHeader("Authorization") String token) {
        
        // The Long path id is turned into an int with intValue before it is passed to the service.
        return evaluationGradeThresholdService.deleteGradeThreshold(id.intValue());
    }
}
