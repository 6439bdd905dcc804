package cn.edu.talnelia.cs.evaluation.vo.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 院系汇总实体
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollegeSummaryVO {
    /**
     * 院系数量
     */
    @JSONField(name = "college_nums")
    private Integer collegeNums;


    /**
     * 学生评教填写数量
     */
    @JSONField(name = "student_records")
    private Integer studentRecords;

    /**
     *  学生评教平均数
     */
    @JSONField(name = "student_average")
    private BigDecimal studentAverage;

    /**
     *  学生评教平均数排名
     */
    @JSONField(name = "student_rank")
    private Integer studentRank;


    /**
     * 教师评教填写数量
     */
    @JSONField(name = "teacher_records")
    private Integer teacherRecords;

    /**
     *  教师评教平均数
     */
    @JSONField(name = "teacher_average")
    private BigDecimal teacherAverage;

    /**
     *  教师评教平均数排名
     */
    @JSONField(name = "teacher_rank")
    private Integer teacherRank;


    /**
     * 督导评教填写数量
     */
    @JSONField(name = "supervisor_records")
    private Integer supervisorRecords;

    /**
     *  督导评教平均数
     */
    @JSONField(name = "supervisor_average")
    private BigDecimal supervisorAverage;

    /**
     *  督导评教平均数排名
     */
    @JSONField(name = "supervisor_rank")
    private Integer supervisorRank;


    /**
     * 领导评教填写数量
     */
    @JSONField(name = "leader_records")
    private Integer leaderRecords;

    /**
     *  领导评教平均数
     */
    @JSONField(name = "leader_average")
    private BigDecimal leaderAverage;

    /**
     *  领导评教平均数排名
     */
    @JSONField(name = "leader_rank")
    private Integer leaderRank;


    /**
     * 课程评教填写数量
     */
    @JSONField(name = "course_records")
    private Integer courseRecords;

    /**
     *  课程评教平均数
     */
    @JSONField(name = "course_average")
    private BigDecimal courseAverage;

    /**
     *  课程评教平均数排名
     */
    @JSONField(name = "course_rank")
    private Integer courseRank;

    /**
     *  总评平均数
     */
    @JSONField(name = "total_average")
    private BigDecimal totalAverage;

    /**
     *  总评平均数排名
     */
    @JSONField(name = "total_rank")
    private Integer totalRank;

    /**
     * 总评等级
     */
    @JSONField(name = "evaluation_grade_name")
    private String evaluationGradeName;

    /**
     * 总评等级颜色
     */
    @JSONField(name = "evaluation_grade_color")
    private String evaluationGradeColor;


}
