package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户刷新令牌DAO类
 * 用于与数据库中的user_refresh_token表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserRefreshTokenDAO {

    /**
     * 用户ID
     * 对应数据库中的user_id字段
     */
    private Long userId;

    /**
     * 刷新令牌
     * 对应数据库中的token字段
     */
    private String token;

    /**
     * 过期时间
     * 对应数据库中的expiry_date字段
     */
    private LocalDateTime expiryDate;
}
