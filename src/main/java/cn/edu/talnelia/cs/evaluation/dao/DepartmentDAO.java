package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学部学院表 DAO
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DepartmentDAO {
    
    /**
     * 学部学院ID
     */
    private Long id;
    
    /**
     * 学部学院编码
     */
    private String departmentNum;
    
    /**
     * 学部学院名称
     */
    private String departmentName;
    
    /**
     * 父ID
     */
    private Long parentId;
}
