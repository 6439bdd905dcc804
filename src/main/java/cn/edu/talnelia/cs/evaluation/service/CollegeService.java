package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;

import java.util.List;

/**
 * 学院管理服务接口
 * 
 * @description 管理员学院管理相关业务逻辑
 */
public interface CollegeService {
    

    /**
      * 获取所有学院
      * 
      * @description 获取所有学院信息
      * 
      * @return 所有学院列表
      */
    List<CollegeDAO> getAllColleges();
    
    /**
     * 根据学院ID获取学院
     * 
     * @description 根据学院ID获取学院信息
     * 
     * @param collegeId 学院ID
     * @return 学院
     */
    CollegeDAO getCollegeById(Long collegeId);
    
    /**
     * 创建学院
     * 
     * @description 新增学院
     * 
     * @param college 学院信息
     * @return 创建的学院
     */
    CollegeDAO createCollege(CollegeDAO college);
    
    /**
     * 更新学院
     * 
     * @description 修改学院
     * 
     * @param college 学院信息
     * @return 更新的学院
     */
    CollegeDAO updateCollege(CollegeDAO college);
    
    /**
     * 删除学院
     * 
     * @description 删除学院
     * 
     * @param collegeId 学院ID
     */
    void deleteCollege(Long collegeId);
    
    /**
     * 检查学院下是否有相关信息
     * 
     * @description 检查学院下是否有评教任务、评教词条、负责教师等相关信息
     * 
     * @param collegeId 学院ID
     * @return 是否有相关信息
     */
    boolean hasRelatedData(Long collegeId);
}
