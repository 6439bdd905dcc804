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
     * @param teacherCode 教师工号
     * @param semester 学期（可选）
     * @return 教师课程信息列表
     */
    List<TeacherCourseResponseVO> getTeacherCourses(String teacherCode, String semester);

    /**
     * 查询评教得分
     * 
     * @description 根据评教ID查询评教得分信息，包含指标得分、总得分、总等级
     * 
     * @param courseId 课程ID
     * @return 评教得分信息
     */
    EvaluationScoresResponseVO getEvaluationScores(Long courseId);

    /**
     * 查询课程评教评语
     * 
     * @description 根据课程ID、学期代码获取课程评教评语，包含是否可查看状态
     * 
     * @param courseId 课程ID
     * @param roleKey 角色标识
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 课程评教评语信息
     */
    CourseCommentsResponseVO getCourseComments(Long courseId, String roleKey, Integer pageNum, Integer pageSize);

    /**
     * 查询评教照片地址
     * 
     * @description 根据评教ID、照片类型查询评教照片地址
     * 
     * @param courseId 课程ID
     * @param imageType 照片类型（all、student、teacher、course、classroom、paper）
     * @return 评教照片地址列表
     */
    EvaluationImagesResponseVO getEvaluationImages(Long courseId, String imageType);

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
     * @param teacherCode 教师工号
     * @param imageType 照片类型（student-学生，teacher-教师，paper-论文）
     * @return 印象照片URL列表
     */
    List<String> getHistoryImages(Long courseId, String teacherCode, String imageType);
    
    /**
     * 查询全局课程列表（支持多条件查询和排序）
     * 
     * @description 根据多条件查询课程列表，支持分页和排序
     * 
     * @param campusName 校区名称
     * @param location 上课地点
     * @param lessonDate 上课日期
     * @param lessonSession 上课节次
     * @param courseCode 课程号
     * @param collegeId 学院ID
     * @param semester 学期
     * @param teacherName 教师姓名
     * @param pageNum 当前页
     * @param pageSize 页大小
     * @param sortBy 排序字段
     * @param order 排序方式（asc/desc）
     * @return 课程列表及完成率
     */
    CourseListPageResponseVO getCourseList(String campusName, String location,
            String lessonDate, Integer lessonSession, String courseCode, Long collegeId, String semester,
            String teacherName, Integer pageNum, Integer pageSize, String sortBy, String order);

    /**
     * 获取评教模板列表
     * 
     * @description 根据条件获取评教模板列表
     * 
     * @param courseId 课程ID
     * @param teacherCode 教师工号
     * @param templateName 模板名称
     * @param parentRoleKey 父角色标识
     * @param roleKey 角色标识
     * @param courseTypeName 课程类型名称
     * @return 模板列表
     */
    List<TemplateListItemVO> getEvaluationTemplates(Long courseId, String teacherCode, 
                                                String templateName, String parentRoleKey, 
                                                String roleKey, String courseTypeName);
    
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
     * @param type 模板类型
     * @return 模板文件路径
     */
    String downloadTemplate(String type);
    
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
     * @param teacherCode 教师工号
     * @param templateId 评教模板索引ID
     * @param questionId 问题ID
     * @param pageNum 页数
     * @param pageSize 页大小
     * @param parentRoleKey 父角色标识
     * @return 种课问题列表
     */
    CourseQuestionResponseVO getCourseQuestions(Long courseId, String teacherCode, Long templateId, Long questionId, Integer pageNum, Integer pageSize, String parentRoleKey);
    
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
