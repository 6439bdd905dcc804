package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;

import java.util.List;

/**
 * 院系管理服务接口
 * 
 * @description 管理员院系管理相关业务逻辑
 */
public interface DepartmentService {
    

    /**
     * 获取所有院系
     * 
     * @description 获取所有院系信息
     * 
     * @return 所有院系列表
     */
    List<DepartmentDAO> getAllDepartments();
    
    /**
     * 根据院系ID获取院系
     * 
     * @description 根据院系ID获取院系信息
     * 
     * @param departmentId 院系ID
     * @return 院系
     */
    DepartmentDAO getDepartmentById(Long departmentId);
    
    /**
     * 根据上级ID获取院系列表
     * 
     * @description 根据上级ID获取院系列表
     * 
     * @param parentId 上级ID
     * @return 院系列表
     */
    List<DepartmentDAO> getDepartmentsByParentId(Long parentId);
    
    /**
     * 创建院系
     * 
     * @description 新增院系
     * 
     * @param department 院系信息
     * @return 创建的院系
     */
    DepartmentDAO createDepartment(DepartmentDAO department);
    
    /**
     * 更新院系
     * 
     * @description 修改院系
     * 
     * @param department 院系信息
     * @return 更新的院系
     */
    DepartmentDAO updateDepartment(DepartmentDAO department);
    
    /**
     * 删除院系
     * 
     * @description 删除院系
     * 
     * @param departmentId 院系ID
     */
    void deleteDepartment(Long departmentId);
    
    /**
     * 检查院系下是否有相关信息
     * 
     * @description 检查院系下是否有评教任务、评教词条、负责教师等相关信息
     * 
     * @param departmentId 院系ID
     * @return 是否有相关信息
     */
    boolean hasRelatedData(Long departmentId);
}
