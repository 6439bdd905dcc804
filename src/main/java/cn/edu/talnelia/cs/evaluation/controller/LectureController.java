/*
 * Lets a user confirm a lecture to evaluate and page through lectures available for evaluation.
 * Both calls are forwarded to LectureService, and its ApiResponseVO is returned unchanged.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.dto.lecture.DetermineLectureRequest;
import cn.edu.talnelia.cs.evaluation.service.LectureService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LectureController {
    @Autowired
    private LectureService lectureService;

    /**
     * 确认评课目标
     */
    @PostMapping("/determine/lecture")
    public ApiResponseVO<Void> determineLecture(@RequestBody DetermineLectureRequest request) {
        // The request body goes to the service as it is; the controller does no validation of its
        // own.
        return lectureService.determineLecture(request);
    }

    /**
     * 获取可评价课程列表
     */
    @GetMapping("/select/lecture")
    public ApiResponseVO<AvailableLectureResponseVO> getAvailableLectures(
            @RequestParam(value = "campus_name", required = false) String campusName,
            @RequestParam(value = "course_code", required = false) String courseCode,
            @RequestParam(value = "college_id", required = false) Integer collegeId,
            @RequestParam(value = "current_page", defaultValue = "1") Integer currentPage,
            @RequestParam(value = "page_size", defaultValue = "9") Integer pageSize) {
        // campus_name, course_code and college_id are optional filters that arrive as null when
        // omitted. Paging defaults to page 1 with 9 items, so a bare GET /select/lecture asks for
        // the first nine.
        return lectureService.getAvailableLectures(campusName, courseCode, collegeId, currentPage, pageSize);
    }
}
