/*
 * Serves shared lookups as a Spring REST controller: colleges, departments, campuses, course
 * types, the current semester, courses, templates, attendance, questions and history images. It
 * also serves three admin user operations. Most handlers bind path, query and header values and
 * pass them straight to CommonService, wrapping the result in ApiResponseVO.success. The admin
 * handlers instead return the ApiResponseVO that AdminService builds. The class holds no state
 * beyond its two injected services, so the handlers can be called in any order. Permission rules
 * appear only as RequirePermission annotations, and no method body checks permissions itself.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.dto.admin.SetOpenRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.UserListRequest;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.CommonService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.AttendanceResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CollegeListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseListPageResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseQuestionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.DepartmentListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TeacherCourseResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TemplateListItemVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TemplateQuestionItemVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 公共查询接口控制器
 */
@RestController
public class CommonController {

    /**
     * Field-injected by Spring, this service backs every lookup handler in the class, while the
     * /admin/users endpoints go to adminService.
     */
    @Autowired
    private CommonService commonService;

    /**
     * Its methods already return an ApiResponseVO, so the handlers that use it pass the result
     * through without wrapping it again.
     */
    @Autowired
    private AdminService adminService;

    /**
     * 获取全局学院分专业列表
     */
    @GetMapping("/colleges")
    public ApiResponseVO<List<CollegeListResponseVO>> getAllColleges(@RequestHeader("Authorization") String token) {
        // The Authorization header is bound with the default required setting, so Spring rejects a
        // request that lacks it before this line runs. The token is not forwarded to the service.
        return ApiResponseVO.success(commonService.getAllColleges());
    }

    /**
     * 获取校址列表
     */
    @GetMapping("/campuses")
    public ApiResponseVO<List<String>> getCampusList() {
        // Unlike most lookups here, this handler declares no Authorization header, so a request
        // without one still reaches the service.
        return ApiResponseVO.success(commonService.getCampusList());
    }

    /**
     * 获取全局课程类型list
     */
    @GetMapping("/course-types")
    public ApiResponseVO<List<String>> getCourseTypes(@RequestHeader("Authorization") String token) {
        // Course types come back as plain strings rather than VOs, so the response data is a JSON
        // array of names.
        return ApiResponseVO.success(commonService.getCourseTypes());
    }

    /**
     * 获取当前学期
     */
    @GetMapping("/semesters/now")
    public ApiResponseVO<Map<String, String>> getCurrentSemester(@RequestHeader("Authorization") String token) {
        String semesterName = commonService.getCurrentSemester();
        // The bare semester name is wrapped in a one-key map, so the response data is an object
        // such as {"semester_name": ...} rather than a plain string.
        Map<String, String> data = new HashMap<>();
        data.put("semester_name", semesterName);
        return ApiResponseVO.success(data);
    }

    /**
     * 获取某学院下的系别
     */
    @GetMapping("/colleges/{college_id}/departments")
    public ApiResponseVO<List<DepartmentListResponseVO>> getDepartmentsByCollege(
            @PathVariable("college_id") Long collegeId,
            @RequestHeader("Authorization") String token) {
        // collegeId is converted from the college_id path segment, and a non-numeric segment fails
        // that Long conversion before the service is called.
        return ApiResponseVO.success(commonService.getDepartmentsByCollege(collegeId));
    }

    /**
     * 获取全局系别list,无需区分学院
     */
    @GetMapping("/colleges/departments")
    public ApiResponseVO<List<DepartmentListResponseVO>> getAllDepartments(
            @RequestHeader("Authorization") String token) {
        // Spring prefers the literal path /colleges/departments over
        // /colleges/{college_id}/departments, so "departments" is never parsed as a college id. No
        // college filter is passed to the service.
        return ApiResponseVO.success(commonService.getAllDepartments());
    }

    /**
     * 查询某课程的详情
     */
    @GetMapping("/courses/{course_id}")
    public ApiResponseVO<CourseDetailResponseVO> getCourseDetail(
            @PathVariable("course_id") Long courseId,
            @RequestHeader("Authorization") String token) {
        // The detail VO is built entirely by the service, so how an unknown courseId is reported
        // is decided there.
        return ApiResponseVO.success(commonService.getCourseDetail(courseId));
    }

    /**
     * 管理员临时公开/隐藏
     */
    @RequirePermission("USER:EDIT_PROFILE")
    @PutMapping("/admin/users/{username}/set-open")
    public ApiResponseVO<Void> setUserTempOpen(
            @PathVariable("username") String username,
            @RequestBody SetOpenRequest request) {
        // This endpoint declares no Authorization header. The username path value and the JSON
        // body go to AdminService unchanged, and its response is returned as-is.
        return adminService.setUserTempOpen(username, request);
    }

    /**
     * 获取用户课程信息
     */
    @GetMapping("/query/{teacher_code}/courses")
    public ApiResponseVO<List<TeacherCourseResponseVO>> getUserCourses(
            @PathVariable("teacher_code") String teacherCode,
            @RequestParam(value = "semester", required = false) String semester,
            @RequestHeader("Authorization") String token) {

        // TODO: 从Token中提取用户ID并验证权限
        return ApiResponseVO.success(commonService.getTeacherCourses(teacherCode, semester));
    }

    /**
     * 获取全部课程
     */
    @GetMapping("/courses")
    public ApiResponseVO<List<CourseListResponseVO>> getAllCourses(
            @RequestParam(value = "semester", required = false) String semester,
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestHeader("Authorization") String token) {
        // Both filters are optional and arrive at the service as null when omitted, so the service
        // decides how a missing semester or college is read.
        return ApiResponseVO.success(commonService.getAllCourses(semester, collegeId));
    }

    /**
     * 筛选课程分页
     */
    @GetMapping("/courseList")
    public ApiResponseVO<CourseListPageResponseVO> getCourseList(
            @RequestParam(value = "campus_name", required = false) String campusName,
            @RequestParam(value = "location", required = false) String location,
            @RequestParam(value = "lesson_date", required = false) String lessonDate,
            @RequestParam(value = "lesson_session", required = false) Integer lessonSession,
            @RequestParam(value = "course_code", required = false) String courseCode,
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam(value = "semester", required = false) String semester,
            @RequestParam(value = "teacher_name", required = false) String teacherName,
            @RequestParam(value = "current_page", defaultValue = "1") Integer currentPage,
            @RequestParam(value = "page_size", defaultValue = "9") Integer pageSize,
            @RequestParam(value = "sort_by", defaultValue = "create_time") String sortBy,
            @RequestParam(value = "sort_order", defaultValue = "desc") String sortOrder,
            @RequestHeader("Authorization") String token) {
        // The eight filters are null when absent, while paging and sorting have defaults. A bare
        // GET /courseList therefore asks for page 1 of 9 items sorted by create_time descending.
        // Arguments are positional and several are Strings (campusName, location, lessonDate,
        // courseCode, semester, teacherName), so swapping two of them would still compile.
        return ApiResponseVO.success(commonService.getCourseList(
                campusName, location, lessonDate, lessonSession,
                courseCode, collegeId, semester, teacherName, currentPage, pageSize, sortBy, sortOrder));
    }

    /**
     * 获取评教任务列表
     */
    @GetMapping("/query/evaluation/tasks")
    public ApiResponseVO<EvaluationTasksResponseVO> getEvaluationTasks(@RequestHeader("Authorization") String token) {
        // No request value reaches the service, so the task list depends only on what
        // CommonService computes.
        return ApiResponseVO.success(commonService.getEvaluationTasks());
    }

    /**
     * 查询课程图像历史切片
     *
     * @param courseId    课程ID
     * @param teacherCode 教师工号
     * @param imageType   图像类型
     */
    @GetMapping("/query/history/image")
    public ApiResponseVO<List<String>> getHistoryImages(
            @RequestParam("course_id") Long courseId,
            @RequestParam("teacher_code") String teacherCode,
            @RequestParam("image_type") String imageType,
            @RequestHeader("Authorization") String token) {
        // All three query parameters are required, so Spring answers with a binding error if any
        // is missing, before the service runs.
        return ApiResponseVO.success(commonService.getHistoryImages(courseId, teacherCode, imageType));
    }

    /**
     * 根据字段返回对应的评教模板
     */
    @GetMapping("/evaluation/templates")
    public ApiResponseVO<List<TemplateListItemVO>> getEvaluationTemplates(
            @RequestParam(value = "course_id", required = false) Long courseId,
            @RequestParam(value = "teacher_code", required = false) String teacherCode,
            @RequestParam(value = "template_name", required = false) String templateName,
            @RequestParam(value = "parent_role_key", required = false) String parentRoleKey,
            @RequestParam(value = "role_key", required = false) String roleKey,
            @RequestParam(value = "course_type_name", required = false) String courseTypeName,
            @RequestHeader("Authorization") String token) {
        // Every filter is optional and passed positionally. Five are Strings (teacherCode,
        // templateName, parentRoleKey, roleKey, courseTypeName), so their order must match the
        // service signature or filters land on the wrong fields without a compile error.
        return ApiResponseVO.success(commonService.getEvaluationTemplates(
                courseId, teacherCode, templateName, parentRoleKey, roleKey, courseTypeName));
    }

    /**
     * 下载评教模板结构
     */
    @GetMapping("/templates/download")
    public ApiResponseVO<Map<String, String>> downloadTemplate(@RequestParam("type") String type) {
        // type is required, and the service returns a URL string rather than file content. That
        // string is sent back under the key url, so the client fetches the file separately.
        String publicUrl = commonService.downloadTemplate(type);
        Map<String, String> data = new HashMap<>();
        data.put("url", publicUrl);
        return ApiResponseVO.success(data);
    }

    /**
     * 根据模板获取评分项
     */
    @GetMapping("/evaluation/templates/{template_id}")
    public ApiResponseVO<List<TemplateQuestionItemVO>> getEvaluationTemplateStructure(
            @PathVariable("template_id") Long templateId,
            @RequestHeader("Authorization") String token) {
        // templateId comes from the path, and the response is the list of question items the
        // service builds for that template.
        return ApiResponseVO.success(commonService.getEvaluationTemplateStructure(templateId));
    }

    /**
     * 获取考勤信息
     *
     * @param courseId 课程ID
     */
    @GetMapping("/query/evaluation/attendance")
    public ApiResponseVO<AttendanceResponseVO> getCourseAttendance(
            @RequestParam("course_id") Long courseId,
            @RequestHeader("Authorization") String token) {
        // course_id is required, while the attendance VO is assembled wholly by the service.
        return ApiResponseVO.success(commonService.getCourseAttendance(courseId));
    }

    /**
     * 查询课程问题
     *
     * @param courseId  课程ID
     * @param teacherCode  教师工号
     * @param templateId 模版ID
     * @param questionId 问题ID
     */
    @GetMapping("/query/course/questions")
    public ApiResponseVO<CourseQuestionResponseVO> getCourseQuestions(
            @RequestParam("course_id") Long courseId,
            @RequestParam(value = "teacher_code", required = false) String teacherCode,
            @RequestParam("template_id") Long templateId,
            @RequestParam("question_id") Long questionId,
            @RequestParam(value = "current_page", required = false) Integer currentPage,
            @RequestParam(value = "page_size", required = false) Integer pageSize,
            @RequestParam(value = "parent_role_key", required = false) String parentRoleKey,
            @RequestHeader("Authorization") String token) {
        // course_id, template_id and question_id are required. current_page and page_size have no
        // defaults here, unlike /courseList, so the service receives null for them when they are
        // omitted.
        return ApiResponseVO.success(commonService.getCourseQuestions(courseId, teacherCode, templateId, questionId, currentPage, pageSize, parentRoleKey));
    }

    /**
     * 批量导入新的用户
     */
    @RequirePermission(value = {"USER:CREATE", "ROLE:ASSIGN", "ROLE:ASSIGN_ADMIN"}, requireAll = true)
    @PostMapping("/admin/users/import")
    public ApiResponseVO<UserImportResponseVO> importUsers(
            @RequestParam("user_file") MultipartFile userFile,
            @RequestParam("is_force") Boolean isForce,
            @RequestParam(value = "conflict_action", required = false) String conflictAction,
            @RequestHeader("Authorization") String token) {
        // The annotation lists three permissions with requireAll set to true, where exportUsers
        // uses false. is_force is required and bound to a Boolean, while conflict_action may be
        // null.
        return adminService.importUsers(userFile, isForce, conflictAction);
    }

    /**
     * 批量导出用户
     */
    @RequirePermission(value = "USER:VIEW", requireAll = false)
    @PostMapping("/admin/users/export")
    public ApiResponseVO<byte[]> exportUsers(
            @RequestBody UserListRequest request,
            @RequestHeader("Authorization") String token) {
        // The filter arrives as a JSON body on a POST. With Spring's default JSON converter, the
        // byte array inside the response is written as a Base64 string.
        return adminService.exportUsers(request);
    }
}
