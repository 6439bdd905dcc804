/*
 * Carries the JSON body for creating a schedule: a name plus a list of time slots, with the list
 * read from the "sessions" key and every field mapped through its snake_case fastjson name.
 */
package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * 创建作息时间表请求
 */
@Data
public class ScheduleCreateRequest {

    /**
     * 时间表名称
     */
    @JSONField(name = "schedule_name")
    private String scheduleName;

    /**
     * 作息详情列表
     */
    @JSONField(name = "sessions")
    private List<TimeSlot> timeSlots;

    /**
     * One entry per lesson number, with start and end times kept as plain strings exactly as sent,
     * not parsed into time values.
     */
    @Data
    public static class TimeSlot {
        /**
         * 堂次编号（节次）
         */
        @JSONField(name = "session_num")
        private Integer sessionNumber;

        /**
         * 开始时间
         */
        @JSONField(name = "start_time")
        private String startTime;

        /**
         * 结束时间
         */
        @JSONField(name = "end_time")
        private String endTime;
    }
}
