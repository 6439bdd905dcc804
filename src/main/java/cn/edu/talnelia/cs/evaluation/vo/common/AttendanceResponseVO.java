/*
 * Response object holding two integers, attendance and total, which fastjson writes under those
 * same JSON keys.
 */
package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, a builder and both constructors; any field the builder does not set
 * stays null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttendanceResponseVO {
    /**
     *  attendance ： 点到率
     */
    @JSONField(name =  "attendance")
    private Integer attendance;

    /**
     *  total ： 总共多少人
     * */

    @JSONField(name =  "total")
    private Integer total;
}
