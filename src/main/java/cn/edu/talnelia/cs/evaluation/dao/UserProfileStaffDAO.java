package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 教职工画像DAO类
 * 用于与数据库中的user_profile_staff表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserProfileStaffDAO {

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
     * 职称
     * 对应数据库中的title字段
     */
    private String title;

    /**
     * 教师主页链接
     * 对应数据库中的staff_url字段
     */
    private String staffUrl;
}
