package cn.edu.talnelia.cs.evaluation.dto.login;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 微信登录请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WxLoginRequest {

    /**
     * 微信授权码
     */
    @JSONField(name = "code")
    private String code;
}
