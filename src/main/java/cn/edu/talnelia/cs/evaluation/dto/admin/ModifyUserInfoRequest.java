package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改用户基本信息请求（字段为空表示不修改）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModifyUserInfoRequest {

    /**
     * 真实姓名
     */
    @JSONField(name = "full_name")
    private String fullName;

    /**
     * 学院ID
     */
    @JSONField(name = "college_id")
    private Long collegeId;

    /**
     * 系ID
     */
    @JSONField(name = "department_id")
    private Long departmentId;

    /**
     * 性别
     */
    @JSONField(name = "gender")
    private String gender;

    /**
     * 班级名称（学生）
     */
    @JSONField(name = "class_name")
    private String className;

    /**
     * 年级（学生）
     */
    @JSONField(name = "grade")
    private String grade;

    /**
     * 职称（教职工）
     */
    @JSONField(name = "title")
    private String title;
}
