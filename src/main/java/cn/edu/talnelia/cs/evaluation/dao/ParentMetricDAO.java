/*
 * Represents a first-level metric of an evaluation template, with an order index for its place.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParentMetricDAO {
    private Long id;
    private Long templateId;
    private String evaluationName;
    private Integer orderIndex;
}
