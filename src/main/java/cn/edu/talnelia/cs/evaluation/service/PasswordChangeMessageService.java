package cn.edu.talnelia.cs.evaluation.service;

/**
 * 密码修改消息服务接口
 */
public interface PasswordChangeMessageService {
    
    /**
     * 检测并发送密码修改消息
     * @param userId 用户ID
     * @param message 当前密码/初始密码
     * @param isFirstLogin 是否首次登录
     */
    void checkAndSendPasswordChangeMessage(Long userId, String message, boolean isFirstLogin);
}
