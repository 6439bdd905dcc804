/*
 * Declares MyBatis operations on evaluation attachments stored per record and attachment type,
 * plus image queries that return uploader name, role key and object name per image for a course,
 * optionally narrowed by teacher and user.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EvaluationAttachmentMapper {

    /**
     * Returns the number of inserted rows.
     */
    int insert(EvaluationAttachmentDAO attachment);

    List<EvaluationAttachmentDAO> selectByRecordId(@Param("recordId") Long recordId);

    /**
     * Single-object return, so one record may hold at most one attachment of each type.
     */
    EvaluationAttachmentDAO selectByRecordIdAndType(@Param("recordId") Long recordId, @Param("attachmentType") String attachmentType);

    int deleteByRecordId(@Param("recordId") Long recordId);

    /**
     * Deletes only the given type, leaving the record's other attachments.
     */
    int deleteByRecordIdAndType(@Param("recordId") Long recordId, @Param("attachmentType") String attachmentType);

    int deleteById(@Param("id") Long id);

    /**
     * 根据课程ID和图片类型查询图片列表
     * @param courseId 课程ID
     * @param imageType 图片类型
     * @return 图片列表
     */
    List<EvaluationImageDAO> selectImagesByCourseIdAndType(@Param("courseId") Long courseId, @Param("imageType") String imageType);
    
    /**
     * 根据课程ID、教师ID、图片类型和用户ID查询图片列表
     *
     * @param courseId  课程ID
     * @param teacherId 教师ID
     * @param imageType 图片类型
     * @param userId    用户ID
     * @return 图片列表
     */
    List<EvaluationImageDAO> selectImagesByCourseIdAndTeacherIdAndType(
            @Param("courseId") Long courseId,
            @Param("teacherId") Long teacherId,
            @Param("imageType") String imageType,
            @Param("userId") Long userId);
}
