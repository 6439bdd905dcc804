package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.vo.common.AttendanceResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CollegeListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseCommentsResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseListPageResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.CourseQuestionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.DepartmentListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.EvaluationImagesResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.EvaluationScoresResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TeacherCourseResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TemplateListItemVO;
import cn.edu.talnelia.cs.evaluation.vo.common.TemplateQuestionItemVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO;

import java.util.List;

/**
 * 通用服务接口
 * 
 * @description 通用服务接口，提供通用查询功能
 */
public interface CommonService {

    /**
     * 获取所有学院
     * 
     * @description 获取所有学院信息
     * 
     * @return 所有学院列表
     */
    List<CollegeListResponseVO> getAllColleges();

    /**
     * 获取校区列表
     * 
     * @description 获取校区列表
     * 
     * @return 校区列表
     */
    List<String> getCampusList();


    /**
     * 获取课程性质类别列表
     * 
     * @description 获取课程性质类别列表（专业课、通识课、必修课等）
     * 
     * @return 课程性质类别列表
     */
    List<String> getCourseTypes();

    /**
     * 获取院系列表
     * 
     * @description 获取院系列表
     * 
     * @param collegeId 学院ID
     * @return 院系列表
     */
    List<DepartmentListResponseVO> getDepartmentsByCollege(Long collegeId);

    /**
     * 获取所有院系列表
     * 
     * @description 获取所有院系列表
     * 
     * @return 所有院系列表
     */
    List<DepartmentListResponseVO> getAllDepartments();

    /**
     * 查询课程详细信息
     * 
     * @description 根据课程索引ID查询课程详细信息
     * 
     * @param courseId 课程索引ID
     * @return 课程详细信息响应
     */
    CourseDetailResponseVO getCourseDetail(Long courseId);

    /**
     * 查询教师的课程信息
     * 
     * @description 根据学期代码、教师编码查询教师的课程信息
     * 
     * @param semesterCode 学期代码，默认：当前学期
     * @param teacherCode 教师编码
     * @return 教师课程信息列表
     */
    List<TeacherCourseResponseVO> getTeacherCourses(String semesterCode, String teacherCode);

    /**
     * 查询评教得分
     * 
     * @description 根据评教ID查询评教得分信息，包含指标得分、总得分、总等级
     * 
     * @param evaluationId 评教ID
     * @return 评教得分信息
     */
    EvaluationScoresResponseVO getEvaluationScores(Long evaluationId);

    /**
     * 查询课程评教评语
     * 
     * @description 根据课程ID、学期代码获取课程评教评语，包含是否可查看状态
     * 
     * @param courseId 课程ID
     * @param semesterCode 学期代码
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 课程评教评语信息
     */
    CourseCommentsResponseVO getCourseComments(Long courseId, String semesterCode, Integer pageNum, Integer pageSize);

    /**
     * 查询评教照片地址
     * 
     * @description 根据评教ID、照片类型查询评教照片地址
     * 
     * @param evaluationId 评教ID
     * @param imageType 照片类型（all、student、teacher、course、classroom、paper）
     * @return 评教照片地址列表
     */
    EvaluationImagesResponseVO getEvaluationImages(Long evaluationId, String imageType);

    /**
     * 获取当前学期
     * 
     * @description 从系统配置中获取当前学期
     * 
     * @return 当前学期
     */
    String getCurrentSemester();

    /**
     * 查询评教任务
     * 
     * @description 查询当前阶段可评估的评教任务
     * 
     * @return 评教任务列表
     */
    EvaluationTasksResponseVO getEvaluationTasks();

    /**
     * 查询所有课程信息
     * 
     * @description 获取指定学期和学院的所有课程信息
     * 
     * @param semesterCode 学期代码，默认：当前学期
     * @param collegeId 学院ID
     * @return 课程列表
     */
    List<CourseListResponseVO> getAllCourses(String semesterCode, Long collegeId);

    /**
     * 检查用户是否已评教指定课程
     * 
     * @description 根据用户ID和课程ID检查用户是否已完成评教
     * 
     * @param userId 用户ID
     * @param courseId 课程ID
     * @return true-已评教，false-未评教
     */
    boolean hasUserEvaluatedCourse(Long userId, Long courseId);
    
    /**
     * 根据用户评教状态过滤课程详情数据
     * 
     * @description 根据用户评教状态过滤课程详情数据，如果用户未评教特定教师，则从结果中移除该教师的波段信息
     * 
     * @param courseDetail 原始课程详情数据
     * @param userId 用户ID
     * @param courseId 课程ID
     * @return 过滤后的课程详情数据
     */
    CourseDetailResponseVO filterEvaluatedTeachers(CourseDetailResponseVO courseDetail, Long userId, Long courseId);
    
    /**
     * 查询历史印象材料
     * 
     * @description 根据课程ID、学期范围、照片类型查询历史印象材料
     * 
     * @param courseId 课程索引ID
     * @param semester 学期（格式：2023-1）
     * @param imageType 照片类型（student-学生，teacher-教师，paper-论文）
     * @return 印象照片URL列表
     */
    List<String> getHistoryImages(Long courseId, String semester, String imageType);
    
    /**
     * 查询全局课程列表（支持多条件查询和排序）
     * 
     * @description 根据多条件查询课程列表，支持分页和排序
     * 
     * @param semesterCode 学期代码
     * @param campusName 校区名称
     * @param courseType 课程性质
     * @param collegeId 学院ID
     * @param searchContent 搜索内容（课程名/课程号/班级号）
     * @param teacherId 评教老师ID
     * @param useDepartment 使用单位（开课学院）
     * @param evaluationStatus 评教状态
     * @param pageNum 当前页
     * @param pageSize 页大小
     * @param sortBy 排序字段
     * @param order 排序方式（asc/desc）
     * @return 课程列表及完成率
     */
    CourseListPageResponseVO getCourseList(String semesterCode, String campusName,
            String courseType, Integer collegeId, String searchContent, Long teacherId, String useDepartment,
            String evaluationStatus, Integer pageNum, Integer pageSize, String sortBy, String order);

    /**
     * 获取评教模板列表
     * 
     * @description 根据条件获取评教模板列表
     * 
     * @param departmentsId 部门ID
     * @param courseType 课程类型
     * @param semesterCode 学期代码
     * @param campusName 校区名称
     * @param evaluateName 评教名称
     * @param evaluationStatus 评教状态
     * @return 模板列表
     */
    List<TemplateListItemVO> getEvaluationTemplates(Long departmentsId, String courseType, 
                                                String semesterCode, String campusName, 
                                                String evaluateName, String evaluationStatus);
    
    /**
     * 获取评教模板结构
     * 
     * @description 根据模板ID获取模板结构
     * 
     * @param templateId 模板ID
     * @return 模板结构项列表
     */
    List<TemplateQuestionItemVO> getEvaluationTemplateStructure(Long templateId);
    
    /**
     * 下载模板文件
     * 
     * @description 根据模板名称下载模板文件
     * 
     * @param templateName 模板名称
     * @return 模板文件路径
     */
    String downloadTemplate(String templateName);
    
    /**
     * 根据课程ID获取点名信息
     * 
     * @param courseId 课程索引ID
     * @return 点名信息列表
     */
    AttendanceResponseVO getCourseAttendance(Long courseId);
    
    /**
     * 根据课程ID、学期、用户ID和分组问题类型获取种课问题
     * 
     * @description 支持多种问题类型：SELF（评教老师本人）、GROUP（评教老师所在一组）、ALL（评教老师所在课程组）
     * 
     * @param courseId 课程索引ID
     * @param semesterCode 学期代码
     * @param teacherId 教师用户ID（仅在group_question_type为SELF或GROUP时需要）
     * @param templateId 评教模板索引ID
     * @param pageNum 页数
     * @param pageSize 页大小
     * @param questionType 分组问题类型（SELF-评教老师本人，GROUP-评教老师所在一组，ALL-评教老师所在课程组，为空时查询所有）
     * @return 种课问题列表
     */
    CourseQuestionResponseVO getCourseQuestions(Long courseId, String semesterCode, Long teacherId, Long templateId, Integer pageNum, Integer pageSize, String questionType);
    
    /**
     * 检查用户是否已预约指定课程
     * 
     * @description 根据用户ID和课程ID检查用户是否已完成预约
     * 
     * @param userId 用户ID
     * @param courseId 课程ID
     * @return true-已预约，false-未预约
     */
    boolean hasUserReservedCourse(Long userId, Long courseId);
    
    /**
     * 根据用户预约状态过滤课程详情数据
     * 
     * @description 根据用户预约状态过滤课程详情数据，如果用户未预约特定教师，则从结果中移除该教师的波段信息
     * 
     * @param courseDetail 原始课程详情数据
     * @param userId 用户ID
     * @param courseId 课程ID
     * @return 过滤后的课程详情数据
     */
    CourseDetailResponseVO filterReservedLessons(CourseDetailResponseVO courseDetail, Long userId, Long courseId);

    
}
