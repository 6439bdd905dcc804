package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.message.MessageListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.message.UnreadMessageCountResponseVO;

/**
 * 消息服务接口
 * 
 * @description 消息服务接口，提供消息相关功能
 */
public interface MessageService {
    
    /**
     * 查询消息列表
     * 
     * @description 查询消息列表，包含已读未读信息，支持分页
     * 
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 消息列表
     */
    ApiResponseVO<MessageListResponseVO> getMessageList(Integer pageNum, Integer pageSize);
    
    /**
     * 查询未读消息数量
     * 
     * @description 查询未读消息数量，返回未读消息总数和未读消息列表
     * 
     * @return 未读消息数量的响应数据
     */
    ApiResponseVO<UnreadMessageCountResponseVO> getUnreadMessageCount();
    
    /**
     * 标记消息为已读
     * 
     * @description 标记消息为已读
     * 
     * @param userMessageId 用户消息ID
     * @return 标记已读的响应数据
     */
    ApiResponseVO<Void> markMessageAsRead(Long userMessageId);
    
    /**
     * 标记所有消息为已读
     * 
     * @description 标记当前用户所有未读消息为已读
     * 
     * @return 标记所有消息为已读的响应数据
     */
    ApiResponseVO<Void> markAllMessagesAsRead();
    
    /**
     * 删除消息
     * 
     * @description 删除指定的消息
     * 
     * @param userMessageId 用户消息ID
     * @return 删除消息的响应数据
     */
    ApiResponseVO<Void> deleteMessage(Long userMessageId);
}
