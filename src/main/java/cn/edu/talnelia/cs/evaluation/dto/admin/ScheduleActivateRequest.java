package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 激活作息时间表请求
 */
@Data
public class ScheduleActivateRequest {

    /**
     * 校区名称
     */
    @JSONField(name = "campus_name")
    private String campusName;
}
