/*
 * Describes a two-level role tree for fastjson: a parent role with its own course-type-to-template
 * assignments, plus child roles that each carry an assignment list of the same kind. Every field
 * is mapped to a snake_case JSON key, and Lombok supplies accessors, builders and constructors.
 */
package cn.edu.talnelia.cs.evaluation.vo.template;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

// 导入Lombok注释
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;


// 自动生成getter, setter, equals, hashCode, toString方法
@Data
@Builder
// 生成全参数构造方法
@AllArgsConstructor
// 生成无参数构造方法
@NoArgsConstructor
public class RoleTemplateAssignmentVO {
    /**
     * fastjson reads and writes this field under parent_role_key rather than the Java name, and
     * each JSONField below renames its field the same way.
     */
    @JSONField(name = "parent_role_key")
    private String parentRoleKey; // 父角色键
    @JSONField(name = "parent_role_name")
    private String parentRoleName; // 父角色名称
    @JSONField(name = "course_type")

    private List<CourseTypeAssignment> courseType; // 课程类型任务分配列表
    @JSONField(name = "children")

    private List<ChildRoleAssignment> children; // 子角色列表


    /**
     * Used by both the parent's and every child's course_type list, so a change here alters both
     * levels of the JSON.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CourseTypeAssignment {


        // 课程类型名称
        @JSONField(name = "course_type_name")
        private String courseTypeName;

        // 评估模板ID
        @JSONField(name = "template_id")
        private Long templateId;

        // 评估模板名称
        @JSONField(name = "template_name")

        private String templateName;

    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChildRoleAssignment {
        // 子角色键
        @JSONField(name = "role_key")
        private String roleKey;
        // 子角色名称
        @JSONField(name = "role_name")
        private String roleName;
        // 子角色的课程类型任务分配列表
        @JSONField(name = "course_type")
        private List<CourseTypeAssignment> courseType;

    }
}
