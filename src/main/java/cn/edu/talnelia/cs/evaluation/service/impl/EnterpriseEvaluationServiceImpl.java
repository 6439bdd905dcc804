/*
 * Handles enterprise evaluations of the school, a college or a department: submitting one, listing
 * the current user's past ones, counting them and showing one in detail. A submit first validates
 * choice answers, text-answer requirements and metric scores against the template. It then rejects
 * a second evaluation of the same target by the same user. After that it inserts a general
 * evaluation record, an enterprise record tied to the current or recent semester, and the metric,
 * choice and text answer rows, all linked by the general record's id. The detail view reads those
 * rows back, grouping metric scores under parent metrics and matching chosen options to questions
 * through each question's option set. The current user always comes from JwtUtil, and each public
 * method wraps unexpected failures in a BusinessException.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricMapper;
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
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextMapper;
import cn.edu.talnelia.cs.evaluation.dto.enterprise.EnterpriseEvaluationRequest;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceMultipleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceSingleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.MetricScore;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.TextAnswer;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.EnterpriseEvaluationService;
import cn.edu.talnelia.cs.evaluation.service.ScoreScheduleService;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseEvaluationDetailResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseEvaluationTasksResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseHistoryResponseVO;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 企业评教服务实现类
 */
@Service
public class EnterpriseEvaluationServiceImpl implements EnterpriseEvaluationService {
    
    private static final Logger logger = LoggerFactory.getLogger(EnterpriseEvaluationServiceImpl.class);
    
    /**
     * Used for the duplicate check and insert on submit, for the history list, for the task count
     * and for loading the record shown in the detail view.
     */
    @Autowired
    private EnterpriseEvaluationRecordMapper enterpriseEvaluationRecordMapper;
    
    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;
    
    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;
    
    @Autowired
    private EvaluationAnswerMapper evaluationAnswerMapper;
    
    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;
    
    @Autowired
    private EvaluationAnswerTextMapper evaluationAnswerTextMapper;
    
    @Autowired
    private ChildMetricMapper childMetricMapper;
    
    @Autowired
    private ParentMetricMapper parentMetricMapper;
    
    @Autowired
    private EvaluationTemplateMapper evaluationTemplateMapper;
    
    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;
    
    @Autowired
    private TemplateQuestionTextMapper templateQuestionTextMapper;
    
    /**
     * Resolves the semester an enterprise record is filed under, from today's date.
     */
    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;
    
    /**
     * Consulted only by the detail view, to let users other than the evaluator read a record when
     * they hold the university report permission.
     */
    @Autowired
    private PermissionMapper permissionMapper;
    
    /**
     * Refreshed at the end of each submit; an exception from it is logged and never propagated.
     */
    @Autowired
    private ScoreScheduleService scoreScheduleService;
    
    /**
     * Runs in one transaction that rolls back on any exception, so a failure after the first
     * insert also undoes the rows already written; the score-schedule refresh is the one step
     * whose exception is caught and only logged.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitEvaluation(EnterpriseEvaluationRequest request) {
        try {
            // Every later step needs the user id, both as evaluator and as createBy/updateBy, so
            // the login check comes first.
            Long userId = JwtUtil.getCurrentUserId();
            if (userId == null) {
                throw new IllegalRequestParameterException("用户未登录");
            }
            
            // This check must precede validateAnswers, which calls intValue on the template id and
            // would otherwise fail with a less useful message.
            if (request.getTemplateId() == null) {
                throw new IllegalRequestParameterException("模板ID不能为空");
            }
            
            // Validation runs before the duplicate check and any insert. It looks up each chosen
            // option and, when text answers are present, already computes the metric total once
            // here, before it is computed again below for storage.
            validateAnswers(request.getAnswersChoiceSingle(), request.getAnswersChoiceMultiple(), 
                    request.getAnswersText(), request.getMetrics(), request.getTemplateId().intValue());
            
            // 根据学院ID和专业/系ID查询是否已经评教过
            EnterpriseEvaluationRecordDAO existingRecord = enterpriseEvaluationRecordMapper
                    .selectByUserIdAndCollegeAndDepartment(userId, request.getCollegeId(), request.getDepartmentId());
            
            // The message picks the target level from which ids are null: no college means the
            // school, a college without a department means that college, and both ids mean the
            // department.
            if (existingRecord != null) {
                // 根据不同情况生成提示信息
                String target = "";
                if (request.getCollegeId() == null) {
                    target = "学校";
                } else if (request.getDepartmentId() == null) {
                    target = "该学院";
                } else {
                    target = "该专业/系";
                }
                throw new BusinessException("您已经对" + target + "进行过评教");
            }
            
            // 计算总分（从评分指标中计算）
            double totalScore = calculateTotalScoreFromMetrics(request.getMetrics(), request.getTemplateId());
            
            // 插入评教记录
            EvaluationRecordDAO evaluationRecord = new EvaluationRecordDAO();
            // The total is the plain sum of the submitted metric scores, each already checked
            // against its metric's score_ratio; with no metrics it is 0.
            evaluationRecord.setTemplateId(request.getTemplateId());
            evaluationRecord.setRoleKey("ENTERPRISE");
            // new BigDecimal(double) keeps the double's exact binary value; for integer sums such
            // as 48.0 that is exactly 48.
            evaluationRecord.setTotalScore(new BigDecimal(totalScore));
            // Attendance is always stored as 0 on this path.
            evaluationRecord.setAttendance(0);
            evaluationRecord.setCreateBy(userId);
            evaluationRecord.setUpdateBy(userId);
            evaluationRecord.setCreateTime(LocalDateTime.now());
            evaluationRecord.setUpdateTime(LocalDateTime.now());
            
            evaluationRecordMapper.insert(evaluationRecord);
            // The general record's id, which insert is expected to fill in, links the enterprise
            // record and every answer row saved below.
            Long recordId = evaluationRecord.getId();
            
            // The semester is looked up with today's ISO date string, for example 2024-03-01 from
            // LocalDate.toString. A null result aborts after the general record was already
            // inserted, and the transaction rollback removes it.
            String currentDate = LocalDate.now().toString();
            Long semesterId = academicSemestersMapper.selectCurrentOrRecentSemesterId(currentDate);
            
            if (semesterId == null) {
                throw new BusinessException("系统中没有配置学期信息");
            }
            
            // 插入企业评教记录
            EnterpriseEvaluationRecordDAO enterpriseRecord = new EnterpriseEvaluationRecordDAO();
            // The enterprise record stores the same collegeId/departmentId pair the duplicate
            // check above was queried with, plus the resolved semester, so a later submit for that
            // pair finds it.
            enterpriseRecord.setRecordId(recordId);
            enterpriseRecord.setEvaluatorId(userId);
            enterpriseRecord.setCollegeId(request.getCollegeId());
            enterpriseRecord.setDepartmentId(request.getDepartmentId());
            enterpriseRecord.setSemesterId(semesterId);
            enterpriseRecord.setEvaluationType("ENTERPRISE");
            enterpriseRecord.setCreateBy(userId);
            enterpriseRecord.setUpdateBy(userId);
            enterpriseRecord.setCreateTime(LocalDateTime.now());
            enterpriseRecord.setUpdateTime(LocalDateTime.now());
            
            enterpriseEvaluationRecordMapper.insert(enterpriseRecord);
            
            // Metric rows are written only when metrics were sent; an empty or null list was
            // already scored as 0 above.
            if (request.getMetrics() != null && !request.getMetrics().isEmpty()) {
                saveMetricAnswers(recordId, request.getMetrics());
            }
            
            // 保存问答题（包含单选题）的答案
            saveNewFormatAnswers(
                    recordId, 
                    request.getAnswersChoiceSingle(), 
                    request.getAnswersChoiceMultiple(), 
                    request.getAnswersText()
            );
            
            logger.info("企业评教记录已保存: recordId={}, userId={}, collegeId={}, departmentId={}, semesterId={}", 
                    recordId, userId, request.getCollegeId(), request.getDepartmentId(), semesterId);
            
            // 触发 college_score_schedule 表的更新
            try {
                // The refresh runs only after all rows are inserted; if it throws, the error is
                // logged and the submit still completes normally.
                scoreScheduleService.updateScoreSchedules();
                logger.debug("企业评教提交后，已触发 college_score_schedule 表更新");
            } catch (Exception e) {
                logger.error("企业评教提交后更新 college_score_schedule 表失败", e);
            }
            
        } catch (BusinessException e) {
            // BusinessException passes through unchanged so validation messages reach the caller
            // as written; anything else is wrapped with a prefixed message and kept as the cause.
            throw e;
        } catch (Exception e) {
            throw new BusinessException("企业评教提交失败: " + e.getMessage(), e);
        }
    }
    
    private double calculateTotalScore(String commentText) {
        if (commentText == null || commentText.trim().isEmpty()) {
            return 60.0; 
        }
        
        String trimmedComment = commentText.trim();
        
        double baseScore = 60.0;
        
        // 根据评价长度加分
        int length = trimmedComment.length();
        if (length >= 100) {
            baseScore += 20.0;
        } else if (length >= 50) {
            baseScore += 15.0;
        } else if (length >= 20) {
            baseScore += 10.0;
        }
        
        // 根据评价内容关键词加分
        String lowerComment = trimmedComment.toLowerCase();
        if (lowerComment.contains("优秀") || lowerComment.contains("很好") || lowerComment.contains("满意")) {
            baseScore += 10.0;
        }
        if (lowerComment.contains("建议") || lowerComment.contains("改进") || lowerComment.contains("希望")) {
            baseScore += 5.0;
        }
        
        return Math.min(100.0, Math.max(0.0, baseScore));
    }
    
    @Override
    public List<EnterpriseHistoryResponseVO.EnterpriseHistoryItem> getEvaluationHistory(String semester) {
        // The catch below also covers the login check, so a missing user surfaces as a
        // BusinessException whose message starts with the history prefix.
        try {
            // 获取当前用户ID
            Long userId = JwtUtil.getCurrentUserId();
            if (userId == null) {
                throw new IllegalRequestParameterException("用户未登录");
            }
            
            // 根据用户ID查询企业评教历史记录，支持按学期过滤
            List<EnterpriseEvaluationRecordDAO> records = enterpriseEvaluationRecordMapper
                    .selectByUserId(userId, semester);
            
            // 转换为VO对象
            List<EnterpriseHistoryResponseVO.EnterpriseHistoryItem> history = new ArrayList<>();
            // Each record becomes one history item. The evaluator id is exposed as createBy, and a
            // null template id stays null instead of failing on intValue.
            for (EnterpriseEvaluationRecordDAO record : records) {
                EnterpriseHistoryResponseVO.EnterpriseHistoryItem item = 
                        EnterpriseHistoryResponseVO.EnterpriseHistoryItem.builder()
                                .recordId(record.getRecordId())
                                .createBy(record.getEvaluatorId())
                                .collegeName(record.getCollegeName())
                                .departmentName(record.getDepartmentName())
                                .templateId(record.getTemplateId() != null ? record.getTemplateId().intValue() : null)
                                .score(record.getTotalScore())
                                .semester(record.getSemester())
                                .build();
                history.add(item);
            }
            
            return history;
        } catch (Exception e) {
            throw new BusinessException("获取企业评教历史失败: " + e.getMessage(), e);
        }
    }
    
    @Override
    public EnterpriseEvaluationDetailResponseVO getEvaluationDetail(Integer recordId) {
        // Unlike the history and task views, a BusinessException raised here is rethrown as is
        // rather than wrapped a second time.
        try {
            // 获取当前用户ID
            Long userId = JwtUtil.getCurrentUserId();
            if (userId == null) {
                throw new IllegalRequestParameterException("用户未登录");
            }
            
            // 根据recordId查询企业评教记录
            EnterpriseEvaluationRecordDAO record = enterpriseEvaluationRecordMapper.selectById(recordId.longValue());
            // The same recordId is used below to load answer rows, which submit links to the
            // general record id, so callers pass the id that history items expose as recordId. A
            // null argument fails on longValue and ends up wrapped by the outer catch.
            if (record == null) {
                throw new BusinessException("评教记录不存在");
            }
            
            // 评教者本人或拥有查看权限的用户才可查看
            boolean isOwner = record.getEvaluatorId().equals(userId);
            // Access is granted to the evaluator or to any user holding the university report
            // permission. The permission is queried even for the owner so that both flags can be
            // logged.
            boolean hasViewPermission = permissionMapper.hasPermission(userId, "STATISTICS:VIEW_UNIV_REPORT");
            
            if (!isOwner && !hasViewPermission) {
                throw new BusinessException("无权限查看该评教记录");
            }
            
            logger.debug("权限检查通过 - 用户ID: {}, 是否为评教者: {}, 是否有查看权限: {}", userId, isOwner, hasViewPermission);
            
            // This template id drives both builders below, so the metric and question lists follow
            // the template's structure, with this record's answers filled in. Text is shown hidden
            // when the template is missing, and otherwise only when the template flag equals 1.
            Long templateId = record.getTemplateId();
            
            // 查询模板信息
            EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(templateId);
            
            // 获取评教建议是否隐藏字段
            Boolean isTextHidden = template != null ? template.getIsTextHidden() == 1 : true;
            
            // 构建评分指标数组
            List<EnterpriseEvaluationDetailResponseVO.MetricGroup> metricGroups = 
                    buildMetricGroups(recordId.longValue(), templateId);
            
            // 构建问答题数组
            List<EnterpriseEvaluationDetailResponseVO.Question> questions = 
                    buildQuestions(recordId.longValue(), templateId);
            
            // 构建响应VO
            return EnterpriseEvaluationDetailResponseVO.builder()
                    .isTextHidden(isTextHidden)
                    .metrics(metricGroups)
                    .questions(questions)
                    .build();
                    
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("获取评教详情失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 构建评分指标数组
     */
    private List<EnterpriseEvaluationDetailResponseVO.MetricGroup> buildMetricGroups(
            Long recordId, Long templateId) {
        // 查询该模板的一级指标
        List<ParentMetricDAO> parentMetrics = parentMetricMapper.selectByTemplateId(templateId);
        
        // The answers loaded next are keyed by metricId. If one record holds two answers for the
        // same metric, the first one is kept.
        List<EnterpriseEvaluationDetailResponseVO.MetricGroup> groups = new ArrayList<>();
        
        // 批量查询该记录的所有答案（一次查询获取所有指标答案）
        List<EvaluationAnswerDAO> allAnswers = evaluationAnswerMapper.selectByRecordId(recordId);
        // 构建 metricId -> answer 的映射表，方便快速查找
        Map<Long, EvaluationAnswerDAO> answerMap = allAnswers.stream()
                .collect(Collectors.toMap(EvaluationAnswerDAO::getMetricId, a -> a, (first, second) -> first));
        
        // One group per parent metric, in mapper order, each listing every child metric. The
        // answers are fetched once for the whole record, while the child metrics take one query
        // per parent.
        for (ParentMetricDAO parent : parentMetrics) {
            // 查询该一级指标下的所有二级指标
            List<ChildMetricDAO> childMetrics = childMetricMapper.selectByParentMetricId(parent.getId());
            
            List<EnterpriseEvaluationDetailResponseVO.EvaluationMetric> metrics = new ArrayList<>();
            
            for (ChildMetricDAO child : childMetrics) {
                // 从内存映射表中获取答案，而不是逐个查询数据库
                EvaluationAnswerDAO answer = answerMap.get(child.getId());
                // A child with no saved answer shows 0, and a saved score is converted with
                // intValue, which drops any fraction. Example: child 7 with a stored 8 shows 8,
                // and child 9 with no row shows 0.
                Integer score = answer != null ? answer.getScore().intValue() : 0;
                
                metrics.add(EnterpriseEvaluationDetailResponseVO.EvaluationMetric.builder()
                        .metricId(child.getId().intValue())
                        .metricName(child.getMetricName())
                        .metricText(child.getMetricText())
                        .score(score)
                        .scoreRatio(child.getScoreRatio())
                        .build());
            }
            
            groups.add(EnterpriseEvaluationDetailResponseVO.MetricGroup.builder()
                    .evaluationName(parent.getEvaluationName())
                    .evaluationMetrics(metrics)
                    .build());
        }
        
        return groups;
    }
    
    /**
     * 构建问答题数组
     */
    private List<EnterpriseEvaluationDetailResponseVO.Question> buildQuestions(
            Long recordId, Long templateId) {
        // 查询该模板的所有问题
        List<TemplateQuestionDAO> templateQuestions = templateQuestionMapper.selectByTemplateId(templateId);
        
        // Text answers below are keyed by questionId. If one record has two text answers for the
        // same question, the first one is kept.
        List<EnterpriseEvaluationDetailResponseVO.Question> questions = new ArrayList<>();
        
        // 批量查询该记录的所有选择题答案和文本答案
        List<EvaluationAnswerChoiceDAO> allChoiceAnswers = evaluationAnswerChoiceMapper.selectByRecordId(recordId);
        // Submit saves choice rows with only a record id and a choice id, so they are kept as one
        // list here and attributed to questions by option membership below.
        List<EvaluationAnswerTextDAO> allTextAnswers = evaluationAnswerTextMapper.selectByRecordId(recordId);
        
        // 构建 questionId -> textAnswer 的映射表，方便快速查找
        Map<Long, EvaluationAnswerTextDAO> textAnswerMap = allTextAnswers.stream()
                .collect(Collectors.toMap(EvaluationAnswerTextDAO::getQuestionId, a -> a, (first, second) -> first));
        
        // Every template question appears in the result in mapper order; only the answer part
        // depends on the question type.
        for (TemplateQuestionDAO tq : templateQuestions) {
            EnterpriseEvaluationDetailResponseVO.Question.QuestionBuilder questionBuilder = 
                    EnterpriseEvaluationDetailResponseVO.Question.builder()
                            .questionId(tq.getId().intValue())
                            .questionName(tq.getQuestionName())
                            .questionText(tq.getQuestionText())
                            .questionType(tq.getQuestionType());
            
            // For both choice types, the options come from one query per question, and the
            // selected ids are the answer rows whose choice id is among this question's options.
            // Example: options {11, 12, 13} and record choice rows {12, 40} give the selected list
            // [12].
            if ("SINGLE_CHOICE".equals(tq.getQuestionType()) || "MULTIPLE_CHOICE".equals(tq.getQuestionType())) {
                // 选择题：填充选项和用户选择
                List<TemplateQuestionChoiceDAO> allChoices = templateQuestionChoiceMapper.selectByQuestionId(tq.getId());
                
                // 构建该题目的所有选项ID集合，用于快速过滤
                Set<Long> questionChoiceIds = allChoices.stream()
                        .map(TemplateQuestionChoiceDAO::getId)
                        .collect(Collectors.toSet());
                
                // 从allChoiceAnswers中过滤出该题目有效的答案ID（内存操作，无需查库）
                List<Integer> selectedChoiceIds = allChoiceAnswers.stream()
                        .filter(a -> questionChoiceIds.contains(a.getChoiceId()))
                        .map(a -> a.getChoiceId().intValue())
                        .collect(Collectors.toList());
                
                // 获取所有选项
                List<EnterpriseEvaluationDetailResponseVO.ChoiceOption> options = allChoices.stream()
                        .map(c -> EnterpriseEvaluationDetailResponseVO.ChoiceOption.builder()
                                .choiceId(c.getId().intValue())
                                .choiceName(c.getChoiceName())
                                .build())
                        .collect(Collectors.toList());
                
                questionBuilder.answersChoice(
                        EnterpriseEvaluationDetailResponseVO.AnswersChoice.builder()
                                .choiceId(selectedChoiceIds)
                                .options(options)
                                .build()
                );
                
            } else if ("TEXT_ANSWER".equals(tq.getQuestionType())) {
                // 文本题：填充文本内容
                EvaluationAnswerTextDAO textAnswer = textAnswerMap.get(tq.getId());
                // A text question with no saved answer gets no answersText, and question types
                // other than the three handled here carry only the base fields. isAnonymous is
                // true only for a stored flag of 1.
                if (textAnswer != null) {
                    questionBuilder.answersText(
                            EnterpriseEvaluationDetailResponseVO.AnswersText.builder()
                                    .content(textAnswer.getAnswerContent())
                                    .isAnonymous(textAnswer.getIsAnonymous() == 1)
                                    .build()
                    );
                }
            }
            
            questions.add(questionBuilder.build());
        }
        
        return questions;
    }
    
    @Override
    public EnterpriseEvaluationTasksResponseVO getEvaluationTasks() {
        try {
            Long userId = JwtUtil.getCurrentUserId();
            if (userId == null) {
                throw new IllegalRequestParameterException("用户未登录");
            }
            // The task number is the count of enterprise records the mapper finds for this user.
            // As in the history view, the login failure is also wrapped by the catch below.
            int evaluationCount = enterpriseEvaluationRecordMapper.countByUserId(userId);
            
            EnterpriseEvaluationTasksResponseVO response = new EnterpriseEvaluationTasksResponseVO();
            response.setEvaluationNum(evaluationCount);
            
            return response;
        } catch (Exception e) {
            throw new BusinessException("获取企业评教任务失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * A null or empty list passes. Otherwise each answer must name both a question and a choice,
     * and that choice must exist and belong to the question, at one lookup per answer.
     */
    private void validateSingleChoiceAnswers(List<ChoiceSingleAnswer> answers) {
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
            
            TemplateQuestionChoiceDAO choice = templateQuestionChoiceMapper.selectById(answer.getChoiceId());
            if (choice == null) {
                throw new BusinessException("选项ID " + answer.getChoiceId() + " 不存在");
            }
            
            // Example: choice 12 stored under question 5 but submitted for question 6 is rejected.
            if (!choice.getQuestionId().equals(answer.getQuestionId())) {
                throw new BusinessException("选项ID " + answer.getChoiceId() + " 不属于问题ID " + answer.getQuestionId());
            }
        }
    }
    
    /**
     * Unlike single choice, an empty choice list is rejected here. Each id is then checked the
     * same way, so a single bad id rejects the whole submission.
     */
    private void validateMultipleChoiceAnswers(List<ChoiceMultipleAnswer> answers) {
        if (answers == null || answers.isEmpty()) {
            return;
        }
        
        for (ChoiceMultipleAnswer answer : answers) {
            if (answer.getQuestionId() == null) {
                throw new BusinessException("多选题的问题ID不能为空");
            }
            if (answer.getChoiceId() == null || answer.getChoiceId().isEmpty()) {
                throw new BusinessException("多选题必须至少选择1个选项");
            }
            
            for (Long choiceId : answer.getChoiceId()) {
                if (choiceId == null) {
                    throw new BusinessException("多选题的选项ID不能为空");
                }
                
                TemplateQuestionChoiceDAO choice = templateQuestionChoiceMapper.selectById(choiceId);
                if (choice == null) {
                    throw new BusinessException("选项ID " + choiceId + " 不存在");
                }
                
                if (!choice.getQuestionId().equals(answer.getQuestionId())) {
                    throw new BusinessException("选项ID " + choiceId + " 不属于问题ID " + answer.getQuestionId());
                }
            }
        }
    }
    
    private void validateAnswers(List<ChoiceSingleAnswer> singleChoices, 
                               List<ChoiceMultipleAnswer> multipleChoices,
                               List<TextAnswer> textAnswers,
                               List<MetricScore> metrics,
                               Integer templateId) {
        // 验证单选题答案
        validateSingleChoiceAnswers(singleChoices);
        
        // 验证多选题答案
        validateMultipleChoiceAnswers(multipleChoices);
        
        // 验证文本题必填性
        if (textAnswers != null && !textAnswers.isEmpty()) {
            // Metric scores are checked here only when text answers exist, because conditional
            // requirements need the total. Rounding to the nearest integer turns, for example,
            // 72.5 into 73, the value the condition ranges are compared against.
            Integer totalScore = (int) Math.round(calculateTotalScoreFromMetrics(metrics, templateId.longValue()));
            for (TextAnswer textAnswer : textAnswers) {
                if (textAnswer.getQuestionId() == null) {
                    throw new BusinessException("文本题的问题ID不能为空");
                }
                
                // 验证文本题必填性
                validateTextAnswerRequired(textAnswer, totalScore);
            }
        }
    }
    
    /**
     * 根据metrics计算总分
     * 从模板中获取每个指标的最高得分（score_ratio）
     * 验证评分合法性：0 <= score <= maxScore
     * 验证总分：0 <= totalScore <= maxTotal
     * @param metrics 评分指标列表
     * @param templateId 模板ID
     * @return 总分
     */
    private double calculateTotalScoreFromMetrics(List<MetricScore> metrics, Long templateId) {
        // No metrics means a total of 0 and no template lookup, so neither the ratio configuration
        // nor any score is checked in that case.
        if (metrics == null || metrics.isEmpty()) {
            return 0.0;
        }
        
        // Every child metric of the template must have a non-negative score_ratio, even metrics
        // that are not scored in this request, so one bad configuration rejects every submission
        // for that template.
        List<ChildMetricDAO> templateMetrics = childMetricMapper.selectByTemplateId(templateId);
        Map<Long, Integer> ratioMap = new HashMap<>();
        for (ChildMetricDAO templateMetric : templateMetrics) {
            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException(
                    "模板指标 " + templateMetric.getId() + " 缺少最高分配置（score_ratio），请求被拒绝"
                );
            }
            if (scoreRatio < 0) {
                throw new BusinessException(
                    "模板指标 " + templateMetric.getId() + " 的最高分配置非法"
                );
            }
            ratioMap.put(templateMetric.getId(), scoreRatio);
        }
        
        double totalScore = 0.0;
        // maxTotal is the sum of all the template's ratios; for example, ratios 10, 20 and 30 give
        // 60.
        int maxTotal = ratioMap.values().stream()
            .filter(Objects::nonNull)
            .mapToInt(Integer::intValue)
            .sum();
        
        // Each submitted score must name a metric of this template and lie in the range 0 to
        // score_ratio inclusive. A metric id outside the template misses in ratioMap and is
        // reported as missing configuration.
        for (MetricScore metricScore : metrics) {
            if (metricScore.getMetricId() == null || metricScore.getScore() == null) {
                throw new BusinessException("指标评分数据不完整");
            }
            
            Integer scoreRatio = ratioMap.get(metricScore.getMetricId().longValue());
            if (scoreRatio == null) {
                throw new BusinessException(
                    "指标ID " + metricScore.getMetricId() + " 缺少最高分配置（score_ratio），请求被拒绝"
                );
            }
            
            if (scoreRatio < 0) {
                throw new BusinessException(
                    "指标ID " + metricScore.getMetricId() + " 的最高分配置非法"
                );
            }
            
            if (metricScore.getScore() < 0) {
                throw new BusinessException(
                    "指标 " + metricScore.getMetricId() + " 评分不能为负数"
                );
            }
            
            if (metricScore.getScore() > scoreRatio) {
                throw new BusinessException(
                    "指标 " + metricScore.getMetricId() + " 评分不能超过最高分 " + scoreRatio
                );
            }
            
            // Example: scores 8, 15 and 25 against ratios 10, 20 and 30 sum to 48.
            totalScore += metricScore.getScore();
        }
        
        // Since each score is bounded by its own non-negative ratio, this check can only trip when
        // a metric id repeats. For example, three scores of 30 for the 30-ratio metric sum to 90,
        // which is more than 60.
        if (totalScore > maxTotal) {
            throw new BusinessException(
                "评教总分 " + totalScore + " 超过最高分 " + maxTotal + "，请检查评分数据"
            );
        }
        
        return totalScore;
    }
    
    /**
     * Writes one answer row per submitted metric, in request order. Metric ids are widened with
     * longValue to match the Long keys the detail view uses when reading them back.
     */
    private void saveMetricAnswers(Long recordId, List<MetricScore> metrics) {
        for (MetricScore metricScore : metrics) {
            EvaluationAnswerDAO answer = new EvaluationAnswerDAO();
            answer.setRecordId(recordId);
            answer.setMetricId(metricScore.getMetricId().longValue());
            answer.setScore(metricScore.getScore());
            
            evaluationAnswerMapper.insert(answer);
        }
        
        logger.info("保存评分指标答案成功 - recordId: {}, 数量: {}", recordId, metrics.size());
    }
    
    private void saveNewFormatAnswers(Long recordId, 
                                     List<ChoiceSingleAnswer> singleChoices, 
                                     List<ChoiceMultipleAnswer> multipleChoices, 
                                     List<TextAnswer> textAnswers) {
        // A failure while saving is logged with the record id and rethrown as a BusinessException,
        // which submit passes through unchanged, so the transaction still rolls back.
        try {
            // 保存单选题答案
            if (singleChoices != null && !singleChoices.isEmpty()) {
                for (ChoiceSingleAnswer answer : singleChoices) {
                    EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                    choiceAnswer.setRecordId(recordId);
                    // The question id is not stored; the detail view recovers it from the option
                    // set each choice belongs to.
                    choiceAnswer.setChoiceId(answer.getChoiceId());
                    
                    evaluationAnswerChoiceMapper.insert(choiceAnswer);
                }
                logger.info("保存单选题答案成功 - recordId: {}, 数量: {}", recordId, singleChoices.size());
            }
            
            // 保存多选题答案
            if (multipleChoices != null && !multipleChoices.isEmpty()) {
                for (ChoiceMultipleAnswer answer : multipleChoices) {
                    // A multiple-choice answer becomes one row per selected id, so the logged
                    // count is the number of questions, not the number of rows.
                    for (Long choiceId : answer.getChoiceId()) {
                        EvaluationAnswerChoiceDAO choiceAnswer = new EvaluationAnswerChoiceDAO();
                        choiceAnswer.setRecordId(recordId);
                        choiceAnswer.setChoiceId(choiceId);
                        
                        evaluationAnswerChoiceMapper.insert(choiceAnswer);
                    }
                }
                logger.info("保存多选题答案成功 - recordId: {}, 数量: {}", recordId, multipleChoices.size());
            }
            
            // 保存文本题答案
            if (textAnswers != null && !textAnswers.isEmpty()) {
                for (TextAnswer answer : textAnswers) {
                    EvaluationAnswerTextDAO textAnswer = new EvaluationAnswerTextDAO();
                    textAnswer.setRecordId(recordId);
                    textAnswer.setQuestionId(answer.getQuestionId());
                    textAnswer.setAnswerContent(answer.getContent());
                    // Text answers from this path are always saved as not anonymous.
                    textAnswer.setIsAnonymous(0);
                    
                    evaluationAnswerTextMapper.insert(textAnswer);
                }
                logger.info("保存文本题答案成功 - recordId: {}, 数量: {}", recordId, textAnswers.size());
            }
            
        } catch (Exception e) {
            logger.error("保存问答题答案失败 - recordId: {}", recordId, e);
            throw new BusinessException("保存问答题答案失败: " + e.getMessage());
        }
    }
    
    /**
     * 验证文本题必填性
     * @param textAnswer 文本题答案
     * @param totalScore 总分
     */
    private void validateTextAnswerRequired(TextAnswer textAnswer, Integer totalScore) {
        // A question with no text configuration has no requirement. always_required demands
        // non-blank content, and condition_required demands it only when isConditionRequired holds
        // for the total; any other requiredType imposes nothing. Blank means null or whitespace
        // only.
        TemplateQuestionTextDAO questionText = templateQuestionTextMapper.selectByQuestionId(textAnswer.getQuestionId());
        if (questionText == null) {
            return;
        }
        
        String requiredType = questionText.getRequiredType();
        String content = textAnswer.getContent();
        boolean isContentEmpty = content == null || content.trim().isEmpty();
        
        if ("always_required".equals(requiredType)) {
            if (isContentEmpty) {
                throw new BusinessException("该文本题为必填题目，内容不能为空");
            }
        } else if ("condition_required".equals(requiredType)) {
            boolean isRequired = isConditionRequired(questionText, totalScore);
            if (isRequired && isContentEmpty) {
                throw new BusinessException("根据当前评分，该文本题为必填题目，内容不能为空");
            }
        }
    }
    
    /**
     * 检查条件必填（条件必填逻辑）
     * 条件必填题目在某个分数区间（左闭右闭）均需填写，区间外（含边缘外）不需填写
     * @param questionText 文本题配置
     * @param totalScore 总分
     * @return true表示必填，false表示不必填
     */
    private boolean isConditionRequired(TemplateQuestionTextDAO questionText, Integer totalScore) {
        BigDecimal maxScore = questionText.getMaxScore();
        BigDecimal minScore = questionText.getMinScore();
        
        // If either bound or the total is missing, the question is never conditionally required.
        if (maxScore == null || minScore == null || totalScore == null) {
            return false;
        }
        
        BigDecimal score = new BigDecimal(totalScore);
        
        // With min 60 and max 80, totals 60 through 80 require an answer, while 59 and 81 do not.
        // When max is below min, the range wraps around: with min 80 and max 40, totals under 40
        // or from 80 up require it, and 40 through 79 do not.
        if (maxScore.compareTo(minScore) < 0) {
            return score.compareTo(maxScore) < 0 || score.compareTo(minScore) >= 0;
        } else {
            return score.compareTo(minScore) >= 0 && score.compareTo(maxScore) <= 0;
        }
    }
}
