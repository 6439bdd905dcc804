package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.role.CreateRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.role.ModifyRolePermissionsRequest;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.AvailableRoleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.RoleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.RoleTaskResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.role.TemplateRoleResponseVO;

import java.util.List;

/**
 * 角色管理服务接口
 */
public interface RoleManagementService {
    
    /**
     * 查看所有角色（根据角色类型）
     */
    ApiResponseVO<List<RoleResponseVO>> getAllRoles(String parentRoleKey);
    
    /**
     * 查看模板角色
     */
    ApiResponseVO<List<TemplateRoleResponseVO>> getTemplateRoles();
    
    /**
     * 查询可用角色
     */
    ApiResponseVO<List<AvailableRoleResponseVO>> getAvailableRoles();
    
    /**
     * 创建角色
     */
    ApiResponseVO<Void> createRole(CreateRoleRequest request);
    
    /**
     * 删除角色
     */
    ApiResponseVO<Void> deleteRole(String roleKey);
    
    /**
     * 修改角色权限
     */
    ApiResponseVO<Void> modifyRolePermissions(String roleKey, ModifyRolePermissionsRequest request);
    
    /**
     * 取消用户角色分配
     */
    ApiResponseVO<Void> deallocateUserRole(Long userId, String roleKey);
    
    /**
     * 查看所有角色任务
     */
    ApiResponseVO<List<RoleTaskResponseVO>> getRoleTasks();
    
    /**
     * 修改角色任务
     */
    ApiResponseVO<Void> modifyRoleTasks(String roleKey, Integer evaluationTasks);
}
