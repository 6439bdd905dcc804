/*
 * Carries the fields for changing a department: the same number, name and parent id as the create
 * request, plus the department's own id, each under a snake_case JSON key.
 */
package cn.edu.talnelia.cs.evaluation.dto.department;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies the builder, accessors and constructors.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModifyDepartmentRequest {

    /**
     * 系id
     */
    @JSONField(name = "id")
    private Long id;

    /**
     * 系编号
     */
    @JSONField(name = "department_num")
    private String departmentNum;

    /**
     * 系名
     */
    @JSONField(name = "department_name")
    private String departmentName;

    /**
     * 所属学院id
     */
    @JSONField(name = "parent_id")
    private Long parentId;
}
