package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 角色权限关联DAO类
 * 用于与数据库中的role_permission表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RolePermissionDAO {

    /**
     * 角色ID
     * 对应数据库中的role_id字段
     */
    private Long roleId;

    /**
     * 权限ID
     * 对应数据库中的permission_id字段
     */
    private Long permissionId;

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
