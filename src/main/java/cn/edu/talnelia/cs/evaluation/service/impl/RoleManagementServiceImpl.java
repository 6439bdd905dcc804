/*
 * Manages roles and their links to permissions and users: it lists roles as trees, creates child
 * roles under template roles, deletes child roles, replaces a role's permission set, removes a
 * role from a user, and reads and edits per-role evaluation task counts. Template roles are those
 * with a null parentId, and helper walks follow parentId upward to reach them. Every mutating
 * method reads the caller's id from JwtUtil and computes the caller's level as the highest level
 * among their roles. It then refuses the change unless that level is strictly above the level of
 * the role being acted on. Tree-building helpers group roles by parentId in a map and then render
 * from the roots down.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.PermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dto.role.CreateRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.role.ModifyRolePermissionsRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.RoleManagementService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.AvailableRoleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.RoleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.RoleTaskResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.TemplateRoleResponseVO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色管理服务实现类
 * 提供角色管理功能的实现
 */
@Service
public class RoleManagementServiceImpl implements RoleManagementService {

    private static final Logger logger = LoggerFactory.getLogger(RoleManagementServiceImpl.class);

    /**
     * Serves role reads and writes, and also the role-permission link operations: copying links
     * from a parent, deleting all links of a role, and adding one link.
     */
    @Autowired
    private RoleMapper roleMapper;

    /**
     * Holds user-role bindings; it also supplies the caller's roles from which getCurrentUserLevel
     * derives the permission level.
     */
    @Autowired
    private UserRoleMapper userRoleMapper;

    /**
     * Used only to check that each requested permission key exists before modifyRolePermissions
     * rewrites links.
     */
    @Autowired
    private PermissionMapper permissionMapper;

    /**
     * With a non-blank parent key the list is that role followed by all its descendants, fetched
     * with one query per visited role; otherwise every role is loaded. Either list is then shaped
     * by buildRoleTree.
     */
    @Override
    public ApiResponseVO<List<RoleResponseVO>> getAllRoles(String parentRoleKey) {
        
        List<RoleDAO> roles;
        // A key that is only whitespace counts as absent, so it returns all roles instead of
        // failing the lookup.
        if (parentRoleKey != null && !parentRoleKey.trim().isEmpty()) {
            // 如果指定了父角色，获取该角色及其所有子角色
            RoleDAO parentRole = roleMapper.selectByRoleKey(parentRoleKey.trim());
            if (parentRole == null) {
                throw new IllegalRequestParameterException("指定的父角色不存在");
            }
            // The parent comes first in the list, and buildRoleTree turns it into a root because
            // its own parent is not in the list.
            roles = getRoleAndChildren(parentRole);
        } else {
            // 获取所有角色
            roles = roleMapper.selectAllRoles();
        }

        // 构建树形结构
        List<RoleResponseVO> treeRoles = buildRoleTree(roles);
        
        return ApiResponseVO.success(treeRoles);
    }

    @Override
    public ApiResponseVO<List<TemplateRoleResponseVO>> getTemplateRoles() {
        
        List<RoleDAO> templateRoles = roleMapper.selectTemplateRoles();
        
        // Order follows what selectTemplateRoles returns; no tree is built here, because template
        // roles have no parent.
        List<TemplateRoleResponseVO> responseList = templateRoles.stream()
                .map(this::convertToTemplateResponseVO)
                .collect(Collectors.toList());
        
        return ApiResponseVO.success(responseList);
    }

    private TemplateRoleResponseVO convertToTemplateResponseVO(RoleDAO role) {
        return TemplateRoleResponseVO.builder()
                .id(role.getId())
                .roleKey(role.getRoleKey())
                .roleName(role.getRoleName())
                .evaluationTasks(role.getEvaluationTasks())
                .description(role.getDescription())
                .level(role.getLevel())
                .build();
    }

    @Override
    public ApiResponseVO<List<AvailableRoleResponseVO>> getAvailableRoles() {
        // 获取当前用户权限等级
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // The caller's level is the maximum over all their roles, so a user holding roles of level
        // 1 and 4 sees the roles selectable at level 4.
        Integer currentUserLevel = getCurrentUserLevel(currentUserId);
        // Null means the user has no roles or the role query failed; getCurrentUserLevel swallows
        // the exception and returns null.
        if (currentUserLevel == null) {
            throw new BusinessException("无法获取用户权限等级");
        }

        // 按当前用户权限等级查询可用角色，构建树形结构返回
        List<RoleDAO> availableRoles = roleMapper.selectRolesByLevel(currentUserLevel);
        
        // 构建树形结构
        List<AvailableRoleResponseVO> treeStructure = buildAvailableRoleTree(availableRoles);
        
        // Only roles with a null parent become roots in buildAvailableRoleTree, so a returned
        // child whose template is not in the list does not appear in the tree.
        return ApiResponseVO.success(treeStructure);
    }

    /**
     * A new role is always attached directly to a template. Its level, its evaluation task count
     * and its permission links are taken from the given parent role, which may itself be a child.
     * Example: parent key T1, a child of TEACHER, gives a role with parentId equal to TEACHER's
     * id, T1's level and task count, and a copy of T1's permission links.
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> createRole(CreateRoleRequest request) {
        // 1. 输入参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }
        if (request.getRoleKey() == null || request.getRoleKey().trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }
        if (request.getRoleName() == null || request.getRoleName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色名称不能为空");
        }
        // Unlike description, the parent key is mandatory, because the new role's level, task
        // count and permissions all come from it.
        if (request.getParentRoleKey() == null || request.getParentRoleKey().trim().isEmpty()) {
            throw new IllegalRequestParameterException("父角色不能为空");
        }

        // 2. 获取当前用户信息
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 3. 传入的创建角色的父角色是否存在
        RoleDAO parentRole = roleMapper.selectByRoleKey(request.getParentRoleKey().trim());
        if (parentRole == null) {
            throw new IllegalRequestParameterException("父角色不存在");
        }

        // 4. 检查parent_id是否为null，如果不为null则向上查询parent_id为null的模板角色
        RoleDAO templateRole = parentRole;
        // If the given parent is a child, walk up to its root; the new role's parentId must name a
        // template role, so the tree stays two levels deep.
        if (parentRole.getParentId() != null) {
            templateRole = findTemplateRole(parentRole);
            if (templateRole == null) {
                throw new BusinessException("无法找到模板角色");
            }
            logger.info("传入子角色 {}，使用模板角色 {} 作为父角色", 
                    parentRole.getRoleKey(), templateRole.getRoleKey());
        }

        // 5. 获取当前用户的权限等级
        Integer currentUserLevel = getCurrentUserLevel(currentUserId);
        // This compares the level of the requested parent, not the template. The caller must be
        // strictly higher: a caller at level 3 may create under a level-2 parent (giving a level-2
        // role) but not under a level-3 one.
        if (currentUserLevel == null || parentRole.getLevel() >= currentUserLevel) {
            throw new BusinessException("权限等级不足，无法创建该角色");
        }

        // 6. 查询要创建的角色是否已存在
        RoleDAO existingRole = roleMapper.selectByRoleKey(request.getRoleKey().trim());
        // Keys are compared after trimming, so " R1 " collides with an existing "R1".
        if (existingRole != null) {
            throw new BusinessException("角色标识符已存在");
        }

        // 7. 创建新角色
        RoleDAO newRole = RoleDAO.builder()
                .roleKey(request.getRoleKey().trim())
                .roleName(request.getRoleName().trim())
                .description(request.getDescription())
                .parentId(templateRole.getId())
                .level(parentRole.getLevel())
                .evaluationTasks(parentRole.getEvaluationTasks()) // 继承父角色的评教任务量
                .createBy(currentUserId)
                .updateBy(currentUserId)
                .createTime(LocalDateTime.now())
                .updateTime(LocalDateTime.now())
                .build();

        // The builder set no id, so the copy step relies on insert writing the generated id back
        // into newRole. The copy must follow the insert, and it copies from parentRole, not
        // templateRole.
        roleMapper.insert(newRole);

        // 8. 通过父角色和新角色id绑定所有父角色关联的权限给该角色
        roleMapper.copyPermissionsFromParent(parentRole.getId(), newRole.getId(), currentUserId);

        // The log shows the key as sent, not trimmed.
        logger.info("角色创建成功: {}, 创建者: {}", request.getRoleKey(), currentUserId);
        return ApiResponseVO.success();
    }

    /**
     * Only child roles can be deleted, and only by a caller of strictly higher level, and only
     * while no user holds the role. Permission links are removed before the role row, inside one
     * transaction.
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> deleteRole(String roleKey) {
        // 1. 验证角色标识符
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }

        // 2. 获取当前用户信息
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 3. 通过roleKey获取目标角色
        RoleDAO targetRole = roleMapper.selectByRoleKey(roleKey.trim());
        if (targetRole == null) {
            throw new BusinessException("角色不存在");
        }

        // 4. 检查目标角色的parent_id是否为null
        if (targetRole.getParentId() == null) {
            // Template roles (null parent) can never be removed through this method, whatever the
            // caller's level.
            throw new IllegalRequestParameterException("只能删除子角色");
        }

        // 5. 获取当前用户权限等级
        Integer currentUserLevel = getCurrentUserLevel(currentUserId);

        // 6. 判断当前角色等级是否不高于目标角色等级
        if (currentUserLevel == null || currentUserLevel <= targetRole.getLevel()) {
            // A null level is treated as insufficient, so a caller with no roles cannot delete
            // anything.
            throw new BusinessException("权限等级不足，无法删除该角色");
        }

        // 7. 判断当前角色下是否存在用户
        boolean hasUsers = userRoleMapper.hasUsersWithRole(targetRole.getId());
        // Once the role is confirmed unused, its permission links are deleted first, so no link
        // row is left pointing at a deleted role id.
        if (hasUsers) {
            throw new BusinessException("该角色正在被用户使用，无法删除");
        }

        // 8. 删除角色权限关联
        roleMapper.deleteRolePermissions(targetRole.getId());

        // 9. 删除角色
        roleMapper.deleteById(targetRole.getId());

        logger.info("角色删除成功: {}, 删除者: {}", roleKey, currentUserId);
        return ApiResponseVO.success();
    }

    /**
     * Replaces the role's whole permission set with the given keys. A null list is rejected, while
     * an empty list clears all links. Unlike deleteRole, template roles are not excluded here;
     * only the level check guards them.
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> modifyRolePermissions(String roleKey, ModifyRolePermissionsRequest request) {
        // 1. 验证角色标识符
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }

        // 2. 验证请求参数
        if (request == null) {
            throw new IllegalRequestParameterException("请求体不能为空");
        }
        
        // 详细日志：记录接收到的请求对象
        logger.info("接收到的请求对象: {}", request);
        
        // Null and empty are kept distinct on purpose: empty is the explicit way to remove every
        // permission.
        if (request.getPermissionKeys() == null) {
            throw new IllegalRequestParameterException("权限列表不能为null，请传入空数组[]来清空权限，或传入权限列表");
        }

        logger.info("开始修改角色权限: roleKey={}, permissions={}", roleKey, request.getPermissionKeys());

        // 3. 获取当前用户信息
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }

        // 4. 通过roleKey获取目标角色
        RoleDAO targetRole = roleMapper.selectByRoleKey(roleKey.trim());
        if (targetRole == null) {
            throw new BusinessException("角色不存在");
        }
        
        logger.info("目标角色ID: {}", targetRole.getId());

        // 5. 获取当前用户权限等级
        Integer currentUserLevel = getCurrentUserLevel(currentUserId);

        // 6. 判断当前角色等级是否不高于目标角色等级
        if (currentUserLevel == null || currentUserLevel <= targetRole.getLevel()) {
            // Strictly higher level is required, so a level-5 caller cannot edit another level-5
            // role.
            throw new BusinessException("权限等级不足，无法修改该角色权限");
        }

        // 7. 验证权限是否存在
        if (!request.getPermissionKeys().isEmpty()) {
            List<String> invalidPermissions = new ArrayList<>();
            for (String permissionKey : request.getPermissionKeys()) {
                PermissionDAO permission = permissionMapper.selectByPermissionKey(permissionKey);
                if (permission == null) {
                    invalidPermissions.add(permissionKey);
                    logger.warn("权限不存在: {}", permissionKey);
                }
            }
            if (!invalidPermissions.isEmpty()) {
                throw new IllegalRequestParameterException("以下权限不存在: " + String.join(", ", invalidPermissions));
            }
        }

        // 8. 删除该角色原有的所有权限
        int deletedCount = roleMapper.deleteRolePermissions(targetRole.getId());
        // Old links are removed whether or not new ones follow; for an empty list this deletion
        // and the update stamp are the whole effect.
        logger.info("删除原有权限数量: {}", deletedCount);

        // 9. 将参数中的权限key逐个与该角色的id绑定
        if (!request.getPermissionKeys().isEmpty()) {
            int totalAdded = 0;
            for (String permissionKey : request.getPermissionKeys()) {
                // Each call's affected-row count is summed, and that total must equal the list
                // size.
                int added = roleMapper.addRolePermission(targetRole.getId(), permissionKey, currentUserId);
                totalAdded += added;
                logger.info("添加权限: {}, 影响行数: {}", permissionKey, added);
            }
            logger.info("成功添加权限数量: {}/{}", totalAdded, request.getPermissionKeys().size());
            
            // Example: three keys adding 1, 1 and 0 rows give a total of 2 against an expected 3,
            // so this throws. Duplicate keys in the request each count toward the expected size.
            if (totalAdded != request.getPermissionKeys().size()) {
                logger.error("部分权限添加失败，预期: {}, 实际: {}", request.getPermissionKeys().size(), totalAdded);
                throw new BusinessException("部分权限添加失败");
            }
        } else {
            logger.info("权限列表为空，将清空角色的所有权限");
        }

        // 10. 修改角色的修改者和修改时间
        targetRole.setUpdateBy(currentUserId);
        targetRole.setUpdateTime(LocalDateTime.now());
        // The role row is restamped even when only links changed, so updateBy and updateTime
        // record the permission edit.
        roleMapper.updateById(targetRole);

        logger.info("角色权限修改成功: {}, 修改者: {}, 新权限数量: {}", roleKey, currentUserId, request.getPermissionKeys().size());
        return ApiResponseVO.success();
    }

    /**
     * Removes one role from one user. The caller must outrank that role, the user must hold it,
     * and it must not be the user's last role.
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> deallocateUserRole(Long userId, String roleKey) {

        
        if (userId == null) {
            throw new IllegalRequestParameterException("用户ID不能为空");
        }
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }
        
        // 2. 获取当前用户信息
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }
        
        // 3. 通过roleKey获取目标角色
        RoleDAO targetRole = roleMapper.selectByRoleKey(roleKey.trim());
        if (targetRole == null) {
            throw new BusinessException("角色不存在");
        }
        
        // 4. 获取当前用户权限等级
        Integer currentUserLevel = getCurrentUserLevel(currentUserId);
        
        // 5. 判断当前角色等级是否不高于目标角色等级
        if (currentUserLevel == null || currentUserLevel <= targetRole.getLevel()) {
            // The check compares against the removed role's level only; the target user's other
            // roles play no part.
            throw new BusinessException("权限等级不足，无法删除该用户角色");
        }
        
        // 6. 判断该用户下是否存在该角色
        boolean hasRole = userRoleMapper.hasRole(userId, roleKey.trim());
        // Lookup uses the trimmed key, which matches how the role itself was found.
        if (!hasRole) {
            throw new IllegalRequestParameterException("用户不拥有该角色");
        }
        
        // 7. 判断该角色是否不为用户所有的最后一个角色
        int roleCount = userRoleMapper.countUserRoles(userId);
        // Example: a user with two roles may lose one and keep the other; a user with a single
        // role is refused, so nobody is left with no role.
        if (roleCount <= 1) {
            throw new IllegalRequestParameterException("用户必须至少保留一个角色");
        }
        
        // 8. 删除该用户角色关联
        userRoleMapper.deleteUserRole(userId, roleKey.trim());
        
        logger.info("用户角色删除成功: 用户ID={}, 角色={}, 操作者={}", userId, roleKey, currentUserId);
        return ApiResponseVO.success();
    }

    /**
     * 获取当前用户的权限等级
     */
    private Integer getCurrentUserLevel(Long userId) {
        // Returns the highest level among the user's roles, counting a null level as 0. Example:
        // levels 2, null and 5 give 5. It returns null for no roles or for any exception, and
        // every caller treats null as too low. Because the list is non-empty at that point,
        // orElse(0) is not reached.
        try {
            List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(userId);
            if (userRoles.isEmpty()) {
                return null;
            }
            
            // 返回用户角色中的最高权限等级
            return userRoles.stream()
                    .mapToInt(role -> role.getLevel() != null ? role.getLevel() : 0)
                    .max()
                    .orElse(0);
        } catch (Exception e) {
            logger.error("获取用户权限等级失败", e);
            return null;
        }
    }

    /**
     * 查找模板角色（parent_id为null的角色）
     */
    private RoleDAO findTemplateRole(RoleDAO role) {
        // Recurses up the parentId chain with one selectById per step and returns the first role
        // whose parent is null. It yields null when a lookup returns null or throws, and
        // createRole turns that into an error.
        if (role == null) {
            return null;
        }
        
        // 如果当前角色的parent_id为null，说明它就是模板角色
        if (role.getParentId() == null) {
            return role;
        }
        
        // 否则向上查找父角色
        try {
            RoleDAO parentRole = roleMapper.selectById(role.getParentId());
            return findTemplateRole(parentRole);
        } catch (Exception e) {
            logger.error("查找模板角色失败", e);
            return null;
        }
    }

    /**
     * 构建角色树形结构
     */
    private List<RoleResponseVO> buildRoleTree(List<RoleDAO> roles) {
        
        // 构建父角色到子角色列表的映射
        Map<Long, List<RoleDAO>> childrenMap = new HashMap<>();
        // A role becomes a root when it has no parent or its parent is not in the list, for
        // example when the parent key given to getAllRoles names a child role.
        for (RoleDAO role : roles) {
            // Groups child roles by parent id, keeping input order, so each parent's children
            // appear in the order the list was loaded.
            if (role.getParentId() != null) {
                childrenMap.computeIfAbsent(role.getParentId(), k -> new ArrayList<>()).add(role);
            }
        }
        
        // 找到根角色（parent_id为null或父角色不在列表中的角色）
        Set<Long> roleIds = roles.stream().map(RoleDAO::getId).collect(Collectors.toSet());
        // The id set gives a constant-time check for whether a role's parent is present.
        List<RoleDAO> rootRoles = roles.stream()
                .filter(role -> role.getParentId() == null || !roleIds.contains(role.getParentId()))
                .collect(Collectors.toList());
        
        List<RoleResponseVO> result = new ArrayList<>();
        // Each root is rendered with its direct children only, giving at most two levels per tree.
        for (RoleDAO rootRole : rootRoles) {
            RoleResponseVO rootVO = buildRoleTreeRecursive(rootRole, childrenMap);
            result.add(rootVO);
        }
        
        return result;
    }

    /**
     * 构建角色及其直接子角色的树节点
     */
    private RoleResponseVO buildRoleTreeRecursive(RoleDAO role, Map<Long, List<RoleDAO>> childrenMap) {

        // 查找当前角色的子角色
        List<RoleDAO> children = childrenMap.get(role.getId());
        // A missing map entry means the role has no children in this list.
        boolean hasChildren = children != null && !children.isEmpty();
        
        // 转换当前角色
        RoleResponseVO roleVO = convertToRoleResponseVO(role, hasChildren);
        
        // 构建子角色
        if (hasChildren) {
            // Children are converted flat with hasChildren false, so their children field stays
            // unset.
            List<RoleResponseVO> childVOs = new ArrayList<>();
            for (RoleDAO child : children) {
                // 子角色不需要递归，只需要转换
                RoleResponseVO childVO = convertToRoleResponseVO(child, false);
                childVOs.add(childVO);
            }
            // Replaces the empty placeholder list that convertToRoleResponseVO set for parents.
            roleVO.setChildren(childVOs);
        }
        
        return roleVO;
    }

    /**
     * 将RoleDAO转换为RoleResponseVO
     */
    private RoleResponseVO convertToRoleResponseVO(RoleDAO role, boolean hasChildren) {
        // Evaluation tasks are not copied into this view; level is.
        RoleResponseVO.RoleResponseVOBuilder builder = RoleResponseVO.builder()
                .roleKey(role.getRoleKey())
                .roleName(role.getRoleName())
                .description(role.getDescription())
                .level(role.getLevel());

        
        // 只有存在子角色时才设置children字段
        if (hasChildren) {
            // Only parents get a children list, so leaves keep the builder default rather than an
            // empty list.
            builder.children(new ArrayList<>()); // 初始化空列表，稍后会被填充
        }
        
        return builder.build();
    }

    /**
     * 构建可用角色树形结构（用于新增用户角色时的选择列表）
     */
    private List<AvailableRoleResponseVO> buildAvailableRoleTree(List<RoleDAO> roles) {
        // 构建父角色到子角色列表的映射
        Map<Long, List<RoleDAO>> childrenMap = new HashMap<>();
        // Unlike buildRoleTree, roots here are only roles with a null parent. A role is shown only
        // if it can be reached from such a root in the same list.
        for (RoleDAO role : roles) {
            if (role.getParentId() != null) {
                childrenMap.computeIfAbsent(role.getParentId(), k -> new ArrayList<>()).add(role);
            }
        }
        
        // 找到根角色（parent_id为null的角色）
        List<RoleDAO> rootRoles = roles.stream()
                .filter(role -> role.getParentId() == null)
                .collect(Collectors.toList());
        
        List<AvailableRoleResponseVO> result = new ArrayList<>();
        for (RoleDAO rootRole : rootRoles) {
            AvailableRoleResponseVO rootVO = buildAvailableRoleTreeRecursive(rootRole, childrenMap);
            result.add(rootVO);
        }
        
        return result;
    }

    /**
     * 递归构建可用角色树
     */
    private AvailableRoleResponseVO buildAvailableRoleTreeRecursive(RoleDAO role, Map<Long, List<RoleDAO>> childrenMap) {
        // 查找当前角色的子角色
        List<RoleDAO> children = childrenMap.get(role.getId());
        // This builder recurses through every level, and leaves keep children unset rather than an
        // empty list.
        boolean hasChildren = children != null && !children.isEmpty();
        
        // 创建当前角色的可用角色VO
        AvailableRoleResponseVO.AvailableRoleResponseVOBuilder builder = AvailableRoleResponseVO.builder()
                .roleKey(role.getRoleKey())
                .roleName(role.getRoleName())
                .description(role.getDescription());
        
        // 如果存在子角色，递归构建
        if (hasChildren) {
            List<AvailableRoleResponseVO> childVOs = new ArrayList<>();
            for (RoleDAO child : children) {
                // Depth follows the parentId links in the list; each child is expanded with the
                // same map.
                AvailableRoleResponseVO childVO = buildAvailableRoleTreeRecursive(child, childrenMap);
                childVOs.add(childVO);
            }
            builder.children(childVOs);
        }
        // 如果没有子角色，children字段保持为null
        
        return builder.build();
    }

    /**
     * 获取指定角色及其所有子角色
     */
    private List<RoleDAO> getRoleAndChildren(RoleDAO parentRole) {
        // Result order is pre-order: the parent, then each child followed by that child's own
        // descendants, from one selectByParentId query per visited role.
        List<RoleDAO> result = new ArrayList<>();
        result.add(parentRole);
        
        // 递归查找所有子角色
        getChildrenRecursive(parentRole.getId(), result);
        
        return result;
    }

    /**
     * 递归查找所有子角色
     */
    private void getChildrenRecursive(Long parentId, List<RoleDAO> result) {
        // A role with no children ends the recursion when the returned list is empty.
        List<RoleDAO> children = roleMapper.selectByParentId(parentId);
        for (RoleDAO child : children) {
            result.add(child);
            getChildrenRecursive(child.getId(), result);
        }
    }

    @Override
    public ApiResponseVO<List<RoleTaskResponseVO>> getRoleTasks() {
        // Loads the whole role table once and keeps only the TEACHER, LEADER and SUPERVISOR
        // templates with a null parent. It then attaches their direct children from the same
        // table. A missing template simply produces fewer entries.
        logger.info("获取角色评教任务量");
        
        // 查询所有角色
        List<RoleDAO> allRoles = roleMapper.selectAll();
        
        // 定义要查询的角色标识符
        List<String> targetRoleKeys = Arrays.asList("TEACHER", "LEADER", "SUPERVISOR");
        
        // 找到这三个模板角色（parent_id为null）
        List<RoleDAO> templateRoles = allRoles.stream()
                .filter(role -> targetRoleKeys.contains(role.getRoleKey()) && role.getParentId() == null)
                .collect(Collectors.toList());
        
        // Template order follows the order of selectAll, not the order of the key list.
        logger.info("找到的模板角色: {}", templateRoles.stream().map(RoleDAO::getRoleKey).collect(Collectors.toList()));
        
        // 构建包含子角色的树形结构
        List<RoleTaskResponseVO> roleTasks = buildRoleTaskTree(templateRoles, allRoles);
        
        return ApiResponseVO.success(roleTasks);
    }

    /**
     * 构建角色评教任务量树形结构
     */
    private List<RoleTaskResponseVO> buildRoleTaskTree(List<RoleDAO> templateRoles, List<RoleDAO> allRoles) {
        // 构建父角色到子角色的映射
        Map<Long, List<RoleDAO>> childrenMap = allRoles.stream()
                .filter(role -> role.getParentId() != null)
                .collect(Collectors.groupingBy(RoleDAO::getParentId));
        
        // The grouping covers every child role in the table, but only children of the three
        // templates are rendered. This log just maps each parent id to the keys of its children.
        logger.info("子角色映射: {}", childrenMap.entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey, 
                    entry -> entry.getValue().stream().map(RoleDAO::getRoleKey).collect(Collectors.toList())
                )));
        
        List<RoleTaskResponseVO> result = new ArrayList<>();
        
        // Each template becomes one entry with its direct children; deeper descendants are not
        // expanded here.
        for (RoleDAO templateRole : templateRoles) {
            RoleTaskResponseVO rootVO = buildRoleTaskTreeRecursive(templateRole, childrenMap);
            result.add(rootVO);
        }
        
        return result;
    }

    /**
     * 构建角色评教任务量树节点（含直接子角色）
     */
    private RoleTaskResponseVO buildRoleTaskTreeRecursive(RoleDAO role, Map<Long, List<RoleDAO>> childrenMap) {
        // 查找当前角色的子角色
        List<RoleDAO> children = childrenMap.get(role.getId());
        // Unlike the available-role tree, a role without children gets an empty list, so children
        // is never null in this response.
        boolean hasChildren = children != null && !children.isEmpty();
        
        logger.info("构建角色 {} (ID: {})，子角色数量: {}", 
                role.getRoleKey(), role.getId(), hasChildren ? children.size() : 0);
        
        // 创建当前角色的任务量VO
        RoleTaskResponseVO.RoleTaskResponseVOBuilder builder = RoleTaskResponseVO.builder()
                .roleKey(role.getRoleKey())
                .roleName(role.getRoleName())
                .description(role.getDescription())
                .evaluationTasks(role.getEvaluationTasks());
        
        // 如果存在子角色，转换子角色
        if (hasChildren) {
            // Children are flattened to RoleTaskChildVO, which has no nested children.
            List<RoleTaskResponseVO.RoleTaskChildVO> childVOs = children.stream()
                    .map(child -> RoleTaskResponseVO.RoleTaskChildVO.builder()
                            .roleKey(child.getRoleKey())
                            .roleName(child.getRoleName())
                            .description(child.getDescription())
                            .evaluationTasks(child.getEvaluationTasks())
                            .build())
                    .collect(Collectors.toList());
            builder.children(childVOs);
            
            logger.info("角色 {} 的子角色: {}", role.getRoleKey(), 
                    childVOs.stream().map(RoleTaskResponseVO.RoleTaskChildVO::getRoleKey).collect(Collectors.toList()));
        } else {
            // 如果没有子角色，设置为空列表
            builder.children(new ArrayList<>());
        }
        
        return builder.build();
    }

    /**
     * Sets the evaluation task count on one role. The target must belong to the TEACHER, LEADER or
     * SUPERVISOR family, and the caller must outrank it. Only this role's row changes; child roles
     * received a copy of the count at creation and keep their own values.
     */
    @Override
    @Transactional
    public ApiResponseVO<Void> modifyRoleTasks(String roleKey, Integer evaluationTasks) {
        logger.info("修改角色评教任务量: roleKey={}, evaluationTasks={}", roleKey, evaluationTasks);
        
        // 1. 参数校验
        if (roleKey == null || roleKey.trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }
        // Zero is accepted as a valid count; -1 or a missing value is rejected.
        if (evaluationTasks == null || evaluationTasks < 0) {
            throw new IllegalRequestParameterException("评教任务量不能为空且不能为负数");
        }
        
        // 2. 获取当前用户信息
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new IllegalRequestParameterException("用户未登录");
        }
        
        // 3. 通过roleKey获取目标角色
        RoleDAO targetRole = roleMapper.selectByRoleKey(roleKey.trim());
        if (targetRole == null) {
            throw new BusinessException("角色不存在");
        }
        
        // 4. 检查该角色的模板角色是否为 TEACHER、LEADER、SUPERVISOR 之一
        String templateRoleKey = findTemplateRoleKey(targetRole);
        // Family is decided by findTemplateRoleKey, so a child of TEACHER passes; STUDENT,
        // ENTERPRISE and ADMIN families are refused.
        List<String> allowedRoleKeys = Arrays.asList("TEACHER", "LEADER", "SUPERVISOR");
        if (templateRoleKey == null || !allowedRoleKeys.contains(templateRoleKey)) {
            throw new BusinessException("只能修改教职工角色的评教任务量");
        }
        
        logger.info("角色 {} 的模板角色: {}", roleKey, templateRoleKey);
        
        // 5. 获取当前用户权限等级
        Integer currentUserLevel = getCurrentUserLevel(currentUserId);
        
        // 6. 判断当前角色等级是否不高于目标角色等级
        if (currentUserLevel == null || currentUserLevel <= targetRole.getLevel()) {
            // The family check runs before the level check, so a wrong-family role fails with the
            // family error even for a low-level caller.
            throw new BusinessException("权限等级不足，无法修改该角色");
        }
        
        // 7. 执行评教任务量更新
        targetRole.setEvaluationTasks(evaluationTasks);
        targetRole.setUpdateBy(currentUserId);
        targetRole.setUpdateTime(LocalDateTime.now());
        
        // Zero affected rows is reported as a failure instead of silently returning success.
        int updated = roleMapper.updateById(targetRole);
        if (updated <= 0) {
            throw new BusinessException("修改失败，请重试");
        }
        
        logger.info("角色评教任务量修改成功: roleKey={}, evaluationTasks={}", roleKey, evaluationTasks);
        return ApiResponseVO.success();
    }
    
    /**
     * 查找角色的模板角色标识符
     * 通过向上递归查找直到找到STUDENT、TEACHER、LEADER、SUPERVISOR、ENTERPRISE、ADMIN中的一个
     */
    private String findTemplateRoleKey(RoleDAO role) {
        // Unlike findTemplateRole, this stops at the first role, itself or an ancestor, whose key
        // is one of the six fixed keys, not at a null parent. Example: child T1 under TEACHER
        // yields "TEACHER". A chain that ends without a match, a null lookup or a thrown lookup
        // yields null.
        if (role == null) {
            return null;
        }
        
        // 如果当前角色的roleKey就是有效的模板角色，直接返回
        String roleKey = role.getRoleKey();
        if (isValidTemplateRole(roleKey)) {
            return roleKey;
        }
        
        // 否则向上查找父角色
        if (role.getParentId() != null) {
            try {
                RoleDAO parentRole = roleMapper.selectById(role.getParentId());
                return findTemplateRoleKey(parentRole);
            } catch (Exception e) {
                logger.error("查找模板角色失败", e);
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * 判断角色标识符是否为有效的模板角色
     */
    private boolean isValidTemplateRole(String roleKey) {
        // The literal is on the left of each equals, so a null key returns false instead of
        // throwing.
        return "STUDENT".equals(roleKey) || 
               "TEACHER".equals(roleKey) || 
               "LEADER".equals(roleKey) || 
               "SUPERVISOR".equals(roleKey) || 
               "ENTERPRISE".equals(roleKey) || 
               "ADMIN".equals(roleKey);
    }
}
