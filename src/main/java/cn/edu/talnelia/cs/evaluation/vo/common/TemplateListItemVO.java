/*
 * Pairs a template id with its name; fastjson maps them to the keys template_id and template_name
 * rather than the Java field names.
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
public class TemplateListItemVO {
    @JSONField(name = "template_id")
    private Long templateId;

    @JSONField(name = "template_name")
    private String templateName;
}
