/*
 * Guards methods annotated with RequirePermission. Before the method runs, the around advice
 * confirms an authenticated numeric user id, resolves the current role key, and checks the
 * annotation's keys against the permissions stored for that user and role. Role resolution repeats
 * the CurrentRoleUtil logic: the first ROLE_ authority is the template, refined through the user's
 * scope bindings. An unauthenticated user, a non-numeric id or a missing role throws
 * SecurityException, while unknown keys or missing permissions return a denial value built from
 * the method's return type.
 */
package cn.edu.talnelia.cs.evaluation.common;

import cn.edu.talnelia.cs.evaluation.dao.PermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 权限验证切面
 * 处理@RequirePermission注解的权限验证逻辑
 * 按用户当前的真实角色（无法细化时为模板角色）查询权限
 */
@Aspect
@Component
public class PermissionAspect {

    private static final Logger logger = LoggerFactory.getLogger(PermissionAspect.class);

    /**
     * Supplies the permission rows for a user under a role key; their keys are matched against the
     * annotation's values.
     */
    @Autowired
    private PermissionMapper permissionMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private RoleMapper roleMapper;

    /**
     * Matches methods that carry the annotation directly and reads the context that
     * JwtAuthenticationFilter fills for the request.
     */
    @Around("@annotation(cn.edu.talnelia.cs.evaluation.common.RequirePermission)")
    public Object checkPermission(ProceedingJoinPoint joinPoint) throws Throwable {
        // 1. 获取当前用户信息（已经通过JWT认证）
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Failures before the annotation is read throw SecurityException, whereas permission
        // failures further down return a denial value instead.
        if (authentication == null || !authentication.isAuthenticated()) {
            logger.warn("用户未认证，拒绝访问");
            throw new SecurityException("用户未认证");
        }

        // 2. 获取当前用户ID
        String userIdStr = authentication.getName();
        Long userId;
        try {
            // The principal name is the user id string set by the filter, such as "42"; anything
            // non-numeric is rejected.
            userId = Long.parseLong(userIdStr);
        } catch (NumberFormatException e) {
            throw new SecurityException("用户身份验证失败");
        }

        // 3. 获取当前角色
        String currentRoleKey = getCurrentRoleKey(authentication);
        // Null comes from a user with no ROLE_ authority or an unexpected resolution error; an
        // empty key passes this check and is queried as is.
        if (currentRoleKey == null) {
            throw new SecurityException("角色信息缺失");
        }

        // 4. 获取方法上的权限注解
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        // If the annotation cannot be read from this Method object, the call proceeds without any
        // check.
        RequirePermission permissionAnnotation = method.getAnnotation(RequirePermission.class);
        
        if (permissionAnnotation == null) {
            // 没有权限注解，直接放行
            return joinPoint.proceed();
        }

        String[] requiredPermissions = permissionAnnotation.value();
        if (requiredPermissions == null || requiredPermissions.length == 0) {
            // 权限列表为空，直接放行
            return joinPoint.proceed();
        }
        
        // 5. 验证权限key是否有效
        if (!validatePermissionKeys(requiredPermissions)) {
            // Reached when any one key is unknown to PermissionEnum; the call is denied before any
            // permission query, whatever requireAll says.
            logger.warn("用户 {} 权限验证失败：包含无效的权限键", userId);
            return createPermissionDeniedResponse(method);
        }
        
        // 6. 验证权限
        boolean hasPermission = checkUserPermissions(userId, currentRoleKey, requiredPermissions, permissionAnnotation.requireAll());
        
        if (!hasPermission) {
            logger.warn("用户 {} 权限不足，需要的权限: {}", userId, String.join(", ", requiredPermissions));
            // 返回不带数据的响应
            return createPermissionDeniedResponse(method);
        }

        return joinPoint.proceed();
    }

    /**
     * 检查用户是否具有指定权限
     */
    private boolean checkUserPermissions(Long userId, String currentRoleKey, String[] requiredPermissions, boolean requireAll) {
        // 获取用户在当前角色下的权限
        List<PermissionDAO> currentRolePermissions = getCurrentRolePermissions(userId, currentRoleKey);
        
        // 提取权限key列表
        Set<String> permissionKeys = currentRolePermissions.stream()
                .map(PermissionDAO::getPermissionKey)
                .collect(Collectors.toSet());
        
        // With required {A, B} and held {A}, requireAll denies because B is missing, while any-of
        // allows because A is present; with nothing held, both modes deny.
        if (requireAll) {
            // 需要拥有所有权限
            for (String permission : requiredPermissions) {
                if (!permissionKeys.contains(permission)) {
                    logger.debug("用户 {} 在当前角色 {} 下缺少权限: {}", userId, currentRoleKey, permission);
                    return false;
                }
            }
            return true;
        } else {
            // 只需要拥有其中一个权限
            for (String permission : requiredPermissions) {
                if (permissionKeys.contains(permission)) {
                    return true;
                }
            }
            logger.debug("用户 {} 在当前角色 {} 下缺少所有权限: {}", userId, currentRoleKey, String.join(", ", requiredPermissions));
            return false;
        }
    }

    /**
     * 创建权限不足响应
     */
    private Object createPermissionDeniedResponse(Method method) {
        // 检查返回类型，统一返回ApiResponseVO格式
        Class<?> returnType = method.getReturnType();
        
        // The type is matched by a substring of its class name. For such methods
        // ApiResponseVO.error is called reflectively with the message, and any other return type
        // gets null in place of the method's result.
        if (returnType.getName().contains("ApiResponseVO")) {
            try {
                // 通过反射调用ApiResponseVO.error
                Class<?> apiResponseClass = Class.forName("cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO");
                // error(String) is invoked as a static method through the null target; a missing
                // class or method, or a failing call, lands in the catch and yields null.
                return apiResponseClass.getMethod("error", String.class)
                    .invoke(null, "权限不足");
            } catch (Exception e) {
                logger.error("创建权限不足响应失败", e);
                return null;
            }
        }
        
        // 如果返回类型不是ApiResponseVO，返回null
        return null;
    }

    /**
     * 从Authentication中获取当前角色（优先真实角色，否则为模板角色）
     */
    private String getCurrentRoleKey(Authentication authentication) {
        // Mirrors CurrentRoleUtil.getCurrentRealRoleKey without repeating the authentication
        // check; the first ROLE_ authority is the one the filter moves to the front when the
        // token's role is held.
        try {
            // 1. 从Authentication中提取模板角色（Spring Security权限格式）
            String templateRoleKey = authentication.getAuthorities().stream()
                    .map(GrantedAuthority::getAuthority)
                    .filter(authority -> authority.startsWith("ROLE_"))
                    .map(authority -> authority.substring(5)) // 移除 "ROLE_" 前缀
                    .findFirst()
                    .orElse(null);
            
            if (templateRoleKey == null || templateRoleKey.trim().isEmpty()) {
                return templateRoleKey;
            }
            
            // 2. 获取用户ID
            Long userId;
            try {
                userId = Long.parseLong(authentication.getName());
            } catch (Exception e) {
                logger.warn("无法从Authentication中解析userId: {}", e.getMessage());
                return templateRoleKey;
            }
            
            // 3. 查询用户的具体角色（从绑定表关联查询）
            return resolveRealRoleKey(userId, templateRoleKey);
            
        } catch (Exception e) {
            logger.error("获取当前角色失败", e);
            return null;
        }
    }
    
    /**
     * 基于映射表解析真实角色
     * @param userId 用户ID
     * @param templateRoleKey 模板角色键
     * @return 真实角色键
     */
    private String resolveRealRoleKey(Long userId, String templateRoleKey) {
        // Uses the same matching as CurrentRoleUtil.resolveRealRoleKey: a bound parentless role
        // equal to the template, or a bound child whose parent's key equals it. The first match in
        // binding order wins, and errors fall back to the template.
        try {
            List<UserRoleScopeDAO> scopes = userRoleScopeMapper.selectByUserId(userId);
            if (scopes == null || scopes.isEmpty()) {
                return templateRoleKey;
            }
            List<String> matches = new ArrayList<>();
            for (UserRoleScopeDAO scope : scopes) {
                if (scope == null || scope.getRoleId() == null) continue;
                // Each binding costs one role lookup, plus one more for a child role's parent.
                RoleDAO role = roleMapper.selectById(scope.getRoleId());
                if (role == null || role.getRoleKey() == null) continue;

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
            if (matches.size() > 1) {
                logger.warn("用户 {} 在模板角色 {} 下匹配到多个真实角色: {}", userId, templateRoleKey, matches);
            }
            return matches.get(0);
        } catch (Exception e) {
            logger.error("解析真实角色失败: userId={}, templateRoleKey={}", userId, templateRoleKey, e);
            return templateRoleKey;
        }
    }
    

    
    /**
     * 验证权限key是否有效
     */
    private boolean validatePermissionKeys(String[] permissionKeys) {
        // Stops at the first key that PermissionEnum.fromKey does not recognize; an empty array
        // returns true.
        for (String permissionKey : permissionKeys) {
            PermissionEnum permissionEnum = PermissionEnum.fromKey(permissionKey);
            if (permissionEnum == null) {
                logger.warn("无效的权限键: {}", permissionKey);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取用户在当前角色下的权限列表
     */
    private List<PermissionDAO> getCurrentRolePermissions(Long userId, String roleKey) {
        try {
            // 查询用户在当前角色下的权限
            return permissionMapper.selectByUserIdAndRoleKey(userId, roleKey);
        } catch (Exception e) {
            logger.error("获取用户 {} 角色 {} 的权限时发生异常", userId, roleKey, e);
            // A query failure counts as holding no permissions, so the check denies rather than
            // throws.
            return new ArrayList<>();
        }
    }
    
}
