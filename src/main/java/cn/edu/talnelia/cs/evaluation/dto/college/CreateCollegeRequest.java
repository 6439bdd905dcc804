/*
 * Request body for creating a college, carrying only its number and name, which fastjson reads
 * from snake_case JSON keys.
 */
package cn.edu.talnelia.cs.evaluation.dto.college;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建学院请求参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateCollegeRequest {

    @JSONField(name = "college_num")
    private String collegeNum;

    @JSONField(name = "college_name")
    private String collegeName;
}
