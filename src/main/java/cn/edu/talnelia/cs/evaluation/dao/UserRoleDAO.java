package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户角色关联DAO类
 * 用于与数据库中的user_role表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserRoleDAO {

    /**
     * 用户ID
     * 对应数据库中的user_id字段
     */
    private Long userId;

    /**
     * 角色ID
     * 对应数据库中的role_id字段
     */
    private Long roleId;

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
