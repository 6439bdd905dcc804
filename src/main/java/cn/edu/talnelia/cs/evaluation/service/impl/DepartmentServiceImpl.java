/*
 * Thin service that passes department reads and writes straight to DepartmentMapper, with no
 * validation and no transaction annotations. UserMapper is used only to count users in a
 * department. deleteDepartment does not call hasRelatedData, so a caller wanting the related-data
 * check must call it first.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.service.DepartmentService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 部门服务实现类
 * 管理系部信息
 */
@Service
public class DepartmentServiceImpl implements DepartmentService {

    @Autowired
    private DepartmentMapper departmentMapper;

    @Autowired
    private UserMapper userMapper;

    @Override
    public List<DepartmentDAO> getAllDepartments() {
        return departmentMapper.selectAll();
    }

    @Override
    public DepartmentDAO getDepartmentById(Long departmentId) {
        return departmentMapper.selectById(departmentId);
    }

    @Override
    public List<DepartmentDAO> getDepartmentsByParentId(Long parentId) {
        return departmentMapper.selectByParentId(parentId);
    }

    @Override
    public DepartmentDAO createDepartment(DepartmentDAO department) {
        // The mapper's row count is ignored, and the returned object is the argument itself.
        departmentMapper.insert(department);
        return department;
    }

    @Override
    public DepartmentDAO updateDepartment(DepartmentDAO department) {
        // As with create, the update count is discarded, so a missing id still returns the passed
        // object.
        departmentMapper.updateById(department);
        return department;
    }

    @Override
    public void deleteDepartment(Long departmentId) {
        departmentMapper.deleteById(departmentId);
    }

    /**
     * Related data means at least one user whose department is this id; no other table is checked.
     */
    @Override
    public boolean hasRelatedData(Long departmentId) {
        // 检查是否有关联的用户
        return userMapper.countByDepartmentId(departmentId) > 0;
    }
}
