/*
 * Declares MyBatis operations on evaluation summaries keyed by course and teacher: upsert, fetch
 * and delete one row, list by course or semester, and per-college statistics and record counts for
 * a semester.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CourseEvaluationSummaryMapper {
    int insertOrUpdate(CourseEvaluationSummaryDAO summary);
    CourseEvaluationSummaryDAO selectByCourseIdAndTeacherId(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId);
    List<CourseEvaluationSummaryDAO> selectByCourseId(@Param("courseId") Long courseId);
    int deleteByCourseIdAndTeacherId(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId);
    
    CollegeEvaluationStatsDAO selectCollegeSummaryStats(@Param("collegeId") Long collegeId, @Param("semester") String semester);
    
    List<CollegeEvaluationStatsDAO> selectAllCollegesSummaryStats(@Param("semester") String semester);

    List<CourseEvaluationSummaryDAO> selectBySemester(@Param("semester") String semester);
    
    /**
     * Returns a boxed Integer, which MyBatis leaves null if the statement yields no row, so
     * unboxing it directly can throw.
     */
    Integer countRoleRecords(@Param("collegeId") Long collegeId, @Param("semester") String semester, @Param("roleKey") String roleKey);

    Integer countTotalCourseRecords(@Param("collegeId") Long collegeId, @Param("semester") String semester);
}
