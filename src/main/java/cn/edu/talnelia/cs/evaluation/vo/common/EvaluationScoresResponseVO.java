package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评分表统计信息响应类
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationScoresResponseVO {

    /**
     * 学生评分平均
     */
    @JSONField(name = "students_average")
    private Float studentsAverage;

    /**
     * 学生评分条数
     */
    @JSONField(name = "student_records")
    private Integer studentRecords;

    /**
     * 老师评分平均
     */
    @JSONField(name = "teacher_average")
    private Float teacherAverage;

    /**
     * 老师评分条数
     */
    @JSONField(name = "teacher_records")
    private Integer teacherRecords;

    /**
     * 督导评分平均
     */
    @JSONField(name = "supervisor_average")
    private Float supervisorAverage;

    /**
     * 督导评分条数
     */
    @JSONField(name = "supervisor_records")
    private Integer supervisorRecords;

    /**
     * 领导评分平均
     */
    @JSONField(name = "leader_average")
    private Float leaderAverage;

    /**
     * 领导评分条数
     */
    @JSONField(name = "leader_records")
    private Integer leaderRecords;

    /**
     * 总评分平均
     */
    @JSONField(name = "total_average")
    private Float totalAverage;

    /**
     * 总评分条数
     */
    @JSONField(name = "total_records")
    private Integer totalRecords;
}
