/*
 * Replaces Spring MVC's Jackson JSON converter with a fastjson one that uses UTF-8 and
 * browser-safe output, so fastjson reads and writes the JSON bodies.
 */
package cn.edu.talnelia.cs.evaluation.config;

import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 请求与响应的 JSON 由 fastjson 处理，字段名取 @JSONField 注解中的名称。
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        FastJsonHttpMessageConverter fastJsonConverter = new FastJsonHttpMessageConverter();
        FastJsonConfig config = new FastJsonConfig();
        config.setCharset(StandardCharsets.UTF_8);
        // 同一对象在响应中出现多次时照常写出，而不是写成 {"$ref": ...}
        config.setSerializerFeatures(SerializerFeature.BrowserSecure, SerializerFeature.DisableCircularReferenceDetect);
        fastJsonConverter.setFastJsonConfig(config);
        // Limiting this converter to application/json leaves other media types to the remaining
        // converters.
        fastJsonConverter.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON));
        // Jackson must be removed because converters are tried in list order. If it stayed, it
        // would handle JSON before fastjson, since add appends to the end of the list.
        converters.removeIf(converter -> converter instanceof MappingJackson2HttpMessageConverter);
        converters.add(fastJsonConverter);
    }
}
