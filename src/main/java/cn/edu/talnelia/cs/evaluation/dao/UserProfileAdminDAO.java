package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 管理员画像DAO类
 * 用于与数据库中的user_profile_admin表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserProfileAdminDAO {

    /**
     * 用户ID
     * 对应数据库中的user_id字段
     */
    private Long userId;

    /**
     * 性别
     * 对应数据库中的gender字段
     */
    private String gender;
}
