/*
 * Result of binding a login to an account: an access and refresh token pair plus the role key,
 * sent as snake_case JSON.
 */
package cn.edu.talnelia.cs.evaluation.vo.login;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 账号绑定响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BindAccountResponseVO {

    @JSONField(name = "access_token")
    private String accessToken;

    /**
     * The kind of value a client later sends back as RefreshTokenRequest.refreshToken.
     */
    @JSONField(name = "refresh_token")
    private String refreshToken;

    @JSONField(name = "role_key")
    private String roleKey;
}
