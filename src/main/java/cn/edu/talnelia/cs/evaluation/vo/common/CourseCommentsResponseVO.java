package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title CourseCommentsResponseVO
 * 某课程下评论信息
 * */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseCommentsResponseVO {
    /**
     * total : 评论总数
     * */

    @JSONField(name = "total")
    private Integer total;

    /**
     * current_page : 当前页码
     * */

    @JSONField(name = "current_page")
    private Integer currentPage;

    /**
     * page_size : 每页评论数量
     * */
    @JSONField(name = "page_size")
    private Integer pageSize;

    /**
     * comments : 评论信息
     * */
    @JSONField(name = "comments")
    private List<CourseCommentsResponseVO.CommentInfo> comments;

    /**
     * 一个具体的课程评论信息
     * */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CommentInfo {
        /**
         * commentator : 评论人
         * */

        @JSONField(name = "commentator")
        private String commentator;

        /**
         * is_anonymous : 是否匿名
         * */
        @JSONField(name = "is_anonymous")
        private Boolean isAnonymous;

        /**
         * comment : 评论内容
         * */
        @JSONField(name = "comment")
        private String comment;
    }
}
