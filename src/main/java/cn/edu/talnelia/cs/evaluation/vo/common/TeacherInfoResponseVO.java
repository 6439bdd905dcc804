/*
 * Holds one teacher's code, name and course role as a Lombok-generated bean; each JSONField
 * annotation sets its snake_case fastjson key.
 */
package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TeacherInfoResponseVO {
    @JSONField(name = "teacher_code")
    private String teacherCode;

    @JSONField(name = "teacher_name")
    private String teacherName;

    /**
     * Role is plain text, and nothing here restricts its values.
     */
    @JSONField(name = "teacher_role_in_course")
    private String teacherRoleInCourse;
}
