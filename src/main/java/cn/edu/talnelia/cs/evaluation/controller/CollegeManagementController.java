/*
 * Serves admin-only REST endpoints for listing, creating, modifying and deleting colleges and
 * their departments. Every handler first calls checkSysAdmin, which takes the highest level among
 * the caller's roles and rejects by exception when it is below 101. Input problems are reported as
 * ApiResponseVO errors instead. College deletion refuses when the college or any child department
 * still has related data. Only after all checks pass does it delete each department, then the
 * college. Department listing joins each row to its parent college name one lookup at a time.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleMapper;
import cn.edu.talnelia.cs.evaluation.dto.college.CollegeResponseVO;
import cn.edu.talnelia.cs.evaluation.dto.college.CreateCollegeRequest;
import cn.edu.talnelia.cs.evaluation.dto.college.ModifyCollegeRequest;
import cn.edu.talnelia.cs.evaluation.dto.department.CreateDepartmentRequest;
import cn.edu.talnelia.cs.evaluation.dto.department.DepartmentResponseVO;
import cn.edu.talnelia.cs.evaluation.dto.department.ModifyDepartmentRequest;
import cn.edu.talnelia.cs.evaluation.service.CollegeService;
import cn.edu.talnelia.cs.evaluation.service.DepartmentService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学院/系管理控制器
 * <p>
 * 提供学院和系的CRUD管理接口，仅系统管理员（level >= 101）可访问。
 * 删除学院前需校验学院及其下属的系无关联数据。
 * </p>
 * <p>
 * 支持的操作：
 * <ul>
 *   <li>GET /admin/colleges - 查询学院列表</li>
 *   <li>POST /admin/colleges/create - 创建学院</li>
 *   <li>PUT /admin/colleges/modify - 修改学院</li>
 *   <li>DELETE /admin/colleges/delete/{id} - 删除学院</li>
 *   <li>GET /admin/departments - 查询系列表（支持按学院筛选）</li>
 *   <li>POST /admin/departments/create - 创建系</li>
 *   <li>PUT /admin/departments/modify - 修改系</li>
 *   <li>DELETE /admin/departments/delete/{id} - 删除系</li>
 * </ul>
 * </p>
 *
 */
@RestController
@RequestMapping("/admin")
public class CollegeManagementController {

    /**
     * Handles college reads and writes plus the related-data check used before deleting a college.
     */
    @Autowired
    private CollegeService collegeService;

    @Autowired
    private DepartmentService departmentService;

    /**
     * Used directly for selectByParentId to find a college's departments, both for counting and
     * for cascade deletion.
     */
    @Autowired
    private DepartmentMapper departmentMapper;

    /**
     * userRoleMapper and roleMapper are read only by checkSysAdmin to resolve the caller's role
     * levels.
     */
    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private RoleMapper roleMapper;

    /**
     * 校验当前用户是否为系统管理员（level >= 101）
     *
     * @throws RuntimeException 如果用户无权限
     */
    private void checkSysAdmin() {
        // The id comes from the current request's JWT context; null means no authenticated user,
        // and the method throws before touching the database.
        Long userId = JwtUtil.getCurrentUserId();
        if (userId == null) {
            throw new RuntimeException("用户未登录");
        }
        // Returns role keys, not levels, so each key needs its own lookup below, one query per
        // role.
        java.util.List<String> roleKeys = userRoleMapper.selectRolesByUserId(userId);
        // Starts at 0, so a user with no roles, or whose roles all lack a level, ends at 0 and is
        // rejected.
        int maxLevel = 0;
        for (String roleKey : roleKeys) {
            cn.edu.talnelia.cs.evaluation.dao.RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            // Role keys with no matching role row, or a null level, are skipped rather than
            // failing the check.
            if (role != null && role.getLevel() != null) {
                maxLevel = Math.max(maxLevel, role.getLevel());
            }
        }
        // Only the maximum counts: roles with levels 50 and 101 give 101 and pass, while a single
        // role at 100 throws. Handlers call this before validating the body, so an unauthorised
        // caller gets the exception even for an invalid request.
        if (maxLevel < 101) {
            throw new RuntimeException("仅系统管理员可执行此操作");
        }
    }

    // ==================== 学院管理 ====================

    /**
     * 查询所有学院
     *
     * @return 学院列表（含系数量统计）
     */
    @GetMapping("/colleges")
    public ApiResponseVO<java.util.List<CollegeResponseVO>> listColleges() {
        // Authorisation happens before any data is read.
        checkSysAdmin();
        java.util.List<CollegeDAO> colleges = collegeService.getAllColleges();
        java.util.List<CollegeResponseVO> voList = colleges.stream().map(c -> {
            // Department count is computed by loading each college's departments, one query per
            // college, and taking the list size.
            int deptCount = departmentMapper.selectByParentId(c.getId()).size();
            return CollegeResponseVO.builder()
                    .id(c.getId())
                    .collegeNum(c.getCollegeNum())
                    .collegeName(c.getCollegeName())
                    .departmentCount(deptCount)
                    .build();
        }).collect(Collectors.toList());
        return ApiResponseVO.success(voList);
    }

    /**
     * 创建学院
     *
     * @param request 创建学院请求体
     * @return 创建结果
     */
    @PostMapping("/colleges/create")
    public ApiResponseVO<Void> createCollege(@RequestBody CreateCollegeRequest request) {
        checkSysAdmin();

        // Only the name is required; a whitespace-only name such as "  " is rejected, while
        // collegeNum passes through unchecked.
        if (request.getCollegeName() == null || request.getCollegeName().trim().isEmpty()) {
            return ApiResponseVO.error("学院名称不能为空");
        }

        CollegeDAO college = CollegeDAO.builder()
                .collegeNum(request.getCollegeNum())
                .collegeName(request.getCollegeName())
                .build();
        collegeService.createCollege(college);
        return ApiResponseVO.success();
    }

    /**
     * 修改学院
     *
     * @param request 修改学院请求体
     * @return 修改结果
     */
    @PutMapping("/colleges/modify")
    public ApiResponseVO<Void> modifyCollege(@RequestBody ModifyCollegeRequest request) {
        checkSysAdmin();

        // Only the id is validated here; the remaining fields go to updateCollege as received,
        // possibly null.
        if (request.getId() == null) {
            return ApiResponseVO.error("学院ID不能为空");
        }

        CollegeDAO college = CollegeDAO.builder()
                .id(request.getId())
                .collegeNum(request.getCollegeNum())
                .collegeName(request.getCollegeName())
                .build();
        collegeService.updateCollege(college);
        return ApiResponseVO.success();
    }

    /**
     * 删除学院
     * <p>
     * 删除前校验：学院及其下属的系无关联数据。
     * 如果学院下有系，一并级联删除。
     * </p>
     *
     * @param id 学院ID
     * @return 删除结果
     */
    @DeleteMapping("/colleges/delete/{id}")
    public ApiResponseVO<Void> deleteCollege(@PathVariable Long id) {
        checkSysAdmin();

        // 校验是否存在关联的用户和课程
        if (collegeService.hasRelatedData(id)) {
            // First gate covers data tied to the college itself; departments are checked
            // separately below.
            return ApiResponseVO.error("该学院下存在关联的用户或课程数据，无法删除");
        }

        // 检查学院下的系是否有关联数据
        java.util.List<DepartmentDAO> departments = departmentMapper.selectByParentId(id);
        // Every department is checked before any deletion, so a refusal caused by the third
        // department leaves the first two intact.
        for (DepartmentDAO dept : departments) {
            if (departmentService.hasRelatedData(dept.getId())) {
                return ApiResponseVO.error("该学院下存在关联用户的系，无法删除");
            }
        }

        // 级联删除学院下的系
        for (DepartmentDAO dept : departments) {
            // Departments are removed before their college so no department is left referencing a
            // deleted parent.
            departmentService.deleteDepartment(dept.getId());
        }

        // Reached only when the college and all its departments passed the related-data checks.
        collegeService.deleteCollege(id);
        return ApiResponseVO.success();
    }

    // ==================== 系管理 ====================

    /**
     * 查询系列表
     * <p>
     * 可按学院ID筛选。
     * </p>
     *
     * @param collegeId 学院ID（可选，传入则只查该学院下的系）
     * @return 系列表
     */
    @GetMapping("/departments")
    public ApiResponseVO<java.util.List<DepartmentResponseVO>> listDepartments(
            @RequestParam(value = "collegeId", required = false) Long collegeId) {
        checkSysAdmin();

        java.util.List<DepartmentDAO> departments;
        // With collegeId the list is limited to that college's departments; without it all
        // departments are returned.
        if (collegeId != null) {
            departments = departmentMapper.selectByParentId(collegeId);
        } else {
            departments = departmentService.getAllDepartments();
        }

        java.util.List<DepartmentResponseVO> voList = departments.stream().map(d -> {
            // One college lookup per department; if the parent is not found, collegeName is set to
            // null instead of failing the list.
            CollegeDAO college = collegeService.getCollegeById(d.getParentId());
            return DepartmentResponseVO.builder()
                    .id(d.getId())
                    .departmentNum(d.getDepartmentNum())
                    .departmentName(d.getDepartmentName())
                    .parentId(d.getParentId())
                    .collegeName(college != null ? college.getCollegeName() : null)
                    .build();
        }).collect(Collectors.toList());

        return ApiResponseVO.success(voList);
    }

    /**
     * 创建系
     *
     * @param request 创建系请求体
     * @return 创建结果
     */
    @PostMapping("/departments/create")
    public ApiResponseVO<Void> createDepartment(@RequestBody CreateDepartmentRequest request) {
        checkSysAdmin();

        if (request.getDepartmentName() == null || request.getDepartmentName().trim().isEmpty()) {
            return ApiResponseVO.error("系名称不能为空");
        }
        // A parent college id is required on create, but this method does not verify that the
        // college exists.
        if (request.getParentId() == null) {
            return ApiResponseVO.error("所属学院不能为空");
        }

        DepartmentDAO department = DepartmentDAO.builder()
                .departmentNum(request.getDepartmentNum())
                .departmentName(request.getDepartmentName())
                .parentId(request.getParentId())
                .build();
        departmentService.createDepartment(department);
        return ApiResponseVO.success();
    }

    /**
     * 修改系
     *
     * @param request 修改系请求体
     * @return 修改结果
     */
    @PutMapping("/departments/modify")
    public ApiResponseVO<Void> modifyDepartment(@RequestBody ModifyDepartmentRequest request) {
        checkSysAdmin();

        // parentId is not required on modify, unlike create; it is passed to updateDepartment as
        // given.
        if (request.getId() == null) {
            return ApiResponseVO.error("系ID不能为空");
        }

        DepartmentDAO department = DepartmentDAO.builder()
                .id(request.getId())
                .departmentNum(request.getDepartmentNum())
                .departmentName(request.getDepartmentName())
                .parentId(request.getParentId())
                .build();
        departmentService.updateDepartment(department);
        return ApiResponseVO.success();
    }

    /**
     * 删除系
     * <p>
     * 删除前校验：系下无关联数据。
     * </p>
     *
     * @param id 系ID
     * @return 删除结果
     */
    @DeleteMapping("/departments/delete/{id}")
    public ApiResponseVO<Void> deleteDepartment(@PathVariable Long id) {
        checkSysAdmin();

        // 校验是否存在关联数据
        if (departmentService.hasRelatedData(id)) {
            // Reached when departmentService reports related data for this department; nothing is
            // deleted in that case.
            return ApiResponseVO.error("该系下存在关联的用户数据，无法删除");
        }

        departmentService.deleteDepartment(id);
        return ApiResponseVO.success();
    }
}
