/*
 * Exposes admin endpoints that list, create, modify and delete notifications, each tagged with the
 * SYSTEM:MESSAGE permission. Every handler forwards its input unchanged to NotificationService and
 * returns the service's ApiResponseVO as is, so paging rules, validation and error codes all live
 * in the service.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.service.NotificationService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationCreateRequestVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.notification.NotificationModifyRequestVO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通知控制器
 */
@RestController
public class NotificationController {
    
    /**
     * Spring injects this field; every handler relies on it being set, so a controller built by
     * hand with new would hold null here.
     */
    @Autowired
    private NotificationService notificationService;
    
    /**
     * 获取通知列表（分页）
     * GET /admin/notifications
     */
    @GetMapping("/admin/notifications")
    @RequirePermission("SYSTEM:MESSAGE")
    public ApiResponseVO<NotificationListResponseVO> getNotificationList(
            @RequestParam(value = "current_page", required = false) Integer currentPage,
            @RequestParam(value = "page_size", required = false) Integer pageSize) {
        // Both paging values are optional, so an absent current_page or page_size reaches the
        // service as null rather than as a default number.
        return notificationService.getNotificationList(currentPage, pageSize);
    }
    
    /**
     * 删除通知
     * DELETE /admin/notifications/del
     */
    @DeleteMapping("/admin/notifications/del")
    @RequirePermission("SYSTEM:MESSAGE")
    public ApiResponseVO<Void> deleteNotification(@RequestBody DeleteNotificationRequest request) {
        // The JSON body is bound into the nested DeleteNotificationRequest; a body that lacks the
        // id still binds, and null is then passed on as the message id.
        return notificationService.deleteNotification(request.getMessageId());
    }
    
    /**
     * 创建通知
     * POST /admin/notifications/create
     */
    @PostMapping("/admin/notifications/create")
    @RequirePermission("SYSTEM:MESSAGE")
    public ApiResponseVO<Void> createNotification(@RequestBody NotificationCreateRequestVO request) {
        return notificationService.createNotification(request);
    }
    
    /**
     * 修改通知
     * PUT /admin/notifications/modify
     */
    @PutMapping("/admin/notifications/modify")
    @RequirePermission("SYSTEM:MESSAGE")
    public ApiResponseVO<Void> modifyNotification(@RequestBody NotificationModifyRequestVO request) {
        return notificationService.modifyNotification(request);
    }
    
    // 删除通知请求对象
    public static class DeleteNotificationRequest {
        private Long messageId;
        
        public Long getMessageId() {
            return messageId;
        }
        
        public void setMessageId(Long messageId) {
            this.messageId = messageId;
        }
    }
}
