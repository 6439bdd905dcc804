package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 角色DAO类
 * 用于与数据库中的role表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoleDAO {

    /**
     * 角色ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 角色标识
     * 对应数据库中的role_key字段
     */
    private String roleKey;

    /**
     * 角色名称
     * 对应数据库中的role_name字段
     */
    private String roleName;

    /**
     * 角色描述
     * 对应数据库中的description字段
     */
    private String description;

    /**
     * 父角色（模板角色）ID，模板角色为null
     * 对应数据库中的parent_id字段
     */
    private Long parentId;

    /**
     * 角色等级
     * 对应数据库中的level字段
     */
    private Integer level;

    /**
     * 评教任务量
     * 对应数据库中的evaluation_tasks字段
     */
    private Integer evaluationTasks;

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
