package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.profile.ChangePasswordRequest;
import cn.edu.talnelia.cs.evaluation.dto.profile.UpdateProfileRequest;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.profile.UserProfileResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.user.UserScopeResponseVO;

import java.util.List;

/**
 * 用户信息服务接口
 */
public interface UserProfileService {
    
    /**
     * 查看用户信息
     */
    ApiResponseVO<UserProfileResponseVO> getUserProfile();
    
    /**
     * 修改用户信息
     */
    ApiResponseVO<Void> updateUserProfile(UpdateProfileRequest request);
    
    /**
     * 更改用户自身密码
     */
    ApiResponseVO<Void> changePassword(ChangePasswordRequest request);
    
    /**
     * 查看用户角色
     */
    ApiResponseVO<List<String>> getUserRoles();
    
    /**
     * 查看用户权限范围
     */
    ApiResponseVO<List<UserScopeResponseVO>> getUserScope();
}
