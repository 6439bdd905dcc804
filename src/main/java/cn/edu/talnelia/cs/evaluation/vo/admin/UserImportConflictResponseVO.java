/*
 * Holds a JSON response made of lists of per-user records plus a count summary, with fastjson's
 * JSONField mapping each field to the snake_case key shown. Lombok generates accessors, a builder
 * and both constructors for the outer class and for each nested class.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserImportConflictResponseVO {

    /**
     * This list and userList both hold UserConflictInfo, so they share one record shape. Which
     * rows end up in which list is decided by the code that fills them.
     */
    @JSONField(name = "duplicate_user_list")
    private List<UserConflictInfo> duplicateUserList;

    @JSONField(name = "scope_conflict_list")
    private List<ScopeConflictInfo> scopeConflictList;

    /**
     * The count fields inside are boxed Integer, so a count the builder never sets stays null
     * rather than 0.
     */
    @JSONField(name = "summary")
    private ConflictSummary summary;

    @JSONField(name = "user_list")
    private List<UserConflictInfo> userList;

    @JSONField(name = "user_role_list")
    private List<UserRoleConflictInfo> userRoleList;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ConflictSummary {

        @JSONField(name = "total_rows")
        private Integer totalRows;

        @JSONField(name = "conflict_user_count")
        private Integer conflictUserCount;

        @JSONField(name = "duplicate_user_count")
        private Integer duplicateUserCount;

        @JSONField(name = "scope_conflict_count")
        private Integer scopeConflictCount;
    }

    /**
     * Pairs old_ and new_ values for full name, college and department under one username, so a
     * caller can show the stored record next to the imported one.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserConflictInfo {

        @JSONField(name = "username")
        private String username;

        @JSONField(name = "old_full_name")
        private String oldFullName;

        @JSONField(name = "old_college_name")
        private String oldCollegeName;

        @JSONField(name = "old_department_name")
        private String oldDepartmentName;

        @JSONField(name = "new_full_name")
        private String newFullName;

        @JSONField(name = "new_college_name")
        private String newCollegeName;

        @JSONField(name = "new_department_name")
        private String newDepartmentName;
    }

    /**
     * Unlike UserConflictInfo, full name and role are single values here, and only college and
     * department come as old and new pairs.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserRoleConflictInfo {

        @JSONField(name = "username")
        private String username;

        @JSONField(name = "full_name")
        private String fullName;

        @JSONField(name = "role_name")
        private String roleName;

        @JSONField(name = "old_college_name")
        private String oldCollegeName;

        @JSONField(name = "old_department_name")
        private String oldDepartmentName;

        @JSONField(name = "new_college_name")
        private String newCollegeName;

        @JSONField(name = "new_department_name")
        private String newDepartmentName;
    }

    /**
     * Instead of an old and new pair, this record carries a list of scope strings for one username
     * and role.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScopeConflictInfo {

        @JSONField(name = "username")
        private String username;

        @JSONField(name = "full_name")
        private String fullName;

        @JSONField(name = "role_name")
        private String roleName;

        @JSONField(name = "scope_options")
        private List<String> scopeOptions;
    }
}
