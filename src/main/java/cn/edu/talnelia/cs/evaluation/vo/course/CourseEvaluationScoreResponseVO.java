/*
 * Holds a course's evaluation scores for fastjson output, each field written under the snake_case
 * key in its JSONField annotation. The Float averages and Integer counts come in pairs for the
 * student, teacher, supervisor, leader and total groups, plus a grade name and color. Lombok
 * supplies accessors, constructors and a builder.
 */
package cn.edu.talnelia.cs.evaluation.vo.course;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CourseEvaluationScoreResponseVO {

    @JSONField(name = "students_average")
    private Float studentsAverage;

    @JSONField(name = "student_records")
    private Integer studentRecords;

    @JSONField(name = "teacher_average")
    private Float teacherAverage;

    @JSONField(name = "teacher_records")
    private Integer teacherRecords;

    @JSONField(name = "supervisor_average")
    private Float supervisorAverage;

    @JSONField(name = "supervisor_records")
    private Integer supervisorRecords;

    @JSONField(name = "leader_average")
    private Float leaderAverage;

    @JSONField(name = "leader_records")
    private Integer leaderRecords;

    /**
     * The total is its own field; nothing in this class derives it from the group averages, so
     * whoever builds the object must set it.
     */
    @JSONField(name = "total_average")
    private Float totalAverage;

    @JSONField(name = "total_records")
    private Integer totalRecords;

    @JSONField(name = "evaluation_grade_name")
    private String evaluationGradeName;

    @JSONField(name = "evaluation_grade_color")
    private String evaluationGradeColor;


}
