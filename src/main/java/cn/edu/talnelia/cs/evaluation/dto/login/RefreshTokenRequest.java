package cn.edu.talnelia.cs.evaluation.dto.login;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 刷新令牌请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RefreshTokenRequest {

    /**
     * 刷新令牌
     */
    @JSONField(name = "refresh_token")
    private String refreshToken;
}
