/*
 * One answer choice of a template question, linked by questionId, with its display text and
 * position; Lombok generates accessors, equality and constructors.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 问卷模板题目选项DAO
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TemplateQuestionChoiceDAO {
    private Long id;
    private Long questionId;
    private String choiceName;
    private Integer orderIndex;
}
