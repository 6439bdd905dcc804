package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.lecture.CancelLectureRequest;
import cn.edu.talnelia.cs.evaluation.dto.lecture.DetermineLectureRequest;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.lecture.AvailableLectureResponseVO;

/**
 * 听课服务接口
 * 
 * <p>
 * 提供听课相关功能的业务逻辑
 * </p>
 */
public interface LectureService {
    
    /**
     * 确定听课
     * 
     * @description 确定听课
     * @param request 确定听课请求
     * @return 响应数据
     */
    ApiResponseVO<Void> determineLecture(DetermineLectureRequest request);
    
    /**
     * 取消听课
     * 
     * @description 取消听课
     * @param request 取消听课请求
     * @return 响应数据
     */
    ApiResponseVO<Void> cancelLecture(CancelLectureRequest request);
    
    /**
     * 查询可选择听课的课程和教师信息
     * 
     * @description 根据学期、学院ID查询可选择听课的课程和教师信息，带分页参数
     * @param campusName 校区名称
     * @param courseCode 课程号
     * @param collegeId 学院ID
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 可选择听课的课程和教师信息，包含列表数据和分页信息
     */
    ApiResponseVO<AvailableLectureResponseVO> getAvailableLectures(String campusName, String courseCode, Integer collegeId, Integer pageNum, Integer pageSize);
    
    /**
     * 查询待评教的课程
     * 
     * @param courseCode 课程号
     * @param collegeId 学院ID
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 待评教的课程信息，包含列表数据和分页信息
     */
    ApiResponseVO<AvailableLectureResponseVO> getCoursesForEvaluation(String courseCode, Integer collegeId, Integer pageNum, Integer pageSize);
}
