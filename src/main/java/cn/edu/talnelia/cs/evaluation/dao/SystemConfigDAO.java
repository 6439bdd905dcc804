package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统配置DAO类
 * 用于与数据库中的system_config表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemConfigDAO {

    /**
     * 配置ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 配置键
     * 对应数据库中的config_key字段
     */
    private String configKey;

    /**
     * 配置值
     * 对应数据库中的config_value字段
     */
    private String configValue;

    /**
     * 配置说明
     * 对应数据库中的description字段
     */
    private String description;
}
