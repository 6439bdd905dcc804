/*
 * Carries a role template's key, name and description to the client; fastjson writes each field
 * under its snake_case key, and Lombok generates accessors, a builder and constructors.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 权限模板响应VO
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleTemplateResponseVO {

    @JSONField(name = "role_key")
    private String roleKey;

    @JSONField(name = "role_name")
    private String roleName;

    @JSONField(name = "description")
    private String description;

}
