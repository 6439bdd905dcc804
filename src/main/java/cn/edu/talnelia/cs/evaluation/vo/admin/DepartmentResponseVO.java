/*
 * Describes one department by its id, its name and a college id, written to JSON as id,
 * department_name and college_id.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DepartmentResponseVO {
    /**
     * 院系ID
     */
    @JSONField( name = "id")
    private Long id;

    /**
     * 院系名称
     */
    @JSONField( name = "department_name")
    private String departmentName;

    /**
     * 学院ID
     */
    @JSONField( name = "college_id")
    private Long collegeId;
}
