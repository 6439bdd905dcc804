package cn.edu.talnelia.cs.evaluation.dto.role;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * evaluationTasks is an Integer, so a missing "evaluation_tasks" key gives null rather than 0;
 * JSON keys stay snake_case whatever the Java fields are named.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyRoleTasksRequest {

    /**
     * 角色编码
     *
     * <p><strong>命名映射说明：</strong>
     * <ul>
     *   <li>JSON 字段名：{@code role_key}</li>
     *   <li>Java 字段名：{@code roleKey}</li>
     * </ul>
     * </p>
     */
    @JSONField(name = "role_key")
    private String roleKey;

    /**
     * 测评任务数量
     *
     * <p><strong>命名映射说明：</strong>
     * <ul>
     *   <li>JSON 字段名：{@code evaluation_tasks}</li>
     *   <li>Java 字段名：{@code evaluationTasks}</li>
     * </ul>
     * </p>
     */
    @JSONField(name = "evaluation_tasks")
    private Integer evaluationTasks;
}
