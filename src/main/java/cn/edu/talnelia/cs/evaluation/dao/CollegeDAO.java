package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学院DAO类
 * 用于与数据库中的college表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollegeDAO {

    /**
     * 学院ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 学院编号
     * 对应数据库中的college_num字段
     */
    private String collegeNum;

    /**
     * 学院名称
     * 对应数据库中的college_name字段
     */
    private String collegeName;
}
