package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 企业评教记录数据访问层
 */
@Mapper
public interface EvaluationRecordEnterpriseMapper {

    // 按recordId查询
    EvaluationRecordEnterpriseDAO selectByRecordId(@Param("recordId") Long recordId);

    // 按evaluatorId查询
    List<EvaluationRecordEnterpriseDAO> selectByEvaluatorId(@Param("evaluatorId") Long evaluatorId);

    // 按semesterId查询
    List<EvaluationRecordEnterpriseDAO> selectBySemesterId(@Param("semesterId") Long semesterId);

    // 按collegeId和semesterId查询
    List<EvaluationRecordEnterpriseDAO> selectByCollegeIdAndSemesterId(@Param("collegeId") Long collegeId, @Param("semesterId") Long semesterId);

    // 插入记录
    int insert(EvaluationRecordEnterpriseDAO record);

    // 更新记录
    int updateByRecordId(EvaluationRecordEnterpriseDAO record);

    // 删除记录
    int deleteByRecordId(@Param("recordId") Long recordId);

    // 按evaluationType和semesterId查询
    List<EvaluationRecordEnterpriseDAO> selectByEvaluationTypeAndSemesterId(@Param("evaluationType") String evaluationType, @Param("semesterId") Long semesterId);
}
