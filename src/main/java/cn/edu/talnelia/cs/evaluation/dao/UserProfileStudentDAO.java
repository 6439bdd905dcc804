package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学生画像DAO类
 * 用于与数据库中的user_profile_student表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserProfileStudentDAO {

    /**
     * 用户ID
     * 对应数据库中的user_id字段
     */
    private Long userId;

    /**
     * 性别
     * 对应数据库中的gender字段
     */
    private String gender;

    /**
     * 班级
     * 对应数据库中的class_name字段
     */
    private String className;

    /**
     * 年级
     * 对应数据库中的grade字段
     */
    private String grade;
}
