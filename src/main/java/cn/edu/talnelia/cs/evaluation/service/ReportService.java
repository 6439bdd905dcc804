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
     * @param schoolId 学校ID
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<CollegeSummaryVO> getCollegeSummary(Long schoolId, String semester);
    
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
     * @param taskId 任务ID
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<CourseStatisticsVO> getCourseStatistics(Long taskId, String semester);
    
    /**
     * 查看教师总得分
     * @param teacherId 教师ID
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<TeacherStatisticsVO> getTeacherStatistics(Long teacherId, String semester);
    
    /**
     * 查看评教成绩
     * @param taskId 任务ID
     * @param semester 学期
     * @return API响应对象
     */
    ApiResponseVO<TeacherScoreVO> getTeacherScore(String taskId, String semester);
    
    /**
     * 查询未完成评教的用户（学生和教师）
     */
    ApiResponseVO<UnfinishedEvaluationResponseVO> getUnfinishedEvaluationUsers(
            Long collegeId, Long evaluationId, String semester, 
            Integer pageNum, Integer pageSize,
            String major, String className, String userType, String keyword);
    
    /**
     * 发送催评提醒
     * 
     * @param collegeId 学院ID
     * @param evaluationId 任务ID
     * @param major 专业
     * @param className 班级
     * @param semester 学期
     * @param sendEmail 是否同时发送邮件
     * @param title 通知标题
     * @param content 通知内容
     * @param operator 操作人用户名
     * @return 发送结果
     */
    ApiResponseVO<Void> sendEvaluationReminder(
            Long collegeId, Long evaluationId, String major, String className,
            String semester, Boolean sendEmail, String title, String content, String operator);
    
    /**
     * 全校学生教师评课比例
     * 包括已评学生数、已评班级数、已评课程数、学生得分、教师得分
     * @param semester 学期
     * @param schoolId 学校ID
     * @param collegeId 学院ID
     * @return API响应对象
     */
    ApiResponseVO<SchoolStudentTeacherReportVO> getSchoolStudentTeacherReport(String semester, Long schoolId, Long collegeId);
}
