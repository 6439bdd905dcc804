package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleDAO;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import lombok.Data;

/**
 * 作息时间选择服务接口
 *
 * 按课程所在校区当前激活的作息时间表，把课次的节次换算成具体的上课时间。
 */
public interface ScheduleService {

    /**
     * 获取课程所有课次及其上课时间
     *
     * @param courseId 课程ID
     * @return 带时间信息的课次列表（无法确定时间的课次不在其中）
     */
    List<LessonWithTimeDAO> getCourseScheduleTimes(Long courseId);

    /**
     * 获取某一课次的上课时间
     *
     * @param courseId     课程ID
     * @param lessonDate   上课日期
     * @param startSession 开始节次
     * @param endSession   结束节次
     * @return 时间信息；课程、校区、作息时间表或节次缺失时返回 null
     */
    LessonTimeInfo getLessonTimeInfo(Long courseId, LocalDate lessonDate, Integer startSession, Integer endSession);

    /**
     * 获取校区当前激活的作息时间表的所有节次
     *
     * @param campusId 校区ID
     * @return 节次列表
     */
    List<TimeScheduleDAO> getActiveSchedulesByCampusId(Long campusId);

    /**
     * 按作息时间表名称和节次查询时间段
     *
     * @param scheduleName 作息时间表名称
     * @param sessionNum   节次
     * @return 时间段
     */
    TimeScheduleDAO getScheduleBySession(String scheduleName, Integer sessionNum);

    /**
     * 课次及其上课时间
     */
    @Data
    class LessonWithTimeDAO {
        private Long id;
        private Long courseId;
        private Long teacherId;
        private LocalDate lessonDate;
        private Integer startSession;
        private Integer endSession;
        /**
         * 开始节次的开始时间
         */
        private LocalTime startTime;
        /**
         * 结束节次的结束时间
         */
        private LocalTime endTime;
        private LocalDateTime startDateTime;
        private LocalDateTime endDateTime;
        private String location;
    }

    /**
     * 课次的上课时间
     */
    @Data
    class LessonTimeInfo {
        private LocalTime startTime;
        private LocalTime endTime;
        private LocalDateTime startDateTime;
        private LocalDateTime endDateTime;
    }
}
