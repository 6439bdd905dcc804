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
     * @param teacherCode 教师工号
     * @param courseId 课程ID
     * @param courseTypeId 课程类型ID
     * @return 评教模板信息
     */
    EvaluationTemplateResponseVO getEvaluationTemplate(Long courseId, Integer courseTypeId, String teacherCode);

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
     * @param teacherCode 教师工号
     * @return 评教信息
     */
    EvaluationInfoResponseVO getEvaluationInfo(Long courseId, String teacherCode);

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
     * score is a boxed Float and may be null. courseId is Long while teacherId is Integer.
     */
    ImageUploadResponseVO submitPaperEvaluationImage(Long courseId, Integer teacherId, Float score,
            MultipartFile imageFile);

    /**
     * Returns void, so a rejected cancellation can only be signalled by an exception.
     */
    void cancelListenLecture(CancelListenRequest cancelListenRequest);

    /**
     * anonymous is a boxed Boolean here. No semester code is passed, and attachments may be null
     * or empty.
     */
    void submitStaffImageEvaluation(Long courseId, Integer teacherId, Integer templateId, String comment, Boolean anonymous, String metricsJson,
            MultipartFile image, MultipartFile[] attachments);

    /**
     * Returns nothing, unlike the other image submissions, so the caller gets no upload response
     * back.
     */
    void submitClassroomImage(Long courseId, Integer teacherId, MultipartFile image);

    /**
     * 查询评教任务
     * 
     * @description 查询当前阶段可评估的评教任务，支持按学院筛选
     * 
     * @param userId 用户ID
     * @return 评教任务列表
     */
    EvaluationTasksResponseVO getEvaluationTasks(Long userId);

    /**
     * 职工文字评教
     * 
     * @param lessonId       课次ID
     * @param teacherCode    教师工号
     * @param templateId     评教模板ID
     * @param metrics        指标评分
     * @param attendance     出勤人数
     * @param answersChoiceSingle 单选题答案
     * @param answersChoiceMultiple 多选题答案（可选）
     * @param answersText    文本题答案
     * @param imageFiles     上传的图片文件数组（可选）
     * @param attachments    附件文件数组（可选）
     * @param isSubmit       是否正式提交（否则保存为草稿）
     */
    void submitStaffTextEvaluation(Integer lessonId, String teacherCode, Integer templateId,
                                   String metrics, Integer attendance, String answersChoiceSingle,
                                   String answersChoiceMultiple, String answersText, MultipartFile[] imageFiles,
                                   MultipartFile[] attachments, Boolean isSubmit);

    /**
     * 职工图片评教提交（已废弃）
     * @param courseId 课程ID
     * @param teacherId 教师ID
     * @param templateId 模板ID
     * @param metrics 指标评分
     * @param imageClass 课堂现场照片
     * @param imageFiles 图片文件数组
     * @param attendance 出勤人数
     * @param questionAnswersJson 问题答案JSON
     */
    @Deprecated
    void submitStaffImageEvaluationNew(Long courseId, Integer teacherId, Integer templateId, String metrics, MultipartFile imageClass, MultipartFile[] imageFiles, Integer attendance, String questionAnswersJson);

    /**
     * 检查评教状态
     * 
     * @param courseId 课程ID
     * @param lessonId 课次ID
     * @param teacherCode 教师工号
     * @return 检查结果
     */
    ApiResponseVO<Object> checkEvaluation(Long courseId, Integer lessonId, String teacherCode);
}
