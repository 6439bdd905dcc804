package cn.edu.talnelia.cs.evaluation.vo.profile;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 个人信息响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserProfileResponseVO {

    @JSONField(name = "username")
    private String username;

    @JSONField(name = "full_name")
    private String fullName;

    @JSONField(name = "phone")
    private String phone;

    @JSONField(name = "email")
    private String email;

    /**
     * 角色对应的个人资料
     */
    @JSONField(name = "profile")
    private UserProfileData profile;

    /**
     * 个人资料（字段按角色模板取值，未取到的保持为空）
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserProfileData {

        @JSONField(name = "gender")
        private String gender;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "department_name")
        private String departmentName;

        @JSONField(name = "class_name")
        private String className;

        @JSONField(name = "grade")
        private String grade;

        @JSONField(name = "title")
        private String title;

        @JSONField(name = "staff_url")
        private String staffUrl;

        @JSONField(name = "enterprise_profile")
        private String enterpriseProfile;

        @JSONField(name = "enterprise_url")
        private String enterpriseUrl;
    }
}
