package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EvaluationAnswerChoiceMapper {

    /**
     * Null when no row matches.
     */
    EvaluationAnswerChoiceDAO selectById(@Param("id") Long id);

    /**
     * Returns an empty list, not null, when the record has no choices.
     */
    List<EvaluationAnswerChoiceDAO> selectByRecordId(@Param("recordId") Long recordId);

    // 按课程/教师/问题统计选择题选项
    List<Map<String, Object>> countChoicesByCourseTeacherQuestion(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId, @Param("questionId") Long questionId);
    
    int insert(EvaluationAnswerChoiceDAO answerChoice);

    /**
     * The list is bound as answers, the name the mapped statement iterates over.
     */
    int batchInsert(@Param("answers") List<EvaluationAnswerChoiceDAO> answers);

    int deleteById(@Param("id") Long id);

    int deleteByRecordId(@Param("recordId") Long recordId);

    /**
     * 按指定角色统计选择题选项
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param questionId 问题ID
     * @param roleKeys 角色列表
     * @return 统计结果
     */
    List<Map<String, Object>> countChoicesByCourseTeacherQuestionAndRoles(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId,
            @Param("questionId") Long questionId,
            @Param("roleKeys") List<String> roleKeys);

    /**
     * 统计指定问题下的投票人数（不考虑角色）
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param questionId 问题ID
     * @return 投票人数
     */
    int countVotersByCourseTeacherQuestion(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId,
            @Param("questionId") Long questionId);

    /**
     * 统计指定角色下的投票人数
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param questionId 问题ID
     * @param roleKeys 角色列表
     * @return 投票人数
     */
    int countVotersByCourseTeacherQuestionAndRoles(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId,
            @Param("questionId") Long questionId,
            @Param("roleKeys") List<String> roleKeys);

    /**
     * 根据答题记录ID列表和问题ID获取选项信息
     * 
     * @param recordIds 答题记录ID列表
     * @param questionId 问题ID
     * @return 选项信息列表
     */
    List<EvaluationAnswerChoiceDAO> selectByRecordIdsAndQuestionId(
            @Param("recordIds") List<Long> recordIds,
            @Param("questionId") Long questionId);
}
