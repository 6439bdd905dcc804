package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis supplies the implementation; int results are affected row counts.
 */
@Mapper
public interface AcademicSemesterMapper {

    List<AcademicSemesterDAO> selectAll();

    AcademicSemesterDAO selectById(Long id);

    int insert(AcademicSemesterDAO semester);

    int updateById(AcademicSemesterDAO semester);

    int deleteById(Long id);
}
