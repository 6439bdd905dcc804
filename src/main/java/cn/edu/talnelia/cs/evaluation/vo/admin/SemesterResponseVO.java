/*
 * Returns a semester's id, name and date range under snake_case JSON keys.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SemesterResponseVO {

    @JSONField(name = "semester_id")
    private Long semesterId;

    @JSONField(name = "semester_name")
    private String semesterName;

    /**
     * Unlike the create request, dates are plain strings, so whoever fills this supplies them
     * already formatted.
     */
    @JSONField(name = "start_date")
    private String startDate;

    @JSONField(name = "end_date")
    private String endDate;
}
