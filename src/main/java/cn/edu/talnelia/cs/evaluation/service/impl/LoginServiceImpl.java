/*
 * Authenticates users and issues session tokens: password login against a chosen template role,
 * WeChat login by openid, binding an openid to an existing account with a one-time temp token,
 * switching the active role, refreshing the access token and logging out. Each login path settles
 * on a role key, signs an access token with the user id and that key through jwtUtil, and stores a
 * random refresh token row with an expiry through issueRefreshToken. Role checks walk a role tree
 * in which children point to parents by parentId and the roots that count are the six fixed keys
 * accepted by isValidTemplateRole. wxLogin puts temp tokens into the in-memory tempStore and
 * bindAccount takes them out, so both calls must reach the same instance. switchRole, refresh and
 * logout find the caller through the Spring Security context, and refresh and logout also read the
 * Bearer Authorization header of the current request.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.common.Result;
import cn.edu.talnelia.cs.evaluation.dao.PermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRefreshTokenDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRefreshTokenMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.login.BindAccountRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.LoginRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.RefreshTokenRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.SwitchRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.login.WxLoginRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.LoginService;
import cn.edu.talnelia.cs.evaluation.service.PasswordChangeMessageService;
import cn.edu.talnelia.cs.evaluation.util.WxApiUtil;
import cn.edu.talnelia.cs.evaluation.vo.login.BindAccountResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.LoginResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.RefreshTokenResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.SwitchRoleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.WxLoginErrorResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.login.WxLoginResponseVO;

import com.alibaba.fastjson.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 登录服务实现类
 * 
 * 实现账号密码登录、微信登录、账号绑定、角色切换、Token刷新、登出等功能
 */
@Service
public class LoginServiceImpl implements LoginService {
    
    private static final Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);
    
    @Autowired
    private UserMapper userMapper;
    
    @Autowired
    private UserRoleMapper userRoleMapper;
    
    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;
    
    @Autowired
    private JwtUtil jwtUtil;
    
    @Autowired
    private PasswordEncoder passwordEncoder;
    
    @Autowired
    private PermissionMapper permissionMapper;
    
    @Autowired
    private RoleMapper roleMapper;
    
    @Autowired
    private WxApiUtil wxApiUtil; // 微信API工具类
    
    @Autowired
    private PasswordChangeMessageService passwordChangeMessageService; // 密码修改提醒消息服务
    
    @Autowired
    private UserRefreshTokenMapper userRefreshTokenMapper;
    
    /**
     * Milliseconds, added to the current time with ChronoUnit.MILLIS in issueRefreshToken; for
     * example 604800000 makes each refresh token expire seven days after it is issued.
     */
    @Value("${jwt.refresh-token-expiration}")
    private long refreshTokenExpiration; // 刷新令牌有效期（毫秒）
    
    // 内存存储（临时令牌）- 使用ConcurrentHashMap实现线程安全
    private ConcurrentHashMap<String, String> tempStore = new ConcurrentHashMap<>();
    
    /**
     * Resolves the chosen template role to a map of its own key plus its direct children's keys
     * and ids, then checks the user, status and password. It picks the first role in the user's
     * scope rows that is in that map. The access token carries that matched key, which may be a
     * child key rather than the template key. For example, with roleKey TEACHER and a scope row
     * for a child T1, the token and the permission list both come from T1.
     */
    @Override
    public Result<LoginResponseVO> login(LoginRequest request) {
        // 参数验证
        if (request.getUsername() == null || request.getUsername().trim().isEmpty()) {
            // Login reports every input and credential problem as a Result status. bindAccount and
            // switchRole throw BusinessException for the same kinds of problems instead.
            return Result.badRequest("用户名不能为空");
        }
        
        if (request.getPassword() == null || request.getPassword().trim().isEmpty()) {
            return Result.badRequest("密码不能为空");
        }
        
        if (request.getRoleKey() == null || request.getRoleKey().trim().isEmpty()) {
            return Result.badRequest("角色类型不能为空");
        }
        
        if (request.getAutoLogin() == null) {
            // autoLogin only has to be non-null here; its value is not read anywhere else in this
            // method.
            return Result.badRequest("auto_login参数不能为空");
        }
        
        // The trimmed key is used for every later lookup, so " TEACHER " is accepted as TEACHER.
        String roleKey = request.getRoleKey().trim();
        
        // 验证是否为有效的模板角色
        if (!isValidTemplateRole(roleKey)) {
            // Only the six fixed template keys get past this check, even if the database holds
            // other root roles.
            return Result.badRequest("无效的角色类型: " + roleKey);
        }
        
        // 验证模板角色是否存在
        RoleDAO templateRole = roleMapper.selectByRoleKey(roleKey);
        if (templateRole == null) {
            // The key passed the fixed list but has no row, so there is no id to collect children
            // from.
            return Result.badRequest("角色不存在: " + roleKey);
        }
        
        // 收集模板角色及其所有子角色
        Map<String, Integer> roles = new HashMap<>();
        // 先添加模板角色本身
        roles.put(roleKey, templateRole.getId().intValue());
        // 然后添加其子角色
        List<RoleDAO> childRoles = roleMapper.selectByParentId(templateRole.getId());
        // The loop covers one level of children only. A user whose only role is a grandchild of
        // the template role gets no match below.
        for (RoleDAO childRole : childRoles) {
            roles.put(childRole.getRoleKey(), childRole.getId().intValue());
        }
        
        // 根据用户名查询用户
        UserDAO user = findByUsername(request.getUsername().trim());
        if (user == null) {
            // An unknown username returns not-found, while a wrong password returns unauthorized,
            // so the two cases can be told apart by status.
            return Result.notFound("用户不存在");
        }
        
        // 检查用户是否被禁用（status为空或0均视为禁用）
        if (user.getStatus() == null || user.getStatus() == 0) {
            // A null status is treated the same as 0, so a user row with no status set cannot log
            // in.
            return Result.forbidden("账号已被禁用，请联系管理员");
        }
        
        // 验证密码是否正确
        if (!validatePassword(request.getPassword(), user.getPassword())) {
            // validatePassword also returns false when the stored hash is null.
            return Result.unauthorized("密码错误");
        }
        
        // 获取用户已分配的角色（通过用户角色范围映射）
        List<UserRoleScopeDAO> userRoleScopes = userRoleScopeMapper.selectByUserId(user.getId());
        // Each scope row is turned into a role key through its role id. Rows whose role no longer
        // exists are skipped, and a role that appears in several scope rows is added once per row.
        List<String> availableRoles = new ArrayList<>();
        for (UserRoleScopeDAO scope : userRoleScopes) {
            RoleDAO userRole = roleMapper.selectById(scope.getRoleId());
            if (userRole != null) {
                availableRoles.add(userRole.getRoleKey());
            }
        }
        
        // 验证用户身份和选择的角色是否匹配
        String matchedRoleKey = null;
        
        // 遍历用户的可用角色，找到属于所选模板角色或其子角色的第一个角色
        for (String availableRoleKey : availableRoles) {
            // The first hit in scope-row order wins, so a user holding two children of the same
            // template gets whichever comes first from selectByUserId.
            if (roles.containsKey(availableRoleKey)) {
                matchedRoleKey = availableRoleKey;
                break;
            }
        }
        
        if (matchedRoleKey == null) {
            // Reached when none of the user's roles is the template role or one of its direct
            // children, for example a student-only user who picked TEACHER.
            return Result.forbidden("身份与角色不匹配，请选择正确的角色类型");
        }
        
        // 获取角色ID（用于查询权限）
        Integer matchedRoleId = roles.get(matchedRoleKey);
        
        // 查询角色的所有权限，并在响应中返回权限key列表
        List<PermissionDAO> permissions = permissionMapper.selectByRoleId(matchedRoleId.longValue());
        // Permissions are looked up by the matched role's id alone, not by user and role key as in
        // wxLogin and switchRole.
        List<String> permissionKeys = permissions.stream()
                .map(PermissionDAO::getPermissionKey)
                .collect(Collectors.toList());
        
        // Any exception while signing, messaging or inserting the refresh token becomes a generic
        // failure result. If the password-change message throws, no refresh token row is written,
        // because issueRefreshToken runs later, inside the builder.
        try {
            // 生成JWT access token
            String accessToken = jwtUtil.generateToken(user.getId(), matchedRoleKey);
            
            // 检查是否为初始密码
            boolean isInitialPassword = isInitialPassword(request.getPassword());
            
            // 记录用户登录日志
            logUserLogin(user.getId(), request.getUsername(), matchedRoleKey);
            
            // 如果是初始密码，则发送提醒用户及时修改密码的消息
            passwordChangeMessageService.checkAndSendPasswordChangeMessage(user.getId(), request.getUsername(), isInitialPassword);
            
            // issueRefreshToken inserts its row while the response is being built, so it is the
            // last database write on the success path.
            LoginResponseVO responseVO = LoginResponseVO.builder()
                    .accessToken(accessToken)
                    .refreshToken(issueRefreshToken(user.getId()))
                    .permissionKeys(permissionKeys)
                    .build();
                    
            logger.info("用户 {} 登录成功，使用角色: {}", user.getId(), matchedRoleKey);
            return Result.success("登录成功", responseVO);
        } catch (Exception e) {
            logger.error("登录过程中发生系统错误", e);
            return Result.failure("系统错误，请稍后重试");
        }
    }
    
    /**
     * The return type is Object because success carries a WxLoginResponseVO, while an unbound
     * openid fails with code 1401 whose message is the JSON of a WxLoginErrorResponseVO.
     */
    @Override
    public Result<Object> wxLogin(WxLoginRequest request) {
        // 参数验证
        if (request.getCode() == null || request.getCode().trim().isEmpty()) {
            return Result.badRequest("微信授权码不能为空");
        }
        
        // 1. 调用微信API获取openid
        String wxOpenId = getWxOpenIdFromCode(request.getCode());
        // Null covers a blank code, a missing session or openid, and any exception thrown by the
        // API call, because getWxOpenIdFromCode catches all of them.
        if (wxOpenId == null) {
            return Result.unauthorized("微信授权码无效");
        }
        
        // 2. 根据openid查询用户
        UserDAO user = userMapper.selectByWxOpenid(wxOpenId);
        // No account holds this openid. The temp token maps to the openid in tempStore, and the
        // client must send it to bindAccount together with a username and password.
        if (user == null) {
            // 3. 用户不存在，生成临时令牌，返回错误码1401
            String tempToken = generateTempToken(wxOpenId);
            
            // 构建错误响应内容
            WxLoginErrorResponseVO errorResponse = new WxLoginErrorResponseVO();
            // Only the temp token is set; the openid itself is not sent back to the client.
            errorResponse.setTempToken(tempToken);
            
            // 返回错误码1401和响应内容
            return Result.failure(1401, JSON.toJSONString(errorResponse));
        }
        
        // 4. 检查用户是否被禁用
        if (user.getStatus() == null || user.getStatus() == 0) {
            // Unlike password login, a disabled account here ends in an exception rather than a
            // forbidden result.
            throw new BusinessException("用户已被禁用");
        }
        
        // 5. 用户存在，获取默认角色
        String defaultRole = getDefaultRole(user.getId());
        
        // 6. 生成JWT token
        String accessToken = jwtUtil.generateToken(user.getId(), defaultRole);
        
        // 7. 获取用户权限
        List<PermissionDAO> permissions = permissionMapper.selectByUserIdAndRoleKey(user.getId(), defaultRole);
        // The default role is not checked against the template list, so it may be a child key, and
        // its permissions come from the user-and-role-key query.
        List<String> permissionKeys = permissions.stream()
                .map(PermissionDAO::getPermissionKey)
                .toList();
        
        // 8. 记录用户登录日志
        logUserLogin(user.getId(), user.getUsername(), defaultRole);
        
        // 9. 构建并返回响应
        WxLoginResponseVO response = new WxLoginResponseVO();
        response.setAccessToken(accessToken);
        // Each successful WeChat login adds a new refresh token row, and rows from earlier logins
        // are not removed here.
        response.setRefreshToken(issueRefreshToken(user.getId()));
        response.setRoleKey(defaultRole);
        response.setPermissionKeys(permissionKeys);
        response.setUsername(user.getUsername());
        
        return Result.success("微信登录成功", response);
    }
    
    /**
     * Links the openid behind a temp token to an account whose username and password check out,
     * then logs the user in with the default role. Every failure throws BusinessException. An
     * unknown user and a wrong password give the same message, so the response does not reveal
     * which usernames exist.
     */
    @Override
    public Result<BindAccountResponseVO> bindAccount(BindAccountRequest request) {
        // 参数验证
        if (request.getTempToken() == null || request.getTempToken().trim().isEmpty()) {
            throw new BusinessException("临时令牌不能为空");
        }
        
        if (request.getUsername() == null || request.getUsername().trim().isEmpty()) {
            throw new BusinessException("用户名不能为空");
        }
        
        if (request.getPassword() == null || request.getPassword().trim().isEmpty()) {
            throw new BusinessException("密码不能为空");
        }
        
        // 1. 验证临时令牌并获取openid
        String wxOpenId = validateTempToken(request.getTempToken());
        // validateTempToken has already removed the token at this point. Any later failure, such
        // as a wrong password, therefore leaves it unusable, and the client must call wxLogin
        // again to get a new one.
        if (wxOpenId == null) {
            throw new BusinessException("临时令牌无效或已过期");
        }
        
        // 2. 根据用户名查询用户
        UserDAO user = findByUsername(request.getUsername().trim());
        if (user == null) {
            throw new BusinessException("用户名或密码错误");
        }
        
        // 3. 检查用户是否被禁用
        if (user.getStatus() == null || user.getStatus() == 0) {
            throw new BusinessException("用户已被禁用");
        }
        
        // 4. 验证密码
        if (!validatePassword(request.getPassword(), user.getPassword())) {
            throw new BusinessException("用户名或密码错误");
        }
        
        // 5. 检查该账号是否已绑定微信
        if (user.getWxOpenid() != null && !user.getWxOpenid().trim().isEmpty()) {
            // An account with a non-blank openid is refused, so an existing binding is never
            // replaced through this path.
            throw new BusinessException("该账号已绑定微信");
        }
        
        // 6. 将微信openid绑定到用户账号
        user.setWxOpenid(wxOpenId);
        // The openid is set on the loaded object before updateById writes it. A result of zero
        // rows updated counts as failure.
        int updateResult = userMapper.updateById(user);
        if (updateResult <= 0) {
            throw new BusinessException("绑定账号失败");
        }
        
        // 7. 清除临时令牌
        clearTempToken(request.getTempToken());
        
        // 8. 获取默认角色并生成JWT token
        String defaultRole = getDefaultRole(user.getId());
        // The role comes from selectDefaultRoleByUserId, falling back to TEACHER, and is not
        // checked against the template list.
        String accessToken = jwtUtil.generateToken(user.getId(), defaultRole);
        
        // 9. 构建并返回响应
        BindAccountResponseVO response = BindAccountResponseVO.builder()
                .accessToken(accessToken)
                .refreshToken(issueRefreshToken(user.getId()))
                .roleKey(defaultRole)
                .build();
        
        // The bind response has no permission keys, unlike the two login responses.
        return Result.success("账号绑定成功", response);
    }
    
    /**
     * Re-signs the caller's token for a template role. Ownership is checked on the requested key,
     * and the token carries the resolved template key. For example, a request for child key T1
     * under TEACHER resolves to TEACHER, passes if the user holds T1 or one of T1's children, and
     * yields a TEACHER token with TEACHER's permission list and level.
     */
    @Override
    public Result<SwitchRoleResponseVO> switchRole(SwitchRoleRequest request) {
        // 参数验证
        if (request.getRoleKey() == null || request.getRoleKey().trim().isEmpty()) {
            throw new BusinessException("角色标识符不能为空");
        }
        
        // 1. 从SecurityContext中获取当前登录用户ID
        Long currentUserId = getCurrentUserId();
        // Only an authenticated principal in the security context counts here. There is no
        // fallback to the Authorization header as in logout.
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }
        
        // 2. 将传入的角色解析为对应的模板角色
        String templateRole = getTemplateRole(request.getRoleKey().trim());
        
        // 验证模板角色是否有效
        if (!isValidTemplateRole(templateRole)) {
            // getTemplateRole returns null for unknown roles and for trees without a template
            // root, and a null key fails this check.
            throw new BusinessException("无效的角色类型: " + request.getRoleKey());
        }
        
        // 3. 验证用户是否直接拥有该角色，或拥有该角色的某个子角色
        if (!hasRoleOrTemplateRole(currentUserId, request.getRoleKey().trim())) {
            // The check uses the key as requested, not the resolved template, so holding a sibling
            // child role under the same template is not enough.
            throw new BusinessException("用户没有该角色权限");
        }
            
        // 4. 验证用户是否存在且未被禁用
        UserDAO user = userMapper.selectById(currentUserId);
        if (user == null || user.getStatus() == 0) {
            // A status of 0 means disabled here.
            throw new BusinessException("用户不存在或已被禁用");
        }
            
        // 5. 生成包含新角色的JWT token
        String accessToken = jwtUtil.generateToken(currentUserId, templateRole);
        
        // 6. 从数据库获取用户的权限key列表
        List<String> permissionKeys = getUserPermissionsByRole(currentUserId, templateRole);
        
        // 7. 从角色相关信息中获取角色等级
        Integer level = getRoleLevel(currentUserId, templateRole);
        
        // 8. 记录角色切换日志
        logger.info("用户 {} 切换角色成功: {} -> {}, 权限数: {}, 等级: {}", 
                   currentUserId, getCurrentRoleKey(), templateRole, permissionKeys.size(), level);
            
        // 9. 构建并返回响应
        SwitchRoleResponseVO response = SwitchRoleResponseVO.builder()
                .accessToken(accessToken)
                .permissionKeys(permissionKeys)
                .level(level)
                .build();
                
        // The log line before this reads getCurrentRoleKey from the still-active authentication,
        // so it shows the role held before the switch.
        return Result.success("角色切换成功", response);
    }
    
    /**
     * Confirms that the refresh token belongs to the user in the current access token, which may
     * already have expired, and that its stored expiry has not passed. It then signs a new access
     * token with the role key read from the request header. The refresh token is returned
     * unchanged, and its expiry is not extended.
     */
    @Override
    public Result<RefreshTokenResponseVO> refresh(RefreshTokenRequest request) {
        // 刷新令牌须属于访问令牌（可已过期）中的用户、未被撤销且未过期
        Long currentUserId = getCurrentUserId();
        // The row must match both the user id and the exact token string, so a valid token
        // belonging to another user is rejected.
        UserRefreshTokenDAO stored = userRefreshTokenMapper.selectByUserIdAndToken(currentUserId, request.getRefreshToken());
        // The comparison is strict: a token whose expiry equals the current instant still passes.
        if (stored == null || stored.getExpiryDate().isBefore(LocalDateTime.now())) {
            return Result.unauthorized("刷新令牌无效或已过期");
        }
        
        // 检查用户是否存在且未被禁用
        UserDAO user = userMapper.selectById(currentUserId);
        // Unlike switchRole, a null status is also treated as disabled here.
        if (user == null || user.getStatus() == null || user.getStatus() == 0) {
            return Result.forbidden("账号已被禁用，请联系管理员");
        }
        
        // 沿用原访问令牌中的角色签发新的访问令牌
        String accessToken = jwtUtil.generateToken(currentUserId, getRoleKeyFromJwtToken());
        
        // Refresh tokens are not rotated; the client keeps using the same one until it expires or
        // logout deletes it.
        RefreshTokenResponseVO response = RefreshTokenResponseVO.builder()
                .accessToken(accessToken)
                .refreshToken(request.getRefreshToken())
                .build();
        
        return Result.success("Token刷新成功", response);
    }
    
    /**
     * Deletes the user's refresh token rows by user id, which ends refreshing from every login
     * that user has, and clears the authentication held for the current thread.
     */
    @Override
    public Result<Void> logout() {
        // 1. 从SecurityContext中获取当前登录用户ID
        Long currentUserId = getCurrentUserId();
        
        // 如果SecurityContext中没有用户信息，尝试从JWT token中获取（幂等性支持）
        if (currentUserId == null) {
            // The header fallback ignores expiry, so a caller whose access token has expired can
            // still log out. Repeating the call also succeeds.
            currentUserId = getUserIdFromJwtToken();
        }
        
        // 如果从JWT token中也无法获取用户信息，则抛出异常
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }
        
        // 2. 撤销该用户的刷新令牌，并清除SecurityContext中的认证信息
        userRefreshTokenMapper.deleteByUserId(currentUserId);
        // This only affects the security context of the current request thread.
        SecurityContextHolder.clearContext();
        
        // 3. 返回成功响应
        return Result.success();
    }
    
    /**
     * 从JWT token中获取用户ID（忽略token过期）
     */
    private Long getUserIdFromJwtToken() {
        // Any failure, such as no bound request or a token that cannot be parsed, is logged and
        // turned into null, so logout then reports that the user is not logged in.
        try {
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
            if (!(requestAttributes instanceof ServletRequestAttributes)) {
                return null;
            }
            
            HttpServletRequest httpRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
            String authHeader = httpRequest.getHeader("Authorization");
            
            if (authHeader != null && authHeader.startsWith("Bearer ")) {
                // 7 is the length of "Bearer ", the prefix checked on the line above.
                String token = authHeader.substring(7);
                return jwtUtil.getUserIdFromSubjectIgnoreExpiration(token);
            }
        } catch (Exception e) {
            logger.warn("从JWT token获取用户ID失败: {}", e.getMessage());
        }
        
        return null;
    }
    
    /**
     * 从请求头的JWT token中获取角色（忽略token过期，/auth/refresh 已由过滤器校验该请求头）
     */
    private String getRoleKeyFromJwtToken() {
        // Unlike getUserIdFromJwtToken, this has no checks. It expects a request to be bound and
        // the header to be present and at least seven characters long.
        HttpServletRequest httpRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        return jwtUtil.getRoleKeyFromToken(httpRequest.getHeader("Authorization").substring(7));
    }
    
    /**
     * 签发刷新令牌并保存到 user_refresh_token
     */
    private String issueRefreshToken(Long userId) {
        // A random UUID string, not a JWT, so its validity depends only on the stored row.
        String refreshToken = UUID.randomUUID().toString();
        // Each call inserts a new row. Earlier rows for the same user remain until they expire or
        // logout deletes them.
        userRefreshTokenMapper.insert(UserRefreshTokenDAO.builder()
                .userId(userId)
                .token(refreshToken)
                .expiryDate(LocalDateTime.now().plus(refreshTokenExpiration, ChronoUnit.MILLIS))
                .build());
        return refreshToken;
    }
    
    //==================================================
    // 内部工具方法
    //==================================================
    
    /**
     * 私有方法：getCurrentUserId（从SecurityContext中获取当前登录用户ID）
     */
    private Long getCurrentUserId() {
        // 从SecurityContext中获取当前登录用户ID
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A String principal is parsed as the user id, so "42" gives 42 and a non-numeric name
        // gives null. A UserDetails principal is looked up by its username instead.
        if (authentication != null && authentication.isAuthenticated()) {
            Object principal = authentication.getPrincipal();
            if (principal instanceof String) {
                try {
                    return Long.parseLong((String) principal);
                } catch (NumberFormatException e) {
                    logger.warn("无法解析用户ID: {}", principal);
                    return null;
                }
            } else if (principal instanceof UserDetails) {
                // 如果principal是UserDetails对象，根据username查询用户ID
                String username = ((UserDetails) principal).getUsername();
                UserDAO user = findByUsername(username);
                return user != null ? user.getId() : null;
            }
        }
        return null;
    }
    
    /**
     * 私有方法：getCurrentRoleKey（从SecurityContext中获取当前角色标识符）
     */
    private String getCurrentRoleKey() {
        // 从SecurityContext中获取当前角色标识符
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            // Returns the first granted authority, whatever its form. Both an empty authority list
            // and a missing authentication fall back to TEACHER.
            return authentication.getAuthorities().stream()
                    .map(authority -> authority.getAuthority())
                    .findFirst()
                    .orElse("TEACHER"); // 默认角色
        }
        return "TEACHER"; // 默认角色
    }
    
    /**
     * 私有方法：findByUsername（根据用户名查询用户）
     */
    private UserDAO findByUsername(String username) {
        // 验证参数
        if (username == null || username.trim().isEmpty()) {
            // Blank names return null without a query; otherwise the name is trimmed again before
            // the lookup.
            return null;
        }
        
        return userMapper.selectByUsername(username.trim());
    }
    
    /**
     * 私有方法：validatePassword（验证密码是否正确）
     */
    private boolean validatePassword(String rawPassword, String encodedPassword) {
        // 参数验证
        if (rawPassword == null || encodedPassword == null) {
            // A null input means no match, so PasswordEncoder.matches is never called with nulls.
            return false;
        }
        // 使用PasswordEncoder验证密码
        return passwordEncoder.matches(rawPassword, encodedPassword);
    }
    
    /**
     * 私有方法：isInitialPassword（判断是否为初始密码）
     * 
     * 初始密码固定为"12345678"
     */
    private boolean isInitialPassword(String rawPassword) {
        // 参数验证
        if (rawPassword == null) {
            return false;
        }
        
        // The raw password typed at login is compared to the fixed initial value, not the stored
        // hash.
        return "12345678".equals(rawPassword);
    }
    
    /**
     * 私有方法：isValidTemplateRole（验证是否为有效的模板角色）
     * 
     * 支持的模板角色：STUDENT、TEACHER、SUPERVISOR、LEADER、ADMIN、ENTERPRISE
     * 
     * @param templateRole 模板角色标识
     * @return 是否为有效的模板角色
     */
    private boolean isValidTemplateRole(String templateRole) {
        if (templateRole == null || templateRole.trim().isEmpty()) {
            return false;
        }
        // The match is exact and case-sensitive, so "teacher" or "Teacher" is rejected.
        return "STUDENT".equals(templateRole) 
            || "TEACHER".equals(templateRole)
            || "SUPERVISOR".equals(templateRole)
            || "LEADER".equals(templateRole)
            || "ADMIN".equals(templateRole)
            || "ENTERPRISE".equals(templateRole);
    }
    
    /**
     * 私有方法：getTemplateRole（获取模板角色）
     * 如果传入的是子角色，返回对应的模板角色；如果传入的是模板角色，返回自身
     */
    private String getTemplateRole(String roleKey) {
        // A null or blank key is returned as it is, and isValidTemplateRole later rejects it.
        if (roleKey == null || roleKey.trim().isEmpty()) {
            return roleKey;
        }
        
        // 如果本身就是有效的模板角色，直接返回
        if (isValidTemplateRole(roleKey.trim())) {
            return roleKey.trim();
        }
        
        // 否则，尝试找到对应的模板角色（向上查找直到找到根节点）
        try {
            // Errors from role lookups are logged and turned into null, which callers treat as an
            // invalid role.
            RoleDAO role = roleMapper.selectByRoleKey(roleKey.trim());
            if (role == null) {
                logger.warn("角色不存在: {}", roleKey);
                return null;
            }
            
            // 角色本身是根节点但不是模板角色
            if (role.getParentId() == null) {
                // A root role that is not one of the six template keys has no template, so null is
                // returned.
                return null;
            }
            
            // 向上查找直到找到根节点
            return findRootTemplateRole(role.getParentId());
        } catch (Exception e) {
            logger.error("获取模板角色失败", e);
            return null;
        }
    }
    
    /**
     * 私有方法：findRootTemplateRole（递归查找根模板角色）
     */
    private String findRootTemplateRole(Long roleId) {
        // Climbs one parent per call. For example, child chain T1a to T1 to TEACHER:
        // getTemplateRole("T1a") calls this with T1's id, T1 is not a template so it recurses with
        // TEACHER's id, and TEACHER is returned.
        if (roleId == null) {
            return null;
        }
        
        try {
            RoleDAO role = roleMapper.selectById(roleId);
            if (role == null) {
                return null;
            }
            
            String roleKey = role.getRoleKey();
            // 如果是有效的模板角色，返回
            if (isValidTemplateRole(roleKey)) {
                return roleKey;
            }
            
            // 否则继续向上查找
            if (role.getParentId() == null) {
                // The top of the chain was reached without meeting a template key.
                return null; // 未找到根模板角色
            }
            
            return findRootTemplateRole(role.getParentId());
        } catch (Exception e) {
            logger.error("查找根模板角色失败", e);
            return null;
        }
    }
    
    /**
     * 私有方法：hasRole（验证用户是否拥有该角色）
     * 注意：这个方法只检查是否有直接的角色分配
     */
    private boolean hasRole(Long userId, String roleKey) {
        // 参数验证
        if (userId == null || roleKey == null || roleKey.trim().isEmpty()) {
            // Checks direct assignment only; inherited or child roles are handled by
            // hasRoleOrTemplateRole.
            return false;
        }
        
        // 查询用户是否拥有指定角色
        return userRoleMapper.hasRole(userId, roleKey.trim());
    }
    
    /**
     * 私有方法：hasRoleOrTemplateRole（验证用户是否拥有该角色或其子角色）
     * 1. 如果用户直接拥有该模板角色，允许切换
     * 2. 如果用户拥有该模板角色下的任一子角色，也允许切换
     * 
     * @param userId 用户ID
     * @param roleKey 要切换到的模板角色标识（如TEACHER）
     * @return 是否拥有该角色或其子角色
     */
    private boolean hasRoleOrTemplateRole(Long userId, String roleKey) {
        // 参数验证
        if (userId == null || roleKey == null || roleKey.trim().isEmpty()) {
            // Passes if the user holds the key itself or any direct child of it; deeper
            // descendants are not searched.
            return false;
        }
        
        String trimmedRoleKey = roleKey.trim();
        
        // 1. 首先检查是否直接拥有该模板角色
        if (hasRole(userId, trimmedRoleKey)) {
            logger.debug("用户 {} 直接拥有模板角色: {}", userId, trimmedRoleKey);
            return true;
        }
        
        // 2. 如果不直接拥有，检查是否拥有该模板角色下的子角色
        try {
            // 获取模板角色信息
            RoleDAO templateRole = roleMapper.selectByRoleKey(trimmedRoleKey);
            // The key must exist as a role row before its children can be listed.
            if (templateRole == null) {
                logger.debug("模板角色不存在: {}", trimmedRoleKey);
                return false;
            }
            
            // 获取该模板角色下的所有子角色
            List<RoleDAO> childRoles = roleMapper.selectByParentId(templateRole.getId());
            // With no children, the direct check above was the only way to pass.
            if (childRoles.isEmpty()) {
                logger.debug("模板角色 {} 没有子角色", trimmedRoleKey);
                return false;
            }
            
            // 检查用户是否拥有任何一个子角色
            List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(userId);
            // Compares every held role with every child by key, stopping at the first equal pair.
            for (RoleDAO userRole : userRoles) {
                for (RoleDAO childRole : childRoles) {
                    if (userRole.getRoleKey().equals(childRole.getRoleKey())) {
                        logger.debug("用户 {} 拥有子角色: {} (模板角色: {})，可以通过模板角色 {} 登录", 
                            userId, userRole.getRoleKey(), trimmedRoleKey, trimmedRoleKey);
                        return true;
                    }
                }
            }
            
            logger.debug("用户 {} 没有角色: {} 或对应的子角色", userId, trimmedRoleKey);
            return false;
        } catch (Exception e) {
            // Lookup failures count as not holding the role, so switchRole rejects the request
            // instead of failing with an error.
            logger.error("检查用户角色权限失败", e);
            return false;
        }
    }
    
    /**
     * 私有方法：getDefaultRole（获取用户默认角色）
     */
    private String getDefaultRole(Long userId) {
        if (userId == null) {
            return "TEACHER"; // 默认角色
        }
        
        String defaultRole = userRoleMapper.selectDefaultRoleByUserId(userId);
        // Both a null user id and a user with no default role give TEACHER.
        return defaultRole != null ? defaultRole : "TEACHER"; // 如果用户没有角色，默认为教师角色
    }
    
    /**
     * 私有方法：logUserLogin（记录用户登录日志，当前为空实现）
     */
    private void logUserLogin(Long userId, String username, String roleKey) {
    }
    
    /**
     * 私有方法：getWxOpenIdFromCode（调用微信API获取openid）
     */
    private String getWxOpenIdFromCode(String code) {
        // A blank code returns null without calling the API.
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        
        try {
            logger.info("调用微信API获取openid，授权码: {}", code);
            // 调用微信API获取openid
            WxApiUtil.WxSessionInfo sessionInfo = wxApiUtil.code2Session(code);
            // A session without an openid is treated the same as a failed call.
            if (sessionInfo != null && sessionInfo.getOpenid() != null) {
                logger.info("成功获取微信openid: {}", sessionInfo.getOpenid());
                return sessionInfo.getOpenid();
            } else {
                logger.error("微信API调用失败或返回的openid为空");
                return null;
            }
        } catch (Exception e) {
            // Exceptions from code2Session are logged and never reach wxLogin.
            logger.error("调用微信API失败", e);
            return null;
        }
    }
    
    /**
     * 私有方法：generateTempToken（生成临时令牌）
     */
    private String generateTempToken(String wxOpenId) {
        // Only wxLogin calls this, and it has already checked the openid, so the null branch does
        // not arise on that path.
        if (wxOpenId == null) {
            return null;
        }
        
        // 生成临时令牌
        String tempToken = UUID.randomUUID().toString();
        
        // An entry stays in memory until validateTempToken or clearTempToken removes it.
        tempStore.put(tempToken, wxOpenId);
        return tempToken;
    }
    
    /**
     * 私有方法：validateTempToken（验证临时令牌并返回openid）
     */
    private String validateTempToken(String tempToken) {
        if (tempToken == null || tempToken.trim().isEmpty()) {
            return null;
        }

        try {
            String wxOpenId = tempStore.get(tempToken);
            // The lookup and the removal are separate steps. If two requests redeem the same token
            // at once, the second removal returns null, so only one of them binds.
            if (wxOpenId == null) {
                return null; // 令牌无效或已过期
            }
            
            // 使用后立即删除令牌
            return tempStore.remove(tempToken);
        } catch (Exception e) {
            // Any exception is logged and reported as an invalid token, which bindAccount turns
            // into its expired-token error.
            logger.error("Redis获取临时令牌异常: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 私有方法：clearTempToken（清除临时令牌）
     */
    private void clearTempToken(String tempToken) {
        // A blank token is ignored; removing a key that is no longer present does nothing.
        if (tempToken == null || tempToken.trim().isEmpty()) {
            return;
        }
        
        tempStore.remove(tempToken);
    }
    
    /**
     * 私有方法：getUserPermissionsByRole（获取用户在该角色下的权限key列表，与权限校验所依据的相同）
     */
    private List<String> getUserPermissionsByRole(Long userId, String roleKey) {
        // Failures give an empty list, so switchRole still succeeds but returns no permission
        // keys.
        try {
            // 从数据库查询该用户在该角色下的权限列表
            List<PermissionDAO> permissions = permissionMapper.selectByUserIdAndRoleKey(userId, roleKey);
            
            // 将权限列表转换为权限key列表
            return permissions.stream()
                    .map(PermissionDAO::getPermissionKey)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("获取用户权限失败: userId={}, roleKey={}", userId, roleKey, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 私有方法：getRoleLevel（获取角色等级）
     */
    private Integer getRoleLevel(Long userId, String roleKey) {
        // Goes through the user's roles in query order, resolves each to its template, and returns
        // the level of the first one that resolves to roleKey. If none does, it uses the template
        // role's own level, or 0 when that row is missing or the lookup fails. For example, a user
        // holding T1 under TEACHER gets T1's level, not TEACHER's.
        try {
            // 在用户拥有的角色中查找属于该模板角色的角色，返回其等级
            List<RoleDAO> userRoles = userRoleMapper.selectRoleDetailsByUserId(userId);
            for (RoleDAO role : userRoles) {
                String templateRole = getTemplateRole(role.getRoleKey());
                if (roleKey.equals(templateRole)) {
                    return role.getLevel();
                }
            }
            
            // 如果没有找到，返回该角色标识符对应角色的等级
            RoleDAO roleInfo = roleMapper.selectByRoleKey(roleKey);
            // Reached when none of the user's roles resolves to this template; a missing role row
            // gives level 0.
            return roleInfo != null ? roleInfo.getLevel() : 0;
        } catch (Exception e) {
            logger.error("获取角色等级失败: userId={}, roleKey={}", userId, roleKey, e);
            return 0;
        }
    }
}
