/*
 * Holds a user's linked college and department ids and names, which fastjson writes under
 * snake_case keys through Lombok-generated accessors.
 */
package cn.edu.talnelia.cs.evaluation.vo.user;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户关联的学院（或部门）的信息返回
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class UserScopeResponseVO {
    /**
     * serialize = true is fastjson's default, so only the key rename takes effect here.
     */
    @JSONField(name = "college_id", serialize = true)
    private Long collegeId;

    @JSONField(name = "college_name", serialize = true)
    private String collegeName;

    @JSONField(name = "department_id", serialize = true)
    private Long departmentId;

    @JSONField(name = "department_name", serialize = true)
    private String departmentName;
}
