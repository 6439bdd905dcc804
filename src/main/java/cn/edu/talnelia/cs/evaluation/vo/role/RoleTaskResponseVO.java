/*
 * Role node carrying an evaluation_tasks value, with a fixed two-level shape: top-level roles hold
 * a list of child objects that have no children of their own. Every field has an explicit fastjson
 * name, so the JSON keys do not follow the Java names.
 */
package cn.edu.talnelia.cs.evaluation.vo.role;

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
public class RoleTaskResponseVO {

    /**
     * Leaf type for the second level; without a children field it cannot nest further, unlike the
     * recursive role VOs.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RoleTaskChildVO {
        @JSONField(name = "role_key")
        private String roleKey;

        @JSONField(name = "role_name")
        private String roleName;

        @JSONField(name = "description")
        private String description;

        @JSONField(name = "evaluation_tasks")
        private Integer evaluationTasks;
    }

    @JSONField(name = "role_key")
    private String roleKey;

    @JSONField(name = "role_name")
    private String roleName;

    @JSONField(name = "description")
    private String description;

    @JSONField(name = "evaluation_tasks")
    private Integer evaluationTasks;

    /**
     * Holds the leaf type rather than this class, which is what limits the tree to two levels.
     */
    @JSONField(name = "children")
    private List<RoleTaskChildVO> children;

}
