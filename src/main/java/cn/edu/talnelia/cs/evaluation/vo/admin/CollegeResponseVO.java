/*
 * Carries one college's id and name to JSON, under the keys "id" and "collegeName".
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the accessors, equals, hashCode, toString, both constructors and the builder,
 * so callers can fill it through builder() or setters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CollegeResponseVO {
    /**
     * 学院id
     */
    @JSONField( name = "id")
    private Long id;

    /**
     * 学院名称
     */
    @JSONField( name = "collegeName")
    private String collegeName;
}
