/*
 * Holds one evaluation comment with its commentator and anonymity flag, built through Lombok.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评论信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EvaluationCommentDAO {

    private String commentator;
    private Boolean isAnonymous;
    private String comment;

    /**
     * Reads the same field as Lombok's getCommentator.
     */
    public String getCommentatorName(){
        return commentator;
    }
}
