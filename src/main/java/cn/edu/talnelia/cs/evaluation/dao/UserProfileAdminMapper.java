package cn.edu.talnelia.cs.evaluation.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 管理员画像Mapper
 */
@Mapper
public interface UserProfileAdminMapper {
    
    /**
     * 按用户ID查询管理员画像
     *
     * @param userId 用户ID
     * @return 管理员画像
     */
    UserProfileAdminDAO selectByUserId(@Param("userId") Long userId);
    
    /**
     * 插入管理员画像
     *
     * @param profile 管理员画像
     * @return 插入数量
     */
    int insert(UserProfileAdminDAO profile);
    
    /**
     * 按用户ID更新管理员画像
     *
     * @param profile 管理员画像
     * @return 更新数量
     */
    int updateByUserId(UserProfileAdminDAO profile);
    
    /**
     * 按用户ID删除管理员画像
     *
     * @param userId 用户ID
     * @return 删除数量
     */
    int deleteByUserId(@Param("userId") Long userId);
}
