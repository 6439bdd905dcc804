package cn.edu.talnelia.cs.evaluation.dto.login;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 账号密码登录请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoginRequest {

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

    /**
     * 登录所选的角色类型（模板角色编码）
     */
    @JSONField(name = "role_key")
    private String roleKey;

    /**
     * 是否自动登录
     */
    @JSONField(name = "auto_login")
    private Boolean autoLogin;
}
