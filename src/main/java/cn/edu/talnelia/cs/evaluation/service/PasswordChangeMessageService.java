package cn.edu.talnelia.cs.evaluation.service;

/**
 * 密码修改消息服务接口
 */
public interface PasswordChangeMessageService {
    
    /**
     * 检测并发送密码修改消息
     * @param userId 用户ID
     * @param username 用户名
     * @param isInitialPassword 是否使用初始密码登录
     */
    void checkAndSendPasswordChangeMessage(Long userId, String username, boolean isInitialPassword);
}
