/*
 * Returns one department to a client as JSON: its id, number, name, parent id, and a college name,
 * which neither request type carries.
 */
package cn.edu.talnelia.cs.evaluation.dto.department;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies a builder, accessors, and both an empty and an all-fields constructor.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DepartmentResponseVO {

    /**
     * id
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

    /**
     * 所属学院名称
     */
    @JSONField(name = "college_name")
    private String collegeName;
}
