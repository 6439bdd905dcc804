package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 校区DAO类
 * 用于与数据库中的campus表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CampusDAO {

    /**
     * 校区ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 校区名称
     * 对应数据库中的campus_name字段
     */
    private String campusName;

    /**
     * 当前学年周次安排ID
     * 对应数据库中的active_schedules_id字段
     */
    private Long activeSchedulesId;
}
