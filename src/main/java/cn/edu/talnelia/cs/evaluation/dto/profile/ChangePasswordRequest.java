package cn.edu.talnelia.cs.evaluation.dto.profile;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChangePasswordRequest {

    /**
     * 旧密码
     *
     * <p><strong>命名映射说明：</strong>
     * <ul>
     *   <li>JSON 字段名：{@code old_password}</li>
     *   <li>Java 字段名：{@code oldPassword}</li>
     * </ul>
     * </p>
     */
    @JSONField(name = "old_password")
    private String oldPassword;

    /**
     * 新密码
     *
     * <p><strong>命名映射说明：</strong>
     * <ul>
     *   <li>JSON 字段名：{@code new_password}</li>
     *   <li>Java 字段名：{@code newPassword}</li>
     * </ul>
     * </p>
     */
    @JSONField(name = "new_password")
    private String newPassword;
}
