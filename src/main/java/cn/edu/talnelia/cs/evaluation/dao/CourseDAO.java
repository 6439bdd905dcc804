/*
 * Holds one course record (identity, scheduling, credit and hours, evaluation window and audit
 * fields), with Lombok generating its accessors, equality, toString and both constructors.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class CourseDAO {
	private Long id;
	
	private String courseName;
	
	private String courseCode;
	
	private String className;
	
	private Long semesterId;
	
	// 学分
	private Integer credit;
	
	// 课时
	private Integer hours;
	
	private Long campusId;
	
	// 课程类型
	private Long courseTypeId;
	
	// 课程所属学院
	private Long courseCollegeId;
	
	// 评教开始时间
	private LocalDateTime evaluationStartTime;
	
	// 评教结束时间
	private LocalDateTime evaluationEndTime;

	private Long createBy;
	
	private Long updateBy;
	
	private LocalDateTime createTime;
	
	private LocalDateTime updateTime;
	
	private Integer studentNum;

	/**
	 * Alias for courseCollegeId, so reads and writes through getCollegeId/setCollegeId and the
	 * Lombok-generated courseCollegeId accessors share one field.
	 */
	public Long getCollegeId() {
		return this.courseCollegeId;
	}

	public void setCollegeId(Long collegeId) {
		this.courseCollegeId = collegeId;
	}

}
