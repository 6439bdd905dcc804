package cn.edu.talnelia.cs.evaluation.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 教职工画像Mapper
 */
@Mapper
public interface UserProfileStaffMapper {
    
    /**
     * 按用户ID查询教职工画像
     *
     * @param userId 用户ID
     * @return 教职工画像
     */
    UserProfileStaffDAO selectByUserId(@Param("userId") Long userId);
    
    /**
     * 插入教职工画像
     *
     * @param profile 教职工画像
     * @return 插入数量
     */
    int insert(UserProfileStaffDAO profile);
    
    /**
     * 按用户ID更新教职工画像
     *
     * @param profile 教职工画像
     * @return 更新数量
     */
    int updateByUserId(UserProfileStaffDAO profile);
    
    /**
     * 按用户ID删除教职工画像
     *
     * @param userId 用户ID
     * @return 删除数量
     */
    int deleteByUserId(@Param("userId") Long userId);
}
