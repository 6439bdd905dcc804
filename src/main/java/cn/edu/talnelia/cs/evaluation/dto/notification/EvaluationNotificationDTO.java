package cn.edu.talnelia.cs.evaluation.dto.notification;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教通知信息（用于评教开始/结束提醒任务）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationNotificationDTO {

    /**
     * 课程ID
     */
    private Long courseId;

    /**
     * 课程名称
     */
    private String courseName;

    /**
     * 班级名称
     */
    private String className;

    /**
     * 评教开始时间
     */
    private LocalDateTime startTime;

    /**
     * 评教结束时间
     */
    private LocalDateTime endTime;

    /**
     * 通知类型
     */
    private String notificationType;
}
