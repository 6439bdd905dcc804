package cn.edu.talnelia.cs.evaluation.dao;

import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 评价记录表(evaluation_record) Mapper接口
 *
 */
@Mapper
public interface EvaluationRecordMapper {

    /**
     * 根据评价人ID查询评价记录列表
     *
     * @param evaluatorId 评价人ID
     * @param semesterId  学期ID
     * @return 评价记录列表
     */
    @Deprecated
    List<EvaluationRecordDAO> selectByEvaluatorId(@Param("evaluatorId") Long evaluatorId,
                                                   @Param("semesterId") Long semesterId);

    /**
     * 根据课程ID和评价人ID查询评价记录
     *
     * @param courseId    课程ID
     * @param evaluatorId 评价人ID
     * @return 评价记录
     */
    @Deprecated
    EvaluationRecordDAO selectByCourseIdAndEvaluatorId(@Param("courseId") Long courseId,
                                                        @Param("evaluatorId") Long evaluatorId);

    /**
     * 根据课程ID、被评价教师ID和评价人ID查询评价记录
     *
     * @param courseId           课程ID
     * @param evaluatedTeacherId 被评价教师ID
     * @param evaluatorId        评价人ID
     * @return 评价记录
     */
    @Deprecated
    EvaluationRecordDAO selectByCourseIdAndTeacherIdAndEvaluatorId(@Param("courseId") Long courseId,
                                                                    @Param("teacherId") Long evaluatedTeacherId,
                                                                    @Param("evaluatorId") Long evaluatorId);

    /**
     * 根据记录ID查询评价记录
     *
     * @param id 记录ID
     * @return 评价记录
     */
    EvaluationRecordDAO selectById(@Param("id") Long id);

    /**
     * 查询用户可评价的课程列表（包含状态和截止时间）
     *
     * @param evaluatorId         评价人ID
     * @param semester            学期
     * @param evaluationStartTime 评价开始时间
     * @param evaluationEndTime   评价结束时间
     * @return 评价项列表
     */
    List<EvaluationItem> selectEvaluationList(@Param("evaluatorId") Long evaluatorId,
                                               @Param("semester") String semester,
                                               @Param("evaluationStartTime") String evaluationStartTime,
                                               @Param("evaluationEndTime") String evaluationEndTime);

    /**
     * 查询日程评价列表
     *
     * @param evaluatorId         评价人ID
     * @param semester            学期
     * @param evaluationStartTime 评价开始日期
     * @param evaluationEndTime   评价结束日期
     * @return 日程评价项列表
     */
    List<EvaluationItem> selectScheduledEvaluationList(@Param("evaluatorId") Long evaluatorId,
                                                        @Param("semester") String semester,
                                                        @Param("evaluationStartTime") String evaluationStartTime,
                                                        @Param("evaluationEndTime") String evaluationEndTime);

    /**
     * 新增评价记录
     *
     * @param record 评价记录
     * @return 影响行数
     */
    int insert(EvaluationRecordDAO record);

    /**
     * 根据记录ID更新评价记录
     *
     * @param record 评价记录
     * @return 影响行数
     */
    int updateById(EvaluationRecordDAO record);

    /**
     * 根据记录ID删除评价记录
     *
     * @param id 记录ID
     * @return 影响行数
     */
    int deleteById(@Param("id") Long id);

    /**
     * 根据课程ID和角色key查询评分统计
     *
     * @param courseId 课程ID
     * @param roleKey  角色key
     * @return 评分统计
     */
    EvaluationScoreStatsDAO selectScoreStatsByCourseIdAndRole(@Param("courseId") Long courseId,
                                                               @Param("roleKey") String roleKey);

    /**
     * 查询课程的所有角色评分统计
     *
     * @param courseId 课程ID
     * @return 评分统计列表
     */
    List<EvaluationScoreStatsDAO> selectAllScoreStatsByCourseId(@Param("courseId") Long courseId);

    /**
     * 根据课程ID和教师ID查询所有角色评分统计（适配主讲教师共享评教）
     * 说明：通过 evaluation_teacher 关联表查询，支持单课多个主讲教师
     *
     * @param courseId  课程ID
     * @param teacherId 教师ID（通过 evaluation_teacher 关联表匹配，仅当用户是该课程的主讲教师时才会返回数据）
     * @return 评分统计列表
     */
    List<EvaluationScoreStatsDAO> selectAllScoreStatsByCourseIdAndTeacherId(@Param("courseId") Long courseId,
                                                                             @Param("teacherId") Long teacherId);

    /**
     * 根据课程ID和角色key查询评价肯定句子列表
     * 注意：所有角色的评价意见都工作在 evaluation_comment 表中
     *
     * @param courseId 课程ID
     * @param roleKey  角色key
     * @return 评价肯定句子列表
     */
    List<EvaluationCommentDAO> selectCommentsByCourseIdAndRole(@Param("courseId") Long courseId,
                                                                @Param("roleKey") String roleKey,
                                                                @Param("offset") int offset,
                                                                @Param("pageSize") int pageSize);

    /**
     * 统计评价肯定句子总数
     *
     * @param courseId 课程ID
     * @param roleKey  角色key
     * @return 总数
     */
    int countCommentsByCourseIdAndRole(@Param("courseId") Long courseId,
                                        @Param("roleKey") String roleKey);

    /**
     * 根据课程ID、被评价教师ID和角色key查询评价肯定句子列表（适配主讲教师共享评教）
     * 说明：通过 evaluation_teacher 关联表查询，支持单课多个主讲教师
     * 支持所有角色的评价意见筛选（专家督导、院领导、教务员、公选主讲教师）
     * 注意：所有角色的评价意见都工作在 evaluation_comment 表中
     *
     * @param courseId           课程ID
     * @param evaluatedTeacherId 被评价教师ID（通过 evaluation_teacher 关联表匹配）
     * @param roleKey            角色key（专家督导：full_supervisor/part_supervisor，院领导：college_leader，教务员：college_secretary，公选主讲教师：teacher，普通教师：teacher）
     * @return 评价肯定句子列表
     */
    List<EvaluationCommentDAO> selectCommentsByCourseIdTeacherIdAndRole(@Param("courseId") Long courseId,
                                                                         @Param("teacherId") Long evaluatedTeacherId,
                                                                         @Param("roleKey") String roleKey,
                                                                         @Param("offset") int offset,
                                                                         @Param("pageSize") int pageSize);

    /**
     * 统计评价肯定句子总数（适配主讲教师共享评教）
     * 说明：通过 evaluation_teacher 关联表统计，支持单课多个主讲教师
     * 支持所有角色的评价意见统计（专家督导、院领导、教务员、公选主讲教师）
     * 注意：所有角色的评价意见都工作在 evaluation_comment 表中
     *
     * @param courseId           课程ID
     * @param evaluatedTeacherId 被评价教师ID（通过 evaluation_teacher 关联表匹配）
     * @param roleKey            角色key（专家督导：full_supervisor/part_supervisor，院领导：college_leader，教务员：college_secretary，公选主讲教师：teacher，普通教师：teacher）
     * @return 总数
     */
    int countCommentsByCourseIdTeacherIdAndRole(@Param("courseId") Long courseId,
                                                 @Param("teacherId") Long evaluatedTeacherId,
                                                 @Param("roleKey") String roleKey);

    /**
     * 根据评价人ID查询评价记录ID列表
     *
     * @param evaluatorId 评价人ID
     * @return 记录ID列表
     */
    List<Long> selectRecordIdsByEvaluatorId(@Param("evaluatorId") Long evaluatorId);

    /**
     * 根据评价人ID删除评价记录
     *
     * @param evaluatorId 评价人ID
     * @return 影响行数
     */
    int deleteByEvaluatorId(@Param("evaluatorId") Long evaluatorId);

    /**
     * 根据课程ID和附件类型查询附件列表
     *
     * @param courseId       课程ID
     * @param attachmentType 附件类型
     * @return 附件列表
     */
    List<EvaluationAttachmentDAO> selectAttachmentsByCourseIdAndType(@Param("courseId") Long courseId,
                                                                      @Param("attachmentType") String attachmentType);

    /**
     * 根据课程ID、被评价教师ID和附件类型查询附件列表（适配主讲教师共享评教）
     * 说明：通过 evaluation_teacher 关联表查询，支持单课多个主讲教师
     * 依赖 file_registry 表，返回包含真实文件信息的附件列表
     *
     * @param courseId           课程ID
     * @param evaluatedTeacherId 被评价教师ID（通过 evaluation_teacher 关联表匹配）
     * @param attachmentType     附件类型
     * @return 附件列表
     */
    List<EvaluationAttachmentDAO> selectAttachmentsByCourseIdTeacherIdAndType(@Param("courseId") Long courseId,
                                                                               @Param("teacherId") Long evaluatedTeacherId,
                                                                               @Param("attachmentType") String attachmentType);

    /**
     * 根据模板ID统计评价数量
     *
     * @param templateId 模板ID
     * @return 评价数量
     */
    int countByTemplateId(@Param("templateId") Long templateId);

    /**
     * 查询指定学院在指定学期的评价统计
     *
     * @param collegeId 学院ID
     * @param semester  学期
     * @param roleKey   角色key
     * @return 学院评价统计
     */
    CollegeEvaluationStatsDAO selectCollegeEvaluationStats(@Param("collegeId") Long collegeId,
                                                            @Param("semester") String semester,
                                                            @Param("roleKey") String roleKey);

    /**
     * 查询所有学院在指定学期的评价统计
     *
     * @param semester 学期
     * @param roleKey  角色key
     * @return 学院评价统计列表
     */
    List<CollegeEvaluationStatsDAO> selectAllCollegesEvaluationStats(@Param("semester") String semester,
                                                                      @Param("roleKey") String roleKey);

    /**
     * 查询指定学院在指定学期的评价统计（基于开课日期过滤）
     *
     * @param collegeId 学院ID
     * @param semester  学期
     * @param roleKey   角色key
     * @param endDate   开课日期（格式：yyyy-MM-dd，只统计课程日期早于等于此日期的评价）
     * @return 学院评价统计
     */
    CollegeEvaluationStatsDAO selectCollegeEvaluationStatsByDate(@Param("collegeId") Long collegeId,
                                                                  @Param("semester") String semester,
                                                                  @Param("roleKey") String roleKey,
                                                                  @Param("endDate") String endDate);

    /**
     * 查询所有学院在指定学期的评价统计（基于开课日期过滤）
     *
     * @param semester 学期
     * @param roleKey  角色key
     * @param endDate  开课日期（格式：yyyy-MM-dd，只统计课程日期早于等于此日期的评价）
     * @return 学院评价统计列表
     */
    List<CollegeEvaluationStatsDAO> selectAllCollegesEvaluationStatsByDate(@Param("semester") String semester,
                                                                            @Param("roleKey") String roleKey,
                                                                            @Param("endDate") String endDate);

    /**
     * 根据课程ID和被评价教师ID及角色查询评价记录（用于检查专家督导是否已提交评分）
     *
     * @param courseId 课程ID
     * @param teacherId 被评价教师ID
     * @param roleKey 角色key
     * @return 评价记录列表
     */
    List<EvaluationRecordDAO> selectByCourseIdAndTeacherIdAndRole(@Param("courseId") Long courseId,
                                                                   @Param("teacherId") Long teacherId,
                                                                   @Param("roleKey") String roleKey);

    /**
     * 根据记录ID列表查询评价记录
     *
     * @param recordIds 记录ID列表
     * @return 评价记录列表
     */
    List<EvaluationRecordDAO> selectByRecordIds(@Param("recordIds") List<Long> recordIds);
}
