package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.template.AssignTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.CreateTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.ModifyTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.UnassignTemplateRequest;
import cn.edu.talnelia.cs.evaluation.vo.template.RoleTemplateAssignmentVO;
import cn.edu.talnelia.cs.evaluation.vo.template.TemplateAssignmentStatusVO;
import cn.edu.talnelia.cs.evaluation.vo.template.TemplateDetailVO;

import java.util.List;

/**
 * 模板管理服务接口
 * 负责模板的CRUD操作、分配管理等
 */
public interface TemplateManagementService {
    
    /**
     * 创建模板
     * @param request 创建模板请求
     * @param operatorId 操作人ID
     * @return 新建模板的ID
     */
    Long createTemplate(CreateTemplateRequest request, Long operatorId);
    
    /**
     * 修改模板
     * @param request 修改模板请求
     * @param operatorId 操作人ID
     */
    void modifyTemplate(ModifyTemplateRequest request, Long operatorId);
    
    /**
     * 删除模板
     * @param templateId 模板ID
     * @param operatorId 操作人ID
     */
    void deleteTemplate(Long templateId, Long operatorId);
    
    /**
     * 查看模板分配情况（包括使用教师数）
     * @param templateId 模板ID
     * @return 模板分配状态
     */
    TemplateAssignmentStatusVO getTemplateAssignmentStatus(Long templateId);
    
    
    /**
     * 查看模板与角色的绑定关系(每个角色绑定哪些模板)
     * @return 绑定关系列表
     */
    List<RoleTemplateAssignmentVO> getAllTemplateAssignmentsByRole();
    
    /**
     * 分配模板给角色
     * @param request 分配模板请求
     * @param operatorId 操作人ID
     */
    void assignTemplate(AssignTemplateRequest request, Long operatorId);
    
    /**
     * 取消模板分配
     * @param request 取消分配请求
     * @param operatorId 操作人ID
     */
    void unassignTemplate(UnassignTemplateRequest request, Long operatorId);
    
    /**
     * 查看模板详情
     * @param templateId 模板ID
     * @return 模板详情
     */
    TemplateDetailVO getTemplateDetail(Long templateId);
}
