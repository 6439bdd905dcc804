/*
 * Sends a one-time reminder to change the password to a user who has just logged in with an
 * initial password. Four guards run in order: the login flag, the "message.update_password" system
 * setting, whether the user already has a link to reminder message 1, and whether that message
 * exists. Only when all four pass is an unread, undeleted user-message row inserted. Every outcome
 * is logged, and exceptions are caught here, so the reminder never makes the calling login fail.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.MessageDAO;
import cn.edu.talnelia.cs.evaluation.dao.MessageMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserMessageDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMessageMapper;
import cn.edu.talnelia.cs.evaluation.service.PasswordChangeMessageService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class PasswordChangeMessageServiceImpl implements PasswordChangeMessageService {
    
    @Autowired
    private SystemConfigMapper systemConfigMapper;
    
    @Autowired
    private MessageMapper messageMapper;
    
    @Autowired
    private UserMessageMapper userMessageMapper;

    // 系统配置键名
    private static final String CONFIG_KEY_UPDATE_PASSWORD = "message.update_password";
    
    // 密码修改提醒消息ID
    private static final Long PASSWORD_CHANGE_MESSAGE_ID = 1L;
    
    @Override
    @Transactional
    public void checkAndSendPasswordChangeMessage(Long userId, String username, boolean isInitialPassword) {
        try {
            // 1. 检查是否使用初始密码登录
            if (!isInitialPassword) {
                log.debug("用户 {} 未使用初始密码登录，跳过密码修改提醒", username);
                return;
            }
            
            // 2. 检查系统配置是否启用密码修改提醒
            String configValue = systemConfigMapper.getConfigValue(CONFIG_KEY_UPDATE_PASSWORD);
            // The setting must be present and read "true", ignoring case and surrounding spaces. A
            // null, blank or other value such as "1" or "yes" turns the reminder off.
            if (configValue == null || !"true".equalsIgnoreCase(configValue.trim())) {
                log.debug("系统配置 {} 未启用，跳过密码修改提醒", CONFIG_KEY_UPDATE_PASSWORD);
                return;
            }
            
            // 3. 检查用户是否已经收到过密码修改提醒
            UserMessageDAO existingUserMessage = userMessageMapper.selectByUserIdAndMessageId(userId, PASSWORD_CHANGE_MESSAGE_ID);
            // An existing link row for this user and message means the reminder was sent before,
            // so each user gets it once at most.
            if (existingUserMessage != null) {
                log.debug("用户 {} 已经收到过密码修改提醒消息，跳过发送", username);
                return;
            }
            
            // 4. 检查消息是否存在
            MessageDAO message = messageMapper.selectById(PASSWORD_CHANGE_MESSAGE_ID);
            // The reminder text itself is the fixed message row with ID 1. Without it there is
            // nothing to link, so the method warns and stops.
            if (message == null) {
                log.warn("密码修改提醒消息不存在，消息ID: {}", PASSWORD_CHANGE_MESSAGE_ID);
                return;
            }
            
            // 5. 创建用户消息关联记录
            UserMessageDAO userMessage = new UserMessageDAO();
            userMessage.setUserId(userId);
            userMessage.setMessageId(PASSWORD_CHANGE_MESSAGE_ID);
            userMessage.setIsRead(0); // 未读
            userMessage.setIsDeleted(0); // 未删除
            
            // 6. 插入用户消息关联记录
            int result = userMessageMapper.insert(userMessage);
            
            // insert returns the number of affected rows. Zero means nothing was written, which is
            // logged as an error but not thrown.
            if (result > 0) {
                log.info("成功向用户 {} (ID: {}) 发送密码修改提醒消息", username, userId);
            } else {
                log.error("向用户 {} (ID: {}) 发送密码修改提醒消息失败", username, userId);
            }
            
        } catch (Exception e) {
            // The exception is passed as the last argument after the placeholders, so SLF4J logs
            // its stack trace instead of using it to fill a placeholder.
            log.error("发送密码修改提醒消息时发生异常，用户: {} (ID: {})", username, userId, e);
            // 异常不影响主流程，仅记录日志
        }
    }
}
