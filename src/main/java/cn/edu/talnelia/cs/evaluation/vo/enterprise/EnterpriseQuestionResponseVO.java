package cn.edu.talnelia.cs.evaluation.vo.enterprise;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 企业问题回复视图对象
 * 支持文本型和选择型两种问题回复
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EnterpriseQuestionResponseVO {

    /**
     * 文本型回复内容
     */
    @JSONField(name = "text_contents")
    private TextContents textContents;

    /**
     * 选择型回复内容
     */
    @JSONField(name = "choice_contents")
    private ChoiceContents choiceContents;

    /**
     * 文本型回复内容类
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TextContents {

        /**
         * 评论列表
         */
        @JSONField(name = "contents")
        private List<TextComment> contents;

        /**
         * 文本型评论条目类
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class TextComment {

            /**
             * 评论人
             */
            @JSONField(name = "commentator")
            private String commentator;

            /**
             * 是否匿名
             */
            @JSONField(name = "is_anonymous")
            private Boolean isAnonymous;

            /**
             * 评论内容
             */
            @JSONField(name = "comment")
            private String comment;
        }
    }

    /**
     * 选择型回复内容类
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChoiceContents {

        /**
         * 总数
         */
        @JSONField(name = "total")
        private Integer total;

        /**
         * 选项列表
         */
        @JSONField(name = "options")
        private List<ChoiceOption> options;

        /**
         * 选择型选项条目类
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class ChoiceOption {

            /**
             * 选项名称
             */
            @JSONField(name = "choice_name")
            private String choiceName;

            /**
             * 该选项的数量
             */
            @JSONField(name = "num")
            private Integer num;
        }
    }
}
