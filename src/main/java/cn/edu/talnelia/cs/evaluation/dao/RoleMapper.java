/*
 * Declares MyBatis operations on RoleDAO records: single lookups by key, name or id, existence
 * checks, several list queries including by parent id and by a maximum level, insert, update,
 * delete and a count. It also has methods that write role-permission rows keyed by role id, with
 * the acting user passed as createBy.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RoleMapper {
    RoleDAO selectByRoleKey(@Param("roleKey") String roleKey);

    RoleDAO selectByRoleName(@Param("roleName") String roleName);

    RoleDAO selectById(@Param("id") Long id);

    List<RoleDAO> selectAllActive();

    List<RoleDAO> selectByIds(@Param("roleIds") List<Long> roleIds);

    boolean existsByRoleKey(@Param("roleKey") String roleKey);

    boolean existsById(@Param("id") Long id);

    int insert(RoleDAO role);

    int updateById(RoleDAO role);

    int deleteById(@Param("id") Long id);

    int count();

    // 角色预设功能相关方法
    List<RoleDAO> selectByParentId(@Param("parentId") Long parentId);

    List<RoleDAO> selectTemplateRoles();

    List<RoleDAO> selectAll();

    List<RoleDAO> selectTemplates();

    // 用于预设层级关系的查询
    List<RoleDAO> selectAllRoles();

    List<RoleDAO> selectRolesByLevel(@Param("maxLevel") Integer maxLevel);

    // 角色权限继承相关方法
    int copyPermissionsFromParent(@Param("parentRoleId") Long parentRoleId, @Param("childRoleId") Long childRoleId, @Param("createBy") Long createBy);

    /**
     * Returns the number of rows removed; zero is a valid result for a role without permissions,
     * not a failure.
     */
    int deleteRolePermissions(@Param("roleId") Long roleId);

    /**
     * Takes a permission key rather than a permission id, and returns the inserted row count.
     */
    int addRolePermission(@Param("roleId") Long roleId, @Param("permissionKey") String permissionKey, @Param("createBy") Long createBy);
}
