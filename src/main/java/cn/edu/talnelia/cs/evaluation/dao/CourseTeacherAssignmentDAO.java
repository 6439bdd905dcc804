package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课程成员关系表（教师侧）DAO
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CourseTeacherAssignmentDAO {
    
    /**
     * 课程表ID
     */
    private Long courseId;

    /**
     * 教师用户表ID
     */
    private Long teacherUserId;

    /**
     * 课程内角色（主讲/助教）
     */
    private String roleInCourse;
}
