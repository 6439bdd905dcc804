/*
 * MyBatis mapper for college records: lookups by id, number or name, a full listing, and writes.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CollegeMapper {

    CollegeDAO selectById(@Param("id") Long id);

    CollegeDAO selectByCollegeNum(@Param("collegeNum") String collegeNum);

    List<CollegeDAO> selectAll();

    /**
     * Returns the affected row count, as do the update and delete methods.
     */
    int insert(CollegeDAO college);

    int updateById(CollegeDAO college);

    int deleteById(@Param("id") Long id);

    CollegeDAO selectByCollegeName(@Param("collegeName") String collegeName);
}
