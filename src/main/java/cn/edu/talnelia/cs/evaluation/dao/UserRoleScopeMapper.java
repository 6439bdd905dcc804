/*
 * Declares MyBatis queries and writes over user role scope records, each tying a user and a role
 * to a college and department. Lookups narrow a user's scopes by role id, role key, college or
 * department, derive the college and department ids the user may access, and test for scope
 * without a college limit. Writes add, change or remove scopes singly, or all of one user's scopes
 * for a role. Two reverse lookups return user ids whose scopes fall in given colleges or
 * departments and match any listed role key, one of them also taking role keys to leave out.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface UserRoleScopeMapper {
    /**
     * 根据用户ID查询所有角色作用域
     */
    List<UserRoleScopeDAO> selectByUserId(@Param("userId") Long userId);

    /**
     * 根据用户ID和角色ID查询角色作用域
     */
    List<UserRoleScopeDAO> selectByUserIdAndRoleId(@Param("userId") Long userId, @Param("roleId") Long roleId);

    /**
     * 根据用户ID、角色ID、学院ID、部门ID查询特定作用域
     */
    UserRoleScopeDAO selectByUserIdAndRoleIdAndCollegeIdAndDepartmentId(
        @Param("userId") Long userId, 
        @Param("roleId") Long roleId,
        @Param("collegeId") Long collegeId, 
        @Param("departmentId") Long departmentId
    );

    /**
     * 根据用户ID获取用户可访问的学院ID列表
     */
    List<Long> selectAccessibleCollegeIds(@Param("userId") Long userId);

    /**
     * 根据用户ID获取用户可访问的部门ID列表
     */
    List<Long> selectAccessibleDepartmentIds(@Param("userId") Long userId);

    /**
     * 根据用户ID和学院ID查询作用域
     */
    List<UserRoleScopeDAO> selectByUserIdAndCollegeId(@Param("userId") Long userId, @Param("collegeId") Long collegeId);

    /**
     * 根据用户ID、角色ID和学院ID查询作用域
     */
    List<UserRoleScopeDAO> selectByUserIdAndCollegeIdAndRoleId(@Param("userId") Long userId, @Param("roleId") Long roleId, @Param("collegeId") Long collegeId);

    /**
     * 根据用户ID和部门ID查询作用域
     */
    List<UserRoleScopeDAO> selectByUserIdAndDepartmentId(@Param("userId") Long userId, @Param("departmentId") Long departmentId);

    /**
     * 根据用户ID和角色标识查询作用域
     */
    List<UserRoleScopeDAO> selectByUserIdAndRoleKey(@Param("userId") Long userId, @Param("roleKey") String roleKey);

    /**
     * 检查用户是否有全局权限（无学院限制）
     */
    Boolean hasGlobalPermission(@Param("userId") Long userId);

    /**
     * 检查用户在特定角色下是否有全局权限（无学院限制）
     */
    Boolean hasGlobalPermissionByRoleId(@Param("userId") Long userId, @Param("roleId") Long roleId);

    /**
     * 根据用户ID和角色ID获取该角色可访问的学院ID列表
     */
    List<Long> selectAccessibleCollegeIdsByRoleId(@Param("userId") Long userId, @Param("roleId") Long roleId);

    /**
     * 插入角色作用域
     */
    int insert(UserRoleScopeDAO scope);

    /**
     * 更新角色作用域
     */
    int update(UserRoleScopeDAO scope);

    /**
     * 删除角色作用域
     */
    int deleteById(@Param("id") Long id);

    /**
     * 根据用户ID和角色ID删除所有作用域
     */
    int deleteByUserIdAndRoleId(@Param("userId") Long userId, @Param("roleId") Long roleId);

    /**
     * 根据角色ID查询所有用户的作用域
     */
    List<UserRoleScopeDAO> selectByRoleId(@Param("roleId") Long roleId);

    /**
     * 按学院/部门+任意角色查用户
     */
    List<Long> selectUserIdsByRangeAndRoles(@Param("roleKeys") List<String> roleKeys,
                                             @Param("collegeIds") List<Long> collegeIds,
                                             @Param("departmentIds") List<Long> departmentIds);

    /**
     * 按学院/部门+任意角色查用户（排除指定角色）
     */
    List<Long> selectUserIdsByRangeAndRolesWithExcept(@Param("roleKeys") List<String> roleKeys,
                                                       @Param("exceptRoleKeys") List<String> exceptRoleKeys,
                                                       @Param("collegeIds") List<Long> collegeIds,
                                                       @Param("departmentIds") List<Long> departmentIds);
}
