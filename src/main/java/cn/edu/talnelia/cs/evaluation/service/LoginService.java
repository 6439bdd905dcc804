package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.common.Result;
import cn.edu.talnelia.cs.evaluation.dto.login.BindAccountRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.LoginRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.RefreshTokenRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.SwitchRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.WxLoginRequest;
import cn.edu.talnelia.cs.evaluation.vo.login.BindAccountResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.LoginResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.RefreshTokenResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.SwitchRoleResponseVO;

/**
 * 登录服务接口
 * 
 *  功能：
 * 1. 用户名密码或微信授权登录
 * 2. JWT令牌生成
 * 3. 角色权限校验
 * 4. 切换角色功能
 * 
 */
public interface LoginService {
    
    /**
     * 用户登录（用户名密码）
     * 
     * <p>处理用户名密码登录流程：</p>
     * <ol>
     *   <li>验证用户身份</li>
     *   <li>检查用户是否被禁用</li>
     *   <li>校验登录方式</li>
     *   <li>生成JWT令牌</li>
     *   <li>返回登录信息</li>
     * </ol>
     * 
     * @param loginRequest 登录请求参数
     * @return 登录响应
     */
    Result<LoginResponseVO> login(LoginRequest loginRequest);
    
    /**
     * 微信授权登录
     * 
     * <p>处理微信小程序登录流程：</p>
     * <ol>
     *   <li>通过code获取微信openid</li>
     *   <li>检查openid是否已绑定用户</li>
     *   <li>若绑定，进入密码验证流程</li>
     *   <li>若未绑定，进入用户名密码登录流程</li>
     * </ol>
     * 
     * @param wxLoginRequest 微信登录请求参数
     * @return 登录响应或密码验证要求
     */
    Result<Object> wxLogin(WxLoginRequest wxLoginRequest);
    
    /**
     * 绑定微信账号
     * 
     * <p>处理微信账号绑定流程：</p>
     * <ol>
     *   <li>验证用户名密码</li>
     *   <li>将用户与微信openid绑定</li>
     *   <li>生成JWT令牌</li>
     *   <li>返回登录信息</li>
     * </ol>
     * 
     * @param bindRequest 绑定微信账号请求参数
     * @return 登录响应
     */
    Result<BindAccountResponseVO> bindAccount(BindAccountRequest bindRequest);
    
    /**
     * 切换角色
     * 
     * <p>处理角色切换流程：</p>
     * <ol>
     *   <li>验证切换密码</li>
     *   <li>检查目标角色权限</li>
     *   <li>生成新的JWT令牌</li>
     *   <li>返回角色切换信息</li>
     * </ol>
     * 
     * @param roleSwitchRequest 角色切换请求参数
     * @return 角色切换响应
     */
    Result<SwitchRoleResponseVO> switchRole(SwitchRoleRequest roleSwitchRequest);
    
    /**
     * 刷新JWT令牌
     * 
     * <p>处理令牌刷新流程：</p>
     * <ol>
     *   <li>验证刷新令牌的有效性</li>
     *   <li>检查令牌是否过期</li>
     *   <li>生成新的JWT令牌</li>
     *   <li>返回新的令牌信息</li>
     * </ol>
     * 
     * @param request 刷新令牌请求参数
     * @return 刷新令牌响应
     */
    Result<RefreshTokenResponseVO> refresh(RefreshTokenRequest request);
    
    /**
     * 退出登录
     * 
     * <p>用户注销登录</p>
     * 
     * @return 退出响应
     */
    Result<Void> logout();
}
