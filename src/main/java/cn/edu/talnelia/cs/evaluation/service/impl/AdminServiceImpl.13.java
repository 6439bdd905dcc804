package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeMapper;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.DepartmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserProfileStaffMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserRoleScopeMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.BusinessExceptionWithData;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserImportConflictResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserImportResponseVO;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 管理员服务实现类
 */
@Service
public class AdminServiceImpl implements AdminService {
    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);
    
    @Autowired
    private UserRoleScopeMapper userRoleScopeMapper;
    
    @Autowired
    private PasswordEncoder passwordEncoder;
    
    @Autowired
    private SqlSessionFactory sqlSessionFactory;


    /**
     * One spreadsheet row. rowNum is kept only for reporting permission-denied entries.
     */
    private static class UserImportRowData {
        Integer rowNum;
        String username;
        String fullName;
        String collegeName;
        String departmentName;
        String title;
        String roleName;
        String roleCollegeName;
        String roleDepartmentName;
    }

    /**
     * Imports users from an Excel file in four phases: conflict scan, user create or update, staff
     * titles, then role scopes. Conflicts are either returned for confirmation or resolved
     * according to conflictAction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponseVO<UserImportResponseVO> importUsers(MultipartFile userFile, Boolean isForce, String conflictAction) {
        if (userFile == null || userFile.isEmpty()) {
            throw new IllegalRequestParameterException("Excel文件不能为空");
        }
        
        // 校验force参数
        if (isForce == null) {
            throw new IllegalRequestParameterException("is_force参数不能为空");
        }
        
        try {
            // 获取当前用户身份
            Long currentUserId = JwtUtil.getCurrentUserId();
            if (currentUserId == null) {
                throw new BusinessException("用户未登录");
            }
            
            List<Long> accessibleCollegeIds = userRoleScopeMapper.selectAccessibleCollegeIds(currentUserId);
            // A null result is treated as no accessible colleges.
            Set<Long> accessibleCollegeIdSet = accessibleCollegeIds == null ? Collections.emptySet() : new HashSet<>(accessibleCollegeIds);
            Boolean hasGlobalPermissionResult = userRoleScopeMapper.hasGlobalPermission(currentUserId);
            // A null result counts as no global permission.
            boolean hasGlobalPermission = hasGlobalPermissionResult != null && hasGlobalPermissionResult;

            List<UserImportRowData> rows = parseUserImportExcelFile(userFile);
            if (rows.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            // Rows are merged by trimmed username, and rows with a blank username are dropped
            // without error. The first row of each group supplies the profile fields, and every
            // row in the group may add a role. Both passes below iterate this same map, so they
            // see the users in the same order.
            Map<String, List<UserImportRowData>> userGroups = rows.stream()
                    .filter(row -> row.username != null && !row.username.trim().isEmpty())
                    .collect(Collectors.groupingBy(row -> row.username.trim()));
            if (userGroups.isEmpty()) {
                throw new IllegalRequestParameterException("Excel文件为空或格式不正确");
            }

            // Statements on this session are queued by the BATCH executor and autocommit is off,
            // so nothing is committed until batchSession.commit() at the end; any exception before
            // that leaves every queued write uncommitted.
            try (SqlSession batchSession = sqlSessionFactory.openSession(ExecutorType.BATCH, false)) {
                UserMapper batchUserMapper = batchSession.getMapper(UserMapper.class);
                UserRoleScopeMapper batchUserRoleScopeMapper = batchSession.getMapper(UserRoleScopeMapper.class);
                UserProfileStaffMapper batchUserProfileStaffMapper = batchSession.getMapper(UserProfileStaffMapper.class);
                CollegeMapper batchCollegeMapper = batchSession.getMapper(CollegeMapper.class);
                DepartmentMapper batchDepartmentMapper = batchSession.getMapper(DepartmentMapper.class);
                RoleMapper batchRoleMapper = batchSession.getMapper(RoleMapper.class);

                List<CollegeDAO> allColleges = batchCollegeMapper.selectAll();
                // Names that appear more than once keep their first entry; later ones are ignored.
                Map<String, CollegeDAO> collegeNameMap = allColleges.stream()
                        .collect(Collectors.toMap(CollegeDAO::getCollegeName, Function.identity(), (a, b) -> a));
                List<DepartmentDAO> allDepartments = batchDepartmentMapper.selectAll();
                Map<String, DepartmentDAO> departmentNameMap = allDepartments.stream()
                        .collect(Collectors.toMap(DepartmentDAO::getDepartmentName, Function.identity(), (a, b) -> a));
                // Keyed by department name, then parent college id. Departments without a parent
                // are left out, so such a name passes the existence check against
                // departmentNameMap but fails this lookup, giving error code 2 rather than 1.
                Map<String, Map<Long, DepartmentDAO>> deptNameParentMap = allDepartments.stream()
                        .filter(d -> d.getParentId() != null)
                        .collect(Collectors.groupingBy(DepartmentDAO::getDepartmentName, Collectors.toMap(DepartmentDAO::getParentId, Function.identity(), (a, b) -> a)));
                List<RoleDAO> allRoles = batchRoleMapper.selectAll();
                Map<String, RoleDAO> roleNameMap = allRoles.stream()
                        .collect(Collectors.toMap(RoleDAO::getRoleName, Function.identity(), (a, b) -> a));
                Set<String> existingUsernames = new HashSet<>(batchUserMapper.selectAllUsernames());

                List<UserImportConflictResponseVO.UserConflictInfo> duplicateUserList = new ArrayList<>();
                List<UserImportConflictResponseVO.ScopeConflictInfo> scopeConflictList = new ArrayList<>();
                Set<String> scopeConflictUsernames = new HashSet<>();

                // First pass: detect conflicts only, writing nothing. A username already in the
                // database is a duplicate. The same role with more than one scope in the file is a
                // scope conflict.
                for (Map.Entry<String, List<UserImportRowData>> entry : userGroups.entrySet()) {
                    String username = entry.getKey();
                    List<UserImportRowData> userRows = entry.getValue();
                    UserImportRowData firstRow = userRows.get(0);
                    if (existingUsernames.contains(username)) {
                        // The user can still be missing here; the conflict entry then shows an
                        // empty old full name and null old college and department.
                        UserDAO existingUser = batchUserMapper.selectByUsername(username);
                        String oldCollegeName = null;
                        String oldDepartmentName = null;
                        if (existingUser != null) {
                            if (existingUser.getCollegeId() != null) {
                                // Resolved from the preloaded list instead of a query per user.
                                CollegeDAO oldCollege = allColleges.stream()
                                    .filter(c -> existingUser.getCollegeId().equals(c.getId()))
                                    .findFirst().orElse(null);
                                oldCollegeName = oldCollege == null ? null : oldCollege.getCollegeName();
                            }
                            if (existingUser.getDepartmentId() != null) {
                                DepartmentDAO oldDepartment = allDepartments.stream()
                                    .filter(d -> existingUser.getDepartmentId().equals(d.getId()))
                                    .findFirst().orElse(null);
                                oldDepartmentName = oldDepartment == null ? null : oldDepartment.getDepartmentName();
                            }
                        }
                        duplicateUserList.add(UserImportConflictResponseVO.UserConflictInfo.builder()
                            .username(username)
                            .oldFullName(existingUser == null ? "" : existingUser.getFullName())
                            .oldCollegeName(oldCollegeName)
                            .oldDepartmentName(oldDepartmentName)
                            .newFullName(firstRow.fullName)
                            .newCollegeName(firstRow.collegeName)
                            .newDepartmentName(firstRow.departmentName)
                            .build());
                    }

                    Map<String, Set<String>> roleScopes = new HashMap<>();
                    for (UserImportRowData row : userRows) {
                        if (row.roleName == null || row.roleName.trim().isEmpty()) {
                            continue;
                        }
                        String roleName = row.roleName.trim();
                        // A role's scope is recorded as "college|department" with both parts
                        // trimmed; null and blank both become "". For example, college "CS" with
                        // no department gives "CS|". More than one key for the same role is a
                        // scope conflict.
                        String scopeKey = (row.roleCollegeName == null ? "" : row.roleCollegeName.trim())
                            + "|"
                            + (row.roleDepartmentName == null ? "" : row.roleDepartmentName.trim());
                        roleScopes.computeIfAbsent(roleName, k -> new HashSet<>()).add(scopeKey);
                    }
                    for (Map.Entry<String, Set<String>> roleEntry : roleScopes.entrySet()) {
                        if (roleEntry.getValue().size() > 1) {
                            scopeConflictUsernames.add(username);
                            scopeConflictList.add(UserImportConflictResponseVO.ScopeConflictInfo.builder()
                                .username(username)
                                .fullName(firstRow.fullName)
                                .roleName(roleEntry.getKey())
                                .scopeOptions(new ArrayList<>(roleEntry.getValue()))
                                .build());
                        }
                    }
                }

                // A null or blank action means check only. SKIP and OVERWRITE are matched
                // case-insensitively. Anything else is rejected, but only after the conflict scan
                // above has run.
                String normalizedAction = conflictAction == null ? "" : conflictAction.trim().toUpperCase();
                boolean hasConflict = !duplicateUserList.isEmpty() || !scopeConflictList.isEmpty();
                boolean checkOnly = normalizedAction.isEmpty();
                boolean overwrite = "OVERWRITE".equals(normalizedAction);
                boolean skip = "SKIP".equals(normalizedAction);

                if (!(checkOnly || overwrite || skip)) {
                    throw new IllegalRequestParameterException("conflict_action参数非法，只允许SKIP或OVERWRITE");
                }

                // SKIP never blocks. A check-only call (no conflict_action) blocks on any conflict
                // and otherwise goes on to import. OVERWRITE blocks only on scope conflicts,
                // because duplicate usernames are what it overwrites and a role with two scopes in
                // the file has no single value to write.
                boolean shouldBlockForConflict = (checkOnly && hasConflict) || (overwrite && !scopeConflictList.isEmpty());
                if (shouldBlockForConflict) {
                    Set<String> conflictUsers = new HashSet<>();
                    duplicateUserList.forEach(c -> conflictUsers.add(c.getUsername()));
                    conflictUsers.addAll(scopeConflictUsernames);
                    UserImportConflictResponseVO conflictData = UserImportConflictResponseVO.builder()
                        .duplicateUserList(duplicateUserList)
                        .scopeConflictList(scopeConflictList)
                        .summary(UserImportConflictResponseVO.ConflictSummary.builder()
                            .totalRows(rows.size())
                            .conflictUserCount(conflictUsers.size())
                            .duplicateUserCount(duplicateUserList.size())
                            .scopeConflictCount(scopeConflictList.size())
                            .build())
                        .userList(duplicateUserList)
                        .userRoleList(new ArrayList<>())
                        .build();
                    throw new BusinessExceptionWithData(400, "导入过程中发现用户信息冲突", conflictData);
                }

                // Under SKIP, both duplicate and scope-conflicting usernames are left out and
                // counted as skipped. Under OVERWRITE, only scope conflicts could block, and they
                // have already been rejected above.
                Set<String> blockedUsers = new HashSet<>();
                if (skip) {
                    duplicateUserList.forEach(c -> blockedUsers.add(c.getUsername()));
                    blockedUsers.addAll(scopeConflictUsernames);
                }

                // 批处理计数器
                int batchCounter = 0;
                // Pending statements are flushed once this many have been counted.
                final int BATCH_SIZE = 1000;
                // Encoded once, so every user created by this import gets the same stored hash.
                String defaultPasswd = passwordEncoder.encode("12345678");

                // 统计变量
                int createdCount = 0;
                int updatedCount = 0;
                int skippedCount = 0;
                List<UserImportResponseVO.PermissionDeniedInfo> permissionDeniedList = new ArrayList<>();

                // ==================== 阶段1和2：批量创建用户 ====================
                List<List<UserRoleScopeDAO>> dbRoleScopesList = new ArrayList<>();
                List<UserDAO> addedUsers = new ArrayList<>();
                List<List<UserImportRowData>> processedRows = new ArrayList<>();

                for (Map.Entry<String, List<UserImportRowData>> entry : userGroups.entrySet()) {
                    String username = entry.getKey();
                    if (blockedUsers.contains(username)) {
                        skippedCount++;
                        continue;
                    }
                    List<UserImportRowData> userRows = entry.getValue();
                    UserImportRowData firstRow = userRows.get(0);

                    Long collegeId = null;
                    // An unknown college name aborts the whole import with code 1; it is not
                    // reported per row.
                    if (firstRow.collegeName != null && !firstRow.collegeName.trim().isEmpty()) {
                        CollegeDAO college = collegeNameMap.get(firstRow.collegeName.trim());
                        if (college == null) {
                            Map<String, String> errorData = new HashMap<>();
                            errorData.put("college_or_department_name", firstRow.collegeName.trim());
                            throw new BusinessExceptionWithData(1, "存在未创建的院系名称", errorData);
                        }
                        collegeId = college.getId();
                    }

                    // Without global permission, a user with no college, or with a college outside
                    // the admin's scope, is reported and skipped rather than aborting the import.
                    // An unknown college name has already aborted above, even for these admins.
                    if (!hasGlobalPermission) {
                        if (collegeId == null) {
                            permissionDeniedList.add(UserImportResponseVO.PermissionDeniedInfo.builder()
                                .rowNum(firstRow.rowNum)
                                .username(username)
                                .collegeName(firstRow.collegeName)
                                .reason("院级管理员仅可录入本院人员，所属学院不能为空")
                                .build());
                            skippedCount++;
                            continue;
                        }
                        if (!accessibleCollegeIdSet.contains(collegeId)) {
                            permissionDeniedList.add(UserImportResponseVO.PermissionDeniedInfo.builder()
                                .rowNum(firstRow.rowNum)
                                .username(username)
                                .collegeName(firstRow.collegeName)
                                .reason("当前管理员无该学院录入权限，本条已跳过")
                                .build());
                            skippedCount++;
                            continue;
                        }
                    }

                    Long departmentId = null;
                    // A department requires a college, must exist by name (code 1), and must have
                    // that college as its parent (code 2).
                    if (firstRow.departmentName != null && !firstRow.departmentName.trim().isEmpty()) {
                        if (collegeId == null) {
                            Map<String, String> errorData = new HashMap<>();
                            errorData.put("username", username);
                            errorData.put("college_name", firstRow.collegeName != null ? firstRow.collegeName.trim() : "");
                            errorData.put("department_name", firstRow.departmentName.trim());
                            throw new BusinessExceptionWithData(2, "存在错误的院系隶属关系", errorData);
                        }
                        if (departmentNameMap.get(firstRow.departmentName.trim()) == null) {
                            Map<String, String> errorData = new HashMap<>();
                            errorData.put("college_or_department_name", firstRow.departmentName.trim());
                            throw new BusinessExceptionWithData(1, "存在未创建的院系名称", errorData);
                        }
                        DepartmentDAO dept = deptNameParentMap.getOrDefault(firstRow.departmentName.trim(), Collections.emptyMap()).get(collegeId);
                        if (dept == null) {
                            Map<String, String> errorData = new HashMap<>();
                            errorData.put("username", username);
                            errorData.put("college_name", firstRow.collegeName.trim());
                            errorData.put("department_name", firstRow.departmentName.trim());
                            throw new BusinessExceptionWithData(2, "存在错误的院系隶属关系", errorData);
                        }
                        departmentId = dept.getId();
                    }

                    List<UserRoleScopeDAO> dbRoleScopes = new ArrayList<>();
                    UserDAO user;
                    
                    // Each username appears only once as a group key, so this branch runs at most
                    // once per user. Adding the name to the set keeps it in step with the inserts.
                    if (!existingUsernames.contains(username)) {
                        // 新用户：创建用户
                        user = new UserDAO();
                        user.setUsername(username);
                        user.setPassword(defaultPasswd);
                        user.setFullName(firstRow.fullName != null ? firstRow.fullName.trim() : "");
                        user.setCollegeId(collegeId);
                        user.setDepartmentId(departmentId);
                        user.setIsTempOpen(false);
                        user.setStatus(1);
                        user.setCreateBy(currentUserId);
                        user.setUpdateBy(currentUserId);
                        user.setCreateTime(LocalDateTime.now());
                        user.setUpdateTime(LocalDateTime.now());
                        batchUserMapper.insert(user);
                        existingUsernames.add(username);
                        createdCount++;
                    } else {
                        // 更新用户
                        user = batchUserMapper.selectByUsername(username);
                        Long userId = user.getId();
                        // The full name counts as changed only when the file gives one; a null
                        // name keeps the stored value. College and department are compared
                        // including null, so a blank college in the file against a stored one
                        // counts as a change.
                        boolean userInfoChanged = firstRow.fullName != null && !firstRow.fullName.trim().equals(user.getFullName() != null ? user.getFullName() : "");
                        if (!Objects.equals(collegeId, user.getCollegeId())) { userInfoChanged = true; }
                        if (!Objects.equals(departmentId, user.getDepartmentId())) { userInfoChanged = true; }
                        
                        dbRoleScopes = batchUserRoleScopeMapper.selectByUserId(userId);
                        // When the user's own fields are unchanged, compare the file's role scopes
                        // with the stored ones. If they match, the user is skipped entirely: no
                        // title update, no role processing, and no counter is incremented. Names
                        // that cannot be resolved become null here instead of raising an error;
                        // phase 4 raises it.
                        if (!userInfoChanged) {
                            List<RoleScopeInfo> excelRoleScopes = new ArrayList<>();
                            for (UserImportRowData row : userRows) {
                                if (row.roleName == null || row.roleName.trim().isEmpty()) continue;
                                RoleDAO role = roleNameMap.get(row.roleName.trim());
                                if (role == null) continue;
                                Long rCollegeId = null;
                                if (row.roleCollegeName != null && !row.roleCollegeName.trim().isEmpty()) {
                                    CollegeDAO rc = collegeNameMap.get(row.roleCollegeName.trim());
                                    if (rc != null) rCollegeId = rc.getId();
                                }
                                Long rDepartmentId = null;
                                if (row.roleDepartmentName != null && !row.roleDepartmentName.trim().isEmpty() && rCollegeId != null) {
                                    DepartmentDAO rd = deptNameParentMap.getOrDefault(row.roleDepartmentName.trim(), Collections.emptyMap()).get(rCollegeId);
                                    if (rd != null) rDepartmentId = rd.getId();
                                }
                                excelRoleScopes.add(new RoleScopeInfo(role.getId(), rCollegeId, rDepartmentId));
                            }
                            List<RoleScopeInfo> dbRoleScopeInfos = dbRoleScopes.stream()
                                .map(s -> new RoleScopeInfo(s.getRoleId(), s.getCollegeId(), s.getDepartmentId()))
                                .toList();
                            // The size check catches repeated rows. For example, two identical
                            // role rows in the file give a size of 2 against 1 stored scope, so
                            // the user is not skipped even though the sets are equal.
                            if (excelRoleScopes.size() == dbRoleScopeInfos.size() &&
                                new HashSet<>(excelRoleScopes).equals(new HashSet<>(dbRoleScopeInfos))) {
                                logger.info("跳过完全相同的用户信息: username={}, userId={}", username, userId);
                                continue;
                            }
                        }
                        // Only changed users are written. A user whose fields are unchanged but
                        // whose roles differ still goes on to phases 3 and 4 without an update
                        // statement.
                        if (userInfoChanged) {
                            applyLatestImportedUserFields(user, firstRow.fullName, collegeId, departmentId, currentUserId);
                            batchUserMapper.updateById(user);
                            batchCounter++;
                            updatedCount++;
                            logger.info("更新用户信息(最后一次导入为准): username={}, userId={}", username, userId);
                        }
                    }
                    // These three lists are parallel, one entry per processed user at the same
                    // index. Phases 3 and 4 read them by that index, so all three must be appended
                    // together or not at all.
                    dbRoleScopesList.add(dbRoleScopes);
                    addedUsers.add(user);
                    processedRows.add(userRows);
                    if (batchCounter >= BATCH_SIZE) { batchSession.flushStatements(); batchCounter = 0; }
                }
                // Executes the queued inserts and updates before phase 3 reads and writes by user
                // id.
                batchSession.flushStatements();


                // ==================== 阶段3：批量处理用户职务信息 ====================
                int idx = 0;
                batchCounter = 0;
                for (List<UserImportRowData> userRows : processedRows) {
                    UserImportRowData firstRow = userRows.get(0);
                    UserDAO user = addedUsers.get(idx++);
                    
                    // The title comes from the first row only. A blank title leaves any existing
                    // staff profile as it is.
                    if (firstRow.title != null && !firstRow.title.trim().isEmpty()) {
                        UserProfileStaffDAO staffProfile = batchUserProfileStaffMapper.selectByUserId(user.getId());
                        if (staffProfile == null) {
                            staffProfile = new UserProfileStaffDAO();
                            staffProfile.setUserId(user.getId());
                            staffProfile.setTitle(firstRow.title.trim());
                            batchUserProfileStaffMapper.insert(staffProfile);
                        } else {
                            staffProfile.setTitle(firstRow.title.trim());
                            batchUserProfileStaffMapper.updateByUserId(staffProfile);
                        }
                        batchCounter++;
                        if (batchCounter >= BATCH_SIZE) { batchSession.flushStatements(); batchCounter = 0; }
                    }
                }
                batchSession.flushStatements();

                // ==================== 阶段4：批量处理用户角色域 ====================
                idx = 0;
                batchCounter = 0;
                for (List<UserImportRowData> userRows : processedRows) {
                    UserDAO user = addedUsers.get(idx);
                    // For new users this list starts empty; for existing users it holds the scopes
                    // loaded in phase 1. It is mutated below, so each row sees the effect of
                    // earlier rows.
                    List<UserRoleScopeDAO> dbRoleScopes = dbRoleScopesList.get(idx);
                    idx++;

                    for (UserImportRowData row : userRows) {
                        if (row.roleName == null || row.roleName.trim().isEmpty()) continue;
                        RoleDAO role = roleNameMap.get(row.roleName.trim());
                        if (role == null) throw new BusinessException("角色不存在: " + row.roleName.trim());
                        
                        Long rCollegeId = null;
                        if (row.roleCollegeName != null && !row.roleCollegeName.trim().isEmpty()) {
                            CollegeDAO rc = collegeNameMap.get(row.roleCollegeName.trim());
                            if (rc == null) {
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("college_or_department_name", row.roleCollegeName.trim());
                                throw new BusinessExceptionWithData(1, "存在未创建的院系名称", errorData);
                            }
                            rCollegeId = rc.getId();
                        }
                        
                        Long rDepartmentId = null;
                        if (row.roleDepartmentName != null && !row.roleDepartmentName.trim().isEmpty()) {
                            if (rCollegeId == null) {
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("username", user.getUsername());
                                errorData.put("college_name", row.roleCollegeName != null ? row.roleCollegeName.trim() : "");
                                errorData.put("department_name", row.roleDepartmentName.trim());
                                throw new BusinessExceptionWithData(2, "存在错误的院系隶属关系", errorData);
                            }
                            if (departmentNameMap.get(row.roleDepartmentName.trim()) == null) {
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("college_or_department_name", row.roleDepartmentName.trim());
                                throw new BusinessExceptionWithData(1, "存在未创建的院系名称", errorData);
                            }
                            DepartmentDAO rd = deptNameParentMap.getOrDefault(row.roleDepartmentName.trim(), Collections.emptyMap()).get(rCollegeId);
                            if (rd == null) {
                                Map<String, String> errorData = new HashMap<>();
                                errorData.put("username", user.getUsername());
                                errorData.put("college_name", row.roleCollegeName.trim());
                                errorData.put("department_name", row.roleDepartmentName.trim());
                                throw new BusinessExceptionWithData(2, "存在错误的院系隶属关系", errorData);
                            }
                            rDepartmentId = rd.getId();
                        }

                        // Without global permission, a role with no scope college, or with a
                        // college outside the admin's own, is skipped and reported rather than
                        // aborting. The name validation above still runs first and still aborts on
                        // bad names.
                        if (!hasGlobalPermission && (rCollegeId == null || !accessibleCollegeIdSet.contains(rCollegeId))) {
                            permissionDeniedList.add(UserImportResponseVO.PermissionDeniedInfo.builder()
                                .rowNum(row.rowNum)
                                .username(user.getUsername())
                                .collegeName(row.roleCollegeName)
                                .reason("当前管理员无该学院角色授权权限，本条角色已跳过")
                                .build());
                            continue;
                        }

                        Long finalRCollegeId = rCollegeId;
                        Long finalRDepartmentId = rDepartmentId;
                        List<UserRoleScopeDAO> existingScopes = dbRoleScopes.stream()
                            .filter(s -> s.getRoleId().equals(role.getId()))
                            .toList();
                        boolean hasExactScope = existingScopes.stream().anyMatch(s -> 
                            Objects.equals(s.getCollegeId(), finalRCollegeId) && 
                            Objects.equals(s.getDepartmentId(), finalRDepartmentId));
                        // Each role keeps one scope per user. An exact match needs no write.
                        // Otherwise every stored scope of that role is deleted before the new one
                        // is inserted. Roles stored in the database but absent from the file are
                        // never removed.
                        if (hasExactScope) continue;
                        if (!existingScopes.isEmpty()) {
                            batchUserRoleScopeMapper.deleteByUserIdAndRoleId(user.getId(), role.getId());
                            batchCounter++;
                            dbRoleScopes.removeIf(s -> s.getRoleId().equals(role.getId()));
                        }
                        UserRoleScopeDAO userRoleScope = new UserRoleScopeDAO();
                        userRoleScope.setUserId(user.getId());
                        userRoleScope.setRoleId(role.getId());
                        userRoleScope.setCollegeId(rCollegeId);
                        userRoleScope.setDepartmentId(rDepartmentId);
                        userRoleScope.setCreateBy(currentUserId);
                        userRoleScope.setUpdateBy(currentUserId);
                        userRoleScope.setCreateTime(LocalDateTime.now());
                        userRoleScope.setUpdateTime(LocalDateTime.now());
                        batchUserRoleScopeMapper.insert(userRoleScope);
                        batchCounter++;
                        // Keeping this list current means a later row with the same role and scope
                        // finds an exact match and is not inserted twice.
                        dbRoleScopes.add(userRoleScope);
                    }
                    // The flush threshold is checked only after a whole user, so a batch can
                    // exceed BATCH_SIZE by that user's statements.
                    if (batchCounter >= BATCH_SIZE) { batchSession.flushStatements(); batchCounter = 0; }
                }
                // The single commit point for every phase. Blocking conflicts and validation
                // errors thrown earlier leave no data behind.
                batchSession.commit();

                // userNum reports only newly created users, the same value as createdCount.
                UserImportResponseVO result = UserImportResponseVO.builder()
                    .userNum(createdCount)
                    .createdCount(createdCount)
                    .updatedCount(updatedCount)
                    .skippedCount(skippedCount)
                    .permissionDeniedCount(permissionDeniedList.size())
                    .permissionDeniedList(permissionDeniedList)
                    .build();
                logger.info("成功导入用户: 新增={}, 更新={}, 跳过={}", createdCount, updatedCount, skippedCount);
                return ApiResponseVO.success(result);
            }
        } catch (BusinessExceptionWithData e) {
            logger.warn("导入用户失败：{}", e.getMessage());
            throw e;
        } catch (BusinessException | IllegalRequestParameterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("导入用户失败: {}", e.getMessage(), e);
            throw new BusinessException("导入用户失败: " + e.getMessage());
        }
    }
}
