package cn.edu.talnelia.cs.evaluation.dto.template;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分配模板请求：为角色在某课程类型下指定评教模板
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssignTemplateRequest {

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

    /**
     * 模板ID
     */
    @JSONField(name = "template_id")
    private Long templateId;
}
