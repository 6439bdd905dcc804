package cn.edu.talnelia.cs.evaluation.dto.profile;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改个人信息请求（字段为空表示不修改）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProfileRequest {

    /**
     * 真实姓名
     */
    @JSONField(name = "full_name")
    private String fullName;

    /**
     * 手机号
     */
    @JSONField(name = "phone")
    private String phone;

    /**
     * 邮箱
     */
    @JSONField(name = "email")
    private String email;

    /**
     * 角色对应的个人资料
     */
    @JSONField(name = "profile")
    private ProfileUpdateData profile;

    /**
     * 个人资料（按角色模板写入对应的资料表）
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProfileUpdateData {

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

        /**
         * 个人主页（教职工）
         */
        @JSONField(name = "staff_url")
        private String staffUrl;

        /**
         * 企业简介（企业）
         */
        @JSONField(name = "enterprise_profile")
        private String enterpriseProfile;

        /**
         * 企业网址（企业）
         */
        @JSONField(name = "enterprise_url")
        private String enterpriseUrl;
    }
}
