package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课程及其教师信息查询结果DAO
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CourseWithTeachersDAO {
    
    /**
     * 课程ID
     */
    private Long courseId;

    /**
     * 学院名称
     */
    private String collegeName;

    /**
     * 课程代码
     */
    private String courseCode;

    /**
     * 课程名称
     */
    private String courseName;

    /**
     * 上课地点
     */
    private String location;
    
    /**
     * 班级
     */
    private String className;
    
    /**
     * 校区名称
     */
    private String campusName;
    
    /**
     * 教师用户ID
     */
    private Long teacherId;

    /**
     * 教师工号
     */
    private String teacherCode;

    /**
     * 教师姓名
     */
    private String teacherName;

    /**
     * 课程内角色（主讲/助教）
     */
    private String teacherRoleInCourse;
}
