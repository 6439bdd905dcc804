/*
 * Declares MyBatis access to enterprise evaluation records: lookups by id, evaluator, user with
 * college and department, semester or evaluation type, plus score summaries and per-metric scores
 * for a college and semester. Each @Param name binds its argument to the placeholder of the same
 * name in the mapped statement.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EnterpriseEvaluationRecordMapper {
    /**
     * Methods that return one record yield null when no row matches and fail when more than one
     * does. Write methods return affected row counts, so 0 means no row changed.
     */
    EnterpriseEvaluationRecordDAO selectById(@Param("id") Long id);
    List<EnterpriseEvaluationRecordDAO> selectByEvaluatorUserId(@Param("evaluatorUserId") Long evaluatorUserId);
    int insert(EnterpriseEvaluationRecordDAO record);
    int updateById(EnterpriseEvaluationRecordDAO record);
    int deleteById(@Param("id") Long id);

    /**
     * 根据用户ID、学院ID和专业ID查询单条记录
     */
    EnterpriseEvaluationRecordDAO selectByUserIdAndCollegeAndDepartment(
            @Param("userId") Long userId,
            @Param("collegeId") Long collegeId,
            @Param("departmentId") Long departmentId
    );

    /**
     * 根据用户ID和学期查询评价记录
     */
    List<EnterpriseEvaluationRecordDAO> selectByUserId(
            @Param("userId") Long userId,
            @Param("semester") String semester
    );

    /**
     * 根据用户ID统计评价记录数量
     */
    int countByUserId(@Param("userId") Long userId);

    List<EnterpriseEvaluationSummaryDAO> selectScoreSummary(@Param("collegeId") Long collegeId, @Param("semesterName") String semesterName);

    List<MetricScoreDAO> selectMetricScores(
            @Param("collegeId") Long collegeId,
            @Param("semesterName") String semesterName,
            @Param("templateId") Long templateId);

    /**
     * endDate arrives as a plain String, so callers choose its format and the statement receives
     * it without conversion.
     */
    List<EnterpriseEvaluationSummaryDAO> selectScoreSummaryByDate(
            @Param("collegeId") Long collegeId,
            @Param("semesterName") String semesterName,
            @Param("endDate") String endDate);

    /**
     * 根据评价类型和学期查询记录
     * @param type 评价类型
     * @param semesterId 学期ID
     */
    List<EnterpriseEvaluationRecordDAO> selectByEvaluationTypeAndSemesterId(
            @Param("evaluationType") String type,
            @Param("semesterId") Long semesterId
    );
}
