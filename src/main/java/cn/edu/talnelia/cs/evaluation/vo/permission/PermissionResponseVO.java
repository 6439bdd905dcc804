/*
 * Response shape for one permission, written by fastjson with snake_case keys and built through
 * Lombok's all-args constructor or setters.
 */
package cn.edu.talnelia.cs.evaluation.vo.permission;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PermissionResponseVO {
    @JSONField(name = "id")
    private Long id;
    @JSONField(name = "permission_key")
    private String permissionKey;
    @JSONField(name = "permission_name")
    private String permissionName;
    @JSONField(name = "permission_text")
    private String permissionText;
    /**
     * Kept as a single String rather than a list; nothing here parses its format.
     */
    @JSONField(name = "applicable_roles")
    private String applicableRoles;
}
