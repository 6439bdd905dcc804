package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户导入结果 VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserImportResponseVO {
    
    /**
     * 总用户数
     */
    @JSONField(name = "user_num")
    private Integer userNum;
    
    /**
     * 新建用户数
     */
    @JSONField(name = "created_count")
    private Integer createdCount;
    
    /**
     * 更新用户数
     */
    @JSONField(name = "updated_count")
    private Integer updatedCount;
    
    /**
     * 跳过用户数
     */
    @JSONField(name = "skipped_count")
    private Integer skippedCount;
    
    /**
     * 权限拒绝数
     */
    @JSONField(name = "permission_denied_count")
    private Integer permissionDeniedCount;
    
    /**
     * 权限拒绝列表
     */
    @JSONField(name = "permission_denied_list")
    private List<PermissionDeniedInfo> permissionDeniedList;
    
    /**
     * 权限拒绝信息
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PermissionDeniedInfo {
        
        /**
         * 行号
         */
        @JSONField(name = "row_num")
        private Integer rowNum;
        
        /**
         * 用户名
         */
        private String username;
        
        /**
         * 学院名称
         */
        private String collegeName;
        
        /**
         * 拒绝原因
         */
        private String reason;
    }
}
