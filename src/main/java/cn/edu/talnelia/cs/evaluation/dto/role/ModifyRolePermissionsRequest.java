/*
 * Carries the permission codes for changing a role's permissions; fastjson binds the JSON array
 * under permissions to permissionKeys.
 */
package cn.edu.talnelia.cs.evaluation.dto.role;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * If the permissions key is absent, or the builder never sets it, permissionKeys stays null rather
 * than an empty list.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyRolePermissionsRequest {

    /**
     * 权限编码列表
     *
     * <p><strong>命名映射说明：</strong>
     * <ul>
     *   <li>JSON 字段名：{@code permissions}</li>
     *   <li>Java 字段名：{@code permissionKeys}</li>
     * </ul>
     * </p>
     */
    @JSONField(name = "permissions")
    private List<String> permissionKeys;
}
