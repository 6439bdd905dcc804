package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.admin.AddUserRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.CreateUserRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ModifyUserInfoRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ModifyUserRoleRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleCreateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.ScheduleUpdateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SemesterCreateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SemesterUpdateRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.SetOpenRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.UpdateUserStatusRequest;
import cn.edu.talnelia.cs.evaluation.dto.admin.UserListRequest;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.CourseImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.PermissionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleListResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.RoleTemplateResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.ScheduleResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.SemesterResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.StudentEnrollmentImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserImportResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.UserListResponseVO;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface AdminService {
    
    /**
     * 获取用户角色
     * 
     * @return 角色名称列表
     */
    ApiResponseVO<List<String>> getUserRoles();
    
    /**
     * 查询用户列表
     * 
     * @param request 查询请求
     * @return 用户列表响应
     */
    ApiResponseVO<UserListResponseVO> getUserList(UserListRequest request);
    
    /**
     * 用户信息导出
     * 
     * @param request 导出请求
     * @return Excel文件字节数组
     */
    ApiResponseVO<byte[]> exportUsers(UserListRequest request);
    
    /**
     * 查询角色列表
     * 
     * @return 角色列表响应
     */
    ApiResponseVO<List<RoleListResponseVO>> getAllRoles();
    
    /**
     * 查询可选主角色
     * 
     * @return 可选角色列表响应
     */
    ApiResponseVO<List<RoleListResponseVO>> getAvailableRoles();
    
    /**
     * 查询角色模板
     * 
     * @return 角色模板列表响应
     */
    ApiResponseVO<List<RoleTemplateResponseVO>> getRoleTemplates();
    
    /**
     * 获取用户模板的角色键列表
     * 
     * @param userId 用户ID
     * @return 角色键列表
     */
    List<String> getUserTemplateRoleKeys(Long userId);
    
    /**
     * 查询用户信息
     * 
     * @param username 用户名
     * @return 用户详情响应
     */
    ApiResponseVO<UserDetailResponseVO> getUserDetail(String username);
    
    /**
     * 修改用户状态
     * 
     * @param username 用户名（不是用户ID）
     * @param request 修改请求
     * @return 修改结果
     */
    ApiResponseVO<Void> updateUserStatus(String username, UpdateUserStatusRequest request);

    /**
     * 查询角色权限
     * 
     * @param roleCode 角色代码
     * @return 权限列表
     */
    ApiResponseVO<List<PermissionResponseVO>> getPermissions(String roleCode);
    
    /**
     * 查询用户已有权限
     *
     * @return 权限列表
     */
    ApiResponseVO<List<PermissionResponseVO>> getUserPermissions();
    
    /**
     * Get available permissions for a role
     * 
     * @param roleCode Role code
     * @return List of available permissions for the role
     */
    ApiResponseVO<List<PermissionResponseVO>> getAvailablePermissions(String roleCode);
    
    /**
     * 获取系统配置
     * 
     * @return 系统配置信息（键值对形式）
     */
    ApiResponseVO<Map<String, Object>> getSystemConfigsAsMap();
    
    /**
     * 修改系统配置
     * 
     * @param configs 配置项列表
     * @return 修改结果
     */
    ApiResponseVO<Void> modifySystemConfigs(Map<String, Object> configs);
    
    /**
     * 新增学期
     * 
     * @param request 新增请求
     * @return 新增结果
     */
    ApiResponseVO<Void> createSemester(SemesterCreateRequest request);
    
    /**
     * 修改学期
     * 
     * @param semesterId 学期ID
     * @param request 修改请求
     * @return 修改结果
     */
    ApiResponseVO<Void> updateSemester(Long semesterId, SemesterUpdateRequest request);
    
    /**
     * 删除学期
     * 
     * @param semesterId 学期ID
     * @return 删除结果
     */
    ApiResponseVO<Void> deleteSemester(Long semesterId);
    
    /**
     * 获取学期列表
     * 
     * @return 学期列表响应
     */
    ApiResponseVO<List<SemesterResponseVO>> getSemesters();
    
    /**
     * 查询评教时间安排
     * 
     * @return 评教时间安排列表
     */
    ApiResponseVO<List<ScheduleResponseVO>> getSchedules();
    
    /**
     * 新增评教时间安排
     * 
     * @param request 新增请求
     * @return 新增结果
     */
    ApiResponseVO<Void> createSchedule(ScheduleCreateRequest request);
    
    /**
     * 修改评教时间安排
     * 
     * @param scheduleId 评教时间安排ID
     * @param request 修改请求
     * @return 修改结果
     */
    ApiResponseVO<Void> updateSchedule(Long scheduleId, ScheduleUpdateRequest request);
    
    /**
     * 删除评教时间安排
     * 
     * @param scheduleId 评教时间安排ID
     * @return 删除结果
     */
    ApiResponseVO<Void> deleteSchedule(Long scheduleId);
    
    /**
     * 激活评教时间安排
     * 
     * @param scheduleId 评教时间安排ID
     * @param campusName 校区名称
     * @return 激活结果
     */
    ApiResponseVO<Void> activateSchedule(Long scheduleId, String campusName);
    
    /**
     * 新增用户
     * 
     * @param request 新增请求
     * @return 新增结果
     */
    ApiResponseVO<Void> createUser(CreateUserRequest request);
    
    /**
     * 重置用户密码
     * 
     * @param username 用户名
     * @return 重置结果
     */
    ApiResponseVO<Void> resetUserPassword(String username);
    
    /**
     * 重置微信绑定
     * 
     * @param username 用户名
     * @return 重置结果
     */
    ApiResponseVO<Void> resetUserWxBind(String username);
    
    /**
     * 修改用户信息
     * 
     * @param username 用户名
     * @param request 修改请求
     * @return 修改结果
     */
    ApiResponseVO<Void> modifyUserInfo(String username, ModifyUserInfoRequest request);
    
    /**
     * 设置用户免评权限
     * 
     * @param username 用户名
     * @param request 设置请求
     * @return 设置结果
     */
    ApiResponseVO<Void> setUserTempOpen(String username, SetOpenRequest request);
    
    /**
     * 新增角色
     * 
     * @param request 新增请求
     * @return 新增结果
     */
    ApiResponseVO<Void> createRole(CreateRoleRequest request);
    
    /**
     * 删除角色
     * 
     * @param roleCode 角色代码
     * @return 删除结果
     */
    ApiResponseVO<Void> deleteRole(String roleCode);
    

    
    /**
     * 修改用户角色
     * 
     * @param username 用户名
     * @param request 修改请求
     * @return 修改结果
     */
    ApiResponseVO<Void> modifyUserRole(String username, ModifyUserRoleRequest request);
    
    /**
     * 添加用户角色
     * 
     * @param username 用户名
     * @param request 添加请求
     * @return 添加结果
     */
    ApiResponseVO<Void> addUserRole(String username, AddUserRoleRequest request);
    
    /**
     * 删除用户角色
     * 
     * @param username 用户名
     * @param targetRole 目标角色
     * @return 删除结果
     */
    ApiResponseVO<Void> deleteUserRole(String username, String targetRole);
    
    /**
     * 获取用户等级
     * 
     * @return 用户等级映射
     */
    ApiResponseVO<Map<String, Integer>> getUserLevel();
    
    /**
     * 判断角色等级是否低于指定角色
     *
     * @param checkRole 待判断角色
     * @return 判断结果映射
     */
    ApiResponseVO<Map<String, Boolean>> isRoleLevelLower(String checkRole);
    
    /**
     * 修改角色等级
     *
     * @param roleCode 角色编码
     * @param newRank 新的角色等级
     * @return 修改结果
     */
    ApiResponseVO<Void> modifyRoleLevel(String roleCode, Integer newRank);
    
    /**
     * 管理员导入开课安排
     * 
     * @description 处理开课信息导入
     * 
     * @param excelFile 上传的Excel文件
     * @param semesterId 学期ID
     * @param weekNum 周次
     * @return 开课信息导入响应数据
     */
    ApiResponseVO<CourseImportResponseVO> importCourseSchedule(MultipartFile excelFile, Integer semesterId, Integer weekNum);
    
    /**
     * 管理员导入重修信息
     * 
     * @description 处理重修学生信息导入
     * 
     * @param excelFile 上传的Excel文件
     * @param semesterId 学期ID
     * @param roleKey 角色标识符
     * @return 重修信息导入响应数据
     */
    ApiResponseVO<StudentEnrollmentImportResponseVO> importStudentEnrollment(MultipartFile excelFile, Integer semesterId, String roleKey);
    
    /**
     * 导入用户信息
     * 
     * @description 导入用户信息，支持Excel文件
     * 
     * @param file 上传的Excel文件（可选）
     * @param isForce 是否强制导入
     * @param conflictAction 冲突处理方式（SKIP/OVERWRITE）
     * @return 导入响应数据
     */
    ApiResponseVO<UserImportResponseVO> importUsers(MultipartFile file, Boolean isForce, String conflictAction);
    
    /**
     * 导入课程-学院映射
     * 
     * @description 导入课程-学院映射，支持Excel文件上传
     * 
     * @param file Excel文件
     * @param semesterId 学期ID
     * @return 导入结果
     */
    ApiResponseVO<Map<String, Object>> importCourseCollegeMapping(MultipartFile file, Integer semesterId);

}
