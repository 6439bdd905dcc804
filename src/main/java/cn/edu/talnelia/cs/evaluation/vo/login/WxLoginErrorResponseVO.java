/*
 * Carries a single temporary token for the WeChat login error response, written under the
 * camelCase key tempToken rather than the snake_case used by the other login responses.
 */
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

    @JSONField(name = "tempToken")
    private String tempToken;
}
