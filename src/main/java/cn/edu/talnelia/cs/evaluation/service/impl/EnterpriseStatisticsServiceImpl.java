/*
 * Answers three read-only queries about enterprise evaluations for one college and semester: a
 * score summary with an average and a matching grade, per-metric scores grouped under a template's
 * parent metrics, and the collected answers to one non-scored question. Each public method checks
 * its inputs through the injected mappers first and then assembles view objects from the rows they
 * return. The question query turns the semester name into an id and picks a text or choice builder
 * by question type. Both builders share selectEnterpriseRecordIds, which finds the matching record
 * ids. The class keeps no mutable state beyond its injected mappers and logger.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EnterpriseEvaluationSummaryDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.MetricScoreDAO;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.EnterpriseStatisticsService;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseMetricDetailsVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseQuestionResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.enterprise.EnterpriseScoreSummaryVO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseStatisticsServiceImpl implements EnterpriseStatisticsService {

    private static final Logger logger = LoggerFactory.getLogger(EnterpriseStatisticsServiceImpl.class);

    /**
     * Used three ways: for the score summary, for the metric scores, and by
     * selectEnterpriseRecordIds to list records of one evaluation type in a semester.
     */
    @Autowired
    private EnterpriseEvaluationRecordMapper enterpriseEvaluationRecordMapper;

    @Autowired
    private EvaluationGradeThresholdMapper gradeThresholdMapper;

    @Autowired
    private EvaluationTemplateMapper templateMapper;

    @Autowired
    private ParentMetricMapper parentMetricMapper;

    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;

    @Autowired
    private EvaluationAnswerTextMapper evaluationAnswerTextMapper;

    @Autowired
    private EvaluationAnswerChoiceMapper evaluationAnswerChoiceMapper;

    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;

    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;

    @Override
    public EnterpriseScoreSummaryVO getEnterpriseScoreSummary(Long collegeId, String semesterName) {
        logger.info("查询企业评教得分汇总: collegeId={}, semester={}", collegeId, semesterName);

        // 1. 获取评教记录汇总
        List<EnterpriseEvaluationSummaryDAO> records = enterpriseEvaluationRecordMapper.selectScoreSummary(collegeId, semesterName);

        // 2. 转换记录信息
        List<EnterpriseScoreSummaryVO.RecordInfo> recordList = records.stream()
                .map(record -> EnterpriseScoreSummaryVO.RecordInfo.builder()
                        .recordId(record.getRecordId())
                        .collegeId(record.getCollegeId())
                        .collegeName(record.getCollegeName())
                        .departmentId(record.getDepartmentId())
                        .departmentName(record.getDepartmentName())
                        .templateId(record.getTemplateId())
                        .templateName(record.getTemplateName())
                        .score(record.getScore())
                        .build())
                .collect(Collectors.toList());

        // 3. 计算统计信息
        int recordNums = records.size();
        // Stays zero when there are no records, so the grade lookup below is skipped.
        BigDecimal averageScore = BigDecimal.ZERO;
        if (recordNums > 0) {
            // Null scores are left out of the sum but still counted in recordNums. So scores 80,
            // 90 and null give 170 divided by 3, which is 56.67.
            BigDecimal sum = records.stream()
                    .map(EnterpriseEvaluationSummaryDAO::getScore)
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The result is rounded to two decimal places with HALF_UP, so 250 over 3 gives 83.33.
            averageScore = sum.divide(new BigDecimal(recordNums), 2, RoundingMode.HALF_UP);
        }

        // 4. 确定等级信息
        String gradeName = null;
        String gradeColor = null;

        // A copy that does not change, so the lambda below can read the average.
        final BigDecimal finalAverageScore = averageScore;
        // An average of exactly zero leaves the grade name and color null. That covers the empty
        // case and records that all lack a score.
        if (finalAverageScore.compareTo(BigDecimal.ZERO) > 0) {
            // Picks the threshold with the highest minScore that is still at or below the average.
            // With minimums 60, 75 and 90 and an average of 82.5, both 60 and 75 qualify and 75
            // wins.
            List<EvaluationGradeThresholdDAO> grades = gradeThresholdMapper.selectAll();
            // 找到平均分对应的等级阈值
            EvaluationGradeThresholdDAO matchedGrade = grades.stream()
                    .filter(g -> finalAverageScore.compareTo(g.getMinScore()) >= 0)
                    .max((g1, g2) -> g1.getMinScore().compareTo(g2.getMinScore()))
                    .orElse(null);

            // The match is null when the average is below every minimum, or when no thresholds
            // exist. Both grade fields then stay null.
            if (matchedGrade != null) {
                gradeName = matchedGrade.getGradeName();
                gradeColor = matchedGrade.getColor();
            }
        }

        // 5. 构建返回结果
        return EnterpriseScoreSummaryVO.builder()
                .recordList(recordList)
                .recordNums(recordNums)
                .averageScore(averageScore)
                .evaluationGradeName(gradeName)
                .evaluationGradeColor(gradeColor)
                .build();
    }

    @Override
    public EnterpriseMetricDetailsVO getEnterpriseMetricDetails(Long collegeId, String semesterName, Long templateId) {
        logger.info("查询企业评教计分详情: collegeId={}, semester={}, templateId={}", collegeId, semesterName, templateId);

        // 1. 检查模版是否存在
        EvaluationTemplateDAO template = templateMapper.selectById(templateId);
        // An unknown template fails before any score queries run.
        if (template == null) {
            throw new BusinessException("评教模版不存在");
        }

        // 2. 获取指标得分
        List<MetricScoreDAO> metricScores = enterpriseEvaluationRecordMapper.selectMetricScores(collegeId, semesterName, templateId);

        // 3. 获取父指标列表
        List<ParentMetricDAO> parentMetrics = parentMetricMapper.selectByTemplateId(templateId);

        // 4. 按父指标ID分组子指标
        Map<Long, List<MetricScoreDAO>> groupedMetrics = metricScores.stream()
                .collect(Collectors.groupingBy(MetricScoreDAO::getParentMetricId));

        // 5. 构建返回结果
        List<EnterpriseMetricDetailsVO.ParentMetricItem> metricsVO = new ArrayList<>();

        // Output order follows the parent metrics from selectByTemplateId. Scores whose parent id
        // is not among them appear nowhere in the result.
        for (ParentMetricDAO parentMetric : parentMetrics) {
            // Falls back to a new empty list, so a parent metric with no scores still appears with
            // no children.
            List<MetricScoreDAO> childMetrics = groupedMetrics.getOrDefault(parentMetric.getId(), new ArrayList<>());

            // The row's averageScore is exposed as the child's score, and the score ratio is
            // passed through unchanged.
            List<EnterpriseMetricDetailsVO.ChildMetricItem> childrenVO = childMetrics.stream()
                    .map(metric -> EnterpriseMetricDetailsVO.ChildMetricItem.builder()
                            .metricName(metric.getMetricName())
                            .metricText(metric.getMetricText())
                            .score(metric.getAverageScore())
                            .scoreRatio(metric.getScoreRatio())
                            .build())
                    .collect(Collectors.toList());

            metricsVO.add(EnterpriseMetricDetailsVO.ParentMetricItem.builder()
                    .evaluationName(parentMetric.getEvaluationName())
                    .evaluationMetrics(childrenVO)
                    .build());
        }

        // isTextHidden is true only when the template flag equals 1. Any other value gives false.
        return EnterpriseMetricDetailsVO.builder()
                .isTextHidden(template.getIsTextHidden() == 1)
                .metrics(metricsVO)
                .build();
    }

    @Override
    public EnterpriseQuestionResponseVO getEnterpriseQuestionContents(Long templateId, Long questionId, Long collegeId, String semester) {
        logger.info("查询企业评教非计分内容: templateId={}, questionId={}, collegeId={}, semester={}",
                templateId, questionId, collegeId, semester);

        // 1. 检查模版是否存在
        EvaluationTemplateDAO template = templateMapper.selectById(templateId);
        if (template == null) {
            throw new BusinessException("评教模版不存在");
        }

        // 2. 检查题目是否存在
        TemplateQuestionDAO question = templateQuestionMapper.selectById(questionId);
        // A question that exists under a different template is rejected the same way as a missing
        // one.
        if (question == null || !question.getTemplateId().equals(templateId)) {
            throw new BusinessException("题目不存在或不属于指定模版");
        }

        // 3. 根据semester查询semesterId
        AcademicSemestersDAO semesterInfo =
            academicSemestersMapper.selectBySemesterName(semester);
        // The semester name must resolve to a row here, because the record lookup keys on the
        // semester id. The other two queries pass the name to their mappers as is.
        if (semesterInfo == null) {
            throw new BusinessException("找不到指定学期的信息");
        }

        // This catch wraps every failure in a new BusinessException whose message adds a prefix to
        // the original. That includes the unsupported-type exception below and the exceptions the
        // builders throw, so their messages gain a second prefix.
        try {
            String questionType = question.getQuestionType();
            // Only TEXT_ANSWER, MULTIPLE_CHOICE and SINGLE_CHOICE are handled. Any other type,
            // including null, takes the else branch.
            if ("TEXT_ANSWER".equals(questionType)) {
                return buildTextContents(templateId, questionId, collegeId, semesterInfo.getId());
            } else if ("MULTIPLE_CHOICE".equals(questionType) || "SINGLE_CHOICE".equals(questionType)) {
                return buildChoiceContents(templateId, questionId, collegeId, semesterInfo.getId());
            } else {
                throw new BusinessException("不支持的问题类型: " + questionType);
            }
        } catch (Exception e) {
            logger.error("查询企业评教非计分内容失败", e);
            throw new BusinessException("查询失败: " + e.getMessage());
        }
    }

    /**
     * Issues one answer query per matching record, so the query count grows with the number of
     * records. A record with no answer to this question adds nothing. Only textContents is set on
     * the result.
     */
    private EnterpriseQuestionResponseVO buildTextContents(Long templateId, Long questionId, Long collegeId, Long semesterId) {
        // 该学院该学期使用该模版的企业评教记录中此题的文本答案
        List<EvaluationAnswerTextDAO> textAnswers = new ArrayList<>();

        try {
            logger.info("企业评教文本答案查询 - templateId: {}, questionId: {}, collegeId: {}, semesterId: {}",
                templateId, questionId, collegeId, semesterId);
            // With no matching records the loop does not run, and the result holds an empty
            // comment list.
            for (Long recordId : selectEnterpriseRecordIds(templateId, collegeId, semesterId)) {
                EvaluationAnswerTextDAO answer = evaluationAnswerTextMapper.selectByRecordIdAndQuestionId(recordId, questionId);
                if (answer != null) {
                    textAnswers.add(answer);
                }
            }

        } catch (Exception e) {
            logger.error("查询企业评教文本答案失败: templateId={}, questionId={}, collegeId={}, semesterId={}",
                templateId, questionId, collegeId, semesterId, e);
            throw new BusinessException("查询企业评教文本答案失败: " + e.getMessage());
        }

        // The commentator is a fixed anonymous label when the flag equals 1 and a generic
        // enterprise-user label otherwise, so no comment names who wrote it.
        List<EnterpriseQuestionResponseVO.TextContents.TextComment> comments = textAnswers.stream()
                .map(answer -> EnterpriseQuestionResponseVO.TextContents.TextComment.builder()
                        .commentator(answer.getIsAnonymous() == 1 ? "匿名" : "企业用户")
                        .isAnonymous(answer.getIsAnonymous() == 1)
                        .comment(answer.getAnswerContent())
                        .build())
                .collect(Collectors.toList());

        EnterpriseQuestionResponseVO.TextContents textContents = EnterpriseQuestionResponseVO.TextContents.builder()
                .contents(comments)
                .build();

        return EnterpriseQuestionResponseVO.builder()
                .textContents(textContents)
                .build();
    }

    /**
     * Options keep the order of the choices from selectByQuestionId. Each option carries only its
     * name and how many answer rows picked it.
     */
    private EnterpriseQuestionResponseVO buildChoiceContents(Long templateId, Long questionId, Long collegeId, Long semesterId) {
        // 1. 获取题目的所有选项
        List<TemplateQuestionChoiceDAO> choices = templateQuestionChoiceMapper.selectByQuestionId(questionId);

        // 2. 该学院该学期使用该模版的企业评教记录中此题的选择答案
        List<EvaluationAnswerChoiceDAO> choiceAnswers = new ArrayList<>();
        try {
            logger.info("企业评教选择题答案查询 - templateId: {}, questionId: {}, collegeId: {}, semesterId: {}",
                templateId, questionId, collegeId, semesterId);
            List<Long> recordIds = selectEnterpriseRecordIds(templateId, collegeId, semesterId);
            // With no matching records the batch query is skipped, so the mapper never gets an
            // empty id list. The answer list stays empty and total is 0.
            if (!recordIds.isEmpty()) {
                choiceAnswers.addAll(evaluationAnswerChoiceMapper.selectByRecordIdsAndQuestionId(recordIds, questionId));
            }
        } catch (Exception e) {
            logger.error("查询企业评教选择题答案失败: templateId={}, questionId={}, collegeId={}, semesterId={}",
                templateId, questionId, collegeId, semesterId, e);
            throw new BusinessException("查询企业评教选择题答案失败: " + e.getMessage());
        }

        // 3. 统计选择次数
        Map<Long, Long> choiceCounts = choiceAnswers.stream()
                .collect(Collectors.groupingBy(EvaluationAnswerChoiceDAO::getChoiceId, Collectors.counting()));

        // 4. 构建选项列表
        List<EnterpriseQuestionResponseVO.ChoiceContents.ChoiceOption> options = choices.stream()
                .map(choice -> {
                    // A choice nobody picked gets 0. Answer rows whose choice id is not among this
                    // question's choices still count toward total but show in no option.
                    Long count = choiceCounts.getOrDefault(choice.getId(), 0L);

                    return EnterpriseQuestionResponseVO.ChoiceContents.ChoiceOption.builder()
                            .choiceName(choice.getChoiceName())
                            .num(count.intValue())
                            .build();
                })
                .collect(Collectors.toList());

        // Counts answer rows, not records. If two records each pick two options of a
        // multiple-choice question, total is 4.
        int total = choiceAnswers.size();

        // Only choiceContents is set on this result, just as the text builder sets only
        // textContents.
        EnterpriseQuestionResponseVO.ChoiceContents choiceContents = EnterpriseQuestionResponseVO.ChoiceContents.builder()
                .total(total)
                .options(options)
                .build();

        return EnterpriseQuestionResponseVO.builder()
                .choiceContents(choiceContents)
                .build();
    }

    /**
     * 指定学期、学院、模版的企业评教记录ID
     */
    private List<Long> selectEnterpriseRecordIds(Long templateId, Long collegeId, Long semesterId) {
        // Loads every ENTERPRISE record of the semester and keeps those matching the template and
        // college in memory. A record whose template or college id is null never matches.
        return enterpriseEvaluationRecordMapper.selectByEvaluationTypeAndSemesterId("ENTERPRISE", semesterId).stream()
                .filter(record -> templateId.equals(record.getTemplateId()) && collegeId.equals(record.getCollegeId()))
                .map(EnterpriseEvaluationRecordDAO::getRecordId)
                .collect(Collectors.toList());
    }
}
