package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 积分计算请求DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScoreComputeRequest {
    /**
     * 模板id
     */
    @JSONField(name = "template_id")
    private Integer templateId;

    /**
     * 指标列表（含指标id+评分）
     * 示例：[{"id":1,"score":62}]
     */
    @JSONField(name = "metrics")
    private List<MetricScore> metrics;
}
