package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionMapper;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.EvaluationInfoResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.evaluation.QuestionAnswerDetail;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EvaluationServiceImpl implements EvaluationService {
    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);
    
    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;
    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;
    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;
    @Autowired
    private EvaluationAnswerTextMapper evaluationAnswerTextMapper;
    
    /**
     * 构建评价信息响应
     */
    private EvaluationInfoResponseVO buildEvaluationInfoResponse(
            EvaluationRecordDAO record,
            List<EvaluationAnswerDAO> answers,
            List<ParentMetricDAO> parentMetrics,
            List<ChildMetricDAO> childMetrics,
            Integer enrollments,
            String roleKey,
            String teacherName,
            String collegeName,
            String courseName,
            String className,
            Integer listenWeek,
            Integer listenDayofweek,
            Integer startSession,
            Integer endSession,
            String location) {
        // 构建评价结果映射
        Map<Long, Integer> answerMap = answers.stream()
                .collect(Collectors.toMap(EvaluationAnswerDAO::getMetricId, EvaluationAnswerDAO::getScore));
        
        // 构建评价指标
        List<EvaluationInfoResponseVO.EvaluationMetric> metrics = new ArrayList<>();
        // The answerMap built above uses toMap without a merge function, so two answers with the
        // same metric id throw IllegalStateException, and a null score throws
        // NullPointerException.
        for (ParentMetricDAO parentMetric : parentMetrics) {
            // Linear scan per parent. A child whose parent id matches no parent metric never
            // appears, and a null parent id or order index throws here.
            List<ChildMetricDAO> childMetricsForParent = childMetrics.stream()
                    .filter(child -> child.getParentMetricId().equals(parentMetric.getId()))
                    .sorted(Comparator.comparing(ChildMetricDAO::getOrderIndex))
                    .collect(Collectors.toList());
            
            List<EvaluationInfoResponseVO.EvaluationMetricDetail> metricDetails = 
                    new ArrayList<>();
            
            for (ChildMetricDAO childMetric : childMetricsForParent) {
                // A child metric with no answer is reported as score 0, not null, so callers
                // cannot tell unanswered from scored zero.
                Integer score = answerMap.get(childMetric.getId());
                if (score == null) {
                    score = 0;
                }
                
                EvaluationInfoResponseVO.EvaluationMetricDetail detail = 
                        EvaluationInfoResponseVO.EvaluationMetricDetail.builder()
                        .metricId(childMetric.getId())
                        .metricName(childMetric.getMetricName())
                        .metricText(childMetric.getMetricText())
                        .score(score)
                        .scoreRatio(childMetric.getScoreRatio())
                        .build();
                
                metricDetails.add(detail);
            }
            
            EvaluationInfoResponseVO.EvaluationMetric metric = 
                    EvaluationInfoResponseVO.EvaluationMetric.builder()
                    .evaluationName(parentMetric.getEvaluationName())
                    .evaluationMetrics(metricDetails)
                    .build();
            
            metrics.add(metric);
        }
        
        // loadQuestions never throws. On any failure it logs and returns whatever it had built so
        // far, possibly an empty list.
        List<EvaluationInfoResponseVO.Question> questions = loadQuestions(record.getId(), record.getTemplateId());
        
        // The role is matched after upper-casing, so "student" and "Student" behave like
        // "STUDENT". A null or unknown role falls through to the branch that returns every field.
        String templateRole = roleKey != null ? roleKey.toUpperCase() : null;
        // Unboxing: a record with null attendance throws NullPointerException here.
        int attendance = record.getAttendance();
        
        // The fields set on this builder are shared by all roles. Only the course and listening
        // fields below differ per role.
        EvaluationInfoResponseVO.EvaluationInfoResponseVOBuilder builder = EvaluationInfoResponseVO.builder()
                .attendance(attendance)
                .enrollments(enrollments)
                .isTextHidden(false)
                .metrics(metrics)
                .questions(questions);
        
        // 根据角色设置字段
        if ("ENTERPRISE".equals(templateRole)) {
            // 企业用户：只返回评分详情和评论详情，课程相关信息全部为null
            builder.teacherName(null)
                   .collegeName(null)
                   .courseName(null)
                   .className(null)
                   .listenWeek(null)
                   .listenDayofweek(null)
                   .startSession(null)
                   .endSession(null)
                   .location(null);
        } else if ("STUDENT".equals(templateRole)) {
            // 学生用户：返回教师、学院、课程、班级，但听课相关字段为null（学生不需要听课信息）
            builder.teacherName(teacherName)
                   .collegeName(collegeName)
                   .courseName(courseName)
                   .className(className)
                   .listenWeek(null)  // 学生不需要听课相关字段
                   .listenDayofweek(null)
                   .startSession(null)
                   .endSession(null)
                   .location(null);
        } else {
            // 管理员或其他角色：正常返回所有字段
            builder.teacherName(teacherName)
                   .collegeName(collegeName)
                   .courseName(courseName)
                   .className(className)
                   .listenWeek(listenWeek)
                   .listenDayofweek(listenDayofweek)
                   .startSession(startSession)
                   .endSession(endSession)
                   .location(location);
        }
        
        return builder.build();
    }
    
    /**
     * 加载非计分问题列表
     */
    private List<EvaluationInfoResponseVO.Question> loadQuestions(Long recordId, Long templateId) {
        // Because the catch below swallows errors, this list may be returned partly filled if a
        // failure happens midway through the question loop.
        List<EvaluationInfoResponseVO.Question> result = new ArrayList<>();
        
        try {
            // 获取模板的所有问题
            List<TemplateQuestionDAO> templateQuestions = 
                templateQuestionMapper.selectByTemplateId(templateId);
            
            // A template with no questions returns an empty list before any answer queries run.
            if (templateQuestions == null || templateQuestions.isEmpty()) {
                return result;
            }
            
            // 获取该评教记录的所有选项答案
            List<EvaluationAnswerChoiceDAO> choiceAnswers = 
                evaluationAnswerChoiceMapper.selectByRecordId(recordId);
            
            // 构建问题ID到选中选项ID列表的映射
            Map<Long, List<Long>> selectedChoicesByQuestion = new HashMap<>();
            // One selectById query per selected choice. An answer whose choice row no longer
            // exists is skipped silently.
            for (EvaluationAnswerChoiceDAO choiceAnswer : choiceAnswers) {
                // 获取选项对应的问题ID
                TemplateQuestionChoiceDAO choice = 
                    templateQuestionChoiceMapper.selectById(choiceAnswer.getChoiceId());
                if (choice != null) {
                    selectedChoicesByQuestion
                        .computeIfAbsent(choice.getQuestionId(), k -> new ArrayList<>())
                        .add(choice.getId());
                }
            }
            
            // 获取文本答案
            List<EvaluationAnswerTextDAO> textAnswers = 
                evaluationAnswerTextMapper.selectByRecordId(recordId);
            // If a record has several text answers for one question, only the first one returned
            // by the mapper is kept.
            Map<Long, EvaluationAnswerTextDAO> textAnswerMap = textAnswers.stream()
                .collect(Collectors.toMap(EvaluationAnswerTextDAO::getQuestionId, a -> a, (a, b) -> a));
            
            // 构建问题列表
            for (TemplateQuestionDAO question : templateQuestions) {
                EvaluationInfoResponseVO.Question.QuestionBuilder questionBuilder = 
                    EvaluationInfoResponseVO.Question.builder()
                    .questionId(question.getId())
                    .questionName(question.getQuestionName())
                    .questionText(question.getQuestionText())
                    .questionType(question.getQuestionType());
                
                // Question types other than the two choice types and TEXT_ANSWER get only id,
                // name, text and type, with no answer block.
                if ("SINGLE_CHOICE".equals(question.getQuestionType()) || 
                    "MULTIPLE_CHOICE".equals(question.getQuestionType())) {
                    // 选择题：返回该问题的所有选项，用户选择的选项标记
                    List<TemplateQuestionChoiceDAO> allChoices = 
                        templateQuestionChoiceMapper.selectByQuestionId(question.getId());
                    
                    List<EvaluationInfoResponseVO.ChoiceOption> options = allChoices.stream()
                        .map(choice -> EvaluationInfoResponseVO.ChoiceOption.builder()
                            .choiceId(choice.getId())
                            .choiceName(choice.getChoiceName())
                            .build())
                        .collect(Collectors.toList());
                    
                    // An unanswered choice question gets an empty selection list rather than null,
                    // while its full option list is still returned.
                    List<Long> selectedChoiceIds = 
                        selectedChoicesByQuestion.getOrDefault(question.getId(), new ArrayList<>());
                    
                    EvaluationInfoResponseVO.AnswersChoice answersChoice = 
                        EvaluationInfoResponseVO.AnswersChoice.builder()
                        .choiceId(selectedChoiceIds)
                        .options(options)
                        .build();
                    
                    questionBuilder.answersChoice(answersChoice);
                } else if ("TEXT_ANSWER".equals(question.getQuestionType())) {
                    // 文字题：返回用户答案
                    EvaluationAnswerTextDAO textAnswer = textAnswerMap.get(question.getId());
                    // A text question with no stored answer leaves answersText unset, so it stays
                    // null in the response.
                    if (textAnswer != null) {
                        EvaluationInfoResponseVO.AnswersText answersText = 
                            EvaluationInfoResponseVO.AnswersText.builder()
                            .content(textAnswer.getAnswerContent())
                            .isAnonymous(textAnswer.getIsAnonymous() != null && textAnswer.getIsAnonymous() == 1)
                            .build();
                        
                        questionBuilder.answersText(answersText);
                    }
                }
                
                result.add(questionBuilder.build());
            }
            
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a broken question section does not fail the
            // whole response.
            logger.error("加载非计分问题失败", e);
        }
        
        return result;
    }
    
    /**
     * 计算周次：基于开学日期计算周次
     * @param lessonDate 听课日期
     * @param semesterStartDate 学期开学日期
     * @return 周次（从1开始），如果日期早于开学日期则返回null
     */
    private Integer calculateWeekNumber(LocalDate lessonDate, LocalDate semesterStartDate) {
        try {
            // Missing either date yields null rather than a week number.
            if (lessonDate == null || semesterStartDate == null) {
                return null;
            }
            
            // 如果听课日期早于开学日期，返回null
            if (lessonDate.isBefore(semesterStartDate)) {
                // Dates before the start give null instead of week 0 or a negative week.
                return null;
            }
            
            // 计算听课日期与开学日期之间的天数差
            long daysBetween = ChronoUnit.DAYS.between(semesterStartDate, lessonDate);
            
            // 计算周次：第一周为days 0-6，第二周为days 7-13，以此类推
            int weekNum = (int) Math.ceil((double) (daysBetween + 1) / 7.0);
            
            // Worked values: day 0 gives ceil(1/7)=1, day 6 gives ceil(7/7)=1, day 7 gives
            // ceil(8/7)=2, day 13 gives ceil(14/7)=2, and day 14 gives 3.
            return weekNum > 0 ? weekNum : null;
        } catch (Exception e) {
            logger.error("计算周次失败", e);
            return null;
        }
    }
    
    /**
     * 加载非计分问题答案列表
     */
    private List<QuestionAnswerDetail> loadQuestionAnswers(Long recordId) {
        // Unlike loadQuestions, this lists only questions that have answers. An unanswered choice
        // question produces no entry at all.
        List<QuestionAnswerDetail> result = new ArrayList<>();
        
        try {
            // 获取该评教记录的所有选项答案
            List<EvaluationAnswerChoiceDAO> choiceAnswers = 
                evaluationAnswerChoiceMapper.selectByRecordId(recordId);
            
            // 构建问题ID到选中选项ID列表的映射
            Map<Long, List<Long>> choicesByQuestion = new HashMap<>();
            // Grouping mirrors loadQuestions: one query per answer, and answers whose choice row
            // is gone are dropped.
            for (EvaluationAnswerChoiceDAO choiceAnswer : choiceAnswers) {
                TemplateQuestionChoiceDAO choice = 
                    templateQuestionChoiceMapper.selectById(choiceAnswer.getChoiceId());
                if (choice != null) {
                    choicesByQuestion
                        .computeIfAbsent(choice.getQuestionId(), k -> new ArrayList<>())
                        .add(choice.getId());
                }
            }
            
            // 构建选择题答案
            for (Map.Entry<Long, List<Long>> entry : choicesByQuestion.entrySet()) {
                // Entries come from a HashMap, so choice questions appear in hash order, not
                // template order.
                Long questionId = entry.getKey();
                List<Long> selectedChoiceIds = entry.getValue();
                
                // 获取问题信息
                TemplateQuestionDAO question = templateQuestionMapper.selectById(questionId);
                // A grouped question whose row is missing is dropped together with all its
                // selections.
                if (question != null) {
                    // 获取选中的选项详情
                    List<QuestionAnswerDetail.SelectedChoice> selectedChoices = new ArrayList<>();
                    for (Long choiceId : selectedChoiceIds) {
                        // Each choice is fetched a second time here to get its name, so every
                        // selected choice costs two queries.
                        TemplateQuestionChoiceDAO choice = templateQuestionChoiceMapper.selectById(choiceId);
                        if (choice != null) {
                            selectedChoices.add(QuestionAnswerDetail.SelectedChoice.builder()
                                .choiceId(choice.getId())
                                .choiceName(choice.getChoiceName())
                                .build());
                        }
                    }
                    
                    result.add(QuestionAnswerDetail.builder()
                        .questionId(questionId)
                        .questionName(question.getQuestionName())
                        .questionType(question.getQuestionType())
                        .selectedChoices(selectedChoices)
                        .build());
                }
            }
            
            // 获取文本答案
            List<EvaluationAnswerTextDAO> textAnswers = 
                evaluationAnswerTextMapper.selectByRecordId(recordId);
            // Text answers are appended after all choice answers, one entry per row. Unlike
            // loadQuestions, duplicates for one question all appear.
            for (EvaluationAnswerTextDAO textAnswer : textAnswers) {
                TemplateQuestionDAO question = templateQuestionMapper.selectById(textAnswer.getQuestionId());
                if (question != null) {
                    result.add(QuestionAnswerDetail.builder()
                        .questionId(textAnswer.getQuestionId())
                        .questionName(question.getQuestionName())
                        .questionType(question.getQuestionType())
                        .textAnswer(textAnswer.getAnswerContent())
                        .isAnonymous(textAnswer.getIsAnonymous() != null && textAnswer.getIsAnonymous() == 1)
                        .build());
                }
            }
            
        } catch (Exception e) {
            // Failures are logged and whatever was collected before the error is returned.
            logger.error("加载非计分问题答案失败", e);
        }
        
        return result;
    }
    
}
