package cn.edu.talnelia.cs.evaluation.dao;

import cn.edu.talnelia.cs.evaluation.vo.message.MessageListResponseVO;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 用户消息关联Mapper
 */
@Mapper
public interface UserMessageMapper {
    
    /**
     * 按用户分页查询消息
     *
     * @param userId 用户ID
     * @param offset 偏移量
     * @param pageSize 每页数量
     * @return 消息列表
     */
    List<MessageListResponseVO.MessageItem> selectMessagesByUserId(@Param("userId") Long userId, 
                                                                  @Param("offset") Integer offset, 
                                                                  @Param("pageSize") Integer pageSize);
    
    /**
     * 按用户查询消息总量
     *
     * @param userId 用户ID
     * @return 总量
     */
    int countMessagesByUserId(@Param("userId") Long userId);
    
    /**
     * 按用户查询未读数量
     *
     * @param userId 用户ID
     * @return 未读数量
     */
    int countUnreadMessagesByUserId(@Param("userId") Long userId);
    
    /**
     * 按主键查询
     *
     * @param id 用户消息ID
     * @return 用户消息
     */
    UserMessageDAO selectById(@Param("id") Long id);
    
    /**
     * 按用户和消息查询
     *
     * @param userId 用户ID
     * @param messageId 消息ID
     * @return 用户消息
     */
    UserMessageDAO selectByUserIdAndMessageId(@Param("userId") Long userId, 
                                             @Param("messageId") Long messageId);
    
    /**
     * 插入用户消息
     *
     * @param userMessage 用户消息
     * @return 插入数量
     */
    int insert(UserMessageDAO userMessage);
    
    /**
     * 更新用户消息
     *
     * @param userMessage 用户消息
     * @return 更新数量
     */
    int updateById(UserMessageDAO userMessage);
    
    /**
     * 标记已读
     *
     * @param id 用户消息ID
     * @return 更新数量
     */
    int markAsRead(@Param("id") Long id);
    
    /**
     * 全部标记已读
     *
     * @param userId 用户ID
     * @return 更新数量
     */
    int markAllAsReadByUserId(@Param("userId") Long userId);
    
    /**
     * 标记删除
     *
     * @param id 用户消息ID
     * @return 更新数量
     */
    int markAsDeleted(@Param("id") Long id);
    
    /**
     * 按消息查询用户列表
     *
     * @param messageId 消息ID
     * @return 用户消息列表
     */
    List<UserMessageDAO> selectByMessageId(@Param("messageId") Long messageId);
    
    /**
     * 按消息全部标记删除
     *
     * @param messageId 消息ID
     * @return 更新数量
     */
    int markAsDeletedByMessageId(@Param("messageId") Long messageId);
    
    /**
     * 查询用户是否有未读的指定标题和内容的消息
     * @param userId 用户ID
     * @param title 消息标题
     * @param content 消息内容
     * @return 如果存在返回true，否则返回false
     */
    boolean hasUnreadMessageByTitleAndContent(@Param("userId") Long userId, @Param("title") String title,
                                              @Param("content") String content);
    
    /**
     * 查询用户和指定发送人的最新催办消息时间
     * @param userId 用户ID
     * @param senderId 发送人ID
     * @return 最新催办消息时间，如果没有则返回null
     */
    LocalDateTime selectLatestReminderTime(@Param("userId") Long userId, @Param("senderId") Long senderId);
}
