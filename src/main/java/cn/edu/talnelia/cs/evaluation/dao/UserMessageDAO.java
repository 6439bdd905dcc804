package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户消息关联DAO类
 * 用于与数据库中的user_message表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserMessageDAO {

    /**
     * 主键ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 接收用户ID
     * 对应数据库中的user_id字段
     */
    private Long userId;

    /**
     * 消息ID
     * 对应数据库中的message_id字段
     */
    private Long messageId;

    /**
     * 是否已读：1已读，0未读
     * 对应数据库中的is_read字段
     */
    private Integer isRead;

    /**
     * 是否已删除：1已删除，0未删除
     * 对应数据库中的is_deleted字段
     */
    private Integer isDeleted;
}
