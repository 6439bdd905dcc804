package cn.edu.talnelia.cs.evaluation.service;

import cn.edu.talnelia.cs.evaluation.dto.evaluation.CancelListenRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.EvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ImageSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.SchoolEvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ScoreComputeRequest;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationInfoResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationItem;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTasksResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTemplateResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.ImageUploadResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.ScoreComputeResponseVO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 评教服务接口
 * 
 * @description 评教服务接口，提供评教相关功能
 */
public interface EvaluationService {

    /**
     * 查询评教模板信息的接口
     * 
     * @description 查询评教模板
     * @param semesterCode 学期代码，默认：当前学期
     * @param evaluationId 评教任务索引ID
     * @param evaluationType 评教对象类型
     * @return 评教模板信息
     */
    EvaluationTemplateResponseVO getEvaluationTemplate(Long evaluationId, Integer evaluationType, String semesterCode);

    /**
     * 查询评教列表
     * 
     * @description 查询评教列表
     * @param semesterCode 学期代码，默认：当前学期
     * @return 评教列表
     */
    List<EvaluationItem> getEvaluationList(String semesterCode);

    /**
     * 查询评教详细信息（支持状态检查）
     * 
     * @description 查询评教是否开放及用户相关所有评教数据
     * 
     * @param courseId     课程模板ID
     * @param semesterCode 学期代码
     * @return 评教信息
     */
    EvaluationInfoResponseVO getEvaluationInfo(Long courseId, String semesterCode);

    /**
     * 评教表格提交功能
     * 
     * @param evaluationRequest 评教提交请求
     */
    void submitEvaluationTable(EvaluationSubmitRequest evaluationRequest);

    /**
     * 学校评教表格提交接口
     * 
     * @param schoolRequest 学校评教提交请求
     */
    void submitSchoolEvaluationTable(SchoolEvaluationSubmitRequest schoolRequest);

    /**
     * 查询学校评教模板
     * 
     * @return 学校评教模板信息
     */
    EvaluationTemplateResponseVO getSchoolEvaluationTemplate();
    /**
     * Works out a score together with its grade from a single request object; both come back in
     * one response.
     */
    ScoreComputeResponseVO computeScoreAndGrade(ScoreComputeRequest scoreComputeRequest);

    /**
     * Takes the image inside a request object, unlike the paper and classroom variants, which
     * receive a MultipartFile directly.
     */
    ImageUploadResponseVO submitEvaluationImage(ImageSubmitRequest imageSubmitRequest);

    /**
     * score is a boxed Float and may be null. courseTemplateId is Long while templateEntryId is
     * Integer.
     */
    ImageUploadResponseVO submitPaperEvaluationImage(Long courseTemplateId, Integer templateEntryId, Float score,
            MultipartFile imageFile);

    /**
     * Returns void, so a rejected cancellation can only be signalled by an exception.
     */
    void cancelListenLecture(CancelListenRequest cancelListenRequest);

    /**
     * anonymous is a boxed Boolean here, while the deprecated variant takes it as an Integer. No
     * semester code is passed, and attachments may be null or empty.
     */
    void submitStaffImageEvaluation(Long staffId, Integer evaluationType, Integer identityType, String evaluatedCode, Boolean anonymous, String remark,
            MultipartFile image, MultipartFile[] attachments);

    /**
     * Returns nothing, unlike the other image submissions, so the caller gets no upload response
     * back.
     */
    void submitClassroomImage(Long courseTemplateId, Integer templateEntryId, MultipartFile image);

    /**
     * 查询评教任务
     * 
     * @description 查询当前阶段可评估的评教任务，支持按学院筛选
     * 
     * @param collegeId 学院ID，用于筛选任务（可选）
     * @return 评教任务列表
     */
    EvaluationTasksResponseVO getEvaluationTasks(Long collegeId);

    /**
     * 职工文字评教
     * 
     * @param staffId        用户ID
     * @param semesterCode   学期代码
     * @param evaluationType 评教类型
     * @param evaluatedCode  具体教师或班级/课程号
     * @param questionEntryId 评教模板ID
     * @param comments       评语数组（字符串格式）
     * @param categoryLabels 标签数组（可选）
     * @param remark         备注
     * @param imageFiles     上传的图片文件数组（可选）
     * @param attachments    附件文件数组（可选）
     * @param anonymous      是否匿名评教
     */
    void submitStaffTextEvaluation(Integer staffId, String semesterCode, Integer evaluationType,
                                   String evaluatedCode, Integer questionEntryId, String comments,
                                   String categoryLabels, String remark, MultipartFile[] imageFiles,
                                   MultipartFile[] attachments, Boolean anonymous);

    /**
     * 职工图片评教提交（已废弃）
     * @param staffId 用户ID
     * @param evaluationType 评教类型
     * @param questionId 问题ID
     * @param evaluatedCode 具体教师或班级/课程号
     * @param priorityWorkImage 主要图片
     * @param imageFiles 图片文件数组
     * @param anonymous 是否匿名评教
     * @param semesterCode 学期代码
     */
    @Deprecated
    void submitStaffImageEvaluationNew(Long staffId, Integer evaluationType, Integer questionId, String evaluatedCode, MultipartFile priorityWorkImage, MultipartFile[] imageFiles, Integer anonymous, String semesterCode);

    /**
     * 检查评教状态
     * 
     * @param evaluationId 评教ID
     * @param evaluationType 评教类型
     * @param semesterCode 学期代码
     * @return 检查结果
     */
    ApiResponseVO<Object> checkEvaluation(Long evaluationId, Integer evaluationType, String semesterCode);
}
