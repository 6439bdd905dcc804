/*
 * Response wrapper that fastjson serializes as an object whose "permissions" key holds a list of
 * permission entries.
 */
package cn.edu.talnelia.cs.evaluation.vo.permission;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PermissionListResponseVO {
    @JSONField(name = "permissions")
    private List<PermissionResponseVO> permissions;
}
