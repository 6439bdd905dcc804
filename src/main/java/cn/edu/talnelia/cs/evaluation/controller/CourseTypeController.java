/*
 * Exposes the admin endpoints that list, create, modify, delete and assign course types, change
 * evaluation times, and import course schedules and course-to-college mappings. Course-type and
 * evaluation-time writes go to CourseTypeService together with the acting user's id from
 * JwtUtil.getCurrentUserId(). Both file imports go to AdminService, whose ApiResponseVO is
 * returned unchanged. Each write and import endpoint carries @RequirePermission("COURSE:MANAGE").
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.dto.course.AssignCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.CourseTypeResponseVO;
import cn.edu.talnelia.cs.evaluation.dto.course.CreateCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.ModifyCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.ModifyEvaluationTimeRequest;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.CourseTypeService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.CourseImportResponseVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CourseTypeController {
    /**
     * Receives every course-type, assignment and evaluation-time call; its methods return nothing
     * here, so the controller builds the success response itself.
     */
    @Autowired
    private CourseTypeService courseTypeService;

    /**
     * Used only by the two import endpoints, which pass its response straight back.
     */
    @Autowired
    private AdminService adminService;

    /**
     * 获取课程类型和评估表类型映射列表
     */
    @GetMapping("/admin/course/type")
    public ApiResponseVO<List<CourseTypeResponseVO>> getCourseTypes() {
        // The service's list becomes the response data as it is, with no filtering or paging in
        // the controller.
        List<CourseTypeResponseVO> data = courseTypeService.getCourseTypes();
        return ApiResponseVO.success(data);
    }

    @PostMapping("/admin/course/type/create")
    @RequirePermission("COURSE:MANAGE")
    public ApiResponseVO<Void> createCourseType(@RequestBody CreateCourseTypeRequest request) {
        // The user id is fetched before the service call so the acting user goes to the service
        // with the request; the modify, delete, assign and evaluation-time handlers repeat this
        // pattern.
        Long currentUserId = JwtUtil.getCurrentUserId();
        courseTypeService.createCourseType(request, currentUserId);
        // Reached only if createCourseType returns without throwing; a thrown exception skips this
        // success response.
        return ApiResponseVO.success();
    }

    @PutMapping("/admin/course/type/modify")
    @RequirePermission("COURSE:MANAGE")
    public ApiResponseVO<Void> modifyCourseType(@RequestBody ModifyCourseTypeRequest request) {
        Long currentUserId = JwtUtil.getCurrentUserId();
        courseTypeService.modifyCourseType(request, currentUserId);
        return ApiResponseVO.success();
    }

    @DeleteMapping("/admin/course/type/del")
    @RequirePermission("COURSE:MANAGE")
    public ApiResponseVO<Void> deleteCourseType(@RequestParam("course_type_id") Long courseTypeId) {
        // course_type_id is a required query parameter, so Spring rejects a delete request without
        // it before this line runs.
        Long currentUserId = JwtUtil.getCurrentUserId();
        courseTypeService.deleteCourseType(courseTypeId, currentUserId);
        return ApiResponseVO.success();
    }

    @PutMapping("/admin/course/type/assign")
    @RequirePermission("COURSE:MANAGE")
    public ApiResponseVO<Void> assignCourseType(@RequestBody AssignCourseTypeRequest request) {
        Long currentUserId = JwtUtil.getCurrentUserId();
        courseTypeService.assignCourseType(request, currentUserId);
        return ApiResponseVO.success();
    }

    @PutMapping("/admin/course/evaluation_time/modify")
    @RequirePermission("COURSE:MANAGE")
    public ApiResponseVO<Void> modifyEvaluationTime(@RequestBody ModifyEvaluationTimeRequest request) {
        Long currentUserId = JwtUtil.getCurrentUserId();
        courseTypeService.modifyEvaluationTime(request, currentUserId);
        return ApiResponseVO.success();
    }

    /**
     * 导入课程信息
     */
    @PostMapping("/admin/course/import")
    @RequirePermission("COURSE:MANAGE")
    public ApiResponseVO<CourseImportResponseVO> importCourseSchedule(
            @RequestParam("course_file") org.springframework.web.multipart.MultipartFile courseFile,
            @RequestParam("semester_id") Integer semesterId,
            @RequestParam("week_num") Integer weekNum) {
        // The uploaded file, semester_id and week_num are all required request parameters, and the
        // response is whatever the service returns.
        return adminService.importCourseSchedule(courseFile, semesterId, weekNum);
    }

    /**
     * 导入课程-学院对应关系
     */
    @PostMapping("/admin/course-college/import")
    @RequirePermission("COURSE:MANAGE")
    public ApiResponseVO<java.util.Map<String, Object>> importCourseCollegeMapping(
            @RequestParam("course_college_file") org.springframework.web.multipart.MultipartFile file,
            @RequestParam("semester_id") Integer semesterId) {
        // Unlike the schedule import, this one takes no week number, and its result comes back as
        // a map of string keys to arbitrary values.
        return adminService.importCourseCollegeMapping(file, semesterId);
    }
}
