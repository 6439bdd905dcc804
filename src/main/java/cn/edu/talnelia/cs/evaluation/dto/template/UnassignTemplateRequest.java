package cn.edu.talnelia.cs.evaluation.dto.template;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 解除模板分配请求：按角色与课程类型删除分配
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UnassignTemplateRequest {

    /**
     * 角色编码
     */
    @JSONField(name = "role_key")
    private String roleKey;

    /**
     * 课程类型名称
     */
    @JSONField(name = "course_type_name")
    private String courseTypeName;
}
