/*
 * Holds the number, name and parent id sent to create a department, read from and written to JSON
 * under snake_case keys.
 */
package cn.edu.talnelia.cs.evaluation.dto.department;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok adds a builder, getters, setters, equals and both constructors.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateDepartmentRequest {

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
     * 院系id
     */
    @JSONField(name = "parent_id")
    private Long parentId;
}
