package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.ChildMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextMapper;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceMultipleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.ChoiceSingleAnswer;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.MetricScore;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.TextAnswer;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private ChildMetricMapper childMetricMapper;

    @Autowired
    private EvaluationAttachmentMapper evaluationAttachmentMapper;

    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;

    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;

    @Autowired
    private TemplateQuestionTextMapper templateQuestionTextMapper;

    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;

    /**
     * 验证答题数据
     *
     * @param singleChoices  单选题答案列表
     * @param multipleChoices 多选题答案列表
     * @param textAnswers    文本题答案列表
     */
    private void validateAnswers(
            List<ChoiceSingleAnswer> singleChoices,
            List<ChoiceMultipleAnswer> multipleChoices,
            List<TextAnswer> textAnswers,
            List<MetricScore> metrics,
            Integer templateId) {

        // 验证单选题
        validateSingleChoiceAnswers(singleChoices);

        // 验证多选题
        validateMultipleChoiceAnswers(multipleChoices);

        // 验证文本题必填性
        if (textAnswers != null && !textAnswers.isEmpty()) {
            // The total is computed only when text answers exist, because it is needed only for
            // condition_required checks. Metric validation inside calculateTotalScore therefore
            // runs here only in that case.
            Integer totalScore = calculateTotalScore(metrics, templateId);
            for (TextAnswer textAnswer : textAnswers) {
                if (textAnswer.getQuestionId() == null) {
                    throw new BusinessException("文本题的问题ID不能为空");
                }

                validateTextAnswerRequired(textAnswer, totalScore);

                // 处理匿名字段
                if (textAnswer.getIsAnonymous() == null) {
                    // The request object is modified in place, so callers see isAnonymous as false
                    // from here on.
                    textAnswer.setIsAnonymous(false);
                }
            }
        }

        logger.info("所有问答题验证通过 - 单选题数量: {}, 多选题数量: {}, 文本题数量: {}",
                singleChoices != null ? singleChoices.size() : 0,
                multipleChoices != null ? multipleChoices.size() : 0,
                textAnswers != null ? textAnswers.size() : 0);
    }

    /**
     * 验证文本题答案的必填性
     */
    private void validateTextAnswerRequired(TextAnswer textAnswer, Integer totalScore) {
        TemplateQuestionTextDAO questionText = templateQuestionTextMapper.selectByQuestionId(textAnswer.getQuestionId());
        // A question without a text configuration row has no required rule and always passes.
        if (questionText == null) {
            return;
        }

        String requiredType = questionText.getRequiredType();
        String content = textAnswer.getContent();
        // Whitespace-only content counts as empty.
        boolean isContentEmpty = content == null || content.trim().isEmpty();

        // Any requiredType other than these two values leaves the answer optional.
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
     * 判断条件必填是否应该生效（未评分时放行）
     */
    private boolean isConditionRequired(TemplateQuestionTextDAO questionText, Integer totalScore) {
        BigDecimal maxScore = questionText.getMaxScore();
        BigDecimal minScore = questionText.getMinScore();

        // A missing bound or a missing total score means the condition never applies, so the text
        // stays optional.
        if (maxScore == null || minScore == null || totalScore == null) {
            return false;
        }

        BigDecimal score = new BigDecimal(totalScore);
        // When the bounds are reversed (max < min), the required band wraps around. With min=80
        // and max=60, a score below 60 or at least 80 requires text, and 60–79 does not. With
        // normal bounds of min=60 and max=80, only 60–80 inclusive requires text.
        if (maxScore.compareTo(minScore) < 0) {
            return score.compareTo(maxScore) < 0 || score.compareTo(minScore) >= 0;
        }

        return score.compareTo(minScore) >= 0 && score.compareTo(maxScore) <= 0;
    }

    /**
     * 检查课程评教状态（只检查是否重复评教）
     */
    private void checkCourseEvaluationStatus(Long courseId, Integer teacherId, Long evaluatorId) {
        // Any existing record for this course, teacher and evaluator blocks a new submission.
        // teacherId must be non-null because of the longValue call.
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId.longValue(), evaluatorId);

        if (schoolRecord != null) {
            throw new BusinessException("您已经对该教师进行过评教，不能重复提交");
        }
    }

    /**
     * 检查已存在的评教记录
     */
    private void checkExistingEvaluation(Long courseId, Integer teacherId, Long evaluatorId) {
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId.longValue(), evaluatorId);

        if (schoolRecord != null) {
            throw new BusinessException("您已经对该教师进行过评教，不能重复提交");
        }
    }

    /**
     * 检查评教类型冲突（文本评价和图片评价不能混用）
     */
    private void checkEvaluationTypeConflict(Long courseId, Integer teacherId, Long evaluatorId, boolean isImageEvaluation) {
        EvaluationRecordSchoolDAO schoolRecord = evaluationRecordSchoolMapper.selectByCourseTeacherEvaluator(
                courseId, teacherId.longValue(), evaluatorId);

        if (schoolRecord != null) {
            boolean hasImageEvaluation = evaluationAttachmentMapper.selectByRecordIdAndType(
                    schoolRecord.getRecordId(), "PAPER_EVALUATION") != null;
            // Any existing record without a PAPER_EVALUATION attachment is treated as a text
            // evaluation, whatever else it contains.
            boolean hasTextEvaluation = !hasImageEvaluation; // 简化：有图片就认为是图片评价，否则是文本评价

            // Re-submitting in the same mode passes this check. Only a switch between image and
            // text is refused.
            if (isImageEvaluation && hasTextEvaluation) {
                throw new BusinessException("您已经使用文本评价，不能改为图片评价");
            }

            if (!isImageEvaluation && hasImageEvaluation) {
                throw new BusinessException("您已经使用图片评价，不能改为文本评价");
            }
        }
    }

    /**
     * 计算评教总分
     *
     * @param metrics 前端传入的指标评分数据
     * @param templateId 课程绑定的模板ID
     * @return 评教总分
     */
    private Integer calculateTotalScore(List<MetricScore> metrics, Integer templateId) {
        List<ChildMetricDAO> templateMetrics = childMetricMapper.selectByTemplateId(templateId.longValue());
        int totalScore = 0;

        // 建立指标ID到多维度最高分(score_ratio)的映射，用于校验
        Map<Long, Integer> ratioMap = new HashMap<>();
        // Every template metric must carry a non-negative score_ratio. One bad row rejects every
        // submission for the template, even if that metric is not scored.
        for (ChildMetricDAO templateMetric : templateMetrics) {
            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException("模板指标 " + templateMetric.getId()
                        + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 的最高分配置非法");
            }
            ratioMap.put(templateMetric.getId(), scoreRatio);
        }

        // 校验前端提交的指标评分数据
        for (MetricScore metricScore : metrics) {
            if (metricScore.getMetricId() == null || metricScore.getScore() == null) {
                throw new BusinessException("指标评分数据不完整");
            }

            // The map keys are Long, so the submitted ID is converted before lookup. An ID that is
            // not in this template's metrics rejects the whole request.
            Integer scoreRatio = ratioMap.get(metricScore.getMetricId().longValue());
            if (scoreRatio == null) {
                throw new BusinessException("指标ID " + metricScore.getMetricId()
                        + " 缺少最高分配置（score_ratio），请求被拒绝");
            }

            // 验证评分范围：分数必须 >= 0 且 <= 最高分
            if (metricScore.getScore() < 0) {
                throw new BusinessException("指标 " + metricScore.getMetricId() + " 评分不能为负数");
            }

            if (metricScore.getScore() > scoreRatio) {
                throw new BusinessException("指标 " + metricScore.getMetricId() + " 评分不能超过最高分 " + scoreRatio);
            }

            totalScore += metricScore.getScore();
        }

        // 校验总分不能超过所有指标最高分总和
        int maxTotal = ratioMap.values().stream().filter(Objects::nonNull).mapToInt(Integer::intValue).sum();
        // Each score is already capped by its own score_ratio, but a metric ID submitted twice
        // passes those checks each time. With ratios 10 and 5 the cap is 15, so sending metric 1
        // twice with 10 each totals 20 and is rejected here.
        if (totalScore > maxTotal) {
            throw new BusinessException("评教总分 " + totalScore + " 超过最高分 " + maxTotal + "，请检查评分数据");
        }

        return totalScore;
    }

    /**
     * 计算总分（多维度上限版）
     */
    private double calculateTotalScoreWithRatio(List<EvaluationAnswerDAO> answers, Long templateId) {
        // All template metrics must have a valid score_ratio before any answer is checked. The
        // upper bound is the sum of these ratios across the whole template.
        List<ChildMetricDAO> templateMetrics = childMetricMapper.selectByTemplateId(templateId);
        Map<Long, Integer> ratioMap = new HashMap<>();
        for (ChildMetricDAO templateMetric : templateMetrics) {
            Integer scoreRatio = templateMetric.getScoreRatio();
            if (scoreRatio == null) {
                throw new BusinessException("模板指标 " + templateMetric.getId()
                        + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("模板指标 " + templateMetric.getId() + " 的最高分配置非法");
            }
            ratioMap.put(templateMetric.getId(), scoreRatio);
        }

        double totalScore = 0;
        int maxTotal = ratioMap.values().stream().filter(Objects::nonNull).mapToInt(Integer::intValue).sum();

        for (EvaluationAnswerDAO answer : answers) {
            if (answer.getMetricId() == null || answer.getScore() == null) {
                throw new BusinessException("指标评分数据不完整");
            }

            Integer scoreRatio = ratioMap.get(answer.getMetricId());
            if (scoreRatio == null) {
                throw new BusinessException("指标ID " + answer.getMetricId()
                        + " 缺少最高分配置（score_ratio），请求被拒绝");
            }
            if (scoreRatio < 0) {
                throw new BusinessException("指标ID " + answer.getMetricId() + " 的最高分配置非法");
            }

            // 验证评分范围：分数必须 >= 0 且 <= 最高分
            if (answer.getScore() < 0) {
                throw new BusinessException("指标 " + answer.getMetricId() + " 评分不能为负数");
            }

            if (answer.getScore() > scoreRatio) {
                throw new BusinessException("指标 " + answer.getMetricId() + " 评分不能超过最高分 " + scoreRatio);
            }

            totalScore += answer.getScore();
            logger.debug("指标ID: {}, 评分: {}, 最高分: {}, 当前总分: {}",
                    answer.getMetricId(), answer.getScore(), scoreRatio, totalScore);
        }

        // 校验总分不能超过所有指标最高分总和
        if (totalScore > maxTotal) {
            throw new BusinessException("评教总分 " + totalScore + " 超过最高分 " + maxTotal + "，请检查评分数据");
        }

        logger.info("计算总分完成 - 模板ID: {}, 总分: {}", templateId, totalScore);
        return totalScore;
    }

    /**
     * 应用max_score_limit限制（仅当基本信息多选题未全选时生效）
     * 只有基本信息多选题会读取max_score_limit，当存在未全选的基本信息多选题时，取它们的max_score_limit的最小值作为当次评教的分数上限
     */
    private Integer applyMaxScoreLimitIfNeeded(Integer templateId, List<ChoiceMultipleAnswer> answersChoiceMultiple, Integer totalScore) {
        if (templateId == null || totalScore == null) {
            return totalScore;
        }

        // 1. 查询模板下的所有基本信息多选题（is_basic=1且question_type='MULTIPLE_CHOICE'且max_score_limit不为null）
        List<TemplateQuestionDAO> allQuestions = templateQuestionMapper.selectByTemplateId(templateId.longValue());
        List<TemplateQuestionDAO> basicMultipleChoiceQuestions = allQuestions.stream()
                .filter(q -> q.getIsBasic() != null && q.getIsBasic() == 1
                        && "MULTIPLE_CHOICE".equals(q.getQuestionType())
                        && q.getMaxScoreLimit() != null)
                .collect(Collectors.toList());

        // 如果没有符合条件的基本信息多选题，返回原总分
        if (basicMultipleChoiceQuestions.isEmpty()) {
            return totalScore;
        }

        // 2. 构建questionId -> 用户已选choiceId的映射
        Map<Long, Set<Long>> userAnswerMap = new HashMap<>();
        if (answersChoiceMultiple != null && !answersChoiceMultiple.isEmpty()) {
            for (ChoiceMultipleAnswer answer : answersChoiceMultiple) {
                if (answer.getQuestionId() != null && answer.getChoiceId() != null && !answer.getChoiceId().isEmpty()) {
                    // A later entry for the same questionId replaces an earlier one. An entry with
                    // an empty choice list is ignored, which makes the question count as
                    // unanswered.
                    userAnswerMap.put(answer.getQuestionId(), new HashSet<>(answer.getChoiceId()));
                }
            }
        }

        // 3. 判断每道基本信息多选题是否全选，收集未全选题的max_score_limit
        Integer minMaxScoreLimit = null;
        for (TemplateQuestionDAO question : basicMultipleChoiceQuestions) {
            // 获取题目的全部选项ID
            List<TemplateQuestionChoiceDAO> allChoices = templateQuestionChoiceMapper.selectByQuestionId(question.getId());
            // A question with no stored choices can never count as partly selected, so it never
            // limits the score.
            if (allChoices == null || allChoices.isEmpty()) {
                // 如果没有选项，跳过此题
                continue;
            }
            Set<Long> allChoiceIds = allChoices.stream().map(TemplateQuestionChoiceDAO::getId).collect(Collectors.toSet());

            // 获取用户已选的选项ID
            Set<Long> selectedChoiceIds = userAnswerMap.getOrDefault(question.getId(), new HashSet<>());

            // 判断是否全选：selectedChoiceIds == allChoiceIds
            boolean isAllSelected = allChoiceIds.equals(selectedChoiceIds);

            if (!isAllSelected) {
                // 未全选：收集max_score_limit
                Integer maxScoreLimit = question.getMaxScoreLimit();
                if (maxScoreLimit != null) {
                    // When several questions are partly selected, the strictest limit wins.
                    if (minMaxScoreLimit == null || maxScoreLimit < minMaxScoreLimit) {
                        minMaxScoreLimit = maxScoreLimit;
                    }
                    logger.debug("基本信息多选题未全选 - 问题ID: {}, 问题名称: {}, max_score_limit: {}, 已选: {}, 全部: {}",
                            question.getId(), question.getQuestionName(), maxScoreLimit,
                            selectedChoiceIds.size(), allChoiceIds.size());
                }
            } else {
                // 已全选：该题不参与max_score_limit限制
                logger.debug("基本信息多选题已全选 - 问题ID: {}, 问题名称: {}", question.getId(), question.getQuestionName());
            }
        }

        // 4. 如果存在未全选题，取max_score_limit的最小值作为上限；否则全选不触发限制
        if (minMaxScoreLimit != null) {
            // The limit only lowers the score and never raises it. With limits 70 and 60 on two
            // partly selected questions and a total of 85, the result is 60. With a total of 50,
            // it stays 50.
            Integer finalScore = Math.min(minMaxScoreLimit, totalScore);
            logger.info("应用max_score_limit限制 - 模板ID: {}, 原总分: {}, max_score_limit: {}, 最终得分: {}",
                    templateId, totalScore, minMaxScoreLimit, finalScore);
            return finalScore;
        } else {
            logger.debug("所有基本信息多选题已全选，不应用max_score_limit限制 - 模板ID: {}, 总分: {}", templateId, totalScore);
            return totalScore;
        }
    }

    /**
     * 应用max_score_limit限制（仅当基本信息多选题未全选时生效）- double重载版本
     */
    private double applyMaxScoreLimitIfNeeded(Integer templateId, List<ChoiceMultipleAnswer> answersChoiceMultiple, double totalScore) {
        // The total is rounded half up before limiting, so 84.5 becomes 85. The returned value is
        // therefore always a whole number, even when no limit applies.
        Integer totalScoreInt = (int) Math.round(totalScore);
        Integer limitedScore = applyMaxScoreLimitIfNeeded(templateId, answersChoiceMultiple, totalScoreInt);
        return limitedScore.doubleValue();
    }

}
