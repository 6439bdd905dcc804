package cn.edu.talnelia.cs.evaluation.vo.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教列表中的一项（由评教记录查询直接映射）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationItem {

    /**
     * 课程ID
     */
    @JSONField(name = "course_id")
    private Long courseId;

    /**
     * 课程名称
     */
    @JSONField(name = "course_name")
    private String courseName;

    /**
     * 教师工号
     */
    @JSONField(name = "teacher_code")
    private String teacherCode;

    /**
     * 教师姓名
     */
    @JSONField(name = "teacher_name")
    private String teacherName;

    /**
     * 评教状态
     */
    @JSONField(name = "status")
    private Integer status;

    /**
     * 评教模板ID
     */
    @JSONField(name = "template_id")
    private Long templateId;
}
