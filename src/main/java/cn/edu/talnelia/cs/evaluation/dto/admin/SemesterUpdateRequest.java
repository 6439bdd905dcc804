package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改学期请求（字段为空表示不修改）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SemesterUpdateRequest {

    /**
     * 学期名称
     */
    @JSONField(name = "semester_name")
    private String semesterName;

    /**
     * 开始日期
     */
    @JSONField(name = "start_date")
    private LocalDate startDate;

    /**
     * 结束日期
     */
    @JSONField(name = "end_date")
    private LocalDate endDate;
}
