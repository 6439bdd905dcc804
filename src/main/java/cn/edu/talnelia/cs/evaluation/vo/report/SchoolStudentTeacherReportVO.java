/*
 * Holds a school-wide report on evaluated people for JSON output: an overall total plus two
 * breakdown lists, one per college and one per department. Fastjson's @JSONField maps each field
 * to a snake_case key, and Lombok generates the accessors, constructors and builder.
 */
package cn.edu.talnelia.cs.evaluation.vo.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SchoolStudentTeacherReportVO {

    @JSONField(name = "total_count")
    private Integer totalCount;  // 总人数

    @JSONField(name = "by_college")
    private List<CollegeStat> byCollege;  // 按学院统计

    @JSONField(name = "by_department")
    private List<DepartmentStat> byDepartment;  // 按教职部统计

    /**
     * The college and department entries both use the same keys, "count" and "average_score", so a
     * client can tell them apart only by their name field and by which list they sit in.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CollegeStat {
        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "count")
        private Integer count;

        @JSONField(name = "average_score")
        private BigDecimal averageScore;  // 平均得分
    }

    /**
     * Same shape as CollegeStat, but keyed by department_name under by_department.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DepartmentStat {
        @JSONField(name = "department_name")
        private String departmentName;

        @JSONField(name = "count")
        private Integer count;

        @JSONField(name = "average_score")
        private BigDecimal averageScore;  // 平均得分
    }
}
