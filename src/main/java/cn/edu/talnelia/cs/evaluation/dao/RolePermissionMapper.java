/*
 * Declares MyBatis operations on the link between roles and permissions. It reads a role's
 * permission ids or full PermissionDAO rows, lists a user's permissions and checks whether a role
 * holds a key. It also adds or removes links singly, in a batch, or all at once for a role.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis builds the implementation of this interface and binds each method to the mapped
 * statement with the same name.
 */
@Mapper
public interface RolePermissionMapper {

    // 根据角色ID查询权限ID列表
    List<Long> selectPermissionIdsByRoleId(@Param("roleId") Long roleId);

    // 根据角色ID查询权限详情列表
    List<PermissionDAO> selectPermissionsByRoleId(@Param("roleId") Long roleId);

    // 根据用户ID查询权限列表（通过角色）
    List<PermissionDAO> selectPermissionsByUserId(@Param("userId") Long userId);

    // 判断角色是否有特定权限
    boolean hasPermission(@Param("roleId") Long roleId, @Param("permissionKey") String permissionKey);

    // 新增角色权限关联
    int insert(RolePermissionDAO rolePermission);

    // 批量新增角色权限关联
    int insertBatch(@Param("rolePermissions") List<RolePermissionDAO> rolePermissions);

    // 根据角色ID删除所有权限关联
    int deleteByRoleId(@Param("roleId") Long roleId);

    // 根据角色ID和权限ID删除关联
    int deleteByRoleIdAndPermissionId(@Param("roleId") Long roleId, @Param("permissionId") Long permissionId);

    // 根据角色ID和权限ID查询关联记录
    RolePermissionDAO selectByRoleIdAndPermissionId(@Param("roleId") Long roleId, @Param("permissionId") Long permissionId);
}
