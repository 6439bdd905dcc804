/*
 * College data returned to callers and written by fastjson under snake_case keys; the Lombok
 * builder lets a caller set only some fields, leaving the rest null.
 */
package cn.edu.talnelia.cs.evaluation.dto.college;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学院信息返回 VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollegeResponseVO {

    @JSONField(name = "id")
    private Long id;

    @JSONField(name = "college_num")
    private String collegeNum;

    @JSONField(name = "college_name")
    private String collegeName;

    @JSONField(name = "department_count")
    private Integer departmentCount;
}
