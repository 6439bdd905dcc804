package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 未找到的教师工号 VO
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TeacherNotFoundVO {

    /**
     * 教师工号
     */
    @JSONField(name = "teacher_code")
    private String teacherCode;
}
