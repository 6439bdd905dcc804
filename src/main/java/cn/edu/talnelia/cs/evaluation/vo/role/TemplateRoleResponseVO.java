/*
 * Holds one role's id, key, name, description, level and evaluation task count as a Lombok data
 * object with a builder and both constructors.
 */
package cn.edu.talnelia.cs.evaluation.vo.role;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateRoleResponseVO {


    private Long id;


    private String roleKey;


    private String roleName;


    /**
     * Boxed Integer, so it stays null when the object is built without a value for it.
     */
    private Integer evaluationTasks;
    private String description;
    private Integer level;

}
