package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.vo.course.CourseCommentsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseEvaluationScoreResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseImagesResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.CourseMetricsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.course.SelfCourseResponseVO;

import java.util.List;

/**
 * 课程查询服务接口
 * 
 * @description 课程相关查询功能接口
 */
public interface CourseQueryService {
    
    /**
     * 查询本人负责课程
     * 
     * @description 查询当前登录用户负责的课程列表、课程组列表
     * 
     * @param semesterCode 学期代码，默认：当前学期
     * @return 课程信息列表
     */
    List<SelfCourseResponseVO> getSelfCourses(String semesterCode);
    
    /**
     * 查询课程评教分数信息汇总
     * 
     * @description 查询课程评教分数信息汇总，权限：教师仅限查询所有相关课程和自身任务，学院管理人员仅查询本单位的课程记录。
     *              同一课程每名负责教师每个学期仅需评教1次，但评教结果需分别呈现，以体现承担负责角色的差异
     * 
     * @param courseId 课程索引ID
     * @param teacherCode 教师工号
     * @return 评教分数信息列表
     */
    CourseEvaluationScoreResponseVO getCourseEvaluationScores(Long courseId, String teacherCode);
    
    /**
     * 获取课程评教评语
     * 
     * @description 获取课程评教评语，支持分页和搜索，权限：教师仅限查询所有相关课程和自身任务，学院管理人员仅查询本单位的课程记录
     * 
     * @param courseId 课程模板ID
     * @param teacherCode 教师工号
     * @param roleKey 角色标识
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 课程评教评语列表
     */
    CourseCommentsResponseVO getCourseComments(Long courseId, String teacherCode, String roleKey, Integer pageNum, Integer pageSize);
    
    /**
     * 获取课程印象资料地址
     * 
     * @description 获取课程印象资料照片地址，权限：教师仅限查询所有相关课程和自身任务，学院管理
     * 
     * @param courseId 课程ID
     * @param teacherCode 教师工号
     * @param type 页码类型（students/teachers/paper）
     * @return 课程印象照片地址列表
     */
    List<CourseImagesResponseVO> getCourseImages(Long courseId, String teacherCode, String type);
    
    /**
     * 获取课程指标详细信息
     * 
     * @description 获取课程中每一个指标的详细信息，权限：教师仅限查询所有相关课程和自身任务，学院管理
     * 
     * @param courseId 课程ID
     * @param teacherCode 教师工号
     * @param templateId 评教模板ID
     * @param parentRoleKey 父角色标识
     * @return 课程指标详细信息列表
     */
    CourseMetricsResponseVO getCourseMetrics(Long courseId, String teacherCode, Long templateId, String parentRoleKey);
}
