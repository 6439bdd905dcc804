/*
 * Declares MyBatis statements over school-level evaluation records, returning
 * EvaluationRecordSchoolDAO rows, affected-row counts or per-college aggregates. MyBatis generates
 * the implementation and binds each @Param name to the matching placeholder. Lookups are keyed by
 * record, evaluator, course, course plus teacher, or teacher alone, and several variants narrow
 * the result to one role. Writes take a whole EvaluationRecordSchoolDAO, so statement properties
 * resolve against its field names.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EvaluationRecordSchoolMapper {

    /**
     * Yields null when nothing matches; because the return type is a single object, MyBatis throws
     * if the statement returns more than one row.
     */
    EvaluationRecordSchoolDAO selectByRecordId(@Param("recordId") Long recordId);

    List<EvaluationRecordSchoolDAO> selectByEvaluatorId(@Param("evaluatorId") Long evaluatorId);

    /**
     * Filters on the course and teacher pair together and returns a list, so any number of
     * matching records, including none, come back.
     */
    List<EvaluationRecordSchoolDAO> selectByCourseIdAndTeacherId(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId);

    /**
     * Same three keys as the count below, but fails on duplicate matches; prefer the count when
     * only existence matters.
     */
    EvaluationRecordSchoolDAO selectByCourseTeacherEvaluator(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId,
            @Param("evaluatorId") Long evaluatorId);
    /**
     * Returns zero rather than null when no record matches, so callers can test existence with a
     * plain comparison.
     */
    int countByCourseTeacherEvaluator(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId,
            @Param("evaluatorId") Long evaluatorId);
    /**
     * Returns the affected-row count, so 1 means the row was written.
     */
    int insert(EvaluationRecordSchoolDAO record);


    /**
     * Reads recordId and the other columns from the passed object by property name; the result is
     * the affected-row count.
     */
    int updateByRecordId(EvaluationRecordSchoolDAO record);


    int deleteByRecordId(@Param("recordId") Long recordId);

    List<EvaluationRecordSchoolDAO> selectByCourseId(@Param("courseId") Long courseId);

    /**
     * 根据课程ID查询评价记录，排除学生的评价记录
     *
     * @param courseId 课程ID
     * @return 评价记录列表（不包含学生评价）
     */
    List<EvaluationRecordSchoolDAO> selectByCourseIdExcludingStudent(@Param("courseId") Long courseId);

    int countByCourseTeacherTemplate(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId,
            @Param("templateId") Long templateId
    );
    /**
     * Adds a roleKeys list to the three keys of countByCourseTeacherTemplate, handed to the
     * statement as a collection under that name.
     */
    int countByCourseTeacherTemplateAndRoles(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId,
            @Param("templateId") Long templateId,
            @Param("roleKeys") List<String> roleKeys
    );

    /**
     * 根据课程ID和teacher+校级记录员角色查询评价记录
     * 用于校级记录员评分区域，只显示teacher、college_secretary和college_leader评价记录
     *
     * @param courseId 课程ID
     * @param currentUserId 当前用户ID
     * @return 评价记录
     */
    EvaluationRecordSchoolDAO selectByCourseIdAndTeacherRole(
            @Param("courseId") Long courseId,
            @Param("currentUserId") Long currentUserId
    );

    /**
     * 根据课程ID和full_supervisor（全校督导）角色查询评价记录
     * 用于全校督导评分区域，只显示full_supervisor角色的评价记录
     *
     * @param courseId 课程ID
     * @param currentUserId 当前用户ID
     * @return 评价记录
     */
    EvaluationRecordSchoolDAO selectByCourseIdAndFullSupervisorRole(
            @Param("courseId") Long courseId,
            @Param("currentUserId") Long currentUserId
    );

    /**
     * 根据课程ID和part_supervisor（校督导）角色查询评价记录
     * 用于校督导评分区域，只显示part_supervisor角色的评价记录
     *
     * @param courseId 课程ID
     * @param currentUserId 当前用户ID
     * @return 评价记录
     */
    EvaluationRecordSchoolDAO selectByCourseIdAndPartSupervisorRole(
            @Param("courseId") Long courseId,
            @Param("currentUserId") Long currentUserId
    );

    /**
     * 根据教师ID查询teacher角色的评价记录
     * 用于检查教师是否已进行自评
     *
     * @param teacherId 教师ID
     * @return 评价记录
     */
    EvaluationRecordSchoolDAO selectByTeacherIdAndTeacherRole(
            @Param("teacherId") Long teacherId
    );

    /**
     * 根据教师ID查询full_supervisor角色的评价记录
     * 用于检查教师是否已被全校督导评价
     *
     * @param teacherId 教师ID
     * @return 评价记录
     */
    EvaluationRecordSchoolDAO selectByTeacherIdAndFullSupervisorRole(
            @Param("teacherId") Long teacherId
    );

    /**
     * 根据教师ID查询part_supervisor角色的评价记录
     * 用于检查教师是否已被校督导评价
     *
     * @param teacherId 教师ID
     * @return 评价记录
     */
    EvaluationRecordSchoolDAO selectByTeacherIdAndPartSupervisorRole(
            @Param("teacherId") Long teacherId
    );

    /**
     * 按学院统计指定学期中不同评价人（去重）已完成的评教数量
     *
     * @param semesterId      学期ID
     * @param evaluatorRoleKeys 评价人角色key列表（如 teacher、part_supervisor、full_supervisor、college_secretary、college_leader）
     * @return 各学院在对应评价人角色评价下的已完成评教数量
     */
    List<Map<String, Object>> countFinishedParticipationByCollege(@Param("semesterId") Long semesterId,
                                                                   @Param("evaluatorRoleKeys") List<String> evaluatorRoleKeys,
                                                                   @Param("recordRoleKeys") List<String> recordRoleKeys,
                                                                   @Param("excludedEvaluatorRoleKeys") List<String> excludedEvaluatorRoleKeys);

    /**
     * 仅针对指定的 evaluatorIds 统计指定学期的已完成评教数量，或者不指定学期统计全部完成的数量
     *
     * @param evaluatorIds 被统计的用户列表
     * @param semesterId   学期ID (可选)
     * @return Map数组
     */
    List<Map<String, Object>> countFinishedByEvaluatorIdsAndSemesterWithRoleMatch(@Param("evaluatorIds") List<Long> evaluatorIds,
                                                                                   @Param("semesterId") Long semesterId);
}
