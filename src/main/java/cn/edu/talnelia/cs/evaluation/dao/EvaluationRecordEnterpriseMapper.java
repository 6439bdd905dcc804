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
    EnterpriseEvaluationRecordDAO selectByRecordId(@Param("recordId") Long recordId);

    // 按evaluatorId查询
    List<EnterpriseEvaluationRecordDAO> selectByEvaluatorId(@Param("evaluatorId") Long evaluatorId);

    // 按semesterId查询
    List<EnterpriseEvaluationRecordDAO> selectBySemesterId(@Param("semesterId") Long semesterId);

    // 按collegeId和semesterId查询
    List<EnterpriseEvaluationRecordDAO> selectByCollegeIdAndSemesterId(@Param("collegeId") Long collegeId, @Param("semesterId") Long semesterId);

    // 插入记录
    int insert(EnterpriseEvaluationRecordDAO record);

    // 更新记录
    int updateByRecordId(EnterpriseEvaluationRecordDAO record);

    // 删除记录
    int deleteByRecordId(@Param("recordId") Long recordId);

    // 按evaluationType和semesterId查询
    List<EnterpriseEvaluationRecordDAO> selectByEvaluationTypeAndSemesterId(@Param("evaluationType") String evaluationType, @Param("semesterId") Long semesterId);
}
