package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 用户刷新令牌Mapper
 */
@Mapper
public interface UserRefreshTokenMapper {
    
    /**
     * 根据令牌查询刷新令牌信息
     *
     * @param token 令牌
     * @return 刷新令牌信息
     */
    UserRefreshTokenDAO selectByToken(@Param("token") String token);
    
    /**
     * 根据用户ID查询所有刷新令牌
     *
     * @param userId 用户ID
     * @return 刷新令牌列表
     */
    List<UserRefreshTokenDAO> selectByUserId(@Param("userId") Long userId);
    
    /**
     * 查询用户的所有有效刷新令牌
     *
     * @param userId 用户ID
     * @return 有效的刷新令牌列表
     */
    List<UserRefreshTokenDAO> selectValidByUserId(@Param("userId") Long userId);
    
    /**
     * 检查令牌是否存在且有效
     *
     * @param token 令牌
     * @return 是否有效
     */
    boolean isTokenValid(@Param("token") String token);
    
    /**
     * 保存刷新令牌
     *
     * @param refreshToken 刷新令牌信息
     * @return 保存的行数
     */
    int insert(UserRefreshTokenDAO refreshToken);
    
    /**
     * 根据令牌删除刷新令牌
     *
     * @param token 令牌
     * @return 删除的行数
     */
    int deleteByToken(@Param("token") String token);
    
    /**
     * 删除用户的所有刷新令牌
     *
     * @param userId 用户ID
     * @return 删除的行数
     */
    int deleteByUserId(@Param("userId") Long userId);
    
    /**
     * 删除所有过期的刷新令牌
     *
     * @return 删除的行数
     */
    int deleteExpiredTokens();
    
    /**
     * 删除用户的过期刷新令牌
     *
     * @param userId 用户ID
     * @return 删除的行数
     */
    int deleteExpiredTokensByUserId(@Param("userId") Long userId);
    
    /**
     * 更新刷新令牌的过期时间
     *
     * @param token 令牌
     * @param expiryDate 新的过期时间
     * @return 更新的行数
     */
    int updateExpiryDate(@Param("token") String token, @Param("expiryDate") java.time.LocalDateTime expiryDate);
    
    /**
     * 根据用户ID统计刷新令牌数量
     *
     * @param userId 用户ID
     * @return 令牌数量
     */
    int countByUserId(@Param("userId") Long userId);
    
    /**
     * 统计用户的有效刷新令牌数量
     *
     * @param userId 用户ID
     * @return 有效令牌数量
     */
    int countValidByUserId(@Param("userId") Long userId);
    
    /**
     * 根据用户ID和令牌查询刷新令牌
     *
     * @param userId 用户ID
     * @param token 令牌
     * @return 刷新令牌信息
     */
    UserRefreshTokenDAO selectByUserIdAndToken(@Param("userId") Long userId, @Param("token") String token);
    
    /**
     * 批量删除指定的刷新令牌
     *
     * @param tokens 令牌列表
     * @return 删除的行数
     */
    int deleteByTokens(@Param("tokens") List<String> tokens);
    
    /**
     * 清理指定日期之前的刷新令牌
     *
     * @param beforeDate 日期时间
     * @return 删除的行数
     */
    int cleanupBeforeDate(@Param("beforeDate") java.time.LocalDateTime beforeDate);
}
