/*
 * Relates role keys to a fixed set of six preset template roles and to their descendants stored in
 * the role table. Child roles point to their parent by ID. getTemplateRole walks that chain upward
 * to the root, while getChildRoles and getChildRolePrefixes look one level down from a preset
 * template. Missing rows and exceptions are logged and turned into empty lists, the input key or
 * null rather than thrown.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.service.RoleTemplateService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 角色模板服务实现类
 * 提供基于角色模板的权限管理功能
 */
@Service
public class RoleTemplateServiceImpl implements RoleTemplateService {

    private static final Logger logger = LoggerFactory.getLogger(RoleTemplateServiceImpl.class);

    // 预设模板角色集合
    private static final Set<String> PRESET_TEMPLATE_ROLES = Set.of(
        "STUDENT", "TEACHER", "SUPERVISOR", "LEADER", "ADMIN", "ENTERPRISE"
    );

    @Autowired
    private RoleMapper roleMapper;

    @Override
    public List<String> getPresetTemplateRoles() {
        // Each call returns a fresh mutable copy, so callers can change it without touching the
        // constant set. Its order follows Set.of iteration and is unspecified.
        return new ArrayList<>(PRESET_TEMPLATE_ROLES);
    }

    @Override
    public List<String> getChildRoles(String templateRole) {
        // Only the six preset keys are accepted, compared exactly, so "teacher" or " TEACHER" gets
        // an empty list here.
        if (!isPresetTemplateRole(templateRole)) {
            logger.warn("尝试获取非预设模板角色的子角色: {}", templateRole);
            return new ArrayList<>();
        }

        try {
            // 1. 获取模板角色的角色ID
            RoleDAO templateRoleDAO = roleMapper.selectByRoleKey(templateRole);
            if (templateRoleDAO == null) {
                logger.warn("模板角色不存在: {}", templateRole);
                return new ArrayList<>();
            }

            // 2. 查找所有子角色
            List<RoleDAO> childRoles = roleMapper.selectByParentId(templateRoleDAO.getId());

            // 3. 提取子角色key列表
            return childRoles.stream()
                    .map(RoleDAO::getRoleKey)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            logger.error("查询子角色失败", e);
            return new ArrayList<>();
        }
    }

    @Override
    public String getTemplateRole(String roleKey) {
        // Null or blank input comes back unchanged and untrimmed; for example "  " returns "  ".
        if (roleKey == null || roleKey.trim().isEmpty()) {
            return roleKey;
        }

        String trimmedRoleKey = roleKey.trim();

        // 1. 如果roleKey本身就是预设模板角色，直接返回
        if (isPresetTemplateRole(trimmedRoleKey)) {
            return trimmedRoleKey;
        }

        try {
            // 2. 查询角色信息
            RoleDAO role = roleMapper.selectByRoleKey(trimmedRoleKey);
            if (role == null) {
                logger.warn("角色不存在: {}", trimmedRoleKey);
                return trimmedRoleKey;
            }

            // 3. 如果没有父角色，说明roleKey本身就是顶级角色（可能是预设模板角色）
            if (role.getParentId() == null) {
                return trimmedRoleKey;
            }

            // 4. 递归查找顶级父角色
            return findRootTemplateRole(role.getParentId());

        } catch (Exception e) {
            logger.error("获取模板角色失败", e);
            return trimmedRoleKey;
        }
    }

    @Override
    public boolean isPresetTemplateRole(String roleKey) {
        // The match is exact and case-sensitive. Null is checked first because sets made by Set.of
        // throw NullPointerException on contains(null).
        return roleKey != null && PRESET_TEMPLATE_ROLES.contains(roleKey);
    }

    @Override
    public boolean isChildRole(String roleKey) {
        if (roleKey == null || roleKey.trim().isEmpty()) {
            return false;
        }

        try {
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());
            // A role counts as a child only if it exists and has a parent ID, so unknown keys give
            // false.
            return role != null && role.getParentId() != null;
        } catch (Exception e) {
            logger.error("检查子角色失败", e);
            return false;
        }
    }

    @Override
    public List<String> getChildRolePrefixes(String templateRole) {
        if (!isPresetTemplateRole(templateRole)) {
            return new ArrayList<>();
        }

        // 获取该模板下的所有子角色key
        List<String> childRoles = getChildRoles(templateRole);

        // 提取前缀（格式：前缀_其他字符）
        Set<String> prefixes = new HashSet<>();
        for (String childRole : childRoles) {
            // The prefix keeps the underscore: "DEPT_MATH" and "DEPT_ART" both give "DEPT_", and
            // "A_B_C" gives "A_". Keys without "_" are skipped, and the set drops duplicates.
            if (childRole.contains("_")) {
                String prefix = childRole.substring(0, childRole.indexOf("_") + 1);
                prefixes.add(prefix);
            }
        }

        return new ArrayList<>(prefixes);
    }

    /**
     * 递归查找根模板角色
     *
     * @param parentId 父角色ID
     * @return 根模板角色key，如果未找到返回null
     */
    private String findRootTemplateRole(Long parentId) {
        // Each call climbs one level; the recursion ends at the first row with no parent ID, which
        // is taken as the root.
        try {
            RoleDAO parentRole = roleMapper.selectById(parentId);
            if (parentRole == null) {
                logger.warn("父角色不存在: {}", parentId);
                return null;
            }

            // 如果父角色也没有父角色，说明它就是根角色（可能是预设模板角色）
            if (parentRole.getParentId() == null) {
                return parentRole.getRoleKey();
            }

            // 继续向上查找
            return findRootTemplateRole(parentRole.getParentId());

        } catch (Exception e) {
            logger.error("查找根模板角色失败", e);
            return null;
        }
    }
}
