package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 听课预约DAO类
 * 用于与数据库中的course_observation_schedule表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseObservationScheduleDAO {

    /**
     * 预约记录ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 课程ID
     * 对应数据库中的course_id字段
     */
    private Long courseId;

    /**
     * 听课人用户ID
     * 对应数据库中的observer_user_id字段
     */
    private Long observerUserId;

    /**
     * 预约的课次ID
     * 对应数据库中的scheduled_lesson_id字段
     */
    private Long scheduledLessonId;

    /**
     * 评教记录ID，null表示未评教
     * 对应数据库中的record_id字段
     */
    private Long recordId;

    /**
     * 创建人ID
     * 对应数据库中的create_by字段
     */
    private Long createBy;

    /**
     * 创建时间
     * 对应数据库中的create_time字段
     */
    private LocalDateTime createTime;

    /**
     * 更新人ID
     * 对应数据库中的update_by字段
     */
    private Long updateBy;

    /**
     * 更新时间
     * 对应数据库中的update_time字段
     */
    private LocalDateTime updateTime;
}
