package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 课程成员关系表（学生侧）Mapper 接口
 */
@Mapper
public interface CourseStudentEnrollmentMapper {
    
    /**
     * 根据课程ID和学生用户ID查询
     * @param courseId 课程ID
     * @param studentUserId 学生用户ID
     * @return CourseStudentEnrollmentDAO
     */
    CourseStudentEnrollmentDAO selectByCourseIdAndStudentId(@Param("courseId") Long courseId, 
                                                            @Param("studentId") Long studentUserId);
    
    /**
     * 根据课程ID查询学生数量
     * @param courseId 课程ID
     * @return 学生数量
     */
    int countByCourseId(@Param("courseId") Long courseId);
    
    /**
     * 根据学生ID查询选课数量
     * @param studentUserId 学生用户ID
     * @return 选课数量
     */
    int countByStudentUserId(@Param("studentUserId") Long studentUserId);
    
    /**
     * 批量统计多个学生的选课数量
     * @param studentUserIds 学生用户ID列表
     * @return 学生用户ID和选课数量的映射列表
     */
    List<Map<String, Object>> countByStudentUserIds(@Param("studentUserIds") List<Long> studentUserIds);
    
    /**
     * 根据课程ID查询所有学生ID
     * @param courseId 课程ID
     * @return 学生ID列表
     */
    List<Long> selectStudentIdsByCourseId(@Param("courseId") Long courseId);
    
    /**
     * 根据学生ID查询所有课程ID
     * @param studentUserId 学生用户ID
     * @param semesterId 学期ID
     * @return 课程ID列表
     */
    List<Long> selectCourseIdsByStudentId(@Param("studentId") Long studentUserId, 
                                         @Param("semesterId") String semesterId);
    
    /**
     * 查询学生参评对象统计（按学院）
     * @param semesterId 学期ID
     * @param roleKeys 用户角色列表
     * @return 参评对象统计列表
     */
    List<Map<String, Object>> countStudentParticipationTargetByCollege(@Param("semesterId") Long semesterId,
                                                                        @Param("roleKeys") List<String> roleKeys);
    
    /**
     * 删除指定学期的所有选课数据
     */
    int deleteBySemesterId(@Param("semesterId") Long semesterId);
    
    /**
     * 插入选课关系
     */
    int insert(CourseStudentEnrollmentDAO dao);
}
