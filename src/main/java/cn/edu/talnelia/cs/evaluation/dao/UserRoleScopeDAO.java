package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户角色管辖范围DAO类
 * 用于与数据库中的user_role_scope表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserRoleScopeDAO {

    /**
     * 主键ID
     * 对应数据库中的id字段
     */
    private Long id;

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
     * 角色标识（关联role表查询得到）
     * 对应查询结果中的role_key列，不是user_role_scope表的字段
     */
    private String roleKey;

    /**
     * 学院ID，null表示全校
     * 对应数据库中的college_id字段
     */
    private Long collegeId;

    /**
     * 系ID，null表示全学院
     * 对应数据库中的department_id字段
     */
    private Long departmentId;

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
