package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教附件DAO类
 * 用于与数据库中的evaluation_attachment表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationAttachmentDAO {

    /**
     * 附件ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 评教记录ID
     * 对应数据库中的record_id字段
     */
    private Long recordId;

    /**
     * 上传人用户ID
     * 对应数据库中的uploader_id字段
     */
    private Long uploaderId;

    /**
     * 附件类型：PAPER_EVALUATION/CLASSROOM_PHOTO
     * 对应数据库中的attachment_type字段
     */
    private String attachmentType;

    /**
     * 文件名
     * 对应数据库中的file_name字段
     */
    private String fileName;

    /**
     * 对象存储中的对象名称
     * 对应数据库中的object_name字段
     */
    private String objectName;

    /**
     * 上传时间
     * 对应数据库中的upload_time字段
     */
    private LocalDateTime uploadTime;

    /**
     * 文件路径（按课程查询附件时返回的真实文件路径）
     * 对应查询结果中的file_path列，不是evaluation_attachment表的字段
     */
    private String filePath;

    /**
     * 上传人姓名（关联user表查询得到）
     * 对应查询结果中的uploader_name列，不是evaluation_attachment表的字段
     */
    private String uploaderName;

    /**
     * 上传人角色键（关联评教记录查询得到）
     * 对应查询结果中的uploader_role_key列，不是evaluation_attachment表的字段
     */
    private String uploaderRoleKey;
}
