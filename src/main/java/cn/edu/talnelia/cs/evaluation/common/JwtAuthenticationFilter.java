/*
 * Authenticates requests from a Bearer token in the Authorization header and stores the result in
 * the security context that PermissionAspect and CurrentRoleUtil read. doFilterInternal wraps
 * authenticateAndContinue, which lets the login paths through untouched, sends refresh and logout
 * to their own handlers, and sends other Bearer requests to handleAuthenticatedRequest. The
 * refresh and general handlers build ROLE_ authorities by mapping each of the user's roles to its
 * parent (template) role and attach the user's scope rows as details. Logout uses only the token's
 * role. On a token failure a handler writes a JSON error with a status and does not continue the
 * chain.
 */
package cn.edu.talnelia.cs.evaluation.common;

import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Supplies the user id, the token's role key and the expiry check used by the handlers.
     */
    @Autowired
    private JwtUtil jwtUtil;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    /**
     * Used by getTemplateRole to find a role by key and then its parent by id.
     */
    @Autowired
    private RoleMapper roleMapper;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // 认证信息只属于本次请求：请求结束后清除，不留给同一线程上的下一个请求
        try {
            authenticateAndContinue(request, response, filterChain);
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    private void authenticateAndContinue(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // Paths are compared exactly against getRequestURI, which includes any context path, so a
        // prefixed or trailing-slash login path falls through to the token checks.
        String requestURI = request.getRequestURI();
        String authHeader = request.getHeader("Authorization");

        // 1. 白名单：登录接口直接放行
        if ("/auth/login".equals(requestURI) || "/auth/wxlogin".equals(requestURI) || "/auth/bindAccount".equals(requestURI)) {
            filterChain.doFilter(request, response);
            return;
        }

        // 2. 刷新接口：允许处理访问令牌已过期的情况
        if ("/auth/refresh".equals(requestURI)) {
            // Routed before the generic Bearer branch, because that branch answers an expired
            // token with 401.
            handleRefreshTokenRequest(request, response, filterChain, authHeader);
            return;
        }

        // 3. 退出登录接口
        if ("/auth/logout".equals(requestURI)) {
            // Logout uses the token's role directly and answers every failure with 403, unlike
            // refresh.
            handleLogoutRequest(request, response, filterChain, authHeader);
            return;
        }

        // 4. 其他需要认证的接口：检查访问令牌是否有效
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            handleAuthenticatedRequest(request, response, filterChain, authHeader);
            return;
        }

        // 5. 无认证信息，继续过滤链
        filterChain.doFilter(request, response);
    }

    /**
     * 处理刷新令牌请求（允许过期访问令牌）
     */
    private void handleRefreshTokenRequest(HttpServletRequest request, HttpServletResponse response, 
                                         FilterChain filterChain, String authHeader) throws ServletException, IOException {
        // Without a Bearer header refresh cannot identify the user and is answered with 410 at
        // once.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // Strips the 7-character "Bearer " prefix to leave the raw token.
            String token = authHeader.substring(7);
            // The chain runs only after the try block, so an exception from downstream code is not
            // caught and reported here as a token error.
            boolean authenticated = false;
            try {
                // 获取用户ID（忽略过期）
                Long userId = jwtUtil.getUserIdFromSubjectIgnoreExpiration(token);
                
                // 查询用户角色
                List<SimpleGrantedAuthority> authorities = processUserRoles(userId);
                
                // 查询用户所有范围
                List<UserRoleScopeDAO> userScopes = userRoleScopeMapper.selectByUserId(userId);
                
                // 设置认证信息
                UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
                        userId.toString(), null, authorities);
                
                // 将用户范围信息设置到认证详情中
                authentication.setDetails(userScopes);
                
                // These authorities are the template roles in set order; unlike the general path,
                // the token's role is not moved to the front.
                SecurityContextHolder.getContext().setAuthentication(authentication);
                
                // 认证成功，稍后继续执行请求
                authenticated = true;
                
            } catch (JwtException e) {
                // 令牌无效时拒绝刷新，返回 410 Gone
                response.setStatus(410);
                // JwtException is caught before Exception so a signature or format problem gets
                // its own message; both use 410, distinct from the 401 and 403 of other paths.
                response.getWriter().write("{\"error\":\"访问令牌签名无效\",\"code\":410}");
            } catch (Exception e) {
                response.setStatus(410);
                // Any other failure, such as an error while loading roles or scopes, also ends the
                // request here without calling the chain.
                response.getWriter().write("{\"error\":\"访问令牌验证失败\",\"code\":410}");
            }
            if (authenticated) {
                filterChain.doFilter(request, response);
            }
        } else {
            response.setStatus(410);
            response.getWriter().write("{\"error\":\"缺少访问令牌\",\"code\":410}");
        }
    }

    /**
     * 处理退出登录请求
     */
    private void handleLogoutRequest(HttpServletRequest request, HttpServletResponse response, 
                                   FilterChain filterChain, String authHeader) throws ServletException, IOException {
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7);
            Long userId = null;
            boolean authenticated = false;
            try {
                // 获取用户ID
                userId = jwtUtil.getUserIdFromSubject(token);
                
                // 获取角色
                String roleKey = jwtUtil.getRoleKeyFromToken(token);
                
                // 设置认证信息（用于后续处理）
                UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
                        userId.toString(), null, Collections.singletonList(new SimpleGrantedAuthority("ROLE_" + roleKey)));
                
                // The single authority comes straight from the token's role key, with no database
                // lookup and no scope details attached.
                SecurityContextHolder.getContext().setAuthentication(authentication);
                
                // 认证成功，稍后继续执行请求
                authenticated = true;
                
            } catch (JwtException e) {
                // 令牌无效时拒绝，返回 403 Forbidden
                response.setStatus(403);
                response.getWriter().write("{\"error\":\"访问令牌签名无效\",\"code\":403}");
            } catch (Exception e) {
                response.setStatus(403);
                response.getWriter().write("{\"error\":\"访问令牌验证失败\",\"code\":403}");
            }
            if (authenticated) {
                filterChain.doFilter(request, response);
            }
        } else {
            response.setStatus(403);
            response.getWriter().write("{\"error\":\"缺少访问令牌\",\"code\":403}");
        }
    }

    /**
     * 处理需要认证的请求
     */
    private void handleAuthenticatedRequest(HttpServletRequest request, HttpServletResponse response, 
                                         FilterChain filterChain, String authHeader) throws ServletException, IOException {
        // The caller has already matched the prefix, so the first 7 characters are always "Bearer
        // ".
        String token = authHeader.substring(7);
        boolean authenticated = false;
        try {
            // An ExpiredJwtException raised while reading the token is answered with 401 by the
            // first catch, the same status as the explicit expiry check below.
            Long userId = jwtUtil.getUserIdFromSubject(token);
            
            // 检查令牌是否过期
            if (jwtUtil.isTokenExpired(token)) {
                // 过期返回401
                response.setStatus(401);
                response.getWriter().write("{\"error\":\"访问令牌已过期\",\"code\":401}");
                // Returning here skips the chain; the finally in doFilterInternal still clears the
                // context.
                return;
            }
            
            // 查询用户角色
            List<SimpleGrantedAuthority> authorities = processUserRoles(userId);
            // 令牌所选的角色（登录或切换角色时写入）排在首位，作为本次请求的当前角色
            SimpleGrantedAuthority tokenRole = new SimpleGrantedAuthority("ROLE_" + getTemplateRole(jwtUtil.getRoleKeyFromToken(token)));
            // The token's role is mapped to its template first, because authorities hold template
            // keys only. A token role TEACHER_CS whose parent is TEACHER becomes ROLE_TEACHER; if
            // the user holds it, it moves to index 0, the authority that PermissionAspect and
            // CurrentRoleUtil pick first. If the user does not hold it, the list stays as loaded
            // and the token's role is not added.
            if (authorities.remove(tokenRole)) {
                authorities.add(0, tokenRole);
            }
            
            // 查询用户所有范围
            List<UserRoleScopeDAO> userScopes = userRoleScopeMapper.selectByUserId(userId);
            
            // 设置认证信息
            UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
                    userId.toString(), null, authorities);
            
            // 将用户范围信息设置到认证详情中
            authentication.setDetails(userScopes);
            
            SecurityContextHolder.getContext().setAuthentication(authentication);
            
            // 认证成功，稍后继续执行请求
            authenticated = true;
            
        } catch (ExpiredJwtException e) {
            // 过期返回401
            response.setStatus(401);
            // ExpiredJwtException is a subclass of JwtException, so its catch must come first to
            // give 401 instead of 403.
            response.getWriter().write("{\"error\":\"访问令牌已过期\",\"code\":401}");
        } catch (JwtException e) {
            // 签名无效：返回403
            response.setStatus(403);
            response.getWriter().write("{\"error\":\"访问令牌签名无效\",\"code\":403}");
        } catch (Exception e) {
            response.setStatus(403);
            response.getWriter().write("{\"error\":\"访问令牌验证失败\",\"code\":403}");
        }
        // As in the refresh handler, the chain runs outside the try so downstream exceptions
        // propagate normally.
        if (authenticated) {
            filterChain.doFilter(request, response);
        }
    }

    /**
     * 处理用户角色信息
     */
    private List<SimpleGrantedAuthority> processUserRoles(Long userId) {
        // 查询用户角色详细信息
        List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(userId);
        
        // 将所有真实角色统一为模板角色
        Set<String> templateRoles = new HashSet<>();
        // Roles collapse into a set of template keys, so TEACHER_CS and TEACHER_SE under TEACHER
        // give a single ROLE_TEACHER authority.
        for (RoleDAO role : userRoles) {
            String templateRole = getTemplateRole(role.getRoleKey());
            templateRoles.add(templateRole);
        }
        
        // 转换为Spring Security权限格式
        List<SimpleGrantedAuthority> authorities = new ArrayList<>();
        // The set gives no defined order, and the returned ArrayList must stay mutable because
        // handleAuthenticatedRequest removes and reinserts an entry.
        for (String templateRole : templateRoles) {
            authorities.add(new SimpleGrantedAuthority("ROLE_" + templateRole));
        }
        
        return authorities;
    }
    
    /**
     * 获取模板角色
     * @param roleKey 当前角色键
     * @return 模板角色键
     */
    private String getTemplateRole(String roleKey) {
        // 空值保护
        if (roleKey == null || roleKey.trim().isEmpty()) {
            // Null and blank keys pass through, so a missing token role becomes "ROLE_null" or
            // "ROLE_" and simply matches no authority.
            return roleKey;
        }
        
        // 从数据库查询角色信息
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
        if (role == null) {
            // 如果数据库中找不到对应角色，回退到原来的roleKey
            return roleKey;
        }
        
        // 如果当前角色有parentId（子角色），则返回父角色的roleKey
        if (role.getParentId() != null) {
            // 这里需要通过parentId查询父角色
            RoleDAO parentRole = roleMapper.selectById(role.getParentId());
            // Only one level is climbed, and the direct parent's key is returned even if that
            // parent has its own parent; if the parent row is missing, the child key itself is
            // returned.
            if (parentRole != null) {
                return parentRole.getRoleKey();
            }
        }
        
        // 如果没有parentId，说明本身就是父角色，返回自己的roleKey
        return roleKey;
    }
    

}
