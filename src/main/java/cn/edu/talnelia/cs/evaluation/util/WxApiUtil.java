/*
 * Exchanges a mini-program login code for a session record. It builds a GET URL from the
 * configured base URL, app id and secret plus the caller's code, sends it through one shared
 * HttpClient, and parses the JSON body into WxSessionInfo. A null parse result or a non-zero
 * errcode is logged and returned as null, so callers must check for null. Network failures and
 * interruptions propagate as checked exceptions.
 */
package cn.edu.talnelia.cs.evaluation.util;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 微信小程序接口：用登录授权码换取 openid（code2session）。
 */
@Component
public class WxApiUtil {

    private static final Logger logger = LoggerFactory.getLogger(WxApiUtil.class);

    /**
     * Shared by every call. Connection setup is capped at 5 seconds, while each request gets its
     * own 10-second overall timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    @Value("${wx.base-url}")
    private String baseUrl;

    @Value("${wx.appid}")
    private String appId;

    @Value("${wx.secret}")
    private String secret;

    /**
     * 调用 code2session，微信返回错误码时返回 null
     */
    public WxSessionInfo code2Session(String code) throws Exception {
        String url = baseUrl + "/sns/jscode2session?appid=" + encode(appId) + "&secret=" + encode(secret)
                + "&js_code=" + encode(code) + "&grant_type=authorization_code";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        WxSessionInfo info = JSON.parseObject(response.body(), WxSessionInfo.class);
        // Only the body decides success; the HTTP status is not inspected. A missing errcode or
        // errcode 0 returns the info, while errcode 1 logs the raw body and returns null.
        if (info == null || (info.getErrcode() != null && info.getErrcode() != 0)) {
            logger.warn("code2session失败: {}", response.body());
            return null;
        }
        return info;
    }

    /**
     * Null becomes an empty string before encoding, because URLEncoder.encode would throw on null.
     * An unset code or config value therefore yields an empty query parameter instead of an
     * exception.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    @Data
    public static class WxSessionInfo {

        private String openid;

        private Integer errcode;
    }
}
