/*
 * Request body for creating a schedule: a name and a list of sessions, each with a number and
 * start and end times as strings; unlike the response VOs, it sets no JSON key names and has no
 * builder.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建时间表请求VO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScheduleCreateRequestVO {

    private String scheduleName;

    private List<SessionInfo> sessions;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SessionInfo {
        private Integer sessionNum;
        private String startTime;
        private String endTime;
    }

}
