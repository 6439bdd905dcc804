/*
 * Handles sign-in and session management: password login, WeChat login, binding a WeChat login to
 * an account, refreshing the access token, logout and role switching. Each handler calls
 * LoginService, which answers with a Result, and wraps the Result data with ApiResponseVO.success
 * on success. On failure the handler builds a code 1 response with a fixed user-facing message and
 * does not pass the service message through. Only wxLogin and refreshToken set the HTTP status
 * themselves, through ResponseEntity.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.Result;
import cn.edu.talnelia.cs.evaluation.dto.login.BindAccountRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.LoginRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.RefreshTokenRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.SwitchRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.WxLoginRequest;
import cn.edu.talnelia.cs.evaluation.service.LoginService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.BindAccountResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.LoginResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.RefreshTokenResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.SwitchRoleResponseVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LoginPageController {
    /**
     * Every handler makes one call to this service and converts its Result.
     */
    @Autowired
    private LoginService loginService;

    /**
     * 账号密码登录
     */
    @PostMapping("/auth/login")
    public ApiResponseVO<LoginResponseVO> userLogin(@RequestBody LoginRequest request) {
        Result<LoginResponseVO> result = loginService.login(request);
        
        // Only the success flag decides the branch; on success the message is ignored and only the
        // data is returned.
        if (result.isSuccess()) {
            return ApiResponseVO.success(result.getData());
        } else {
            // 根据错误信息返回相应的错误码和消息
            String errorMessage = result.getMessage();
            // A null message skips all the matching below and gets the default login-failure
            // response.
            if (errorMessage != null) {
                // The message is matched by substring in a fixed order and the first match wins,
                // so a service message containing several of these phrases gets the reply of the
                // earliest one checked.
                if (errorMessage.contains("身份与角色不匹配")) {
                    return ApiResponseVO.<LoginResponseVO>builder()
                            .code(1)
                            .msg("身份与角色不匹配，请选择正确的角色类型")
                            .data(null)
                            .build();
                } else if (errorMessage.contains("账号已被禁用")) {
                    return ApiResponseVO.<LoginResponseVO>builder()
                            .code(1)
                            .msg("账号已被禁用，请联系管理员")
                            .data(null)
                            .build();
                } else if (errorMessage.contains("密码错误")) {
                    // A wrong password is reported with a combined username-or-password message. A
                    // missing user gets the same message.
                    return ApiResponseVO.<LoginResponseVO>builder()
                            .code(1)
                            .msg("用户名或密码错误")
                            .data(null)
                            .build();
                } else if (errorMessage.contains("用户不存在")) {
                    return ApiResponseVO.<LoginResponseVO>builder()
                            .code(1)
                            .msg("用户名或密码错误")
                            .data(null)
                            .build();
                } else if (errorMessage.contains("角色类型不能为空")) {
                    // Asks the user to pick a role when the service reports that the role type was
                    // empty.
                    return ApiResponseVO.<LoginResponseVO>builder()
                            .code(1)
                            .msg("请选择角色类型")
                            .data(null)
                            .build();
                } else if (errorMessage.contains("无效的角色类型")) {
                    // Unlike the other branches, this one echoes the matched phrase back as the
                    // message.
                    return ApiResponseVO.<LoginResponseVO>builder()
                            .code(1)
                            .msg("无效的角色类型")
                            .data(null)
                            .build();
                }
            }
            
            // 默认错误响应
            return ApiResponseVO.<LoginResponseVO>builder()
                    .code(1)
                    .msg("登录失败，请检查用户名和密码")
                    .data(null)
                    .build();
        }
    }

    /**
     * 微信登录
     */
    @PostMapping("/auth/wxlogin")
    public ResponseEntity<ApiResponseVO<Object>> wxLogin(@RequestBody WxLoginRequest request) {
        // The service Result carries an untyped Object as data, so the success body holds whatever
        // the service put there.
        Result<Object> result = loginService.wxLogin(request);
        
        if (result.isSuccess()) {
            return ResponseEntity.ok(ApiResponseVO.success(result.getData()));
        } else {
            // 如果是需要绑定账号的情况
            if (result.getCode() == 1401) {
                // Code 1401 from the service marks an account that must be bound. The reply is
                // HTTP 401 with a success-built body whose data is the service message parsed as
                // JSON by fastjson, so that message has to hold valid JSON or the parse throws.
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(ApiResponseVO.success("需要绑定账号", 
                            com.alibaba.fastjson.JSON.parse(result.getMessage())));
            } else {
                // 其他错误
                return ResponseEntity.ok(ApiResponseVO.builder()
                        .code(1)
                        .msg("微信登录失败，请重试")
                        .data(null)
                        .build());
            }
        }
    }

    /**
     * 账号绑定
     */
    @PostMapping("/auth/bindAccount")
    public ApiResponseVO<BindAccountResponseVO> bindAccount(@RequestBody BindAccountRequest request) {
        // Any failure, whatever its cause, collapses to one generic binding-failure message.
        Result<BindAccountResponseVO> result = loginService.bindAccount(request);
        
        if (result.isSuccess()) {
            return ApiResponseVO.success(result.getData());
        } else {
            return ApiResponseVO.<BindAccountResponseVO>builder()
                    .code(1)
                    .msg("账号绑定失败，请重试")
                    .data(null)
                    .build();
        }
    }

    /**
     * 刷新访问令牌
     */
    @PostMapping("/auth/refresh")
    public ResponseEntity<ApiResponseVO<RefreshTokenResponseVO>> refreshToken(@RequestBody RefreshTokenRequest request) {
        // On success the new token data is returned with HTTP 200; every failure falls through to
        // the 410 reply below.
        Result<RefreshTokenResponseVO> result = loginService.refresh(request);
        
        if (result.isSuccess()) {
            return ResponseEntity.ok(ApiResponseVO.success(result.getData()));
        }
        // An unknown, revoked or expired refresh token answers 410 Gone, like the filter's refusals
        // on this path: the client has to sign in again.
        return ResponseEntity.status(HttpStatus.GONE)
                .body(ApiResponseVO.<RefreshTokenResponseVO>builder()
                        .code(1)
                        .msg("刷新令牌无效或已过期，请重新登录")
                        .data(null)
                        .build());
    }

    /**
     * 用户登出
     */
    @PostMapping("/auth/logout")
    public ApiResponseVO<Void> logout() {
        // No request body or arguments are passed to the service; a failed logout still answers
        // with HTTP 200 and a code 1 body.
        Result<Void> result = loginService.logout();
        
        if (result.isSuccess()) {
            return ApiResponseVO.success();
        } else {
            return ApiResponseVO.<Void>builder()
                    .code(1)
                    .msg("登出失败，请重试")
                    .data(null)
                    .build();
        }
    }

    /**
     * 角色切换
     */
    @PostMapping("/auth/switchRole")
    public ApiResponseVO<SwitchRoleResponseVO> switchRole(@RequestBody SwitchRoleRequest request) {
        // As with binding, any failure is reported with one fixed role-switch message, so the
        // service's reason is not passed on.
        Result<SwitchRoleResponseVO> result = loginService.switchRole(request);
        
        if (result.isSuccess()) {
            return ApiResponseVO.success(result.getData());
        } else {
            return ApiResponseVO.<SwitchRoleResponseVO>builder()
                    .code(1)
                    .msg("角色切换失败，请重试")
                    .data(null)
                    .build();
        }
    }

}
