package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建用户并赋角色请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateUserRequest {

    /**
     * 用户名
     */
    @JSONField(name = "username")
    private String username;

    /**
     * 密码（为空时使用默认密码）
     */
    @JSONField(name = "password")
    private String password;

    /**
     * 真实姓名
     */
    @JSONField(name = "full_name")
    private String fullName;

    /**
     * 学院ID
     */
    @JSONField(name = "college_id")
    private Long collegeId;

    /**
     * 系ID
     */
    @JSONField(name = "department_id")
    private Long departmentId;

    /**
     * 性别
     */
    @JSONField(name = "gender")
    private String gender;

    /**
     * 班级名称（学生）
     */
    @JSONField(name = "class_name")
    private String className;

    /**
     * 年级（学生）
     */
    @JSONField(name = "grade")
    private String grade;

    /**
     * 职称（教职工）
     */
    @JSONField(name = "title")
    private String title;

    /**
     * 角色及其权限范围列表
     */
    @JSONField(name = "roles")
    private List<RoleAssignment> roles;

    /**
     * 角色分配
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RoleAssignment {

        /**
         * 角色标识
         */
        @JSONField(name = "role_key")
        private String roleKey;

        /**
         * 权限范围列表
         */
        @JSONField(name = "scope")
        private List<ScopeAssignment> scope;
    }

    /**
     * 权限范围
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScopeAssignment {

        /**
         * 学院ID（为空表示全校）
         */
        @JSONField(name = "college_id")
        private Long collegeId;

        /**
         * 系ID（为空表示全院）
         */
        @JSONField(name = "department_id")
        private Long departmentId;
    }
}
