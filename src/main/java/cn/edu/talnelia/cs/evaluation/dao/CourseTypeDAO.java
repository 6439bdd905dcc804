package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 课程类型表 DAO
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CourseTypeDAO {
    
    /**
     * 课程类型ID
     */
    private Long id;
    
    /**
     * 课程类型名称
     */
    private String typeName;
}
