package cn.edu.talnelia.cs.evaluation.vo.template;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模板分配状态VO
 * 对应业务：查询指定模板是否已被分配至角色
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateAssignmentStatusVO {
    /**
     * 是否已分配至角色
     */
    @JSONField(name = "is_assigned")
    private Boolean isAssigned;

    /**
     * 是否已被使用
     */
    @JSONField(name = "is_used")
    private Boolean isUsed;

    /**
     * 已分配的角色列表
     */
    @JSONField(name = "roles")
    private List<RoleAssignmentInfo> roles;

    /**
     * 角色分配信息
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RoleAssignmentInfo {
        /**
         * 角色Key
         */
        @JSONField(name = "role_key")
        private String roleKey;

        /**
         * 角色名称
         */
        @JSONField(name = "role_name")
        private String roleName;

        /**
         * 对应角色描述
         */
        @JSONField(name = "description")
        private String description;

        /**
         * 父角色Key
         */
        @JSONField(name = "parent_role_key")
        private String parentRoleKey;

        /**
         * 课程类型名称列表
         */
        @JSONField(name = "course_type_name")
        private List<String> courseTypeName;
    }
}
