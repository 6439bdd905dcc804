package cn.edu.talnelia.cs.evaluation.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 企业画像Mapper
 */
@Mapper
public interface UserProfileEnterpriseMapper {
    
    /**
     * 按用户ID查询企业画像
     *
     * @param userId 用户ID
     * @return 企业画像
     */
    UserProfileEnterpriseDAO selectByUserId(@Param("userId") Long userId);
    
    /**
     * 插入企业画像
     *
     * @param profile 企业画像
     * @return 插入数量
     */
    int insert(UserProfileEnterpriseDAO profile);
    
    /**
     * 按用户ID更新企业画像
     *
     * @param profile 企业画像
     * @return 更新数量
     */
    int updateByUserId(UserProfileEnterpriseDAO profile);
    
    /**
     * 按用户ID删除企业画像
     *
     * @param userId 用户ID
     * @return 删除数量
     */
    int deleteByUserId(@Param("userId") Long userId);
}
