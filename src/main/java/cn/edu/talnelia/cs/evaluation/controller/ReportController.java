/*
 * Serves read-only evaluation reports per semester, plus one endpoint that sends reminders to
 * users who have not finished evaluating. Every handler passes its query parameters by position to
 * ReportService and returns the service's ApiResponseVO unchanged, so filtering, defaulting and
 * paging happen there. semester is required on every report endpoint, while college_id and
 * department_id are optional, so an omitted one reaches the service as null. Most endpoints carry
 * the STATISTICS:VIEW_UNIV_REPORT permission tag; the teacher ranking, the unfinished list and the
 * reminder carry others.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.service.ReportService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeRankVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeScheduleVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeSummaryVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CourseStatisticsVO;
import cn.edu.talnelia.cs.evaluation.vo.report.SchoolStudentTeacherReportVO;
import cn.edu.talnelia.cs.evaluation.vo.report.TeacherStatisticsVO;
import cn.edu.talnelia.cs.evaluation.vo.report.UnfinishedEvaluationResponseVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 评估报表控制器
 */
@RestController
public class ReportController {
    
    /**
     * Spring injects this field, and every handler in this controller shares it, the reminder
     * endpoint included.
     */
    @Autowired
    private ReportService reportService;
    
    /**
     * 获取学院评估汇总
     * GET /reports/summary
     */
    @GetMapping("/reports/summary")
    @RequirePermission("STATISTICS:VIEW_UNIV_REPORT")
    public ApiResponseVO<CollegeSummaryVO> getCollegeSummary(
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam("semester") String semester) {
        // A request that carries only semester calls the service with a null collegeId; what a
        // null college means is decided in ReportService.
        return reportService.getCollegeSummary(collegeId, semester);
    }
    
    /**
     * 获取学院评估排名
     * GET /reports/rank/college
     */
    @GetMapping("/reports/rank/college")
    @RequirePermission("STATISTICS:VIEW_UNIV_REPORT")
    public ApiResponseVO<CollegeRankVO> getCollegeRank(
            @RequestParam("semester") String semester) {
        // Unlike the other reports, the ranking accepts no college filter and passes only the
        // semester.
        return reportService.getCollegeRank(semester);
    }
    
    /**
     * 获取学院各教学日程安排
     * GET /reports/schedule
     */
    @GetMapping("/reports/schedule")
    @RequirePermission("STATISTICS:VIEW_UNIV_REPORT")
    public ApiResponseVO<List<CollegeScheduleVO>> getCollegeSchedule(
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam("semester") String semester) {
        return reportService.getCollegeSchedule(collegeId, semester);
    }
    
    /**
     * 获取课程统计信息
     * GET /reports/courses
     */
    @GetMapping("/reports/courses")
    @RequirePermission("STATISTICS:VIEW_UNIV_REPORT")
    public ApiResponseVO<CourseStatisticsVO> getCourseStatistics(
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam("semester") String semester) {
        return reportService.getCourseStatistics(collegeId, semester);
    }
    
    /**
     * 获取教师评估排名
     * GET /reports/teachers
     */
    @GetMapping("/reports/teachers")
    @RequirePermission("STATISTICS:VIEW_TEACHER_RANK")
    public ApiResponseVO<TeacherStatisticsVO> getTeacherStatistics(
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam("semester") String semester) {
        // Tagged with STATISTICS:VIEW_TEACHER_RANK instead of the university report permission, so
        // this endpoint is granted separately from the other reports.
        return reportService.getTeacherStatistics(collegeId, semester);
    }
    
    /**
     * 获取未完成评估用户列表
     * GET /reports/unfinished
     */
    @GetMapping("/reports/unfinished")
    @RequirePermission("STATISTICS:VIEW_UNFINISHED")
    public ApiResponseVO<UnfinishedEvaluationResponseVO> getUnfinishedEvaluationUsers(
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam(value = "department_id", required = false) Long departmentId,
            @RequestParam("semester") String semester,
            @RequestParam(value = "current_page", required = false) Integer currentPage,
            @RequestParam(value = "page_size", required = false) Integer pageSize,
            @RequestParam(value = "parent_role_key", required = false) String parentRoleKey,
            @RequestParam(value = "username", required = false) String username,
            @RequestParam(value = "full_name", required = false) String fullName,
            @RequestParam(value = "status", required = false) String status) {
        // Nine values are passed by position and five of them are Strings, so the order here must
        // match the service signature exactly; swapping, say, username and fullName would still
        // compile but filter on the wrong field. current_page and page_size have no defaults here
        // and arrive as null when omitted.
        return reportService.getUnfinishedEvaluationUsers(collegeId, departmentId, semester, currentPage, pageSize, 
                                                         parentRoleKey, username, fullName, status);
    }
    
    /**
     * 发送评估提醒
     * POST /admin/unfinished/remind/
     */
    @PostMapping("/admin/unfinished/remind/")
    @RequirePermission(value = {"STATISTICS:VIEW_UNFINISHED", "SYSTEM:MESSAGE"}, requireAll = true)
    public ApiResponseVO<Void> sendEvaluationReminder(
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam(value = "department_id", required = false) Long departmentId,
            @RequestParam(value = "parent_role_key", required = false) String parentRoleKey,
            @RequestParam(value = "username", required = false) String username,
            @RequestParam(value = "full_name", required = false) String fullName,
            @RequestParam("quick_send") Boolean quickSend,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam(value = "content", required = false) String content,
            @RequestParam(value = "sender_name", required = false) String senderName) {
        // quick_send is the only required parameter, so Spring rejects a request without it before
        // this method runs; title, content and sender_name may be null, and how they relate to
        // quickSend is not decided in this method. The tag lists two permissions with requireAll
        // set to true. The String arguments are positional, so they must stay in the service's
        // order.
        return reportService.sendEvaluationReminder(collegeId, departmentId, parentRoleKey, username, fullName, 
                                                   quickSend, title, content, senderName);
    }
    
    /**
     * 获取全校学生教师参评比例报表
     * GET /reports/school_student_teacher
     */
    @GetMapping("/reports/school_student_teacher")
    @RequirePermission("STATISTICS:VIEW_UNIV_REPORT")
    public ApiResponseVO<SchoolStudentTeacherReportVO> getSchoolStudentTeacherReport(
            @RequestParam("semester") String semester,
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam(value = "department_id", required = false) Long departmentId) {
        // Argument order differs from the other reports: semester comes first here, followed by
        // collegeId and then departmentId, matching this service method.
        return reportService.getSchoolStudentTeacherReport(semester, collegeId, departmentId);
    }
}
