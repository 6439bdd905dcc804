package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceMultipleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceSingleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.SchoolEvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.TextAnswer;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationTemplateResponseVO;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EvaluationServiceImpl implements EvaluationService {
    
    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);
    
    // 使用 @Autowired 注入 Mapper 依赖
    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;
    
    @Autowired
    private RoleMapper roleMapper;
    
    @Autowired
    private EvaluationAnswerMapper evaluationAnswerMapper;
    
    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;
    
    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;
    
    @Autowired
    private EvaluationAnswerTextMapper evaluationAnswerTextMapper;
    
    @Autowired
    private EnterpriseEvaluationRecordMapper enterpriseEvaluationRecordMapper;
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitSchoolEvaluationTable(SchoolEvaluationSubmitRequest request) {
        // 1. 从JWT获取当前登录用户和角色
        Long currentUserId = JwtUtil.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException("用户未登录");
        }
        
        String userRole = JwtUtil.getCurrentUserRole();
        if (userRole == null) {
            throw new BusinessException("用户未登录或角色信息无效");
        }
        
        // 2. 解析并计算总分
        List<EvaluationAnswerDAO> metricAnswers = parseMetricsJson(request.getMetrics());
        // Metrics with a null score are skipped. An empty metric list gives a total of 0.
        double totalScore = 0.0;
        for (EvaluationAnswerDAO answer : metricAnswers) {
            if (answer.getScore() != null) {
                totalScore += answer.getScore();
            }
        }
        
        // 3. 查询当前学期ID
        String currentDate = LocalDate.now().toString();
        Long semesterId = academicSemestersMapper.selectCurrentOrRecentSemesterId(currentDate);
        if (semesterId == null) {
            throw new BusinessException("系统中没有配置学期信息");
        }
        
        // 4. 保存到evaluation_record表
        EvaluationRecordDAO evaluationRecord = new EvaluationRecordDAO();
        // A missing templateId is stored as null rather than rejected.
        evaluationRecord.setTemplateId(request.getTemplateId() != null ? request.getTemplateId().longValue() : null);
        evaluationRecord.setRoleKey(userRole);
        // new BigDecimal(double) takes the exact binary value of the sum. For example, scores 0.1
        // and 0.2 give 0.3000000000000000444089209850062616169452667236328125, not 0.3.
        evaluationRecord.setTotalScore(new BigDecimal(totalScore));
        evaluationRecord.setAttendance(0);  // 学校调查表固定为0
        evaluationRecord.setCreateBy(currentUserId);
        evaluationRecord.setUpdateBy(currentUserId);
        evaluationRecord.setCreateTime(LocalDateTime.now());
        evaluationRecord.setUpdateTime(LocalDateTime.now());
        
        evaluationRecordMapper.insert(evaluationRecord);
        // recordId is read from the DAO after this insert and is the link for every row below, so
        // this insert must stay ahead of them.
        Long recordId = evaluationRecord.getId();
        
        // 5. 保存到enterprise_evaluation_record表
        EnterpriseEvaluationRecordDAO enterpriseRecord = new EnterpriseEvaluationRecordDAO();
        enterpriseRecord.setRecordId(recordId);
        enterpriseRecord.setEvaluatorId(currentUserId);
        // School survey records carry no college or department.
        enterpriseRecord.setCollegeId(null);
        enterpriseRecord.setDepartmentId(null);
        enterpriseRecord.setSemesterId(semesterId);
        enterpriseRecord.setEvaluationType("SCHOOL_SURVEY");  // 学校调查表类型
        enterpriseRecord.setCreateBy(currentUserId);
        enterpriseRecord.setUpdateBy(currentUserId);
        enterpriseRecord.setCreateTime(LocalDateTime.now());
        enterpriseRecord.setUpdateTime(LocalDateTime.now());
        
        enterpriseEvaluationRecordMapper.insert(enterpriseRecord);
        
        // 6. 保存到evaluation_answer表（评分题答案）
        for (EvaluationAnswerDAO answer : metricAnswers) {
            // The parsed metric objects are reused as rows. The record id is set only now, after
            // the total has been computed from them.
            answer.setRecordId(recordId);
            evaluationAnswerMapper.insert(answer);
        }
        
        // 7. 保存到evaluation_answer_choice表（单选题答案）
        if (request.getAnswersChoiceSingle() != null && !request.getAnswersChoiceSingle().trim().isEmpty()) {
            try {
                List<ChoiceSingleAnswer> singleChoices = JSON.parseArray(request.getAnswersChoiceSingle(), ChoiceSingleAnswer.class);
                if (singleChoices != null) {
                    for (ChoiceSingleAnswer choice : singleChoices) {
                        EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                        choiceAnswer.setRecordId(recordId);
                        choiceAnswer.setChoiceId(choice.getChoiceId());
                        evaluationAnswerChoiceMapper.insert(choiceAnswer);
                    }
                }
            } catch (Exception e) {
                // Any exception in this try, including one thrown by insert, is only logged. The
                // transaction still commits, keeping the record without these answers.
                logger.warn("解析单选题答案失败: {}", e.getMessage());
            }
        }
        
        // 8. 保存到evaluation_answer_choice表（多选题答案）
        if (request.getAnswersChoiceMultiple() != null && !request.getAnswersChoiceMultiple().trim().isEmpty()) {
            try {
                List<ChoiceMultipleAnswer> multipleChoices = JSON.parseArray(request.getAnswersChoiceMultiple(), ChoiceMultipleAnswer.class);
                if (multipleChoices != null) {
                    for (ChoiceMultipleAnswer choice : multipleChoices) {
                        // An entry with a null id list adds nothing. Each id in a list becomes its
                        // own row, and a repeated id is inserted again.
                        if (choice.getChoiceId() != null) {
                            for (Long choiceId : choice.getChoiceId()) {
                                EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                                choiceAnswer.setRecordId(recordId);
                                choiceAnswer.setChoiceId(choiceId);
                                evaluationAnswerChoiceMapper.insert(choiceAnswer);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // As with single choice, a failure here is logged and swallowed. Multiple-choice
                // rows already inserted stay in the committed record.
                logger.warn("解析多选题答案失败: {}", e.getMessage());
            }
        }
        
        // 9. 保存到evaluation_answer_text表（文本题答案）
        if (request.getAnswersText() != null && !request.getAnswersText().trim().isEmpty()) {
            try {
                List<TextAnswer> textAnswers = JSON.parseArray(request.getAnswersText(), TextAnswer.class);
                if (textAnswers != null) {
                    for (TextAnswer text : textAnswers) {
                        EvaluationAnswerTextDAO textAnswer = new EvaluationAnswerTextDAO();
                        textAnswer.setRecordId(recordId);
                        textAnswer.setQuestionId(text.getQuestionId());
                        textAnswer.setAnswerContent(text.getContent());
                        // Text answers from this form are always stored as not anonymous.
                        textAnswer.setIsAnonymous(0);  // 默认不匿名
                        evaluationAnswerTextMapper.insert(textAnswer);
                    }
                }
            } catch (Exception e) {
                // A failure here is logged only. The record and all earlier answers still commit.
                logger.warn("解析文本题答案失败: {}", e.getMessage());
            }
        }
        
        logger.info("学校调查表评教记录已保存: recordId={}, userId={}, semesterId={}", recordId, currentUserId, semesterId);
    }
    
    @Override
    public EvaluationTemplateResponseVO getSchoolEvaluationTemplate() {
        // 1. 从JWT获取当前用户角色
        String userRole = JwtUtil.getCurrentUserRole();
        // Only the role is needed here. The user id is not checked.
        if (userRole == null) {
            throw new BusinessException("用户未登录或角色信息无效");
        }
        
        // 2. 查询角色信息
        RoleDAO role = roleMapper.selectByRoleKey(userRole);
        if (role == null) {
            throw new BusinessException("角色不存在: " + userRole);
        }
        
        // 3. 按课程类型ID 1 查询学校调查表模板
        EvaluationTemplateDAO template = getTemplateWithFallback(role, 1L);
        // A null result from the template lookup is reported as no school survey template.
        if (template == null) {
            throw new BusinessException("未找到学校调查表模板");
        }
        
        // 4. 构建并返回响应VO
        return buildEvaluationTemplateResponse(template, null);
    }
    
}
