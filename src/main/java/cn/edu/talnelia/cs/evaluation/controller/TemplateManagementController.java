/*
 * Manages evaluation templates: viewing, creating, modifying and deleting them, and assigning them
 * to roles or removing those assignments. Write handlers first read the current user's id from
 * JwtUtil and pass it to TemplateManagementService together with the request, while read handlers
 * pass only their input. This controller builds every response itself with ApiResponseVO.success,
 * so a failure in the service can only leave as an exception. Template writes are tagged
 * TEMPLATE:MANAGE and assignment changes are tagged ROLE:MODIFY_TEMPLATE.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.dto.template.AssignTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.CreateTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.ModifyTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.UnassignTemplateRequest;
import cn.edu.talnelia.cs.evaluation.service.TemplateManagementService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.template.RoleTemplateAssignmentVO;
import cn.edu.talnelia.cs.evaluation.vo.template.TemplateAssignmentStatusVO;
import cn.edu.talnelia.cs.evaluation.vo.template.TemplateDetailVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模板管理控制器
 */
@RestController
public class TemplateManagementController {
    
    /**
     * Spring injects this field, and all handlers share it.
     */
    @Autowired
    private TemplateManagementService templateManagementService;
    
    /**
     * 查看模板详情
     * GET /evaluation/template
     */
    @GetMapping("/evaluation/template")
    public ApiResponseVO<TemplateDetailVO> getTemplateDetail(@RequestParam("template_id") Long templateId) {
        // template_id is required, and the detail object from the service is sent as data without
        // change.
        return ApiResponseVO.success(templateManagementService.getTemplateDetail(templateId));
    }
    
    /**
     * 新建模板
     * POST /evaluation/template/create
     * 需要 TEMPLATE:MANAGE 权限
     */
    @PostMapping("/evaluation/template/create")
    @RequirePermission("TEMPLATE:MANAGE")
    public ApiResponseVO<Map<String, Object>> createTemplate(@RequestBody CreateTemplateRequest request) {
        // The id is read from JwtUtil before the call, not from the body; if JwtUtil yields null,
        // null is passed on as the operator id.
        Long operatorId = JwtUtil.getCurrentUserId();
        templateManagementService.createTemplate(request, operatorId);
        
        Map<String, Object> data = new HashMap<>();
        
        // Responds with an empty map as data, so clients get an empty object where the other write
        // endpoints send no data.
        return ApiResponseVO.success(data);
    }
    
    /**
     * 修改模板
     * PUT /evaluation/template/modify
     * 需要 TEMPLATE:MANAGE 权限
     */
    @PutMapping("/evaluation/template/modify")
    @RequirePermission("TEMPLATE:MANAGE")
    public ApiResponseVO<Void> modifyTemplate(@RequestBody ModifyTemplateRequest request) {
        Long operatorId = JwtUtil.getCurrentUserId();
        templateManagementService.modifyTemplate(request, operatorId);
        // Success is returned whenever modifyTemplate returns normally; this method has no other
        // way to finish.
        return ApiResponseVO.success();
    }
    
    /**
     * 删除模板
     * DELETE /evaluation/template/delete
     * 需要 TEMPLATE:MANAGE 权限
     */
    @DeleteMapping("/evaluation/template/delete")
    @RequirePermission("TEMPLATE:MANAGE")
    public ApiResponseVO<Void> deleteTemplate(@RequestParam("template_id") Long templateId) {
        Long operatorId = JwtUtil.getCurrentUserId();
        // Deletion takes template_id from the query string, where it is required, and passes the
        // operator id alongside it.
        templateManagementService.deleteTemplate(templateId, operatorId);
        return ApiResponseVO.success();
    }
    
    /**
     * 获取指定模板的分配状态（分配了哪些角色）
     * GET /evaluation/template/{template_id}/assignments
     * 需要 TEMPLATE:MANAGE 权限
     */
    @GetMapping("/evaluation/template/{template_id}/assignments")
    @RequirePermission("TEMPLATE:MANAGE")
    public ApiResponseVO<TemplateAssignmentStatusVO> getTemplateAssignmentStatus(@PathVariable("template_id") Long templateId) {
        // Here template_id comes from the path, whereas the detail and delete endpoints take it as
        // a query parameter.
        return ApiResponseVO.success(templateManagementService.getTemplateAssignmentStatus(templateId));
    }
    
    /**
     * 获取全局模板分配列表（按角色）
     * GET /evaluation/template/assignments
     */
    @GetMapping("/evaluation/template/assignments")
    public ApiResponseVO<List<RoleTemplateAssignmentVO>> getAllTemplateAssignmentsByRole() {
        // Takes no input and carries no permission tag, unlike the per-template assignment
        // endpoint above.
        return ApiResponseVO.success(templateManagementService.getAllTemplateAssignmentsByRole());
    }
    
    /**
     * 分配模板
     * POST /evaluation/template/assignments/assign
     * 需要 ROLE:MODIFY_TEMPLATE 权限
     */
    @PostMapping("/evaluation/template/assignments/assign")
    @RequirePermission("ROLE:MODIFY_TEMPLATE")
    public ApiResponseVO<Void> assignTemplate(@RequestBody AssignTemplateRequest request) {
        Long operatorId = JwtUtil.getCurrentUserId();
        // The whole request goes to the service along with the operator id; which role gets which
        // template is read from the request there.
        templateManagementService.assignTemplate(request, operatorId);
        return ApiResponseVO.success();
    }
    
    /**
     * 解除模板分配
     * DELETE /evaluation/template/assignments/delete
     * 需要 ROLE:MODIFY_TEMPLATE 权限
     */
    @DeleteMapping("/evaluation/template/assignments/delete")
    @RequirePermission("ROLE:MODIFY_TEMPLATE")
    public ApiResponseVO<Void> unassignTemplate(@RequestBody UnassignTemplateRequest request) {
        Long operatorId = JwtUtil.getCurrentUserId();
        // Reads its target from a JSON body on a DELETE request, whereas deleteTemplate uses a
        // query parameter.
        templateManagementService.unassignTemplate(request, operatorId);
        return ApiResponseVO.success();
    }
}
