/*
 * Paged user list. total, current_page and page_size describe the paging, and content holds only
 * the rows of the current page. Each UserInfo row is a slimmer form of the detail view: it adds
 * the numeric user id but drops scopes, profile and contact email. Its nested RoleInfo is a
 * separate class from UserDetailResponseVO.RoleInfo, so a field added to one does not reach the
 * other.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户列表分页响应 VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserListResponseVO {

    /**
     * 总记录数
     */
    @JSONField(name = "total")
    private Integer total;

    /**
     * 当前页码
     */
    @JSONField(name = "current_page")
    private Integer currentPage;

    /**
     * 每页大小
     */
    @JSONField(name = "page_size")
    private Integer pageSize;

    /**
     * 当前页的用户列表
     */
    @JSONField(name = "content")
    private List<UserInfo> content;

    /**
     * One row. The college and department names are flat strings on the user, not per-role scopes.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserInfo {

        /**
         * The numeric id appears only in list rows; UserDetailResponseVO has no id field.
         */
        @JSONField(name = "user_id")
        private Long userId;

        @JSONField(name = "username")
        private String username;

        @JSONField(name = "full_name")
        private String fullName;

        @JSONField(name = "roles")
        private List<RoleInfo> roles;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "department_name")
        private String departmentName;

        @JSONField(name = "phone")
        private String phone;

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
        }
    }
}
