package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.dao.UserMapper;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceMultipleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceSingleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.EvaluationSubmitRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.MetricScore;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.QuestionAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.TextAnswer;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Validates evaluation submissions (course, teacher, template, metric scores, choice answers) and
 * saves choice and text answers against an evaluation record.
 */
@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private EvaluationTemplateMapper evaluationTemplateMapper;
    
    @Autowired
    private ChildMetricMapper childMetricMapper;
    
    @Autowired
    private RoleMapper roleMapper;
    
    @Autowired
    private CourseMapper courseMapper;
    
    @Autowired 
    private UserMapper userMapper;
    
    @Autowired
    private CourseTeacherAssignmentMapper courseTeacherAssignmentMapper;
    
    @Autowired
    private PermissionCheckService permissionCheckService;
    
    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;

    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;
    
    @Autowired
    private EvaluationAnswerTextMapper evaluationAnswerTextMapper;
    
    /**
     * 保存问题答案（包括选择题和文本题）
     * @param recordId 评教记录ID
     * @param questionAnswers 问题答案列表
     */
    private void saveQuestionAnswers(Long recordId, List<QuestionAnswer> questionAnswers) {
        // Null and empty lists are both a no-op.
        if (questionAnswers == null || questionAnswers.isEmpty()) {
            return;
        }
        
        for (QuestionAnswer qa : questionAnswers) {
            // Entries missing an ID or a type are skipped with a warning rather than rejected, so
            // the rest of the list is still saved.
            if (qa.getQuestionId() == null || qa.getQuestionType() == null) {
                logger.warn("跳过无效的问题答案: questionId={}, questionType={}", qa.getQuestionId(), qa.getQuestionType());
                continue;
            }
            
            try {
                // Any other questionType matches neither branch and is skipped without a warning.
                // A choice question with no choiceIds also saves nothing and raises no error.
                if ("SINGLE_CHOICE".equals(qa.getQuestionType()) || "MULTIPLE_CHOICE".equals(qa.getQuestionType())) {
                    // 保存选择题答案
                    if (qa.getChoiceIds() != null && !qa.getChoiceIds().isEmpty()) {
                        for (Long choiceId : qa.getChoiceIds()) {
                            // A choice row stores only the record and the choice. The question is
                            // not stored and can only be reached through the choice ID.
                            EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                            choiceAnswer.setRecordId(recordId);
                            choiceAnswer.setChoiceId(choiceId);
                            evaluationAnswerChoiceMapper.insert(choiceAnswer);
                        }
                        logger.info("保存选择题答案成功 - recordId: {}, questionId: {}, choiceIds: {}", 
                                recordId, qa.getQuestionId(), qa.getChoiceIds());
                    }
                } else if ("TEXT_ANSWER".equals(qa.getQuestionType())) {
                    // 保存文本题答案
                    EvaluationAnswerTextDAO textAnswer = new EvaluationAnswerTextDAO();
                    textAnswer.setRecordId(recordId);
                    textAnswer.setQuestionId(qa.getQuestionId());
                    textAnswer.setAnswerContent(qa.getTextAnswer());
                    // Null or false becomes 0 and true becomes 1. No anonymity permission check is
                    // made on this path.
                    textAnswer.setIsAnonymous((qa.getIsAnonymous() != null && qa.getIsAnonymous()) ? 1 : 0);
                    
                    evaluationAnswerTextMapper.insert(textAnswer);
                    logger.info("保存文本题答案成功 - recordId: {}, questionId: {}, isAnonymous: {}", 
                            recordId, qa.getQuestionId(), qa.getIsAnonymous());
                }
            } catch (Exception e) {
                // Every failure, including a BusinessException, is rewrapped with only its
                // message. Rows inserted for earlier answers stay inserted as far as this method
                // is concerned.
                throw new BusinessException("保存问题答案失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 保存新格式的问答题答案
     * @param recordId 评教记录ID
     * @param singleChoices 单选题答案
     * @param multipleChoices 多选题答案
     * @param textAnswers 文本题答案
     */
    private void saveNewFormatAnswers(Long recordId, 
                                    List<ChoiceSingleAnswer> singleChoices,
                                    List<ChoiceMultipleAnswer> multipleChoices,
                                    List<TextAnswer> textAnswers) {
        // A null list is logged as the text "null" rather than a size.
        logger.info("saveNewFormatAnswers 开始执行 - recordId: {}, 单选: {}, 多选: {}, 文本: {}", 
                recordId, 
                singleChoices != null ? singleChoices.size() : "null",
                multipleChoices != null ? multipleChoices.size() : "null", 
                textAnswers != null ? textAnswers.size() : "null");
        
        try {
            // 保存单选题答案
            if (singleChoices != null && !singleChoices.isEmpty()) {
                for (ChoiceSingleAnswer answer : singleChoices) {
                    EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                    choiceAnswer.setRecordId(recordId);
                    choiceAnswer.setChoiceId(answer.getChoiceId());
                    evaluationAnswerChoiceMapper.insert(choiceAnswer);
                    logger.debug("保存单选题答案 - recordId: {}, questionId: {}, choiceId: {}", 
                            recordId, answer.getQuestionId(), answer.getChoiceId());
                }
                logger.info("保存单选题答案成功 - recordId: {}, 数量: {}", recordId, singleChoices.size());
            }
            
            // 保存多选题答案
            if (multipleChoices != null && !multipleChoices.isEmpty()) {
                for (ChoiceMultipleAnswer answer : multipleChoices) {
                    // A null choice list throws inside the try and surfaces as the wrapped
                    // BusinessException.
                    for (Long choiceId : answer.getChoiceId()) {
                        EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                        choiceAnswer.setRecordId(recordId);
                        choiceAnswer.setChoiceId(choiceId);
                        evaluationAnswerChoiceMapper.insert(choiceAnswer);
                    }
                    logger.debug("保存多选题答案 - recordId: {}, questionId: {}, choiceIds: {}", 
                            recordId, answer.getQuestionId(), answer.getChoiceId());
                }
                logger.info("保存多选题答案成功 - recordId: {}, 数量: {}", recordId, multipleChoices.size());
            }
            
            // 保存文本题答案
            if (textAnswers != null && !textAnswers.isEmpty()) {
                // 检查当前用户是否有匿名评价权限
                Long currentUserId = JwtUtil.getCurrentUserId();
                // The anonymity permission is looked up once per call, and only when text answers
                // are present. JwtUtil.getCurrentUserId() is therefore called only in that case.
                boolean canSubmitAnonymous = permissionCheckService.canSubmitAnonymous(currentUserId);
                
                for (TextAnswer answer : textAnswers) {
                    // 验证匿名权限
                    if (answer.getIsAnonymous() != null && answer.getIsAnonymous() && !canSubmitAnonymous) {
                        throw new BusinessException("您没有匿名评价权限，无法提交匿名评价");
                    }
                    
                    EvaluationAnswerTextDAO textAnswer = new EvaluationAnswerTextDAO();
                    textAnswer.setRecordId(recordId);
                    textAnswer.setQuestionId(answer.getQuestionId());
                    textAnswer.setAnswerContent(answer.getContent());
                    textAnswer.setIsAnonymous((answer.getIsAnonymous() != null && answer.getIsAnonymous()) ? 1 : 0);
                    
                    evaluationAnswerTextMapper.insert(textAnswer);
                    logger.debug("保存文本题答案 - recordId: {}, questionId: {}, isAnonymous: {}", 
                            recordId, answer.getQuestionId(), answer.getIsAnonymous());
                }
                logger.info("保存文本题答案成功 - recordId: {}, 数量: {}", recordId, textAnswers.size());
            }
            
        } catch (Exception e) {
            throw new BusinessException("保存问答题答案失败: " + e.getMessage());
        }
    }

    /**
     * Only presence is checked here. Existence, ownership and score ranges are checked by the
     * other validators.
     */
    private void validateEvaluationRequest(EvaluationSubmitRequest request) {
        if (request.getCourseId() == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        if (request.getTeacherId() == null) {
            throw new IllegalRequestParameterException("教师ID不能为空");
        }
        if (request.getTemplateId() == null) {
            throw new IllegalRequestParameterException("模板ID不能为空");
        }
        if (request.getMetrics() == null || request.getMetrics().isEmpty()) {
            throw new IllegalRequestParameterException("评分数据不能为空");
        }
    }
    
    /**
     * This reports a missing course as IllegalRequestParameterException, whereas
     * validateCourseAndTeacher reports it as BusinessException.
     */
    private void validateCourseExists(Long courseId) {
        if (courseId == null) {
            throw new IllegalRequestParameterException("课程ID不能为空");
        }
        
        CourseDAO course = courseMapper.selectById(courseId);
        if (course == null) {
            throw new IllegalRequestParameterException("课程不存在，课程ID: " + courseId);
        }
    }

    /**
     * courseId and teacherId must be non-null because both are unboxed. Existence is checked
     * before the assignment, so the error names whichever side is missing.
     */
    private void validateCourseAndTeacher(Long courseId, Integer teacherId) {
        // 验证课程存在
        CourseDAO course = courseMapper.selectById(courseId);
        if (course == null) {
            throw new BusinessException("课程不存在，课程ID: " + courseId);
        }
        
        // 验证教师存在
        UserDAO teacher = userMapper.selectById(teacherId.longValue());
        if (teacher == null) {
            throw new BusinessException("教师不存在，教师ID: " + teacherId);
        }
        
        // 验证课程和教师的关联关系
        CourseTeacherAssignmentDAO assignment = courseTeacherAssignmentMapper.selectByCourseIdAndTeacherId(
            courseId.longValue(), teacherId.longValue());
        if (assignment == null) {
            throw new BusinessException("该教师不教授此课程，课程ID: " + courseId + ", 教师ID: " + teacherId);
        }
        
        // 验证当前用户不能给自己打分
        Long currentUserId = JwtUtil.getCurrentUserId();
        // currentUserId must be non-null here. The teacher ID is widened to long so that equals
        // compares two Long values.
        if (currentUserId.equals(teacherId.longValue())) {
            throw new BusinessException("不能给自己打分，教师ID: " + teacherId);
        }
    }
    
    private void validateTemplate(Integer templateId, String roleKey) {
        RoleDAO role = roleMapper.selectByRoleKey(roleKey);
        if (role == null) {
            throw new BusinessException("角色不存在: " + roleKey);
        }
        
        EvaluationTemplateDAO template = evaluationTemplateMapper.selectByRoleId(role.getId());
        if (template == null) {
            throw new BusinessException("未找到角色 " + roleKey + " 对应的评教模板");
        }
        // The submitted templateId must equal the one template bound to the role. A request cannot
        // pick another template even if it exists.
        if (!template.getId().equals(templateId.longValue())) {
            throw new BusinessException("模板ID不匹配，当前角色应使用模板ID: " + template.getId());
        }
    }

    private void validateMetrics(List<MetricScore> metrics, Integer templateId) {
        List<ChildMetricDAO> templateMetrics = childMetricMapper.selectByTemplateId(templateId.longValue());
        
        // The submitted count must equal the template count exactly. Both fewer and more metrics
        // are rejected before any per-metric check.
        if (templateMetrics.size() != metrics.size()) {
            throw new BusinessException("评分指标数量不匹配，模板要求 " + templateMetrics.size() + " 个指标，实际提交 " + metrics.size() + " 个");
        }
        
        // 验证每个指标是否在模板中，并使用模板的最高分进行校验
        for (MetricScore metricScore : metrics) {
            if (metricScore.getMetricId() == null) {
                throw new BusinessException("指标ID不能为空");
            }
            if (metricScore.getScore() == null) {
                throw new BusinessException("指标评分不能为空");
            }
            
            ChildMetricDAO templateMetric = templateMetrics.stream()
                .filter(m -> m.getId().equals(metricScore.getMetricId().longValue()))
                .findFirst()
                .orElse(null);
                
            if (templateMetric == null) {
                throw new BusinessException("指标ID " + metricScore.getMetricId() + " 不属于当前模板");
            }

            // scoreRatio is the metric's maximum score. A score must lie in 0..scoreRatio
            // inclusive, so with a ratio of 10, a score of 10 passes and 11 is rejected.
            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 的最高分配置非法");
            }
            if (metricScore.getScore() < 0) {
                throw new BusinessException("指标 " + metricScore.getMetricId() + " 评分不能为负数");
            }
            if (metricScore.getScore() > scoreRatio) {
                throw new BusinessException("指标 " + metricScore.getMetricId() + " 评分不能超过最高分 " + scoreRatio);
            }
        }
        
        // 验证总评分是否满足硬校验：必须逐指标提供 score_ratio，缺失直接拒绝
        validateTotalScore(metrics, templateMetrics);
    }
    
    private void validateTotalScore(List<MetricScore> metrics, List<ChildMetricDAO> templateMetrics) {
        // Both sums are int. Example: ratios 30, 30 and 40 give maxTotal 100, so scores 30, 25 and
        // 40 (total 95) pass.
        int totalScore = 0;
        int maxTotal = 0;
        // This loop checks every template metric, not only those matched in validateMetrics, so
        // the null and negative checks are repeated here.
        for (ChildMetricDAO templateMetric : templateMetrics) {
            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 的最高分配置非法");
            }
            maxTotal += scoreRatio;
        }
        for (MetricScore metricScore : metrics) {
            totalScore += metricScore.getScore();
        }
        if (totalScore > maxTotal) {
            throw new BusinessException("评教总分 " + totalScore + " 超过最高分 " + maxTotal + "，请检查评分数据");
        }
    }
    
    /**
     * 验证单选题答案
     */
    private void validateSingleChoiceAnswers(List<ChoiceSingleAnswer> answers) {
        // Null or empty means there are no single-choice answers to check.
        if (answers == null || answers.isEmpty()) {
            return;
        }
        
        for (ChoiceSingleAnswer answer : answers) {
            if (answer.getQuestionId() == null) {
                throw new BusinessException("单选题的问题ID不能为空");
            }
            if (answer.getChoiceId() == null) {
                throw new BusinessException("单选题的选项ID不能为空");
            }
            
            // 验证选项ID是否存在且属于该问题
            TemplateQuestionChoiceDAO choice = templateQuestionChoiceMapper.selectById(answer.getChoiceId());
            if (choice == null) {
                throw new BusinessException("选项ID " + answer.getChoiceId() + " 不存在");
            }
            // equals compares boxed values, so the two IDs match only when they are of the same
            // wrapper type and value. A null questionId on the stored choice throws here.
            if (!choice.getQuestionId().equals(answer.getQuestionId())) {
                throw new BusinessException("选项ID " + answer.getChoiceId() + " 不属于问题ID " + answer.getQuestionId());
            }
            
            logger.debug("单选题验证通过 - 问题ID: {}, 选项ID: {}", answer.getQuestionId(), answer.getChoiceId());
        }
    }
    
    /**
     * 验证多选题答案
     */
    private void validateMultipleChoiceAnswers(List<ChoiceMultipleAnswer> answers) {
        if (answers == null || answers.isEmpty()) {
            return;
        }
        
        for (ChoiceMultipleAnswer answer : answers) {
            if (answer.getQuestionId() == null) {
                throw new BusinessException("多选题的问题ID不能为空");
            }
            // A multiple-choice answer needs at least one choice. A single null entry in the list
            // is rejected below.
            if (answer.getChoiceId() == null || answer.getChoiceId().isEmpty()) {
                throw new BusinessException("多选题必须至少选择1个选项");
            }
            
            // 验证每个选项ID是否存在且属于该问题
            for (Long choiceId : answer.getChoiceId()) {
                if (choiceId == null) {
                    throw new BusinessException("多选题的选项ID不能为空");
                }
                
                // One lookup is made per selected choice. Each choice must exist and belong to the
                // stated question.
                TemplateQuestionChoiceDAO choice = templateQuestionChoiceMapper.selectById(choiceId);
                if (choice == null) {
                    throw new BusinessException("选项ID " + choiceId + " 不存在");
                }
                if (!choice.getQuestionId().equals(answer.getQuestionId())) {
                    throw new BusinessException("选项ID " + choiceId + " 不属于问题ID " + answer.getQuestionId());
                }
            }
            
            logger.debug("多选题验证通过 - 问题ID: {}, 选项IDs: {}", answer.getQuestionId(), answer.getChoiceId());
        }
    }
}
