/*
 * Like the available-role node but with a level, forming a role tree that fastjson serializes with
 * snake_case key and name.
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
public class RoleResponseVO {

    @JSONField(name = "role_key")
    private String roleKey;

    @JSONField(name = "role_name")
    private String roleName;

    private String description;

    /**
     * Boxed, so it stays null when not set; it has no explicit JSON name, so fastjson writes it
     * under the field name.
     */
    private Integer level;

    private List<RoleResponseVO> children;

}
