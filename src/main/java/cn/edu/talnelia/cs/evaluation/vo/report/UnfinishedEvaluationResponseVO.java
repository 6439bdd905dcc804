package cn.edu.talnelia.cs.evaluation.vo.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 未完成（或已完成）评教人员名单分页响应VO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UnfinishedEvaluationResponseVO {

    @JSONField(name = "total")
    private Integer total;

    @JSONField(name = "current_page")
    private Integer currentPage;

    @JSONField(name = "page_size")
    private Integer pageSize;

    @JSONField(name = "content")
    private List<UserInfo> content;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class UserInfo {

        @JSONField(name = "username")
        private String username;

        @JSONField(name = "full_name")
        private String fullName;

        @JSONField(name = "college_name")
        private String collegeName;

        @JSONField(name = "department_name")
        private String departmentName;

        /**
         * 应完成的评教任务数
         */
        @JSONField(name = "user_evaluation_tasks")
        private Integer userEvaluationTasks;

        /**
         * 已完成的评教数
         */
        @JSONField(name = "evaluation_num")
        private Integer evaluationNum;

        @JSONField(name = "parent_role_key")
        private String parentRoleKey;
    }
}
