/*
 * Has the same shape as the create body but is used for editing a schedule: the name and slot list
 * arrive under snake_case JSON keys, with slots under "sessions".
 */
package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * 编辑作息时间表请求
 */
@Data
public class ScheduleUpdateRequest {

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
     * This nested slot type is distinct from the create request's, so slots from one can't be
     * passed as the other without copying fields.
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
