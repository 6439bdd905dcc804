/*
 * Request body for changing a college; it adds an id to the create fields, and fastjson reads all
 * three from snake_case JSON keys.
 */
package cn.edu.talnelia.cs.evaluation.dto.college;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改学院请求参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyCollegeRequest {

    @JSONField(name = "id")
    private Long id;

    @JSONField(name = "college_num")
    private String collegeNum;

    @JSONField(name = "college_name")
    private String collegeName;
}
