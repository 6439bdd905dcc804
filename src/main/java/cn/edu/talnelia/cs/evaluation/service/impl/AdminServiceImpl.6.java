package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.PermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionDAO;
import cn.edu.talnelia.cs.evaluation.dao.RolePermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigDAO;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateUserRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdminServiceImpl implements AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;

    @Autowired
    private RolePermissionMapper rolePermissionMapper;

    @Autowired
    private PasswordEncoder passwordEncoder;


    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Autowired
    private SystemConfigMapper systemConfigMapper;

        /**
     * 验证评价权重配置
     * @param configs 新配置数据
     */
    private void validateEvaluationWeights(Map<String, Object> configs) {
        // 获取所有现有配置进行验证
        List<SystemConfigDAO> allConfigsList = systemConfigMapper.selectAll();
        
        // 转换为Map<String, Object>格式
        Map<String, Object> allConfigs = new HashMap<>();
        for (SystemConfigDAO config : allConfigsList) {
            Object convertedValue = convertConfigValue(config.getConfigKey(), config.getConfigValue());
            allConfigs.put(config.getConfigKey(), convertedValue);
        }
        
        // 将新配置合并到现有配置中
        Map<String, Object> finalConfigs = new HashMap<>(allConfigs);
        // New values overwrite stored ones with the same key, so the checks below judge the
        // configuration as it will be after saving, not just the submitted keys.
        finalConfigs.putAll(configs);

        // 验证课程评价权重（当存在任一课程评教权重配置时才执行）
        int courseWeightTotal = 0;
        // This counts only the keys that are present, so an absent key neither adds to the total
        // nor triggers the 100 rule.
        int courseWeightCount = 0;
        Integer enterpriseWeight = null;
        
        String[] courseWeightKeys = {
            "evaluation.weight.student",
            "evaluation.weight.teacher", 
            "evaluation.weight.supervisor",
            "evaluation.weight.leader"
        };

        // 解析课程评教权重
        for (String key : courseWeightKeys) {
            Object value = finalConfigs.get(key);
            if (value != null) {
                try {
                    // Parsing goes through toString, so both Integer values from
                    // convertConfigValue and raw strings from the request work. A value such as
                    // "40.0" or " 40" is rejected.
                    int weight = Integer.parseInt(value.toString());
                    courseWeightTotal += weight;
                    courseWeightCount++;
                    logger.info("课程评教权重配置: {} = {}", key, weight);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("评价权重必须是整数: " + key + " = " + value);
                }
            }
        }

        // 如果配置了任一课程评教权重，则必须总和为100
        if (courseWeightCount > 0 && courseWeightTotal != 100) {
            throw new IllegalArgumentException(String.format("课程评教权重（学生+教师+督导+领导）之和必须为100，当前为: %d", courseWeightTotal));
        }
        
                // 验证企业评价权重
        Object enterpriseValue = finalConfigs.get("evaluation.weight.enterprise");
        if (enterpriseValue != null) {
            try {
                enterpriseWeight = Integer.parseInt(enterpriseValue.toString());
                // 企业评价权重可以在0-100之间，不需要像课程评教权重一样严格要求和为100
                if (enterpriseWeight < 0 || enterpriseWeight > 100) {
                    // IllegalArgumentException is not a NumberFormatException, so this range error
                    // passes the catch below unchanged.
                    throw new IllegalArgumentException(String.format("企业评价权重必须在0-100之间，当前为: %d", enterpriseWeight));
                }
                logger.info("企业评价权重配置: evaluation.weight.enterprise = {}", enterpriseWeight);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("企业评价权重必须是整数: " + enterpriseValue);
            }
        }

        logger.info("权重验证通过 - 课程评教总权重: {}, 企业权重: {}", courseWeightTotal, enterpriseWeight != null ? enterpriseWeight : "未设置");
    }

    /**
     * 验证学期时间冲突
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    private void validateSemesterTimeConflict(LocalDate startDate, LocalDate endDate) {
        // 验证日期顺序：开始日期不能晚于结束日期
        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException("学期开始日期不能晚于结束日期");
        }

        // 查询所有现有学期
        java.util.List<AcademicSemestersDAO> existingSemesters = academicSemestersMapper.selectAll();
        
        // 检查时间冲突
        for (AcademicSemestersDAO existingSemester : existingSemesters) {
            // Every stored semester is compared, with no exclusion by id.
            LocalDate existingStart = existingSemester.getStartDate();
            LocalDate existingEnd = existingSemester.getEndDate();
            
            // 检查时间重叠
            if (isTimeOverlap(startDate, endDate, existingStart, existingEnd)) {
                throw new IllegalArgumentException(
                    String.format("学期时间与现有学期 '%s' (%s 至 %s) 冲突", 
                        existingSemester.getSemesterName(), existingStart, existingEnd));
            }
        }
        
        logger.info("学期时间验证通过: {} 至 {}", startDate, endDate);
    }

    /**
     * 检查两个时间段是否重叠
     * @param start1 第一个时间段开始
     * @param end1 第一个时间段结束
     * @param start2 第二个时间段开始
     * @param end2 第二个时间段结束
     * @return 是否重叠
     */
    private boolean isTimeOverlap(LocalDate start1, LocalDate end1, LocalDate start2, LocalDate end2) {
        // 两个时间段重叠的条件：
        // 1. start1 <= end2 且 start2 <= end1
        return !end1.isBefore(start2) && !start1.isAfter(end2);
    }

    /**
     * 将字符串配置值转换为适当的类型
     * @param key 配置键
     * @param value 字符串配置值
     * @return 转换后的值
     */
    private Object convertConfigValue(String key, String value) {
        if (value == null) {
            return null;
        }

        // 根据配置键模式转换值
        if (key.startsWith("evaluation.weight.")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // An unparseable weight stays a String, so validateEvaluationWeights reaches it
                // and reports it as a non-integer.
                return value;
            }
        } else if (key.equals("admin.assign.peerlevel")) {
            // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text,
            // including "1" or "yes", becomes false.
            return Boolean.parseBoolean(value);
        } else if (key.equals("required.image.classroom")) {
            return Boolean.parseBoolean(value);
        } else if (key.equals("message.update_password")) {
            return Boolean.parseBoolean(value);
        } else if (key.equals("message.student.course_begin")) {
            return Boolean.parseBoolean(value);
        } else if (key.equals("message.student.course_end")) {
            return Boolean.parseBoolean(value);
        } else if (key.equals("reminder.interval")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else if (key.equals("time.message.course_end")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else if (key.equals("evaluation.college.min_forms")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else {
            // Keys not listed here keep their raw String value.
            return value;
        }
    }

        @Override
    @Transactional
    public ApiResponseVO<Void> createUser(CreateUserRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }
        if (request.getUsername() == null || request.getUsername().trim().isEmpty()) {
            throw new IllegalRequestParameterException("用户名不能为空");
        }
        
        // 获取当前登录用户
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            // The check runs before any database work, so unauthenticated calls leave no trace
            // except this exception.
            throw new BusinessException(401, "用户未登录");
        }
        
        // 获取管理员可管理的学院列表
        List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(adminUserId);

        logger.info("创建用户: {}, 管理员ID: {}, 权限范围: {}", request.getUsername(), adminUserId, accessibleCollegeIds);

        // 验证姓名
        if (request.getFullName() == null || request.getFullName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("真实姓名不能为空");
        }
        // 验证角色
        if (request.getRoles() == null || request.getRoles().isEmpty()) {
            throw new IllegalRequestParameterException("必须至少指定一个角色");
        }

        // 检查用户名是否已存在
        UserDAO existingUser = userMapper.selectByUsername(request.getUsername());
        if (existingUser != null) {
            // A duplicate username returns a 409 response instead of throwing, unlike the other
            // checks here.
            return ApiResponseVO.error(409, "用户名已存在");
        }

        // 权限验证：检查角色冲突
        validateRoleConflicts(request.getRoles());

        // 权限验证：检查权限范围
        validatePermissionScope(request, accessibleCollegeIds, adminUserId);

        // 权限验证：检查角色权限范围
        validateRolePermissionScope(request.getRoles(), accessibleCollegeIds, adminUserId);

        // 创建用户
        UserDAO newUser = new UserDAO();
        newUser.setUsername(request.getUsername());

        // 设置密码，默认12345678
        newUser.setPassword(passwordEncoder.encode(
                request.getPassword() != null && !request.getPassword().isEmpty() ? 
                request.getPassword() : "12345678"));

        // 设置姓名
        newUser.setFullName(request.getFullName());

        // 设置学院和部门
        newUser.setCollegeId(request.getCollegeId());
        newUser.setDepartmentId(request.getDepartmentId());

        newUser.setStatus(1); // 默认启用
        newUser.setCreateBy(adminUserId);
        newUser.setUpdateBy(adminUserId);
        newUser.setCreateTime(LocalDateTime.now());
        newUser.setUpdateTime(LocalDateTime.now());
        newUser.setIsTempOpen(false);

        userMapper.insert(newUser);
        // The id is read after insert, so the mapper must fill in the generated key. The scope
        // rows below depend on it.
        Long userId = newUser.getId();

        // 分配角色
        for (CreateUserRequest.RoleAssignment roleAssignment : request.getRoles()) {
            RoleDAO role = roleMapper.selectByRoleKey(roleAssignment.getRoleKey());
            if (role == null) {
                throw new IllegalArgumentException("角色不存在: " + roleAssignment.getRoleKey());
            }

            // 分配多个权限范围
            if (roleAssignment.getScope() != null) {
                for (CreateUserRequest.ScopeAssignment scopeAssignment : roleAssignment.getScope()) {
                    UserRoleScopeDAO userRoleScope = new UserRoleScopeDAO();
                    userRoleScope.setUserId(userId);
                    userRoleScope.setRoleId(role.getId());
                    userRoleScope.setCollegeId(scopeAssignment.getCollegeId());
                    userRoleScope.setDepartmentId(scopeAssignment.getDepartmentId());
                    userRoleScope.setCreateBy(adminUserId);
                    userRoleScope.setUpdateBy(adminUserId);
                    userRoleScope.setCreateTime(LocalDateTime.now());
                    userRoleScope.setUpdateTime(LocalDateTime.now());
                    
                    userRoleScopeMapper.insert(userRoleScope);
                }
            }
        }

        // 根据用户角色创建相应的扩展信息
        createUserProfile(userId, request, adminUserId);

        logger.info("用户 {} 创建成功", request.getUsername());
        return ApiResponseVO.success();
    }

    /**
     * 验证角色冲突：不能为同一用户分配同一模版的多个角色
     */
    private void validateRoleConflicts(List<CreateUserRequest.RoleAssignment> roles) {
        // This holds the template keys seen so far. The first assignment that repeats one causes a
        // rejection.
        Set<String> templateRoles = new HashSet<>();
        
        for (CreateUserRequest.RoleAssignment role : roles) {
            String roleKey = role.getRoleKey();
            
            // 获取角色的模版角色
            String templateRole = getTemplateRole(roleKey);
            
            // 检查是否已经存在相同模版的角色
            if (templateRoles.contains(templateRole)) {
                throw new IllegalArgumentException(
                    "不能为同一用户分配多个同模版角色: " + templateRole);
            }
            
            templateRoles.add(templateRole);
        }
    }

    /**
     * 验证权限范围
     * 学院管理员只能将用户分配到自己管理的学院或该学院下的部门
     */
    private void validatePermissionScope(CreateUserRequest request, List<Long> accessibleCollegeIds, Long adminUserId) {
        // 如果用户被分配到学院，检查管理员是否有权限
        if (request.getCollegeId() != null) {
            // A null or empty accessible list skips this check, so any college is accepted.
            if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty() 
                && !accessibleCollegeIds.contains(request.getCollegeId())) {
                throw new IllegalArgumentException("无权限将用户分配到该学院");
            }
        }
        
        // 如果用户被分配到部门，检查管理员是否有权限
        if (request.getDepartmentId() != null && request.getCollegeId() != null) {
            if (accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()
                && !accessibleCollegeIds.contains(request.getCollegeId())) {
                throw new IllegalArgumentException("无权限将用户分配到该部门");
            }
        }
    }

    /**
     * 验证角色权限范围
     * 角色的权限范围必须在管理员可管理的学院范围内
     */
    private void validateRolePermissionScope(List<CreateUserRequest.RoleAssignment> roles, List<Long> accessibleCollegeIds, Long adminUserId) {
        for (CreateUserRequest.RoleAssignment role : roles) {
            String roleKey = role.getRoleKey();
            
            // ADMIN角色及其所有继承角色需要额外校验分配范围
            if (isAdminRole(roleKey)) {
                // Admin-derived roles get the extra check first. Their scopes then also go through
                // the college check below.
                validateAdminRoleScope(role, accessibleCollegeIds, adminUserId);
            }
            
            // 检查权限范围是否在管理员的学院范围内
            if (role.getScope() != null) {
                for (CreateUserRequest.ScopeAssignment scope : role.getScope()) {
                    // Scopes without a college id are not checked against the accessible colleges.
                    if (scope.getCollegeId() != null && accessibleCollegeIds != null && !accessibleCollegeIds.isEmpty()) {
                        if (!accessibleCollegeIds.contains(scope.getCollegeId())) {
                            throw new IllegalArgumentException("无权限为角色分配该学院权限");
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查角色是否为ADMIN或其继承角色（基于角色模板机制）
     * 
     * 实现逻辑：
     * 1. 检查角色本身是否为ADMIN
     * 2. 递归检查角色的父角色，直到根节点（parent_id = null）
     * 3. 父角色链中出现ADMIN角色，才认为是管理角色
     * 
     * @param roleKey 角色标识符
     * @return 是否为ADMIN或其继承角色
     */
    private boolean isAdminRole(String roleKey) {
        if (roleKey == null) {
            return false;
        }
        
        try {
            // 直接是ADMIN角色
            if ("ADMIN".equals(roleKey)) {
                // ADMIN matches without a database lookup, even if no such role row exists.
                return true;
            }
            
            // 查询角色信息
            RoleDAO role = roleMapper.selectByRoleKey(roleKey);
            if (role == null) {
                return false;
            }
            
            // 如果是根节点（parent_id = null），检查是否为ADMIN
            if (role.getParentId() == null) {
                return "ADMIN".equals(roleKey);
            }
            
            // 递归检查父角色
            return isAdminRoleByParentId(role.getParentId());
            
        } catch (Exception e) {
            logger.error("检查管理员角色失败", e);
            return false;
        }
    }
    
    /**
     * 通过父角色ID递归检查是否为管理角色
     * @param parentId 父角色ID
     * @return 是否为ADMIN或其继承角色
     */
    private boolean isAdminRoleByParentId(Long parentId) {
        if (parentId == null) {
            return false;
        }
        
        try {
            // 查询父角色信息
            RoleDAO parentRole = roleMapper.selectById(parentId);
            if (parentRole == null) {
                return false;
            }
            
            // 检查父角色是否为ADMIN
            String parentRoleKey = parentRole.getRoleKey();
            if ("ADMIN".equals(parentRoleKey)) {
                return true;
            }
            
            // 父角色是根节点
            if (parentRole.getParentId() == null) {
                return false; // 根节点但不是ADMIN，不是管理角色
            }
            
            // 继续递归检查祖父角色
            return isAdminRoleByParentId(parentRole.getParentId());
            
        } catch (Exception e) {
            logger.error("通过父角色检查管理员角色失败", e);
            return false;
        }
    }

    @Override
    @Transactional
    public ApiResponseVO<Void> createRole(CreateRoleRequest request) {
        // 参数校验
        if (request == null) {
            throw new IllegalRequestParameterException("请求参数不能为空");
        }
        
        if (request.getRoleKey() == null || request.getRoleKey().trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色标识符不能为空");
        }
        
        // 获取当前登录用户
        Long adminUserId = JwtUtil.getCurrentUserId();
        if (adminUserId == null) {
            throw new BusinessException(401, "用户未登录");
        }
        
        logger.info("创建角色: {}, 管理员ID: {}", request.getRoleKey(), adminUserId);
        
        // 验证角色名称
        if (request.getRoleName() == null || request.getRoleName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("角色名称不能为空");
        }
        
        // 验证继承角色
        if (request.getParentRoleKey() == null || request.getParentRoleKey().trim().isEmpty()) {
            throw new IllegalRequestParameterException("继承角色标识符不能为空");
        }
        
        // 验证角色标识符格式（只允许大写字母和下划线）
        String roleKey = request.getRoleKey().trim();
        // Digits, lowercase letters and hyphens are rejected; the trimmed key is the one that is
        // checked and stored.
        if (!roleKey.matches("^[A-Z_]+$")) {
            throw new IllegalRequestParameterException("角色标识符只能包含大写字母和下划线");
        }
        
        // 检查角色标识符是否已存在
        RoleDAO existingRoleByKey = roleMapper.selectByRoleKey(roleKey);
        if (existingRoleByKey != null) {
            throw new BusinessException(409, "角色标识符已存在");
        }
        
        // 检查角色名称是否已存在
        List<RoleDAO> allRoles = roleMapper.selectAll();
        for (RoleDAO role : allRoles) {
            // The trimmed request name is compared exactly and case-sensitively with the stored
            // names.
            if (request.getRoleName().trim().equals(role.getRoleName())) {
                throw new BusinessException(409, "角色名称已存在");
            }
        }
        
        // 验证继承角色是否存在
        RoleDAO parentRole = roleMapper.selectByRoleKey(request.getParentRoleKey().trim());
        if (parentRole == null) {
            throw new BusinessException(404, "继承角色不存在");
        }
        
        // 验证继承角色是否允许被继承
        if (isSystemRole(request.getParentRoleKey().trim())) {
            throw new IllegalRequestParameterException("该角色不允许被继承");
        }
        
        // 找到父角色链中的模板角色
        RoleDAO templateRole = findTemplateRole(parentRole);
        
        logger.info("创建子角色 {}，继承自 {}，模板角色为 {}", 
                  roleKey, parentRole.getRoleKey(), templateRole.getRoleKey());
        
        // 创建新角色，父角色ID指向模板角色
        RoleDAO newRole = new RoleDAO();
        newRole.setRoleKey(roleKey);
        newRole.setRoleName(request.getRoleName().trim());
        newRole.setDescription(request.getDescription());
        // The new role's parent is the root template, not the requested parent, so every created
        // role sits directly under a template and the chain stays one level deep. Only permissions
        // and evaluation tasks come from the requested parent.
        newRole.setParentId(templateRole.getId());
        // The parent's evaluation tasks are copied as a value when the role is created.
        newRole.setEvaluationTasks(parentRole.getEvaluationTasks()); // 继承父角色的评教任务关联
        newRole.setCreateBy(adminUserId);
        newRole.setUpdateBy(adminUserId);
        newRole.setCreateTime(LocalDateTime.now());
        newRole.setUpdateTime(LocalDateTime.now());
        
        roleMapper.insert(newRole);
        Long newRoleId = newRole.getId();
        
        // 继承父角色的权限
        List<PermissionDAO> parentPermissions = rolePermissionMapper.selectPermissionsByRoleId(parentRole.getId());
        for (PermissionDAO parentPermission : parentPermissions) {
            RolePermissionDAO newPermission = new RolePermissionDAO();
            newPermission.setRoleId(newRoleId);
            newPermission.setPermissionId(parentPermission.getId());
            newPermission.setCreateBy(adminUserId);
            newPermission.setUpdateBy(adminUserId);
            newPermission.setCreateTime(LocalDateTime.now());
            newPermission.setUpdateTime(LocalDateTime.now());
            
            rolePermissionMapper.insert(newPermission);
        }
        
        logger.info("角色创建成功: {} (ID: {})", roleKey, newRoleId);
        return ApiResponseVO.success();
    }
    
    private boolean isSystemRole(String roleKey) {
        // 系统角色不允许被继承
        return "SYSTEM_ADMIN".equals(roleKey) || 
               "SYS_ADMIN".equals(roleKey) || 
               "ROOT_ADMIN".equals(roleKey);
    }
    
    /**
     * 递归查找模板角色
     * 模板角色定义：parent_id为null的角色（父角色链中的最顶层角色）
     */
    private RoleDAO findTemplateRole(RoleDAO role) {
        // A role whose parent id is null is its own template.
        if (role.getParentId() == null) {
            // 当前角色就是模板角色
            return role;
        }
        
        // 查找父角色
        RoleDAO parentRole = roleMapper.selectById(role.getParentId());
        if (parentRole == null) {
            // A broken parent chain aborts the request, and the transaction rolls back the role
            // and permission rows.
            throw new IllegalStateException("找不到父角色，角色ID: " + role.getParentId());
        }
        
        // 递归查找
        return findTemplateRole(parentRole);
    }
    
}
