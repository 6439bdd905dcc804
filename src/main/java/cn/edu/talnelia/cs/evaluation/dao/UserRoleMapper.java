package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 用户角色关联Mapper
 */
@Mapper
public interface UserRoleMapper {
    
    /**
     * 按用户ID查询角色ID列表
     *
     * @param userId 用户ID
     * @return 角色ID列表
     */
    List<Long> selectRoleIdsByUserId(@Param("userId") Long userId);
    
    /**
     * 按用户ID查询角色标识列表
     *
     * @param userId 用户ID
     * @return 角色标识列表
     */
    List<String> selectRolesByUserId(@Param("userId") Long userId);
    
    /**
     * 按用户ID查询角色详情列表
     *
     * @param userId 用户ID
     * @return 角色列表
     */
    List<RoleDAO> selectRoleDetailsByUserId(@Param("userId") Long userId);
    
    /**
     * 批量按用户ID查询角色关联
     *
     * @param userIds 用户ID列表
     * @return 角色信息列表
     */
    List<Map<String, Object>> selectRoleDetailsByUserIds(@Param("userIds") List<Long> userIds);
    
    /**
     * 检查用户是否拥有指定角色
     *
     * @param userId 用户ID
     * @param roleKey 角色标识
     * @return 是否存在
     */
    boolean hasRole(@Param("userId") Long userId, @Param("roleKey") String roleKey);

    /**
     * 按用户查询默认角色
     *
     * @param userId 用户ID
     * @return 默认角色标识
     */
    String selectDefaultRoleByUserId(@Param("userId") Long userId);
    
    /**
     * 插入用户角色关联
     *
     * @param userRole 用户角色关联
     * @return 插入影响行数
     */
    int insert(UserRoleDAO userRole);
    
    /**
     * 直接插入用户角色关联
     *
     * @param userId 用户ID
     * @param roleKey 角色标识
     * @return 插入影响行数
     */
    int insertUserRole(@Param("userId") Long userId, @Param("roleKey") String roleKey);

    /**
     * 批量插入用户角色关联
     *
     * @param userRoles 用户角色关联列表
     * @return 插入影响行数
     */
    int insertBatch(@Param("userRoles") List<UserRoleDAO> userRoles);
    
    /**
     * 按用户ID删除用户角色关联
     *
     * @param userId 用户ID
     * @return 删除影响行数
     */
    int deleteByUserId(@Param("userId") Long userId);
    
    /**
     * 按用户ID和角色ID删除用户角色关联
     *
     * @param userId 用户ID
     * @param roleId 角色ID
     * @return 删除影响行数
     */
    int deleteByUserIdAndRoleId(@Param("userId") Long userId, @Param("roleId") Long roleId);
    
    /**
     * 按用户ID和角色ID查询用户角色关联
     *
     * @param userId 用户ID
     * @param roleId 角色ID
     * @return 用户角色关联
     */
    UserRoleDAO selectByUserIdAndRoleId(@Param("userId") Long userId, @Param("roleId") Long roleId);
    
    /**
     * 按用户ID统计关联数量
     *
     * @param userId 用户ID
     * @return 关联数量
     */
    int countByUserId(@Param("userId") Long userId);
    
    /**
     * 按用户ID查询用户角色关联列表
     *
     * @param userId 用户ID
     * @return 用户角色关联列表
     */
    List<UserRoleDAO> selectByUserId(@Param("userId") Long userId);
    
    /**
     * 按ID查询角色
     *
     * @param roleId 角色ID
     * @return 角色信息
     */
    RoleDAO selectRoleById(@Param("roleId") Long roleId);
    
    /**
     * 插入或更新用户角色关联
     *
     * @param userRole 用户角色关联
     * @return 影响行数
     */
    int insertOrUpdate(UserRoleDAO userRole);
    
    /**
     * 按角色ID查询用户列表
     *
     * @param roleId 角色ID
     * @return 用户角色关联列表
     */
    List<UserRoleDAO> selectByRoleId(@Param("roleId") Long roleId);
    
    /**
     * 检查角色是否有用户
     *
     * @param roleId 角色ID
     * @return 是否有用户
     */
    boolean hasUsersWithRole(@Param("roleId") Long roleId);
    
    /**
     * 按用户ID统计角色数量
     *
     * @param userId 用户ID
     * @return 角色数量
     */
    int countUserRoles(@Param("userId") Long userId);
    
    /**
     * 按用户ID删除指定角色
     *
     * @param userId 用户ID
     * @param roleKey 角色Key
     * @return 删除影响行数
     */
    int deleteUserRole(@Param("userId") Long userId, @Param("roleKey") String roleKey);

    /**
     * 按学院汇总用户分配任务上限
     * 
     * @param includeRoleKeys 需包含的角色标识列表
     * @param excludeRoleKeys 需排除的角色标识列表
     * @return 学院任务汇总列表
     */
    List<java.util.Map<String, Object>> sumMaxEvaluationTasksByCollege(
            @Param("includeRoleKeys") List<String> includeRoleKeys,
            @Param("excludeRoleKeys") List<String> excludeRoleKeys);
}
