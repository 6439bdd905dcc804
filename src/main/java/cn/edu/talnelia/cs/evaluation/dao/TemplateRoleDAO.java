package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模板分配DAO类（角色+课程类型对应的评教模板）
 * 用于与数据库中的template_role表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateRoleDAO {

    /**
     * 评教模板ID
     * 对应数据库中的template_id字段
     */
    private Long templateId;

    /**
     * 目标角色ID
     * 对应数据库中的target_role_id字段
     */
    private Long targetRoleId;

    /**
     * 课程类型ID
     * 对应数据库中的course_type_id字段
     */
    private Long courseTypeId;

    /**
     * 创建人ID
     * 对应数据库中的create_by字段
     */
    private Long createBy;

    /**
     * 创建时间
     * 对应数据库中的create_time字段
     */
    private LocalDateTime createTime;

    /**
     * 更新人ID
     * 对应数据库中的update_by字段
     */
    private Long updateBy;

    /**
     * 更新时间
     * 对应数据库中的update_time字段
     */
    private LocalDateTime updateTime;
}
