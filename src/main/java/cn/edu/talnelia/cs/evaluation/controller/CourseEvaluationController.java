/*
 * Handles course evaluation: reading history, templates and evaluation info, computing scores, and
 * accepting submissions as JSON bodies or multipart forms with images. Each handler binds request
 * values and delegates to the single injected EvaluationService. Query handlers wrap the service
 * result in ApiResponseVO.success, and submit handlers call the service for its effect and then
 * answer success with null data. checkEvaluation returns the response the service builds. Success
 * is produced only after the service call returns, so an exception thrown there skips it. No
 * handler here reads an Authorization header.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.dto.evaluation.CancelListenRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.EvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.SchoolEvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ScoreComputeRequest;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationInfoResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationItem;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTemplateResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.ScoreComputeResponseVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 课程评价接口控制器
 */
@RestController
public class CourseEvaluationController {

    /**
     * This is the only dependency, and every endpoint in the class routes through it.
     */
    @Autowired
    private EvaluationService evaluationService;

    /**
     * 获取全部历史上过的课程的评教信息
     *
     * @param semester 学期名字 (可选)
     */
    @GetMapping("/query/history/evaluation")
    public ApiResponseVO<List<EvaluationItem>> getEvaluationList(
            @RequestParam(required = false) String semester) {
        // With no name given, the query key comes from the Java parameter name, semester. When the
        // parameter is omitted, the service receives null.
        return ApiResponseVO.success(evaluationService.getEvaluationList(semester));
    }

    /**
     * 获取评教模板信息
     *
     * @param courseId    课程 ID (可选)
     * @param courseTypeId 课程类型 ID (可选)
     * @param teacherCode 教师工号 (可选)
     */
    @GetMapping("/query/evaluation/template")
    public ApiResponseVO<EvaluationTemplateResponseVO> getEvaluationTemplate(
            @RequestParam(value = "course_id", required = false) Long courseId,
            @RequestParam(value = "course_type_id", required = false) Integer courseTypeId,
            @RequestParam(value = "teacher_code", required = false) String teacherCode) {
        // All three selectors are optional and may all be null at once, and choosing among them is
        // left to the service. course_type_id binds as Integer while course_id binds as Long.
        return ApiResponseVO.success(evaluationService.getEvaluationTemplate(courseId, courseTypeId, teacherCode));
    }

    /**
     * 获取评教信息
     *
     * @param courseId 课程 ID
     * @param teacherCode 教师工号
     * @param userIdParam 用户 ID (可选)
     */
    @GetMapping("/query/evaluation/info")
    public ApiResponseVO<EvaluationInfoResponseVO> getEvaluationInfo(
            @RequestParam("course_id") Long courseId,
            @RequestParam("teacher_code") String teacherCode,
            @RequestParam(value = "user_id", required = false) Long userIdParam) {
        // userIdParam 未使用
        return ApiResponseVO.success(evaluationService.getEvaluationInfo(courseId, teacherCode));
    }

    /**
     * 计算评分并返回等级
     *
     * @param request 评分明细
     */
    @PostMapping("/table/compute")
    public ApiResponseVO<ScoreComputeResponseVO> computeScore(
            @RequestBody ScoreComputeRequest request) {
        // The whole request body is passed to the service, and the VO it returns is sent back
        // unchanged inside the success wrapper.
        return ApiResponseVO.success(evaluationService.computeScoreAndGrade(request));
    }

    // ---- 表格评分提交接口 ----

    /**
     * 提交学生评教表格
     */
    @PostMapping("/commit/evaluation/table/student")
    public ApiResponseVO<Void> submitStudentEvaluation(
            @RequestBody EvaluationSubmitRequest request) {
        // The service's outcome is not inspected, so failures show only as exceptions, and success
        // with null data follows once the call returns.
        evaluationService.submitEvaluationTable(request);
        return ApiResponseVO.success(null);
    }

    /**
     * 提交 Staff 及以下文字评教表格（表单 + 附件）
     */
    @PostMapping("/commit/evaluation/table/staff/text")
    public ApiResponseVO<Void> submitStaffTextEvaluation(
            @RequestParam("lesson_id") Integer lessonId,
            @RequestParam("teacher_code") String teacherCode,
            @RequestParam("template_id") Integer templateId,
            @RequestParam("metrics") String metrics,
            @RequestParam(value = "attendance", required = false) Integer attendance,
            @RequestParam(value = "answers_choice_single", required = false) String answersChoiceSingle,
            @RequestParam(value = "answers_choice_multiple", required = false) String answersChoiceMultiple,
            @RequestParam(value = "answers_text", required = false) String answersText,
            @RequestParam(value = "image_class", required = false) MultipartFile[] imageClasses,
            @RequestParam(value = "image_evaluation", required = false) MultipartFile[] imageEvaluations,
            @RequestParam("is_submit") Boolean isSubmit) {
        // Eleven form values are passed positionally. Five are Strings (teacherCode, metrics and
        // the three answer fields), so a reordering here or in the service would still compile.
        // Absent image parts arrive as null arrays, and is_submit is required.
        evaluationService.submitStaffTextEvaluation(
                lessonId, teacherCode, templateId, metrics, attendance,
                answersChoiceSingle, answersChoiceMultiple, answersText,
                imageClasses, imageEvaluations, isSubmit);
        return ApiResponseVO.success(null);
    }

    /**
     * 提交 Staff 及以下图像评教表格
     * 直接保存课堂图像、评教表的图像、以及用户填写的问题和答案
     */
    @PostMapping("/commit/evaluation/table/staff/image")
    public ApiResponseVO<Void> submitStaffImageEvaluation(
            @RequestParam("course_id") Long courseId,
            @RequestParam("teacher_id") Integer teacherId,
            @RequestParam("template_id") Integer templateId,
            @RequestParam("metrics") String metrics,
            @RequestParam("image_class") MultipartFile imageClass,
            @RequestParam(value = "image_evaluation", required = false) MultipartFile[] imageEvaluations,
            @RequestParam(value = "attendance", required = false) Integer attendance,
            @RequestParam(value = "question_answers_json", required = false) String questionAnswersJson) {
        // Unlike the text variant, this endpoint takes course_id and teacher_id rather than
        // lesson_id and teacher_code. It requires one image_class file and carries the answers as
        // a single JSON string.
        evaluationService.submitStaffImageEvaluationNew(
                courseId, teacherId, templateId, metrics,
                imageClass, imageEvaluations, attendance, questionAnswersJson);
        return ApiResponseVO.success(null);
    }

    /**
     * 提交纸质评教表格照片
     */
    @PostMapping("/commit/evaluation/image")
    public ApiResponseVO<Void> submitPaperImage(
            @RequestParam("course_id") Long courseId,
            @RequestParam("teacher_id") Integer teacherId,
            @RequestParam("image") MultipartFile image) {
        // The third service argument is always null from this endpoint, and the single required
        // image is the only file passed.
        evaluationService.submitPaperEvaluationImage(courseId, teacherId, null, image);
        return ApiResponseVO.success(null);
    }

    /**
     * 提交课堂实景照片
     */
    @PostMapping("/commit/classroom/image")
    public ApiResponseVO<Void> submitClassroomImage(
            @RequestParam("course_id") Long courseId,
            @RequestParam("teacher_id") Integer teacherId,
            @RequestParam("image") MultipartFile image) {
        // The image part is required, so a request without it fails binding before the service is
        // called.
        evaluationService.submitClassroomImage(courseId, teacherId, image);
        return ApiResponseVO.success(null);
    }

    /**
     * 取消听课
     */
    @DeleteMapping("/cancel/listen/lecture")
    public ApiResponseVO<Void> cancelListenLecture(
            @RequestBody CancelListenRequest request) {
        // The endpoint is a DELETE that carries a JSON body, so clients must send the cancel
        // details in the body rather than in the path or query.
        evaluationService.cancelListenLecture(request);
        return ApiResponseVO.success(null);
    }

    /**
     * 管理者评教信息检查
     * 检验该用户对该历史课程是否有权限以及是否应该可编辑
     */
    @GetMapping("/evaluation/check")
    public ApiResponseVO<Object> checkEvaluation(
            @RequestParam("course_id") Long courseId,
            @RequestParam("lesson_id") Integer lessonId,
            @RequestParam("teacher_code") String teacherCode) {
        // The service builds the whole ApiResponseVO here, so it decides both the data and the
        // status, and this handler adds no success wrapper.
        return evaluationService.checkEvaluation(courseId, lessonId, teacherCode);
    }

    /**
     * 提交外聘评学表格
     */
    @PostMapping("/commit/evaluation/table/school")
    public ApiResponseVO<Void> submitSchoolEvaluation(
            @RequestBody SchoolEvaluationSubmitRequest request) {
        // This follows the same pattern as the student submission: the JSON body goes to the
        // service, and null data is returned once it completes.
        evaluationService.submitSchoolEvaluationTable(request);
        return ApiResponseVO.success(null);
    }

    /**
     * 获取外聘评学模板
     */
    @GetMapping("/query/school_evaluation/template")
    public ApiResponseVO<EvaluationTemplateResponseVO> getSchoolEvaluationTemplate() {
        // The handler takes no parameters, unlike /query/evaluation/template, so nothing in the
        // request selects which template the service returns.
        return ApiResponseVO.success(evaluationService.getSchoolEvaluationTemplate());
    }
}
