/*
 * Offers two course statistics queries, comments and evaluation images, both tagged
 * STATISTICS:VIEW_COURSE. Unlike most of the controllers here, it receives plain results from
 * CommonService and wraps them itself with ApiResponseVO.success.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.service.CommonService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseCommentsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.EvaluationImagesResponseVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 统计相关控制器
 * 提供课程评论和评估图片的查询接口
 */
@RestController
public class StatisticsController {

    /**
     * Spring injects this field, and both handlers share it.
     */
    @Autowired
    private CommonService commonService;

    /**
     * 获取课程评论列表
     * GET /statistics/course/comments
     * 权限要求：STATISTICS:VIEW_COURSE
     */
    @GetMapping("/statistics/course/comments")
    @RequirePermission("STATISTICS:VIEW_COURSE")
    public ApiResponseVO<CourseCommentsResponseVO> getCourseComments(
            @RequestParam(value = "current_page", defaultValue = "1") Integer currentPage,
            @RequestParam(value = "page_size", defaultValue = "10") Integer pageSize,
            @RequestParam("course_id") Long courseId,
            @RequestParam("teacher_id") Integer teacherId,
            @RequestParam("role_key") String roleKey) {
        // Paging falls back to defaults: a request with only course_id, teacher_id and role_key
        // asks the service for page 1 with 10 items. The result is always wrapped as a success, so
        // a failure in the service can only leave this method as an exception.
        return ApiResponseVO.success(commonService.getCourseComments(courseId, roleKey, currentPage, pageSize));
    }

    /**
     * 获取评估图片列表
     * GET /statistics/evaluation/images
     * 权限要求：STATISTICS:VIEW_COURSE
     */
    @GetMapping("/statistics/evaluation/images")
    @RequirePermission("STATISTICS:VIEW_COURSE")
    public ApiResponseVO<List<EvaluationImagesResponseVO.ImageInfo>> getEvaluationImages(
            @RequestParam("course_id") Long courseId,
            @RequestParam("teacher_id") Integer teacherId,
            @RequestParam("image_type") String imageType) {
        // Only the images list is taken from the service's response object and sent as data, so
        // the client gets a bare array inside the success wrapper.
        return ApiResponseVO.success(commonService.getEvaluationImages(courseId, imageType).getImages());
    }

}
