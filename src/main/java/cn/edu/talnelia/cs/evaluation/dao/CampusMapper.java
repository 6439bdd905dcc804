package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 校区表数据访问对象
 */
@Mapper
public interface CampusMapper {

    /**
     * 根据ID查询校区
     * @param id 校区ID
     * @return 校区信息
     */
    CampusDAO selectById(@Param("id") Long id);


    /**
     * 根据校区名称查询校区
     * @param campusName 校区名称
     * @return 校区信息
     */
    CampusDAO selectByCampusName(@Param("campusName") String campusName);

    /**
     * 查询所有校区
     * @return 校区列表
     */
    List<CampusDAO> selectAll();

    /**
     * 插入新校区
     * @param campus 校区
     * @return 影响行数
     */
    int insert(CampusDAO campus);

    /**
     * 更新校区信息
     * @param campus 校区
     * @return 影响行数
     */
    int updateById(CampusDAO campus);

    /**
     * 删除校区
     * @param id 校区ID
     * @return 影响行数
     */
    int deleteById(@Param("id") Long id);

    /**
     * 更新校区的活动课程ID
     * @param id 校区ID
     * @param activeSchedulesId 活动课程ID
     * @return 影响行数
     */
    int updateActiveSchedules(@Param("id") Long id, @Param("activeSchedulesId") Long activeSchedulesId);
}
