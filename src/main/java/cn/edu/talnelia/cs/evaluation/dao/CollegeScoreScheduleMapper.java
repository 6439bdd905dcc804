/*
 * MyBatis mapper for weekly college score records, keyed by college, semester and week number,
 * with an upsert, single-week and whole-semester lookups, and a full listing.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CollegeScoreScheduleMapper {
    // 插入或更新
    int insertOrUpdate(CollegeScoreScheduleDAO schedule);

    // 查询单个周次
    CollegeScoreScheduleDAO selectByCollegeAndSemesterAndWeek(
            @Param("collegeId") Long collegeId,
            @Param("semesterId") Long semesterId,
            @Param("weekNum") Integer weekNum);

    // 查询整个学期所有周
    List<CollegeScoreScheduleDAO> selectByCollegeAndSemester(
            @Param("collegeId") Long collegeId,
            @Param("semesterId") Long semesterId);

    /**
     * Returns every record regardless of college or semester.
     */
    List<CollegeScoreScheduleDAO> selectAll();
}
