package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课程成员关系表（学生侧）- 课程与学生多对多关系
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CourseStudentEnrollmentDAO {
    
    /**
     * 课程ID
     */
    private Long courseId;

    /**
     * 学生用户ID
     */
    private Long studentUserId;

    /**
     * 学期ID
     */
    private Long semesterId;
}
