package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户DAO类
 * 用于与数据库中的user表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDAO {

    /**
     * 用户ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 用户名（学号/工号）
     * 对应数据库中的username字段
     */
    private String username;

    /**
     * 密码（Argon2加密）
     * 对应数据库中的password字段
     */
    private String password;

    /**
     * 姓名
     * 对应数据库中的full_name字段
     */
    private String fullName;

    /**
     * 邮箱
     * 对应数据库中的email字段
     */
    private String email;

    /**
     * 手机号
     * 对应数据库中的phone字段
     */
    private String phone;

    /**
     * 微信openid
     * 对应数据库中的wx_openid字段
     */
    private String wxOpenid;

    /**
     * 所属学院ID
     * 对应数据库中的college_id字段
     */
    private Long collegeId;

    /**
     * 所属系ID
     * 对应数据库中的department_id字段
     */
    private Long departmentId;

    /**
     * 账号状态：1启用，0禁用
     * 对应数据库中的status字段
     */
    private Integer status;

    /**
     * 是否临时开放评教
     * 对应数据库中的is_temp_open字段
     */
    private Boolean isTempOpen;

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
