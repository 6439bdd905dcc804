/*
 * Declares MyBatis access to lessons: single and list lookups by course, teacher, date and
 * session, a count, an insert, and a semester-scoped delete over a date range.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LessonMapper {
    LessonDAO selectById(@Param("id") Long id);

    List<LessonDAO> selectByCourseId(@Param("courseId") Long courseId);

    List<LessonDAO> selectByTeacherId(@Param("teacherId") Long teacherId);

    /**
     * Returns a single object, so MyBatis fails if the query yields more than one row for this
     * pair; the count method below reports how many exist.
     */
    LessonDAO selectByCourseIdAndTeacherId(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId);

    int countLessonsByCourseIdAndTeacherId(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId);

    /**
     * Returns the number of rows inserted.
     */
    int insert(LessonDAO lesson);

    /**
     * Matches one lesson by course, teacher, date and both session bounds, under the same
     * single-row rule.
     */
    LessonDAO selectByCourseIdAndTeacherIdAndDateAndSession(
            @Param("courseId") Long courseId, @Param("teacherId") Long teacherId,
            @Param("lessonDate") LocalDate lessonDate,
            @Param("startSession") Integer startSession, @Param("endSession") Integer endSession);

    List<LessonDAO> selectByCourseIdsAndDateRange(
            @Param("courseIds") List<Long> courseIds,
            @Param("startDate") LocalDate startDate,
            @Param("endDate") LocalDate endDate);

    /**
     * Bounds are LocalDate values, so this range works in whole days with no time of day.
     */
    List<LessonDAO> selectByDateRange(
            @Param("startDate") LocalDate startDate,
            @Param("endDate") LocalDate endDate);

    // 按学期删除日期范围内的课程
    int deleteBySemesterAndDateRange(
            @Param("semesterId") Long semesterId,
            @Param("startDate") LocalDate startDate,
            @Param("endDate") LocalDate endDate);
}
