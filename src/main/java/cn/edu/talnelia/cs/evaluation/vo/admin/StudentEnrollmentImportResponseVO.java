package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学生选课导入响应 VO
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StudentEnrollmentImportResponseVO {

    /**
     * 学生数量
     */
    @JSONField(name = "student_num")
    private Integer studentNum;

    /**
     * 选课记录数量
     */
    @JSONField(name = "course_enrollment_num")
    private Integer courseEnrollmentNum;
}
