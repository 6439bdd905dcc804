package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 课程成员关系表（教师侧）Mapper 接口
 */
@Mapper
public interface CourseTeacherAssignmentMapper {
    
    /**
     * 根据课程ID和教师ID查询
     */
    CourseTeacherAssignmentDAO selectByCourseIdAndTeacherId(@Param("courseId") Long courseId, 
                                                             @Param("teacherId") Long teacherId);
    
    /**
     * 根据课程ID查询第一个教师信息
     */
    CourseTeacherAssignmentDAO selectFirstByCourseId(@Param("courseId") Long courseId);
    
    /**
     * 根据课程ID查询所有教师
     */
    List<CourseTeacherAssignmentDAO> selectByCourseId(@Param("courseId") Long courseId);
    
    /**
     * 根据多个课程ID批量查询教师
     */
    List<CourseTeacherAssignmentDAO> selectByCourseIds(@Param("courseIds") List<Long> courseIds);
    
    /**
     * 根据教师ID查询所有课程
     */
    List<CourseTeacherAssignmentDAO> selectByTeacherId(@Param("teacherId") Long teacherId);
    
    /**
     * 根据教师ID和学期查询课程
     */
    List<CourseTeacherAssignmentDAO> selectByTeacherIdAndSemester(@Param("teacherId") Long teacherId, 
                                                                    @Param("semester") String semester);
    
    /**
     * 插入
     */
    int insert(CourseTeacherAssignmentDAO assignment);
    
    /**
     * 更新
     */
    int update(CourseTeacherAssignmentDAO assignment);
}
