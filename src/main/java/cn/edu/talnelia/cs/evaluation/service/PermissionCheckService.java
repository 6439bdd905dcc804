package cn.edu.talnelia.cs.evaluation.service;

/**
 * 权限检查服务接口
 */
public interface PermissionCheckService {
    /**
     * 检查用户是否拥有指定权限
     */
    boolean hasPermission(Long userId, String permissionKey);
    
    /**
     * 检查用户是否可以上传头像/背景图
     */
    boolean canUploadImage(Long userId);
    
    /**
     * 检查用户是否可以匿名提交评价
     */
    boolean canSubmitAnonymous(Long userId);
}
