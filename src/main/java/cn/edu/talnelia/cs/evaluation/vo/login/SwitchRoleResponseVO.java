/*
 * Holds the result of a role switch, namely an access token, permission keys and a level, each
 * written by fastjson under the key named in its JSONField annotation.
 */
package cn.edu.talnelia.cs.evaluation.vo.login;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 切换角色响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SwitchRoleResponseVO {

    @JSONField(name = "access_token")
    private String accessToken;

    @JSONField(name = "permission_keys")
    private List<String> permissionKeys;

    /**
     * Boxed Integer, so the level can be left null when built without it.
     */
    @JSONField(name = "level")
    private Integer level;
}
