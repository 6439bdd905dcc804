/*
 * Resolves the role key the current request acts under. It takes the first ROLE_-prefixed
 * authority in the security context as the template key, then uses the user's scope bindings and
 * role rows to find a bound role that is either the template itself (with no parent) or a child of
 * it. getCurrentRealRoleKey pulls out the authority and the user id, and resolveRealRoleKey does
 * the database lookups. No state is kept between calls, and the caller passes in the mappers.
 * Lookup failures fall back to the template key, while an unexpected error in the outer step
 * returns null.
 */
package cn.edu.talnelia.cs.evaluation.common;

import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 根据当前 Authentication 解析真实角色标识（roleKey）的统一工具类。
 * <p>
 * 约定：
 * <ul>
 *     <li>Authentication 中包含模板角色 ROLE_xxx（例如：ROLE_TEACHER）。</li>
 *     <li>模板角色与真实角色通过角色的 parentId 关系关联。</li>
 *     <li>通过用户 scope 实际分配到的角色，确定真实角色。</li>
 * </ul>
 * 若解析失败，回退使用模板角色键。
 */
public class CurrentRoleUtil {

    private static final Logger logger = LoggerFactory.getLogger(CurrentRoleUtil.class);

    /**
     * 获取当前真实角色（优先真实角色；若无法细化，则回退到模板角色）。
     *
     * @return 真实角色键（或模板角色键）；无认证信息或失败时返回 null
     */
    public static String getCurrentRealRoleKey(RoleMapper roleMapper, UserRoleScopeMapper userRoleScopeMapper) {
        // Any exception while reading the context or resolving is logged and becomes null, so
        // callers must read null as "no role" rather than as an error.
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Without an authenticated principal there is no role to resolve, so null is returned
            // before any database access.
            if (authentication == null || !authentication.isAuthenticated()) {
                return null;
            }

            // 1. 提取模板角色 ROLE_xxx -> xxx
            String templateRoleKey = authentication.getAuthorities().stream()
                    .map(GrantedAuthority::getAuthority)
                    .filter(authority -> authority.startsWith("ROLE_"))
                    .map(authority -> authority.substring(5))
                    .findFirst()
                    .orElse(null);

            // An authority of exactly "ROLE_" yields an empty string, which is returned unchanged
            // rather than looked up.
            if (templateRoleKey == null || templateRoleKey.trim().isEmpty()) {
                return templateRoleKey; // 可能为 null 或空字符串
            }

            // 2. 解析 userId
            Long userId;
            try {
                // The principal name must be the numeric user id: "42" parses to 42L, while a
                // non-numeric name stops refinement and the template key is used as is.
                userId = Long.parseLong(authentication.getName());
            } catch (Exception e) {
                logger.warn("无法从Authentication中解析userId: {}", e.getMessage());
                return templateRoleKey;
            }

            // 3. 从绑定表中解析真实角色
            return resolveRealRoleKey(userId, templateRoleKey, roleMapper, userRoleScopeMapper);
        } catch (Exception e) {
            logger.error("获取当前角色失败", e);
            return null;
        }
    }

    /**
     * 基于用户的 scope 与角色表，映射真实角色。
     * 逻辑：查询用户 scope 对应的角色集合，筛出模板角色本身或其子角色，返回第一个匹配；若无则返回模板。
     */
    private static String resolveRealRoleKey(Long userId, String templateRoleKey, RoleMapper roleMapper, UserRoleScopeMapper userRoleScopeMapper) {
        try {
            // A null or empty binding list means nothing can refine the template, so the template
            // is returned directly.
            List<UserRoleScopeDAO> scopes = userRoleScopeMapper.selectByUserId(userId);
            if (scopes == null || scopes.isEmpty()) {
                return templateRoleKey;
            }
            List<String> matches = new ArrayList<>();
            for (UserRoleScopeDAO scope : scopes) {
                // Bindings without a role id, and role ids whose row or key is missing, are
                // skipped rather than failing the whole resolution.
                if (scope == null || scope.getRoleId() == null) continue;
                RoleDAO role = roleMapper.selectById(scope.getRoleId());
                if (role == null || role.getRoleKey() == null) continue;

                // With template TEACHER, a bound TEACHER with no parent matches, and so does a
                // bound TEACHER_CS whose parent row has key TEACHER; a parentless role with any
                // other key never matches.
                if (role.getParentId() == null && templateRoleKey.equals(role.getRoleKey())) {
                    matches.add(role.getRoleKey());
                } else if (role.getParentId() != null) {
                    RoleDAO parentRole = roleMapper.selectById(role.getParentId());
                    if (parentRole != null && templateRoleKey.equals(parentRole.getRoleKey())) {
                        matches.add(role.getRoleKey());
                    }
                }
            }

            if (matches.isEmpty()) {
                return templateRoleKey;
            }
            // When several bound roles match, the first in binding order wins, and the warning
            // records the ambiguity.
            if (matches.size() > 1) {
                logger.warn("用户 {} 在模板角色 {} 下匹配到多个真实角色: {}", userId, templateRoleKey, matches);
            }
            return matches.get(0);
        } catch (Exception e) {
            logger.error("解析真实角色失败: userId={}, templateRoleKey={}", userId, templateRoleKey, e);
            return templateRoleKey; // 失败时回退
        }
    }
}
