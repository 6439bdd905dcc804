/*
 * Exposes HTTP endpoints for the caller's own profile and access data, role levels, role and user
 * administration, semesters, schedules, system configuration and student enrollment import. Each
 * handler makes exactly one service call and returns that call's ApiResponseVO as is, so status,
 * messages and data are all decided in the service layer. Personal info, password, role names and
 * scope go to UserProfileService, and everything else goes to AdminService. Only the two user-list
 * handlers do more than forward: they assemble a UserListRequest from query parameters. Access
 * rules are declared per method with RequirePermission, and the controller holds no state beyond
 * its two injected services.
 */
package cn.edu.talnelia.cs.evaluation.controller;

import cn.edu.talnelia.cs.evaluation.common.RequirePermission;
import cn.edu.talnelia.cs.evaluation.dto.admin.AddUserRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateUserRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ModifyUserInfoRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ModifyUserRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleActivateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleCreateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleUpdateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SemesterCreateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SemesterUpdateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.UpdateUserStatusRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.UserListRequest;
import cn.edu.talnelia.cs.evaluation.dto.profile.ChangePasswordRequest;
import cn.edu.talnelia.cs.evaluation.dto.profile.UpdateProfileRequest;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.service.UserProfileService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.PermissionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleTemplateResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.ScheduleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.SemesterResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.StudentEnrollmentImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.profile.UserProfileResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.user.UserScopeResponseVO;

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
import org.springframework.web.multipart.MultipartFile;

/**
 * 统一用户控制器
 *
 * 接口功能说明：
 *
 * 【个人信息】
 * 1. GET /user/info - 获取个人信息
 * 2. PUT /user/info/edit - 修改个人信息
 * 3. PUT /user/password - 修改密码
 * 4. GET /user/roles - 获取角色信息列表
 *
 * 【权限与范围】
 * 5. GET /users/scope - 获取权限范围
 * 6. GET /users/permissions - 查询该用户所有权限列表
 * 7. GET /users/level - 查询该用户的角色等级
 *
 * 【角色等级管理】
 * 8. GET /role/level/compare?role_key=xxx - 判断该用户能否调整该角色的等级
 * 9. PUT /role/level/modify?role_key=xxx&level=xxx - 修改角色等级
 *
 * 【管理员 - 角色管理】
 * 10. GET /admin/roles - 获取所有角色列表
 * 11. GET /admin/roles/available - 获取可赋予的角色列表
 * 12. GET /admin/roles/templates - 获取角色模板列表
 *
 * 【管理员 - 用户管理】
 * 13. GET /admin/users - 按条件查询用户
 * 14. GET /admin/users/{username} - 获取用户详情
 * 15. PUT /admin/users/{username}/status - 修改用户状态（启用/禁用）
 * 16. PUT /admin/users/{username}/reset-password - 重置用户密码
 * 17. PUT /admin/users/{username}/reset-wxbind - 重置用户微信绑定
 * 18. POST /admin/users/create - 创建用户并赋角色
 * 19. PUT /admin/users/{username}/info/modify - 修改指定用户基本信息
 *
 * 【管理员 - 学期管理】
 * 20. GET /admin/semesters - 获取学期列表
 * 21. PUT /admin/semesters/{semester_id} - 修改学期
 * 22. POST /admin/semester/create - 创建学期
 * 23. DELETE /admin/semesters/{semester_id}/delete - 删除学期
 *
 * 【管理员 - 日程管理】
 * 24. GET /admin/schedules - 获取日程列表
 * 25. PUT /admin/schedules/{schedule_id} - 修改日程
 * 26. POST /admin/schedules/create - 创建日程
 * 27. DELETE /admin/schedules/{schedule_id}/delete - 删除日程
 * 28. PUT /admin/schedules/{schedule_id}/activate - 激活日程
 *
 * 【管理员 - 系统配置】
 * 29. GET /admin/configs - 获取系统配置
 * 30. PUT /admin/configs/modify - 修改系统配置
 *
 * 【权限管理】
 * 31. GET /permissions?role_key=xxx - 查询角色权限配置
 */
@RestController
public class UserProfileController {

    /**
     * Set by Spring field injection after construction. If the controller were built by hand
     * without Spring, this field would stay null and every profile handler would fail on first
     * use.
     */
    @Autowired
    private UserProfileService userProfileService;

    /**
     * Injected the same way as the profile service. Every administrative handler below uses it,
     * and so do the caller's permission-list and level lookups.
     */
    @Autowired
    private AdminService adminService;

    // ========== 个人信息 ==========

    /**
     * 获取个人信息
     */
    @GetMapping("/user/info")
    public ApiResponseVO<UserProfileResponseVO> getUserInfo() {
        // No username or id is read from the request, so which profile comes back is decided
        // entirely inside the service call.
        return userProfileService.getUserProfile();
    }

    /**
     * 获取个人信息（备用路径）
     */
    @GetMapping("/profile/info")
    public ApiResponseVO<UserProfileResponseVO> getProfileInfo() {
        // Makes the same service call as /user/info, so both paths answer identically. Any change
        // to one handler must be copied here to keep them in step.
        return userProfileService.getUserProfile();
    }

    /**
     * 修改个人信息
     */
    @PutMapping("/user/info/edit")
    public ApiResponseVO<Void> updateUserInfo(@RequestBody UpdateProfileRequest request) {
        // Spring binds the JSON body and passes it on unchecked. Field validation, and the choice
        // of which user is updated, happen in the service.
        return userProfileService.updateUserProfile(request);
    }

    /**
     * 修改密码
     */
    @PutMapping("/user/password")
    public ApiResponseVO<Void> changePassword(@RequestBody ChangePasswordRequest request) {
        // Passed through unchanged, and the response carries no data on success. Any checking of
        // old and new password values happens inside the service.
        return userProfileService.changePassword(request);
    }

    /**
     * 获取角色信息列表
     */
    @GetMapping("/user/roles")
    public ApiResponseVO<List<String>> getUserRoles() {
        // Returns roles as plain strings, not as the RoleListResponseVO objects that the admin
        // role endpoints return.
        return userProfileService.getUserRoles();
    }

    // ========== 权限与范围 ==========

    /**
     * 获取权限范围
     */
    @GetMapping("/users/scope")
    public ApiResponseVO<List<UserScopeResponseVO>> getUserScope() {
        // Scope comes from the profile service, but the permission and level lookups just below
        // come from AdminService. A change to the caller's access data can therefore touch both
        // services.
        return userProfileService.getUserScope();
    }

    /**
     * 查询该用户所有权限列表
     */
    @GetMapping("/users/permissions")
    public ApiResponseVO<List<PermissionResponseVO>> getUserPermissions() {
        // Takes no parameter. This differs from /permissions below, which accepts an optional
        // role_key that chooses whose configuration is read.
        return adminService.getUserPermissions();
    }

    /**
     * 查询该用户的角色等级
     */
    @GetMapping("/users/level")
    public ApiResponseVO<Map<String, Integer>> getUserLevel() {
        // Levels come back as Integer values in a string-keyed map; the service decides which keys
        // appear.
        return adminService.getUserLevel();
    }

    // ========== 角色等级管理 ==========

    /**
     * 判断该用户能否调整该角色的等级
     */
    @GetMapping("/role/level/compare")
    public ApiResponseVO<Map<String, Boolean>> compareRoleLevel(
            @RequestParam("role_key") String roleKey) {
        // role_key is required, so Spring rejects a request without it before this method runs.
        // The Boolean map is built by isRoleLevelLower.
        return adminService.isRoleLevelLower(roleKey);
    }

    /**
     * 修改角色等级
     */
    @PutMapping("/role/level/modify")
    @RequirePermission("ROLE:MODIFY_LEVEL")
    public ApiResponseVO<Void> modifyRoleLevel(
            @RequestParam("role_key") String roleKey,
            @RequestParam("level") Integer level) {
        // Both parameters are required. If either is missing, or level cannot be parsed as an
        // integer, Spring rejects the request before the service is reached, so the service never
        // gets a null level from this route.
        return adminService.modifyRoleLevel(roleKey, level);
    }

    // ========== 管理员 - 角色管理 ==========

    /**
     * 获取所有角色列表
     */
    @GetMapping("/admin/roles")
    public ApiResponseVO<List<RoleListResponseVO>> getAllRoles() {
        return adminService.getAllRoles();
    }

    /**
     * 获取可赋予的角色列表
     */
    @GetMapping("/admin/roles/available")
    public ApiResponseVO<List<RoleListResponseVO>> getAvailableRoles() {
        // Calls getAvailableRoles instead of getAllRoles. Both return the same RoleListResponseVO
        // list type, so clients cannot tell the two results apart by shape.
        return adminService.getAvailableRoles();
    }

    /**
     * 获取角色模板列表
     */
    @GetMapping("/admin/roles/templates")
    public ApiResponseVO<List<RoleTemplateResponseVO>> getTemplateRoles() {
        return adminService.getRoleTemplates();
    }

    // ========== 管理员 - 用户管理 ==========

    /**
     * 按条件查询用户
     */
    @GetMapping("/admin/users")
    @RequirePermission("USER:VIEW")
    public ApiResponseVO<UserListResponseVO> listUsers(
            @RequestParam(value = "username", required = false) String username,
            @RequestParam(value = "full_name", required = false) String fullName,
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam(value = "department_id", required = false) Long departmentId,
            @RequestParam(value = "role_key", required = false) String roleKey,
            @RequestParam(value = "status", required = false) Boolean status,
            @RequestParam(value = "current_page", defaultValue = "1") Integer currentPage,
            @RequestParam(value = "page_size", defaultValue = "10") Integer pageSize) {
        // A fresh request object is filled on every call, so no filter state carries over between
        // requests. Omitted filters stay null, and paging falls back to page 1 with size 10
        // through the defaultValue settings.
        UserListRequest request = new UserListRequest();
        request.setUsername(username);
        request.setFullName(fullName);
        // The Long ids are narrowed with intValue, and a null id stays null so that filter remains
        // unset. For example, college_id=5 arrives as 5L and is stored as 5; an id outside int
        // range keeps only its low 32 bits.
        request.setCollegeId(collegeId != null ? collegeId.intValue() : null);
        request.setDepartmentId(departmentId != null ? departmentId.intValue() : null);
        request.setRoleKey(roleKey);
        request.setStatus(status);
        // current_page feeds setPage, so /admin/users?current_page=3&page_size=20 asks for page 3
        // of 20-row pages. This route never sets sort fields, so they keep whatever
        // UserListRequest holds by default.
        request.setPage(currentPage);
        request.setPageSize(pageSize);
        return adminService.getUserList(request);
    }

    /**
     * 兼容接口：按条件查询用户（支持排序）
     */
    @GetMapping("/listUsers")
    @RequirePermission("USER:VIEW")
    public ApiResponseVO<UserListResponseVO> listUsersCompatible(
            @RequestParam(value = "username", required = false) String username,
            @RequestParam(value = "full_name", required = false) String fullName,
            @RequestParam(value = "college_id", required = false) Long collegeId,
            @RequestParam(value = "department_id", required = false) Long departmentId,
            @RequestParam(value = "role_key", required = false) String roleKey,
            @RequestParam(value = "status", required = false) Boolean status,
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "page_size", defaultValue = "10") Integer pageSize,
            @RequestParam(value = "sort_by", required = false) String sortBy,
            @RequestParam(value = "sort_order", required = false) String sortOrder) {
        // Mirrors listUsers field for field, except that the page number is read from the query
        // parameter page instead of current_page, and sort_by and sort_order are also passed. Both
        // routes end in the same getUserList call, so a change to the filters must be made in both
        // builders.
        UserListRequest request = new UserListRequest();
        request.setUsername(username);
        request.setFullName(fullName);
        request.setCollegeId(collegeId != null ? collegeId.intValue() : null);
        request.setDepartmentId(departmentId != null ? departmentId.intValue() : null);
        request.setRoleKey(roleKey);
        request.setStatus(status);
        request.setPage(page);
        request.setPageSize(pageSize);
        // Sort values are forwarded as raw strings without checks and stay null when omitted. For
        // example, /listUsers?page=2 yields page 2, size 10 and no sort fields.
        request.setSortBy(sortBy);
        request.setSortOrder(sortOrder);
        return adminService.getUserList(request);
    }

    /**
     * 获取用户详情
     */
    @GetMapping("/admin/users/{username}")
    @RequirePermission("USER:VIEW")
    public ApiResponseVO<UserDetailResponseVO> getUserDetail(
            @PathVariable("username") String username) {
        // The username comes from the path; how an unknown name is answered is left to the
        // service.
        return adminService.getUserDetail(username);
    }

    // ========== 管理员 - 学期管理 ==========

    /**
     * 获取学期列表
     */
    @GetMapping("/admin/semesters")
    public ApiResponseVO<List<SemesterResponseVO>> getSemesters() {
        // Reading the list declares no permission, while update, create and delete below each
        // require SYSTEM:SEMESTER.
        return adminService.getSemesters();
    }

    /**
     * 修改学期
     */
    @PutMapping("/admin/semesters/{semester_id}")
    @RequirePermission("SYSTEM:SEMESTER")
    public ApiResponseVO<Void> updateSemester(
            @PathVariable("semester_id") Long semesterId,
            @RequestBody SemesterUpdateRequest request) {
        // The path id is passed as its own argument beside the body, so the service decides how it
        // relates to any id fields inside the body.
        return adminService.updateSemester(semesterId, request);
    }

    /**
     * 创建学期
     */
    @PostMapping("/admin/semester/create")
    @RequirePermission("SYSTEM:SEMESTER")
    public ApiResponseVO<Void> createSemester(@RequestBody SemesterCreateRequest request) {
        return adminService.createSemester(request);
    }

    /**
     * 删除学期
     */
    @DeleteMapping("/admin/semesters/{semester_id}/delete")
    @RequirePermission("SYSTEM:SEMESTER")
    public ApiResponseVO<Void> deleteSemester(@PathVariable("semester_id") Long semesterId) {
        // A path segment that is not numeric fails Long conversion in Spring and never reaches the
        // service.
        return adminService.deleteSemester(semesterId);
    }

    // ========== 管理员 - 日程管理 ==========

    /**
     * 获取日程列表
     */
    @GetMapping("/admin/schedules")
    public ApiResponseVO<List<ScheduleResponseVO>> getSchedules() {
        // Like the semester list, reading schedules declares no permission, while every schedule
        // change below reuses SYSTEM:SEMESTER rather than a schedule-specific permission.
        return adminService.getSchedules();
    }

    /**
     * 修改日程
     */
    @PutMapping("/admin/schedules/{schedule_id}")
    @RequirePermission("SYSTEM:SEMESTER")
    public ApiResponseVO<Void> updateSchedule(
            @PathVariable("schedule_id") Long scheduleId,
            @RequestBody ScheduleUpdateRequest request) {
        return adminService.updateSchedule(scheduleId, request);
    }

    /**
     * 创建日程
     */
    @PostMapping("/admin/schedules/create")
    @RequirePermission("SYSTEM:SEMESTER")
    public ApiResponseVO<Void> createSchedule(@RequestBody ScheduleCreateRequest request) {
        return adminService.createSchedule(request);
    }

    /**
     * 删除日程
     */
    @DeleteMapping("/admin/schedules/{schedule_id}/delete")
    @RequirePermission("SYSTEM:SEMESTER")
    public ApiResponseVO<Void> deleteSchedule(@PathVariable("schedule_id") Long scheduleId) {
        return adminService.deleteSchedule(scheduleId);
    }

    /**
     * 激活日程
     */
    @PutMapping("/admin/schedules/{schedule_id}/activate")
    @RequirePermission("SYSTEM:SEMESTER")
    public ApiResponseVO<Void> activateSchedule(
            @PathVariable("schedule_id") Long scheduleId,
            @RequestBody ScheduleActivateRequest request) {
        // Only the campus name is taken from the body and passed with the path id. The body is
        // required by @RequestBody's default, so a request with no body is rejected, while a body
        // without a campus name passes null to the service.
        return adminService.activateSchedule(scheduleId, request.getCampusName());
    }

    // ========== 管理员 - 系统配置 ==========

    /**
     * 获取系统配置
     */
    @GetMapping("/admin/configs")
    public ApiResponseVO<Map<String, Object>> getSystemConfigs() {
        // Values come back typed as Object, so each config entry's concrete type is whatever the
        // service places in the map.
        return adminService.getSystemConfigsAsMap();
    }

    /**
     * 修改系统配置
     */
    @PutMapping("/admin/configs/modify")
    @RequirePermission("SYSTEM:CONFIG")
    public ApiResponseVO<Void> updateSystemConfigs(@RequestBody Map<String, Object> configs) {
        // The body binds into a Map with no fixed schema, so every key of the JSON object reaches
        // modifySystemConfigs, which decides what is accepted. For example, {"a":1} arrives as key
        // "a" with an Integer value.
        return adminService.modifySystemConfigs(configs);
    }

    // ========== 管理员 - 用户状态与密码管理 ==========

    /**
     * 修改用户状态（启用/禁用）
     */
    @PutMapping("/admin/users/{username}/status")
    @RequirePermission("USER:MANAGE_STATUS")
    public ApiResponseVO<Void> updateUserStatus(
            @PathVariable("username") String username,
            @RequestBody UpdateUserStatusRequest request) {
        // The target user comes from the path and the new status from the body, so both must be
        // present for the call to reach the service.
        return adminService.updateUserStatus(username, request);
    }

    /**
     * 重置用户密码
     */
    @PutMapping("/admin/users/{username}/reset-password")
    @RequirePermission("USER:RESET_PASSWORD")
    public ApiResponseVO<Void> resetUserPassword(@PathVariable("username") String username) {
        // Only the username is supplied and there is no body, so any new password value is
        // produced inside the service.
        return adminService.resetUserPassword(username);
    }

    // ========== 管理员 - 用户创建与微信绑定 ==========

    /**
     * 重置用户微信绑定
     */
    @PutMapping("/admin/users/{username}/reset-wxbind")
    @RequirePermission("USER:RESET_WX")
    public ApiResponseVO<Void> resetWxBind(@PathVariable("username") String username) {
        // Has the same shape as the password reset but requires its own USER:RESET_WX permission.
        return adminService.resetUserWxBind(username);
    }

    /**
     * 创建用户并赋角色
     */
    @PostMapping("/admin/users/create")
    @RequirePermission({"USER:CREATE", "ROLE:ASSIGN"})
    public ApiResponseVO<Void> createUser(@RequestBody CreateUserRequest request) {
        // Lists USER:CREATE and ROLE:ASSIGN without setting requireAll, unlike the import handler
        // at the end, so how these two are combined follows RequirePermission's default.
        return adminService.createUser(request);
    }

    /**
     * 修改用户基本信息
     */
    @PutMapping("/admin/users/{username}/info/modify")
    @RequirePermission("USER:EDIT_PROFILE")
    public ApiResponseVO<Void> modifyUserInfo(
            @PathVariable("username") String username,
            @RequestBody ModifyUserInfoRequest request) {
        // The username in the path picks the target user, and the body carries the new values;
        // neither is checked here.
        return adminService.modifyUserInfo(username, request);
    }

    // ========== 权限管理 ==========

    /**
     * 查询角色权限配置
     */
    @GetMapping("/permissions")
    public ApiResponseVO<List<PermissionResponseVO>> getPermissions(
            @RequestParam(value = "role_key", required = false) String roleKey) {
        // role_key is optional, so omitting it passes null and the service decides what an absent
        // role means.
        return adminService.getPermissions(roleKey);
    }

    /**
     * 查询要赋予一个角色权限时可选择的权限列表
     */
    @GetMapping("/permissions/available")
    public ApiResponseVO<List<PermissionResponseVO>> getAvailablePermissions(
            @RequestParam("role_key") String roleKey) {
        // role_key is required here, unlike /permissions, so a missing key is rejected by Spring
        // before the service is reached.
        return adminService.getAvailablePermissions(roleKey);
    }

    /**
     * 创建角色
     */
    @PostMapping("/admin/roles/create")
    @RequirePermission("ROLE:CREATE")
    public ApiResponseVO<Void> createRole(@RequestBody CreateRoleRequest request) {
        return adminService.createRole(request);
    }

    /**
     * 删除角色
     */
    @DeleteMapping("/admin/roles/delete")
    @RequirePermission("ROLE:DELETE")
    public ApiResponseVO<Void> deleteRole(@RequestParam("role_key") String roleKey) {
        // The role to delete is named in the query string, not in a body, so the DELETE request
        // needs no payload.
        return adminService.deleteRole(roleKey);
    }

    // ========== 角色分配 ==========

    /**
     * 修改用户角色
     */
    @PutMapping("/admin/users/{username}/roles/modify")
    @RequirePermission({"ROLE:DEALLOCATE", "ROLE:ASSIGN"})
    public ApiResponseVO<Void> modifyUserRole(
            @PathVariable("username") String username,
            @RequestBody ModifyUserRoleRequest request) {
        // Lists both ROLE:DEALLOCATE and ROLE:ASSIGN, the permissions that the add and delete
        // handlers below each require on their own.
        return adminService.modifyUserRole(username, request);
    }

    /**
     * 添加用户角色
     */
    @PostMapping("/admin/users/{username}/roles/add")
    @RequirePermission("ROLE:ASSIGN")
    public ApiResponseVO<Void> addUserRole(
            @PathVariable("username") String username,
            @RequestBody AddUserRoleRequest request) {
        // The role to add arrives in a JSON body, while the delete handler below takes its
        // role_key from the query string.
        return adminService.addUserRole(username, request);
    }

    /**
     * 删除用户角色
     */
    @DeleteMapping("/admin/users/{username}/roles/del")
    @RequirePermission("ROLE:DEALLOCATE")
    public ApiResponseVO<Void> deleteUserRole(
            @PathVariable("username") String username,
            @RequestParam("role_key") String roleKey) {
        // The username and role_key are both required, so a request missing either fails in Spring
        // before deleteUserRole runs.
        return adminService.deleteUserRole(username, roleKey);
    }

    /**
     * 批量导入指定学期的学生选课信息
     * 需要同时拥有 USER:CREATE 和 COURSE:MANAGE
     */
    @PostMapping("/admin/student/import")
    @RequirePermission(value = {"USER:CREATE", "COURSE:MANAGE"}, requireAll = true)
    public ApiResponseVO<StudentEnrollmentImportResponseVO> importStudentEnrollment(
            @RequestParam("student_enrollment_file") MultipartFile studentEnrollmentFile,
            @RequestParam("semester_id") Integer semesterId,
            @RequestParam("role_key") String roleKey) {
        // The file, semester id and role key are all required and are handed to the service
        // unread, so file format checks happen there. This is the only handler in the controller
        // that sets requireAll to true.
        return adminService.importStudentEnrollment(studentEnrollmentFile, semesterId, roleKey);
    }
}
