/*
 * Returns a schedule with its status, campus names and sessions; fastjson writes every field,
 * including those of the nested session entries, under snake_case keys, and Lombok supplies
 * builders for both the outer class and SessionInfo.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 时间表响应VO
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScheduleResponseVO {

    @JSONField(name = "schedule_id")
    private Integer scheduleId;

    @JSONField(name = "schedule_name")
    private String scheduleName;

    @JSONField(name = "status")
    private Boolean status;

    /**
     * A list even though the key is singular, so one schedule can carry several campus names.
     */
    @JSONField(name = "campus_name")
    private List<String> campusName;

    @JSONField(name = "sessions")
    private List<SessionInfo> sessions;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SessionInfo {
        @JSONField(name = "session_num")
        private Integer sessionNum;

        @JSONField(name = "start_time")
        private String startTime;

        @JSONField(name = "end_time")
        private String endTime;
    }

}
