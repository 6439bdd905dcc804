/*
 * Carries a new role's key, name, description and parent role key, and can be built with Lombok's
 * builder or its constructors.
 */
package cn.edu.talnelia.cs.evaluation.dto.role;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateRoleRequest {

    private String roleKey;

    private String roleName;

    private String description;

    private String parentRoleKey;
}
