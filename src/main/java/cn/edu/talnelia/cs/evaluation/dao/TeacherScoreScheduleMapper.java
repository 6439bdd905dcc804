/*
 * Declares MyBatis operations on TeacherScoreScheduleDAO rows keyed by teacher, semester and week.
 * It has one combined insert-or-update, a single lookup by all three keys, and lists by semester
 * and week, optionally narrowed to a college, or by teacher across a whole semester.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 教师评分安排Mapper
 */
@Mapper
public interface TeacherScoreScheduleMapper {
    /**
     * Returns the row count reported for the write.
     */
    int insertOrUpdate(TeacherScoreScheduleDAO schedule);

    /**
     * Expects at most one row per teacher, semester and week; more than one makes MyBatis throw
     * TooManyResultsException.
     */
    TeacherScoreScheduleDAO selectByTeacherAndSemesterAndWeek(@Param("teacherId") Long teacherId,
                                                               @Param("semesterId") Long semesterId,
                                                               @Param("weekNum") Integer weekNum);

    List<TeacherScoreScheduleDAO> selectBySemesterAndWeek(@Param("semesterId") Long semesterId,
                                                          @Param("weekNum") Integer weekNum);

    /**
     * collegeId filters rows that TeacherScoreScheduleDAO itself has no field for.
     */
    List<TeacherScoreScheduleDAO> selectByCollegeSemesterAndWeek(@Param("collegeId") Long collegeId,
                                                                 @Param("semesterId") Long semesterId,
                                                                 @Param("weekNum") Integer weekNum);

    List<TeacherScoreScheduleDAO> selectByTeacherAndSemester(@Param("teacherId") Long teacherId,
                                                             @Param("semesterId") Long semesterId);
}
