package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学期DAO类
 * 用于与数据库中的academic_semesters表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcademicSemestersDAO {

    /**
     * 学期ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 学期名称
     * 对应数据库中的semester_name字段
     */
    private String semesterName;

    /**
     * 学期开始日期
     * 对应数据库中的start_date字段
     */
    private LocalDate startDate;

    /**
     * 学期结束日期
     * 对应数据库中的end_date字段
     */
    private LocalDate endDate;
}
