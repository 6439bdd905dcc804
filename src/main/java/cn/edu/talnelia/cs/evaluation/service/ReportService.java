package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeRankVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeScheduleVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CollegeSummaryVO;
import cn.edu.talnelia.cs.evaluation.vo.report.CourseStatisticsVO;
import cn.edu.talnelia.cs.evaluation.vo.report.SchoolStudentTeacherReportVO;
import cn.edu.talnelia.cs.evaluation.vo.report.TeacherScoreVO;
import cn.edu.talnelia.cs.evaluation.vo.report.TeacherStatisticsVO;
import cn.edu.talnelia.cs.evaluation.vo.report.UnfinishedEvaluationResponseVO;

import java.util.List;

/**
 * 报表服务接口
 */
public interface ReportService {
    
    /**
     * 查询各学院总概况
     * @param collegeId 学院ID
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<CollegeSummaryVO> getCollegeSummary(Long collegeId, String semester);
    
    /**
     * 查看评教总得分学院排名表
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<CollegeRankVO> getCollegeRank(String semester);
    
    /**
     * 查看学校日程结果
     * @param collegeId 学院ID
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<List<CollegeScheduleVO>> getCollegeSchedule(Long collegeId, String semester);
    
    /**
     * 查看课程综合结果
     * @param collegeId 学院ID
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<CourseStatisticsVO> getCourseStatistics(Long collegeId, String semester);
    
    /**
     * 查看教师总得分
     * @param collegeId 学院ID
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<TeacherStatisticsVO> getTeacherStatistics(Long collegeId, String semester);
    
    /**
     * 查看评教成绩
     * @param teacherCode 教师工号
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<TeacherScoreVO> getTeacherScore(String teacherCode, String semester);
    
    /**
     * 查询未完成评教的用户（学生和教师）
     */
    ApiResponseVO<UnfinishedEvaluationResponseVO> getUnfinishedEvaluationUsers(
            Long collegeId, Long departmentId, String semester, 
            Integer pageNum, Integer pageSize,
            String parentRoleKey, String username, String fullName, String status);
    
    /**
     * 发送催评提醒
     * 
     * @param collegeId 学院ID
     * @param departmentId 院系ID
     * @param parentRoleKey 父角色标识
     * @param username 用户名
     * @param fullName 姓名
     * @param quickSend 是否一键发送（使用系统配置的标题、内容和发送人）
     * @param title 通知标题
     * @param content 通知内容
     * @param senderName 发送人名称
     * @return 发送结果
     */
    ApiResponseVO<Void> sendEvaluationReminder(
            Long collegeId, Long departmentId, String parentRoleKey, String username,
            String fullName, Boolean quickSend, String title, String content, String senderName);
    
    /**
     * 全校学生教师评课比例
     * 包括已评学生数、已评班级数、已评课程数、学生得分、教师得分
     * @param semester 学期
     * @param collegeId 学院ID
     * @param departmentId 院系ID
     * @return API响应对象
     */
    ApiResponseVO<SchoolStudentTeacherReportVO> getSchoolStudentTeacherReport(String semester, Long collegeId, Long departmentId);
}
