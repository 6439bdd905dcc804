/*
 * Declares the MyBatis operations on PermissionDAO records: single lookups by id or key, lists
 * filtered by role, by user, by a user and role key together, or by a list of keys, yes/no checks
 * for whether a user holds a key, optionally within a role, and insert, update and delete. MyBatis
 * supplies the implementation at runtime, and each @Param name must match the placeholder used in
 * the mapped statement.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PermissionMapper {

    /**
     * 根据ID查询权限
     */
    PermissionDAO selectById(@Param("id") Long id);

    /**
     * 根据权限键查询权限
     */
    PermissionDAO selectByPermissionKey(@Param("permissionKey") String permissionKey);

    /**
     * 查询所有权限
     */
    List<PermissionDAO> selectAll();

    /**
     * 根据角色ID查询权限列表
     */
    List<PermissionDAO> selectByRoleId(@Param("roleId") Long roleId);

    /**
     * 根据用户ID查询权限列表
     */
    List<PermissionDAO> selectByUserId(@Param("userId") Long userId);

    /**
     * 根据权限键列表查询权限
     */
    List<PermissionDAO> selectByPermissionKeys(@Param("permissionKeys") List<String> permissionKeys);

    /**
     * 判断用户是否拥有特定权限
     */
    boolean hasPermission(@Param("userId") Long userId, @Param("permissionKey") String permissionKey);

    /**
     * 判断用户在指定角色下是否拥有特定权限
     */
    boolean hasPermissionByRole(@Param("userId") Long userId, @Param("roleKey") String roleKey, @Param("permissionKey") String permissionKey);

    /**
     * 根据用户ID及角色键查询权限列表
     */
    List<PermissionDAO> selectByUserIdAndRoleKey(@Param("userId") Long userId, @Param("roleKey") String roleKey);

    // CUD操作
    int insert(PermissionDAO permission);

    int updateById(PermissionDAO permission);

    /**
     * Returns the number of rows removed, so 0 means no record had this id.
     */
    int deleteById(@Param("id") Long id);
}
