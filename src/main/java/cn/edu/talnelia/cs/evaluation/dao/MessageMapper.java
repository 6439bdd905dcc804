/*
 * Declares MyBatis access to messages: lookup by id, sender or type, insert, update, soft deletion
 * and paged announcements.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MessageMapper {
    MessageDAO selectById(@Param("id") Long id);
    int insert(MessageDAO message);
    int updateById(MessageDAO message);
    List<MessageDAO> selectBySenderId(@Param("senderId") Long senderId);
    List<MessageDAO> selectByType(@Param("type") String type);
    int markAsDeleted(@Param("id") Long id);
    /**
     * Pages by offset and size; countAnnouncements gives the total for the page count, e.g. 45
     * announcements at size 10 give 5 pages.
     */
    List<MessageDAO> selectAnnouncementsByPage(@Param("offset") Integer offset, @Param("pageSize") Integer pageSize);
    int countAnnouncements();
}
