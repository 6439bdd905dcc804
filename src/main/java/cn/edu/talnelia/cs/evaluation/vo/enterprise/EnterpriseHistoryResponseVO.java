/*
 * Response body that wraps a list of enterprise history rows under the key data, with each row
 * held by a nested static item class. Lombok builders and constructors on both classes let callers
 * assemble the response and its rows. Fastjson writes each field under the snake_case key named in
 * its annotation.
 */
package cn.edu.talnelia.cs.evaluation.vo.enterprise;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Enterprise 历史记录响应VO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EnterpriseHistoryResponseVO {
    
    @JSONField(name = "data")
    private List<EnterpriseHistoryItem> data;
    
    /**
     * Static, so rows can be built without an instance of the outer response.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class EnterpriseHistoryItem {
        
        @JSONField(name = "record_id")
        private Long recordId;
        
        @JSONField(name = "create_by")
        private Long createBy;
        
        @JSONField(name = "college_name")
        private String collegeName;
        
        @JSONField(name = "department_name")
        private String departmentName;
        
        @JSONField(name = "template_id")
        private Integer templateId;
        
        @JSONField(name = "score")
        private Double score;
        
        @JSONField(name = "semester")
        private String semester;
    }
}
