package cn.edu.talnelia.cs.evaluation.dto.login;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 账号绑定请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BindAccountRequest {

    /**
     * 微信登录返回的临时令牌
     */
    @JSONField(name = "temp_token")
    private String tempToken;

    /**
     * 用户名
     */
    @JSONField(name = "username")
    private String username;

    /**
     * 密码
     */
    @JSONField(name = "password")
    private String password;
}
