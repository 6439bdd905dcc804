/*
 * Holds the name and date range for a semester to be created, mapped from snake_case JSON keys.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SemesterCreateRequestVO {

    @JSONField(name = "semester_name")
    private String semesterName;

    /**
     * Dates are LocalDate here, so the JSON values must parse as dates.
     */
    @JSONField(name = "start_date")
    private LocalDate startDate;

    @JSONField(name = "end_date")
    private LocalDate endDate;
}
