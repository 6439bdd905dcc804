/*
 * Looks up one teacher's evaluation score by staff code and semester, delegating to the same
 * ReportService that the report endpoints use and returning its ApiResponseVO unchanged.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.service.ReportService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.report.TeacherScoreVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 教师评分查询控制器
 * 通过teacher_code（教师工号）和学期信息查询教师的评分情况
 */
@RestController
public class TeacherScoreController {
    
    /**
     * Spring injects this field.
     */
    @Autowired
    private ReportService reportService;
    
    /**
     * 根据教师工号和学期获取教师评分情况
     * GET /query/teacher/score
     * 
     * @param teacherCode 教师工号
     * @param semester 学期
     * @return 教师评分响应
     */
    @GetMapping("/query/teacher/score")
    public ApiResponseVO<TeacherScoreVO> getTeacherScore(
            @RequestParam("teacher_code") String teacherCode,
            @RequestParam("semester") String semester) {
        // Both parameters are required. This handler carries no RequirePermission tag, unlike the
        // report endpoints that use the same service.
        return reportService.getTeacherScore(teacherCode, semester);
    }
}
