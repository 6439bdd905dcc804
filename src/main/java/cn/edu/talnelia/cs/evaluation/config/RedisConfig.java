/*
 * Defines a RedisTemplate on the shared connection factory that writes keys and hash keys as plain
 * strings.
 */
package cn.edu.talnelia.cs.evaluation.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * RedisTemplate&lt;String, Object&gt;：键为字符串。
 */
@Configuration
public class RedisConfig {

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        // Values and hash values get no serializer here, so RedisTemplate falls back to its
        // default JDK serialization for them.
        template.setHashKeySerializer(new StringRedisSerializer());
        return template;
    }
}
