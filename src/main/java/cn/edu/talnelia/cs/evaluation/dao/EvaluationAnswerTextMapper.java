/*
 * Declares MyBatis operations on free-text evaluation answers: lookups by id or by evaluation
 * record, paged listings for one course, teacher and question, and inserts, updates and deletes.
 * The listings can be narrowed by a single parent role key or by a list of role keys. Each paged
 * select has a count method with the same filters, so a caller can fetch one page and the total
 * under identical criteria.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EvaluationAnswerTextMapper {

    /**
     * Returns a single answer, so MyBatis fails if more than one row matches the id.
     */
    EvaluationAnswerTextDAO selectById(@Param("id") Long id);

    /**
     * Lists every text answer belonging to one evaluation record.
     */
    List<EvaluationAnswerTextDAO> selectByRecordId(@Param("recordId") Long recordId);

    /**
     * Also returns a single object, so at most one text answer may exist for a given record and
     * question pair, or MyBatis raises a too-many-results error.
     */
    EvaluationAnswerTextDAO selectByRecordIdAndQuestionId(@Param("recordId") Long recordId,
            @Param("questionId") Long questionId);

    // 按课程/教师/问题分页查询文字答案
    List<EvaluationAnswerTextDAO> selectByCourseTeacherQuestion(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId, @Param("questionId") Long questionId, @Param("offset") Integer offset, @Param("limit") Integer limit);

    // 统计指定课程/教师/问题的文字答案总数
    int countByCourseTeacherQuestion(@Param("courseId") Long courseId, @Param("teacherId") Long teacherId, @Param("questionId") Long questionId);

    // 按父角色分页查询
    List<EvaluationAnswerTextDAO> selectByCourseTeacherQuestionAndRole(
        @Param("courseId") Long courseId,
        @Param("teacherId") Long teacherId,
        @Param("questionId") Long questionId,
        @Param("parentRoleKey") String parentRoleKey,
        @Param("offset") Integer offset,
        @Param("limit") Integer limit
    );

    // 按父角色统计数量
    int countByCourseTeacherQuestionAndRole(
        @Param("courseId") Long courseId,
        @Param("teacherId") Long teacherId,
        @Param("questionId") Long questionId,
        @Param("parentRoleKey") String parentRoleKey
    );

    int insert(EvaluationAnswerTextDAO answer);

    /**
     * The whole list is bound under the name "answers" for the statement to iterate; the returned
     * int is the number of affected rows.
     */
    int batchInsert(@Param("answers") List<EvaluationAnswerTextDAO> answers);

    // 按ID更新文字答案
    int updateById(EvaluationAnswerTextDAO answer);

    /**
     * Returns the affected row count, so 0 means no answer had that id.
     */
    int deleteById(@Param("id") Long id);

    /**
     * Removes all text answers of a record at once.
     */
    int deleteByRecordId(@Param("recordId") Long recordId);
    
    /**
     * 按角色分页查询文字答案
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param questionId 问题ID
     * @param roleKeys 角色列表
     * @param offset 偏移量
     * @param limit 限制数量
     * @return 文字答案列表
     */
    List<EvaluationAnswerTextDAO> selectByCourseTeacherQuestionAndRoles(
        @Param("courseId") Long courseId, 
        @Param("teacherId") Long teacherId, 
        @Param("questionId") Long questionId, 
        @Param("roleKeys") List<String> roleKeys, 
        @Param("offset") Integer offset, 
        @Param("limit") Integer limit);

    /**
     * 按角色统计文字答案总数
     * 
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param questionId 问题ID
     * @param roleKeys 角色列表
     * @return 文字答案总数
     */
    int countByCourseTeacherQuestionAndRoles(
        @Param("courseId") Long courseId, 
        @Param("teacherId") Long teacherId, 
        @Param("questionId") Long questionId, 
        @Param("roleKeys") List<String> roleKeys);
}
