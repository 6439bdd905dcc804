/*
 * MyBatis mapper for listing semester rows as AcademicSemestersDAO, fetching one by id, inserting,
 * and updating or deleting by id.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AcademicSemesterMapper {

    List<AcademicSemestersDAO> selectAll();

    AcademicSemestersDAO selectById(Long id);

    int insert(AcademicSemestersDAO semester);

    int updateById(AcademicSemestersDAO semester);

    int deleteById(Long id);
}
