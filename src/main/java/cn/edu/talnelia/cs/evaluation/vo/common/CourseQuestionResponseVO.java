/*
 * Answer data for one non-scored question of a course, split into two sections. TextContents pages
 * through free-text answers, and ChoiceContents counts respondents per option. Each section is a
 * nested Lombok builder class, and fastjson emits the snake_case names set on the fields.
 */
package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title CourseQuestionResponseVO
 * 某课程下一道非计分问题的作答内容：文本题填 text_contents，选择题填 choice_contents
 * */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CourseQuestionResponseVO {

    /**
     * text_contents : 文本题答案（分页）
     * */
    @JSONField(name = "text_contents")
    private TextContents textContents;

    /**
     * choice_contents : 选择题各选项人数
     * */
    @JSONField(name = "choice_contents")
    private ChoiceContents choiceContents;

    /**
     * Paging wrapper: total counts every answer, while contents holds only the page at
     * current_page of size page_size. For example, total 23 with page_size 10 gives 3 pages, and
     * page 3 holds 3 items.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TextContents {

        /**
         * total : 答案总数
         * */
        @JSONField(name = "total")
        private Integer total;

        /**
         * current_page : 当前页码
         * */
        @JSONField(name = "current_page")
        private Integer currentPage;

        /**
         * page_size : 每页数量
         * */
        @JSONField(name = "page_size")
        private Integer pageSize;

        /**
         * contents : 答案列表
         * */
        @JSONField(name = "contents")
        private List<TextContentItem> contents;
    }

    /**
     * Carries the commentator name and the anonymity flag side by side. Nothing in this class
     * blanks commentator when is_anonymous is true, so hiding the name depends on whoever fills
     * these fields.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TextContentItem {

        /**
         * commentator : 评论人
         * */
        @JSONField(name = "commentator")
        private String commentator;

        /**
         * parent_role_key : 评论人的模板角色
         * */
        @JSONField(name = "parent_role_key")
        private String parentRoleKey;

        /**
         * is_anonymous : 是否匿名
         * */
        @JSONField(name = "is_anonymous")
        private Boolean isAnonymous;

        /**
         * comment : 答案内容
         * */
        @JSONField(name = "comment")
        private String comment;
    }

    /**
     * total counts people who took part, while each option's num counts people who picked that
     * option. A share is therefore num divided by total; for example, 12 of 40 gives 30%.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChoiceContents {

        /**
         * total : 参与评教总人数
         * */
        @JSONField(name = "total")
        private Integer total;

        /**
         * options : 各选项统计
         * */
        @JSONField(name = "options")
        private List<ChoiceOption> options;
    }

    /**
     * An option is identified only by its display text; no choice id is carried here.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChoiceOption {

        /**
         * choice_name : 选项内容
         * */
        @JSONField(name = "choice_name")
        private String choiceName;

        /**
         * num : 选择该项的人数
         * */
        @JSONField(name = "num")
        private Integer num;
    }
}
