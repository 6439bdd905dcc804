package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 用户Mapper
 */
@Mapper
public interface UserMapper {

    
    /**
     * 根据用户名查询用户信息
     *
     * @param username 用户名
     * @return 用户实体
     */
    UserDAO selectByUsername(@Param("username") String username);
    
    /**
     * 查询所有用户名列表
     *
     * @return 用户名列表
     */
    List<String> selectAllUsernames();
    
    /**
     * 批量根据用户名查询用户信息
     *
     * @param usernames 用户名列表
     * @return 用户列表
     */
    List<UserDAO> selectByUsernames(@Param("usernames") List<String> usernames);

    
    /**
     * 根据微信openid查询用户信息
     *
     * @param wxOpenid 微信openid
     * @return 用户实体
     */
    UserDAO selectByWxOpenid(@Param("wxOpenid") String wxOpenid);

    /**
     * 根据用户ID查询用户信息
     *
     * @param id 用户ID
     * @return 用户实体
     */
    UserDAO selectById(@Param("id") Long id);

    /**
     * 更新用户微信openid
     *
     * @param userId 用户ID
     * @param wxOpenid 微信openid
     * @return 更新影响行数
     */
    int updateWxOpenid(@Param("userId") Long userId, @Param("wxOpenid") String wxOpenid);
    
    /**
     * 插入用户信息
     *
     * @param user 用户实体
     * @return 插入影响行数
     */
    int insert(UserDAO user);
    
    /**
     * 创建用户信息
     *
     * @param user 用户实体
     * @return 创建影响行数
     */
    int insertUser(UserDAO user);
    
    /**
     * 创建临时用户
     *
     * @param user 用户实体
     * @return 创建影响行数
     */
    int insertTempUser(UserDAO user);
    
    /**
     * 根据用户ID更新用户信息
     *
     * @param user 用户实体
     * @return 更新影响行数
     */
    int updateById(UserDAO user);
    
    /**
     * 根据用户ID删除用户
     *
     * @param id 用户ID
     * @return 删除行数
     */
    int deleteById(@Param("id") Long id);
    
    /**
     * 检查用户名是否存在
     *
     * @param username 用户名
     * @return 是否存在
     */
    boolean existsByUsername(@Param("username") String username);
    
    /**
     * 检查微信openid是否存在
     *
     * @param wxOpenid 微信openid
     * @return 是否存在
     */
    boolean existsByWxOpenid(@Param("wxOpenid") String wxOpenid);
    
    /**
     * 分页查询用户列表（包含角色信息）
     *
     * @param username 用户名
     * @param fullName 姓名
     * @param status 用户状态（可选）
     * @param roleKey 单个角色key
     * @param roleKeys 多个角色key列表
     * @param collegeId 学院ID
     * @param departmentId 部门ID
     * @param sortBy 排序字段
     * @param sortOrder 排序方向
     * @param excludeUserId 需要排除的用户ID
     * @param offset 偏移量
     * @param pageSize 每页数量
     * @return 用户列表（包含角色信息）
     */
    List<UserDAO> selectUserListWithRoles(@Param("username") String username,
                                                 @Param("fullName") String fullName,
                                                 @Param("status") Boolean status,
                                                 @Param("roleKey") String roleKey,
                                                 @Param("roleKeys") List<String> roleKeys,
                                                 @Param("collegeId") Integer collegeId,
                                                 @Param("departmentId") Integer departmentId,
                                                 @Param("sortBy") String sortBy,
                                                 @Param("sortOrder") String sortOrder,
                                                 @Param("excludeUserId") Long excludeUserId,
                                                 @Param("offset") Integer offset,
                                                 @Param("pageSize") Integer pageSize);

    /**
     * 分页查询用户列表（按权限域过滤）
     *
     * @param username 用户名
     * @param fullName 姓名
     * @param status 用户状态（可选）
     * @param roleKey 单个角色key
     * @param roleKeys 多个角色key列表
     * @param collegeId 学院ID
     * @param departmentId 部门ID
     * @param sortBy 排序字段
     * @param sortOrder 排序方向
     * @param excludeUserId 需要排除的用户ID
     * @param accessibleCollegeIds 可访问的学院ID列表
     * @param accessibleDepartmentIds 可访问的部门ID列表
     * @param offset 偏移量
     * @param pageSize 每页数量
     * @return 用户列表（包含角色信息）
     */
    List<UserDAO> selectUserListWithRolesByScope(@Param("username") String username,
                                                 @Param("fullName") String fullName,
                                                 @Param("status") Boolean status,
                                                 @Param("roleKey") String roleKey,
                                                 @Param("roleKeys") List<String> roleKeys,
                                                 @Param("collegeId") Integer collegeId,
                                                 @Param("departmentId") Integer departmentId,
                                                 @Param("sortBy") String sortBy,
                                                 @Param("sortOrder") String sortOrder,
                                                 @Param("excludeUserId") Long excludeUserId,
                                                 @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
                                                 @Param("accessibleDepartmentIds") List<Long> accessibleDepartmentIds,
                                                 @Param("offset") Integer offset,
                                                 @Param("pageSize") Integer pageSize);
    
    /**
     * 统计符合条件的用户总数
     *
     * @param username 用户名
     * @param fullName 姓名
     * @param status 用户状态（可选）
     * @param roleKey 单个角色key
     * @param roleKeys 多个角色key列表
     * @param collegeId 学院ID
     * @param departmentId 部门ID
     * @param excludeUserId 需要排除的用户ID
     * @return 用户总数
     */
    int countUserListWithRoles(@Param("username") String username,
                               @Param("fullName") String fullName,
                               @Param("status") Boolean status,
                               @Param("roleKey") String roleKey,
                               @Param("roleKeys") List<String> roleKeys,
                               @Param("collegeId") Integer collegeId,
                               @Param("departmentId") Integer departmentId,
                               @Param("excludeUserId") Long excludeUserId);

    /**
     * 统计符合条件的用户总数（按权限域过滤）
     *
     * @param username 用户名
     * @param fullName 姓名
     * @param status 用户状态（可选）
     * @param roleKey 单个角色key
     * @param roleKeys 多个角色key列表
     * @param collegeId 学院ID
     * @param departmentId 部门ID
     * @param excludeUserId 需要排除的用户ID
     * @param accessibleCollegeIds 可访问的学院ID列表
     * @param accessibleDepartmentIds 可访问的部门ID列表
     * @return 用户总数
     */
    int countUserListWithRolesByScope(@Param("username") String username,
                                      @Param("fullName") String fullName,
                                      @Param("status") Boolean status,
                                      @Param("roleKey") String roleKey,
                                      @Param("roleKeys") List<String> roleKeys,
                                      @Param("collegeId") Integer collegeId,
                                      @Param("departmentId") Integer departmentId,
                                      @Param("excludeUserId") Long excludeUserId,
                                      @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
                                      @Param("accessibleDepartmentIds") List<Long> accessibleDepartmentIds);

    /**
     * 根据学院ID统计用户数量
     *
     * @param collegeId 学院ID
     * @return 用户数量
     */
    int countByCollegeId(@Param("collegeId") Long collegeId);

    /**
     * 根据部门ID统计用户数量
     *
     * @param departmentId 部门ID
     * @return 用户数量
     */
    int countByDepartmentId(@Param("departmentId") Long departmentId);
}
