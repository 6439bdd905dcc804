/*
 * MyBatis mapper over semester rows: lookups by id and by name, writes, and three queries that
 * turn a date string into one semester id.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AcademicSemestersMapper {
    /**
     * Each date-based query binds its string as currentDate and returns a single Long id rather
     * than a full row.
     */
    Long selectCurrentSemesterId(@Param("currentDate") String currentDate);

    Long selectCurrentOrRecentSemesterId(@Param("currentDate") String currentDate);

    Long selectRecentSemesterId(@Param("currentDate") String currentDate);

    List<AcademicSemestersDAO> selectAll();

    AcademicSemestersDAO selectById(@Param("id") Long id);

    AcademicSemestersDAO selectBySemesterName(@Param("semesterName") String semesterName);

    int insert(AcademicSemestersDAO semester);

    int update(AcademicSemestersDAO semester);

    int delete(@Param("id") Long id);
}
