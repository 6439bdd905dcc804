/*
 * Role tree node returned to clients, with fastjson writing snake_case keys for key and name;
 * Lombok supplies accessors, builder and constructors.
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
public class AvailableRoleResponseVO {

    @JSONField(name = "role_key")
    private String roleKey;

    @JSONField(name = "role_name")
    private String roleName;

    private String description;

    /**
     * Children are of the same type, so nesting depth is unbounded; a builder that never sets this
     * leaves it null.
     */
    private List<AvailableRoleResponseVO> children;

}
