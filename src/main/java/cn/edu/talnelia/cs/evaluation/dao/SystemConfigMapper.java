/*
 * Declares MyBatis access to key/value configuration: reading one value or a full SystemConfigDAO
 * row by key, listing all rows, writing a value by key, and inserting a row.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SystemConfigMapper {

    /**
     * Returns a single String, so a key with no matching row comes back as null.
     */
    String getConfigValue(@Param("configKey") String configKey);

    int setConfigValue(@Param("configKey") String configKey, @Param("configValue") String configValue);

    SystemConfigDAO selectByConfigKey(@Param("configKey") String configKey);

    List<SystemConfigDAO> selectAll();

    int updateByConfigKey(@Param("configKey") String configKey, @Param("configValue") String configValue);

    int insert(SystemConfigDAO config);
}
