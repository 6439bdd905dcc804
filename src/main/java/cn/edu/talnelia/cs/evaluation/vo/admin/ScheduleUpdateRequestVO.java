/*
 * Carries a renamed schedule together with its sessions, each session giving its number and its
 * start and end as plain strings.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课表更新请求 VO
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScheduleUpdateRequestVO {

    private String scheduleName;

    /**
     * These nested fields have no JSONField names, so their JSON keys follow the Java field names.
     */
    private List<SessionInfo> sessions;

    /**
     * 课次信息（内部类）
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SessionInfo {
        /** 第几次课 */
        private Integer sessionNum;

        /** 开始日期 */
        private String startTime;

        /** 结束日期 */
        private String endTime;
    }
}
