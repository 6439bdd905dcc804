/*
 * Carries one role node for a tree response; fastjson writes each field under its snake_case key,
 * and Lombok adds accessors, a builder and constructors.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 角色列表（树结构）响应VO
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleListResponseVO {

    @JSONField(name = "role_key")
    private String roleKey;

    @JSONField(name = "role_name")
    private String roleName;

    @JSONField(name = "description")
    private String description;

    @JSONField(name = "level")
    private Integer level;

    /**
     * Nested nodes of this same type, so the tree can nest to any depth.
     */
    @JSONField(name = "children")
    private List<RoleListResponseVO> children;

}
