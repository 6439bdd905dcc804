/*
 * Carries one page of course comments, with the total, page number, page size and a list of nested
 * CommentItem entries, all under snake_case fastjson keys.
 */
package cn.edu.talnelia.cs.evaluation.vo.course;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseCommentsResponseVO {
    /**
     * Total is kept apart from the comments list, so nothing here ties it to the list's size.
     */
    @JSONField(name = "total")
    private Integer total;

    @JSONField(name = "current_page")
    private Integer currentPage;

    @JSONField(name = "page_size")
    private Integer pageSize;

    @JSONField(name = "comments")
    private List<CommentItem> comments;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CommentItem {
        @JSONField(name = "commentator")
        private String commentator;

        /**
         * Because isAnonymous is a Boolean wrapper, Lombok names its getter getIsAnonymous and it
         * may hold null; the JSONField name fixes the key as is_anonymous.
         */
        @JSONField(name = "is_anonymous")
        private Boolean isAnonymous;

        @JSONField(name = "comment")
        private String comment;
    }
}
