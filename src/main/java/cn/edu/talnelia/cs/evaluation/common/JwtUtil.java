/*
 * Issues and reads HMAC-signed JWT access tokens whose subject is a user ID and whose role claim
 * holds a role key. It also reads the current user from Spring Security's context. Token reads go
 * through parseClaims, which verifies the signature with the same key used for signing. The
 * IgnoreExpiration variants still verify the signature, but they return the claims of an expired
 * token instead of throwing. The two static readers take no token and depend on an Authentication
 * placed in SecurityContextHolder earlier in the request.
 */
package cn.edu.talnelia.cs.evaluation.common;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * JWT 工具类：令牌的主题为用户ID，声明 role 为角色键。
 */
@Component
public class JwtUtil {

    private static final String ROLE_CLAIM = "role";

    private final SecretKey key;

    private final long expirationMillis;

    public JwtUtil(@Value("${jwt.secret}") String secret,
                   @Value("${jwt.access-token-expiration}") long expirationMillis) {
        // Keys.hmacShaKeyFor rejects keys shorter than 256 bits, so the UTF-8 secret must be at
        // least 32 bytes or startup fails. The key length also decides which HMAC-SHA variant
        // signWith uses.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.expirationMillis = expirationMillis;
    }

    /**
     * 生成访问令牌
     */
    public String generateToken(Long userId, String roleKey) {
        Date now = new Date();
        return Jwts.builder()
                .subject(String.valueOf(userId))
                .claim(ROLE_CLAIM, roleKey)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + expirationMillis))
                .signWith(key)
                .compact();
    }

    private Claims parseClaims(String token) {
        // Throws on a bad signature or malformed token, and throws ExpiredJwtException once the
        // expiration time has passed.
        return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
    }

    private Claims parseClaimsIgnoreExpiration(String token) {
        try {
            return parseClaims(token);
        } catch (ExpiredJwtException e) {
            // ExpiredJwtException carries the parsed claims, so they can still be returned; other
            // parse failures still propagate to the caller.
            return e.getClaims();
        }
    }

    /**
     * 从令牌中读取角色键（过期的令牌也可读取）
     */
    public String getRoleKeyFromToken(String token) {
        return parseClaimsIgnoreExpiration(token).get(ROLE_CLAIM, String.class);
    }

    /**
     * 从令牌主题读取用户ID，令牌过期时抛出 ExpiredJwtException
     */
    public Long getUserIdFromSubject(String token) {
        // Long.parseLong throws NumberFormatException if the subject is not a number.
        return Long.parseLong(parseClaims(token).getSubject());
    }

    /**
     * 从令牌主题读取用户ID，忽略过期
     */
    public Long getUserIdFromSubjectIgnoreExpiration(String token) {
        return Long.parseLong(parseClaimsIgnoreExpiration(token).getSubject());
    }

    public boolean isTokenExpired(String token) {
        // Reads the exp claim even after it has passed, so an expired token returns true instead
        // of throwing.
        return parseClaimsIgnoreExpiration(token).getExpiration().before(new Date());
    }

    /**
     * 当前请求的用户ID（JwtAuthenticationFilter 设置的认证信息），未认证时为 null
     */
    public static Long getCurrentUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return null;
        }
        try {
            // The authentication name is expected to be the user ID as a string; a non-numeric
            // name yields null instead of an exception.
            return Long.parseLong(authentication.getName());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 当前请求的角色键（去掉 ROLE_ 前缀），未认证时为 null
     */
    public static String getCurrentUserRole() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        // Unlike getCurrentUserId, this does not check isAuthenticated. It returns the first
        // authority that has the ROLE_ prefix, with the five-character prefix removed; for
        // example, ROLE_ADMIN gives ADMIN. It returns null if no authority matches.
        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(authority -> authority.startsWith("ROLE_"))
                .map(authority -> authority.substring(5))
                .findFirst()
                .orElse(null);
    }
}
