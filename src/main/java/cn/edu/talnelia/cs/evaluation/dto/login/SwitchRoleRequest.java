/*
 * Carries the role code a user asks to switch to; fastjson reads it from the JSON key role_key.
 */
package cn.edu.talnelia.cs.evaluation.dto.login;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SwitchRoleRequest {

    /**
     * 要切换到的目标角色编码。
     */
    @JSONField(name = "role_key")
    private String roleKey;
}
