/*
 * Maps role endpoints onto RoleManagementService: three list queries for roles, a task query, and
 * writes that create or delete a role or change its permissions or evaluation tasks. Each handler
 * passes its input through and returns the service's ApiResponseVO unchanged. Only the four write
 * endpoints carry a RequirePermission tag, each with its own ROLE permission; the read endpoints
 * here carry none.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.dto.role.CreateRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.role.ModifyRolePermissionsRequest;
import cn.edu.talnelia.cs.evaluation.dto.role.ModifyRoleTasksRequest;
import cn.edu.talnelia.cs.evaluation.service.RoleManagementService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.AvailableRoleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.RoleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.RoleTaskResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.TemplateRoleResponseVO;

import java.util.List;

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
 * 角色管理控制器
 */
@RestController
public class RoleManagementController {
    
    /**
     * Spring injects this field, and every handler delegates to it.
     */
    @Autowired
    private RoleManagementService roleManagementService;
    
    /**
     * 按照父标签获取角色列表
     * GET /roles
     */
    @GetMapping("/roles")
    public ApiResponseVO<List<RoleResponseVO>> getAllRoles(
            @RequestParam(value = "parent_role_key", required = false) String parentRoleKey) {
            // parent_role_key is optional, so calling /roles with no query string passes null and
            // leaves the choice of which roles to list to the service.
            return roleManagementService.getAllRoles(parentRoleKey);
    }

    /**
     * 获取可分配的模板角色列表
     * GET /roles/templates
     */
    @GetMapping("/roles/templates")
    public ApiResponseVO<List<TemplateRoleResponseVO>> getTemplateRoles() {
            return roleManagementService.getTemplateRoles();
    }

    /**
     * 获取可授权的角色列表
     * GET /roles/available
     */
    @GetMapping("/roles/available")
    public ApiResponseVO<List<AvailableRoleResponseVO>> getAvailableRoles() {
            return roleManagementService.getAvailableRoles();
    }
    
    /**
     * 新建角色
     * POST /roles/create
     */
    @PostMapping("/roles/create")
    @RequirePermission("ROLE:CREATE")
    public ApiResponseVO<Void> createRole(@RequestBody CreateRoleRequest request) {
            // This layer makes no checks on the DTO; all validation of the new role is left to the
            // service.
            return roleManagementService.createRole(request);
    }
    
    /**
     * 删除角色
     * DELETE /roles/delete
     */
    @DeleteMapping("/roles/delete")
    @RequirePermission("ROLE:DELETE")
    public ApiResponseVO<Void> deleteRole(@RequestParam String role_key) {
            // role_key is not marked required=false, so Spring rejects a delete request that omits
            // it before the service is called.
            return roleManagementService.deleteRole(role_key);
    }
    
    /**
     * 修改细粒度角色权限
     * PUT /roles/{role_key}/permissions
     */
    @PutMapping("/roles/{role_key}/permissions")
    @RequirePermission("ROLE:MODIFY_PERMISSIONS")
    public ApiResponseVO<Void> modifyRolePermissions(@PathVariable String role_key,
                                                      @RequestBody ModifyRolePermissionsRequest request) {
            // The role comes from the URL path and the new permissions come from the body, so one
            // request can change only one role.
            return roleManagementService.modifyRolePermissions(role_key, request);
    }
    
    /**
     * 查询角色任务
     * GET /roles/tasks
     */
    @GetMapping("/roles/tasks")
    public ApiResponseVO<List<RoleTaskResponseVO>> getRoleTasks() {
            return roleManagementService.getRoleTasks();
    }
    
    /**
     * 修改角色任务
     * PUT /roles/tasks/modify
     */
    @PutMapping("/roles/tasks/modify")
    @RequirePermission("ROLE:MODIFY_TASKS")
    public ApiResponseVO<Void> modifyRoleTasks(@RequestBody ModifyRoleTasksRequest request) {
            // Unlike the permission endpoint, this one takes the role key from the body; the
            // request is unpacked into the key and the task list, so a body that lacks either
            // passes null for it.
            return roleManagementService.modifyRoleTasks(request.getRoleKey(), request.getEvaluationTasks());
    }
}
