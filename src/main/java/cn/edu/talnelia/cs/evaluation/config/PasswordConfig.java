package cn.edu.talnelia.cs.evaluation.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.argon2.Argon2PasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 密码加密配置
 * <p>
 * 配置 Spring Security 密码加密相关的 Bean，使用 Argon2 算法进行密码加密。
 * </p>
 *
 */
@Configuration
public class PasswordConfig {

    /**
     * 密码加密器
     * <p>
     * 使用 Spring Security 5.8+ 的默认参数配置。
     * </p>
     *
     * @return Argon2 密码加密器实例
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // Argon2 hashes carry their own parameters, so stored passwords still verify if these
        // defaults change. Switching to another algorithm would break existing hashes.
        return Argon2PasswordEncoder.defaultsForSpringSecurity_v5_8();
    }
}
