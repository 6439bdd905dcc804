package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.course.AssignCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.CourseTypeResponseVO;
import cn.edu.talnelia.cs.evaluation.dto.course.CreateCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.ModifyCourseTypeRequest;
import cn.edu.talnelia.cs.evaluation.dto.course.ModifyEvaluationTimeRequest;

import java.util.List;

/**
 * 课程类型管理服务接口
 * 
 * @description 管理员课程类型管理相关业务逻辑
 */
public interface CourseTypeService {
    

    /**
     * Lists course types. Unlike the write methods below it takes no operator ID. The write
     * methods return void, so any rejection of a request can only reach the caller as a thrown
     * exception, not as a returned status.
     */
    List<CourseTypeResponseVO> getCourseTypes();
    
    /**
     * 新增课程类型
     * 
     * @description 新增课程类型，添加新的课程类型分类
     * 
     * @param request 请求参数
     * @param operatorId 操作人ID
     */
    void createCourseType(CreateCourseTypeRequest request, Long operatorId);
    
    /**
     * 修改课程类型
     * 
     * @description 修改课程类型，修改已存在课程类型的名称
     * 
     * @param request 请求参数
     * @param operatorId 操作人ID
     */
    void modifyCourseType(ModifyCourseTypeRequest request, Long operatorId);
    
    /**
     * 删除课程类型
     * 
     * @description 删除课程类型，确保类型未被收录或使用后执行
     * 
     * @param courseTypeId 课程类型ID
     * @param operatorId 操作人ID
     */
    void deleteCourseType(Long courseTypeId, Long operatorId);
    
    /**
     * 赋予课程类型
     * 
     * @description 为课程模板分配课程类型，将课程类型赋予课程模板，确定课程的分类
     * 
     * @param request 请求参数
     * @param operatorId 操作人ID
     */
    void assignCourseType(AssignCourseTypeRequest request, Long operatorId);
    
    /**
     * 修改评教截止日期
     * 
     * @param request 修改请求
     * @param operatorId 操作人ID
     */
    void modifyEvaluationTime(ModifyEvaluationTimeRequest request, Long operatorId);
}
