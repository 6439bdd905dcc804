package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 添加用户角色请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AddUserRoleRequest {

    /**
     * 角色标识
     */
    @JSONField(name = "role_key")
    private String roleKey;

    /**
     * 权限范围列表
     */
    @JSONField(name = "scope")
    private List<ScopeAssignment> scope;

    /**
     * 班级名称（学生角色）
     */
    @JSONField(name = "class_name")
    private String className;

    /**
     * 年级（学生角色）
     */
    @JSONField(name = "grade")
    private String grade;

    /**
     * 职称（教职工角色）
     */
    @JSONField(name = "title")
    private String title;

    /**
     * 权限范围
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScopeAssignment {

        /**
         * 学院ID（为空表示全校）
         */
        @JSONField(name = "college_id")
        private Long collegeId;

        /**
         * 系ID（为空表示全院）
         */
        @JSONField(name = "department_id")
        private Long departmentId;
    }
}
