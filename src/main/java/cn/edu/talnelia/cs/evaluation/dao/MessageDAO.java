package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消息DAO类
 * 用于与数据库中的message表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageDAO {

    /**
     * 消息ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 消息标题
     * 对应数据库中的title字段
     */
    private String title;

    /**
     * 消息内容
     * 对应数据库中的content字段
     */
    private String content;

    /**
     * 消息类型：SYSTEM/ANNOUNCEMENT/REMINDER
     * 对应数据库中的type字段
     */
    private String type;

    /**
     * 发送者用户ID，系统通知为null
     * 对应数据库中的sender_id字段
     */
    private Long senderId;

    /**
     * 发送者名称
     * 对应数据库中的sender_name字段
     */
    private String senderName;

    /**
     * 是否已删除：1已删除，0未删除
     * 对应数据库中的is_deleted字段
     */
    private Integer isDeleted;

    /**
     * 创建时间
     * 对应数据库中的create_time字段
     */
    private LocalDateTime createTime;

    /**
     * 更新时间
     * 对应数据库中的update_time字段
     */
    private LocalDateTime updateTime;
}
