package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 时间场次Mapper
 */
@Mapper
public interface TimeScheduleMapper {

    /**
     * 根据ID查询场次
     */
    TimeScheduleDAO selectById(@Param("id") Long id);

    /**
     * 根据场次名称查询场次列表
     */
    List<TimeScheduleDAO> selectByScheduleName(@Param("scheduleName") String scheduleName);

    /**
     * 根据场次名称和轮次查询
     */
    TimeScheduleDAO selectByScheduleNameAndSession(@Param("scheduleName") String scheduleName,
                                                   @Param("sessionNum") Integer sessionNum);

    /**
     * 查询所有场次
     */
    List<TimeScheduleDAO> selectAll();

    /**
     * 插入场次
     */
    int insert(TimeScheduleDAO timeSchedule);

    /**
     * 更新场次
     */
    int updateById(TimeScheduleDAO timeSchedule);

    /**
     * 删除场次
     */
    int deleteById(@Param("id") Long id);

    /**
     * 删除指定场次名称的所有数据
     */
    int deleteByScheduleName(@Param("scheduleName") String scheduleName);

    /**
     * 查询所有场次名称
     */
    List<String> selectAllScheduleNames();
}
