package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 时间场次表DAO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TimeScheduleDAO {

    /**
     * 场次ID
     */
    private Long id;

    /**
     * 场次名称
     */
    private String scheduleName;

    /**
     * 第几次评估
     */
    private Integer sessionNum;

    /**
     * 开始时间
     */
    private LocalDateTime startTime;

    /**
     * 结束时间
     */
    private LocalDateTime endTime;
}
