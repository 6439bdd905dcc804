/*
 * Response shape for one user's details, serialized by fastjson under the snake_case keys set on
 * each field. The user holds a list of roles, each with its own list of college/department scopes,
 * and a single ProfileInfo whose fields cover student, staff and enterprise data together. Lombok
 * builders serve construction in code, and the no-arg constructors serve deserialization.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户详情响应 VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDetailResponseVO {

    @JSONField(name = "username")
    private String username;

    @JSONField(name = "wx_openid")
    private String wxOpenid;

    @JSONField(name = "full_name")
    private String fullName;

    @JSONField(name = "phone")
    private String phone;

    @JSONField(name = "email")
    private String email;

    /**
     * These are the user's own college and department names. They are separate from the per-role
     * names in each ScopeInfo.
     */
    @JSONField(name = "college_name")
    private String collegeName;

    @JSONField(name = "department_name")
    private String departmentName;

    /**
     * 账号状态：true正常，false禁用
     */
    @JSONField(name = "status")
    private Boolean status;

    /**
     * 创建时间（yyyy-MM-dd HH:mm:ss）
     */
    @JSONField(name = "create_time")
    private String createTime;

    @JSONField(name = "is_temp_open")
    private Boolean isTempOpen;

    @JSONField(name = "roles")
    private List<RoleInfo> roles;

    @JSONField(name = "profile")
    private ProfileInfo profile;

    /**
     * One role of the user. parent_role_key holds the template role, the same kind of key that
     * LoginRequest.roleKey carries, while role_key is the concrete role. scope lists where this
     * role applies.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RoleInfo {

        @JSONField(name = "role_key")
        private String roleKey;

        @JSONField(name = "role_name")
        private String roleName;

        @JSONField(name = "parent_role_key")
        private String parentRoleKey;

        @JSONField(name = "scope")
        private List<ScopeInfo> scope;
    }

    /**
     * One scope entry that pairs the college and department ids with their display names. The ids
     * have the same shape as ModifyUserRoleRequest.ScopeAssignment.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScopeInfo {

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "department_name")
        private String departmentName;

        @JSONField(name = "college_id")
        private Long collegeId;

        @JSONField(name = "department_id")
        private Long departmentId;
    }

    /**
     * 用户画像（按用户所有角色的资料表汇总）
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProfileInfo {

        @JSONField(name = "gender")
        private String gender;

        @JSONField(name = "class_name")
        private String className;

        @JSONField(name = "grade")
        private String grade;

        @JSONField(name = "title")
        private String title;

        @JSONField(name = "staff_url")
        private String staffUrl;

        @JSONField(name = "enterprise_profile")
        private String enterpriseProfile;

        @JSONField(name = "enterprise_url")
        private String enterpriseUrl;
    }
}
