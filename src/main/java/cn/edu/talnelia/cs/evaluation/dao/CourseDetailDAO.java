/*
 * Holds one course's details as a mutable bean: codes, schedule and credit data, campus, type and
 * college as both ids and names, the evaluation window and audit fields.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode, toString, a no-argument constructor and one taking
 * all fields in declaration order, so reordering or adding fields changes that constructor.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CourseDetailDAO {
    /**
     * 主键ID
     */
    private Long id;

    /**
     * 课程名称
     */
    private String courseName;

    /**
     * 课程代码
     */
    private String courseCode;

    /**
     * 班序号
     */
    private String className;

    /**
     * 学期
     */
    private String semester;

    /**
     * 学分
     */
    private Integer credit;

    /**
     * 总学时
     */
    private Integer hours;

    /**
     * 上课地点
     */
    private String location;

    /**
     * 隶属校区
     */
    private Long campusId;

    /**
     * Kept beside campusId, but nothing here keeps the two consistent; each is set on its own.
     */
    private String campusName;

    /**
     * 课程类型
     */
    private Long courseTypeId;

    /**
     * Paired with courseTypeId the same way.
     */
    private String courseTypeName;

    /**
     * 上课学院
     */
    private Long courseCollegeId;

    /**
     * Paired with courseCollegeId the same way.
     */
    private String collegeName;

    /**
     * 评教开始时间
     */
    private LocalDateTime evaluationStartTime;

    /**
     * 评教结束时间
     */
    private LocalDateTime evaluationEndTime;

    /**
     * 创建人ID
     */
    private Long createBy;

    /**
     * 更新人ID
     */
    private Long updateBy;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 修改时间
     */
    private LocalDateTime updateTime;
}
