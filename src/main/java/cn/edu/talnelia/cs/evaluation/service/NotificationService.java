package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.notification.EvaluationNotificationDTO;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationCreateRequestVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationModifyRequestVO;

/**
 * 通知服务接口
 * 
 * @description 通知管理功能接口
 */
public interface NotificationService {
    
    /**
     * 发送评教开始提醒通知
     * 
     * @description 当评教开始时间到达时，发送通知给指定用户
     * 
     * @param notification 通知信息，包含接收人列表、通知内容等
     */
    void sendEvaluationStartNotification(EvaluationNotificationDTO notification);
    
    /**
     * 发送评教结束提醒通知
     * 
     * @description 当评教结束时间到达时，发送通知给指定用户
     * 
     * @param notification 通知信息，包含接收人列表、通知内容等
     */
    void sendEvaluationEndNotification(EvaluationNotificationDTO notification);
    
    /**
     * 取消评教开始提醒通知
     * 
     * @description 当评教开始时间修改时，取消已发送的通知
     * 
     * @param courseId 课程ID
     */
    void cancelEvaluationStartNotification(Long courseId);
    
    /**
     * 取消评教结束提醒通知
     * 
     * @description 当评教结束时间修改时，取消已发送的通知
     * 
     * @param courseId 课程ID
     */
    void cancelEvaluationEndNotification(Long courseId);
    
    /**
     * 查询通知列表
     * 
     * @description 查询通知列表，支持分页
     * 
     * @param pageNum 页码
     * @param pageSize 页大小
     * @return 通知列表
     */
    ApiResponseVO<NotificationListResponseVO> getNotificationList(Integer pageNum, Integer pageSize);
    
    /**
     * 删除通知
     * 
     * @description 删除指定的通知
     * 
     * @param notificationId 通知ID
     * @return 删除通知的响应数据
     */
    ApiResponseVO<Void> deleteNotification(Long notificationId);
    
    /**
     * 新增通知
     * 
     * @description 新增通知
     * 
     * @param notification 通知信息，包含通知名称、通知单位、通知时间、通知内容、通知附件等
     * @return 新增通知的响应数据
     */
    ApiResponseVO<Void> createNotification(NotificationCreateRequestVO notification);
    
    /**
     * 修改通知
     * 
     * @description 修改通知
     * 
     * @param notification 通知信息，包含通知ID、通知名称、通知单位、通知时间、通知内容、通知附件等
     * @return 修改通知的响应数据
     */
    ApiResponseVO<Void> modifyNotification(NotificationModifyRequestVO notification);
}
