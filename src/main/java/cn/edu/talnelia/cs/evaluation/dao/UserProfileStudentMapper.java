package cn.edu.talnelia.cs.evaluation.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 学生画像Mapper
 */
@Mapper
public interface UserProfileStudentMapper {
    
    /**
     * 按用户ID查询学生画像
     *
     * @param userId 用户ID
     * @return 学生画像
     */
    UserProfileStudentDAO selectByUserId(@Param("userId") Long userId);
    
    /**
     * 插入学生画像
     *
     * @param profile 学生画像
     * @return 插入数量
     */
    int insert(UserProfileStudentDAO profile);
    
    /**
     * 按用户ID更新学生画像
     *
     * @param profile 学生画像
     * @return 更新数量
     */
    int updateByUserId(UserProfileStudentDAO profile);
    
    /**
     * 按用户ID删除学生画像
     *
     * @param userId 用户ID
     * @return 删除数量
     */
    int deleteByUserId(@Param("userId") Long userId);
}
