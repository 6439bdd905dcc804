/*
 * Describes one permission by its key, display name and descriptive text, written as
 * permission_key, permission_name and permission_text.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Every field is a String that Lombok exposes through getters and setters, and any field left
 * unset stays null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PermissionResponseVO {

    /**
     * 权限编码
     */
    @JSONField(name = "permission_key" )
    private String permissionKey;

    /**
     * 权限名称
     */
    @JSONField(name = "permission_name")
    private String permissionName;

    /**
     * 权限描述
     */
    @JSONField(name = "permission_text")
    private String permissionText;
}
