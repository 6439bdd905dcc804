package cn.edu.talnelia.cs.evaluation.service;

/**
 * 定时任务：根据学生评课时间更新教师分数
 */
public interface ScoreScheduleService {
    
    /**
     * 根据学生评课时间更新教师分数
     */
    void updateScoreSchedules();
}
