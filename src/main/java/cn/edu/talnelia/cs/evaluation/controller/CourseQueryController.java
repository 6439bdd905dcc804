/*
 * Serves course queries as a Spring REST controller: the courses for a semester, score summaries,
 * paged comments, images and metric details. Each handler binds query parameters, passes them to
 * the injected CourseQueryService and wraps the result in ApiResponseVO.success. teacher_code is
 * optional on every query that takes a course_id, so the service receives null when it is omitted.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.service.CourseQueryService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseCommentsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseEvaluationScoreResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseImagesResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseMetricsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.SelfCourseResponseVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 课程查询接口控制器
 */
@RestController
public class CourseQueryController {

    /**
     * This is the sole dependency, and all five endpoints delegate to it.
     */
    @Autowired
    private CourseQueryService courseQueryService;

    /**
     * 获取历史课程列表
     */
    @GetMapping("/query/self/courses")
    public ApiResponseVO<List<SelfCourseResponseVO>> getSelfCourses(
            @RequestParam("semester") String semester) {
        // semester is required here, whereas the other course lists take it as optional, so a
        // request without it fails binding.
        return ApiResponseVO.success(courseQueryService.getSelfCourses(semester));
    }

    /**
     * 获取课程综合评教分数
     */
    @GetMapping("/query/courses/summary")
    public ApiResponseVO<CourseEvaluationScoreResponseVO> getCourseSummary(
            @RequestParam("course_id") Long courseId,
            @RequestParam(value = "teacher_code", required = false) String teacherCode) {
        return ApiResponseVO.success(
                courseQueryService.getCourseEvaluationScores(courseId, teacherCode));
    }

    /**
     * 获取课程评价信息（评语等）
     */
    @GetMapping("/query/course/comments")
    public ApiResponseVO<CourseCommentsResponseVO> getCourseComments(
            @RequestParam(value = "current_page", defaultValue = "1") Integer currentPage,
            @RequestParam(value = "page_size", defaultValue = "10") Integer pageSize,
            @RequestParam("course_id") Long courseId,
            @RequestParam(value = "teacher_code", required = false) String teacherCode,
            @RequestParam("role_key") String roleKey) {
        // Paging defaults to page 1 with 10 items, where /courseList uses 9. The service takes
        // courseId first and the paging values last, which is a different order from the handler's
        // parameters.
        return ApiResponseVO.success(
                courseQueryService.getCourseComments(courseId, teacherCode, roleKey, currentPage, pageSize));
    }

    /**
     * 获取课程图像列表
     */
    @GetMapping("/query/course/images")
    public ApiResponseVO<List<CourseImagesResponseVO>> getCourseImages(
            @RequestParam("course_id") Long courseId,
            @RequestParam(value = "teacher_code", required = false) String teacherCode,
            @RequestParam("image_type") String imageType) {
        // image_type is required, and which images match it is decided by the service.
        return ApiResponseVO.success(
                courseQueryService.getCourseImages(courseId, teacherCode, imageType));
    }

    /**
     * 获取课程的评分指标信息
     */
    @GetMapping("/query/course/metrics")
    public ApiResponseVO<CourseMetricsResponseVO> getCourseMetrics(
            @RequestParam("course_id") Long courseId,
            @RequestParam(value = "teacher_code", required = false) String teacherCode,
            @RequestParam("template_id") Long templateId,
            @RequestParam(value = "parent_role_key", required = false) String parentRoleKey) {
        // template_id is required and parent_role_key optional. teacherCode and parentRoleKey are
        // both Strings passed positionally, so their order must match the service signature.
        return ApiResponseVO.success(
                courseQueryService.getCourseMetrics(courseId, teacherCode, templateId, parentRoleKey));
    }
}
