/*
 * Holds course and overall averages and ranks plus a week number, which fastjson reads and writes
 * under the snake_case keys set in each JSONField annotation, such as week_num.
 */
package cn.edu.talnelia.cs.evaluation.vo.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Every field is a boxed type, so any field the builder or the no-argument constructor leaves
 * unset stays null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollegeScheduleVO {

    /**
     * 课程平均分
     */
    @JSONField(name = "course_average")
    private BigDecimal courseAverage;

    /**
     * 课程排名
     */
    @JSONField(name = "course_rank")
    private Integer courseRank;

    /**
     * 总平均分
     */
    @JSONField(name = "total_average")
    private BigDecimal totalAverage;

    /**
     * 总排名
     */
    @JSONField(name = "total_rank")
    private Integer totalRank;

    /**
     * 周数
     */
    @JSONField(name = "week_num")
    private Integer weekNum;
}
