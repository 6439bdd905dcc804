package cn.edu.talnelia.cs.evaluation.vo.login;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 微信登录错误响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WxLoginErrorResponseVO {

    /**
     * 临时令牌，客户端在 /auth/bindAccount 中以同名键 temp_token 回传
     */
    @JSONField(name = "temp_token")
    private String tempToken;
}
