package cn.edu.talnelia.cs.evaluation.vo.login;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 微信登录响应
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WxLoginResponseVO {

    @JSONField(name = "access_token")
    private String accessToken;

    @JSONField(name = "refresh_token")
    private String refreshToken;

    @JSONField(name = "role_key")
    private String roleKey;

    @JSONField(name = "permission_keys")
    private List<String> permissionKeys;

    @JSONField(name = "username")
    private String username;
}
