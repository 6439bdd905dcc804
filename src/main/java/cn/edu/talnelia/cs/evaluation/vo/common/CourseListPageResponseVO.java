package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title CourseListPageResponseVO
 * 筛选课程分页结果
 * */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseListPageResponseVO {

    /**
     * total : 课程总数
     * */
    @JSONField(name = "total")
    private Integer total;

    /**
     * current_page : 当前页码
     * */
    @JSONField(name = "current_page")
    private Integer currentPage;

    /**
     * page_size : 每页数量
     * */
    @JSONField(name = "page_size")
    private Integer pageSize;

    /**
     * courses : 当前页的课程，具体见 CourseListItemResponseVO
     * */
    @JSONField(name = "courses")
    private List<CourseListItemResponseVO> courses;

    /**
     * required_appointment : 是否需要预约（系统配置 required.appointment）
     * */
    @JSONField(name = "required_appointment")
    private Boolean requiredAppointment;
}
