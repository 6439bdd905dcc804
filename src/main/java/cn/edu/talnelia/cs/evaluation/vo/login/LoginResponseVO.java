/*
 * Holds the login result sent to clients, with Lombok supplying accessors, a builder and
 * constructors, and fastjson writing each field under the snake_case key named in its JSONField
 * annotation.
 */
package cn.edu.talnelia.cs.evaluation.vo.login;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 登录响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginResponseVO {

    @JSONField(name = "access_token")
    private String accessToken;

    @JSONField(name = "refresh_token")
    private String refreshToken;

    @JSONField(name = "permission_keys")
    private List<String> permissionKeys;
}
