/*
 * Manages evaluation grade thresholds, each with a name, a minimum score and a color, and wraps
 * results for API callers in ApiResponseVO. Create and update check required fields, then scan
 * every stored grade so that no other grade shares the minimum score or the color, and only then
 * write through the mapper. Delete and the attachment check both confirm the grade exists first,
 * then work with text examples linked by grade id. Delete removes those examples before the grade
 * itself, within one @Transactional method.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextExampleMapper;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.IllegalRequestParameterException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationGradeThresholdService;
import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.GradeThresholdCheckResponseVO;
import cn.edu.talnelia.cs.evaluation.vo.admin.GradeThresholdResponseVO;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 评价等级阈值服务实现
 */
@Service
public class EvaluationGradeThresholdServiceImpl implements EvaluationGradeThresholdService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationGradeThresholdServiceImpl.class);

    /**
     * Serves every read and write of threshold rows in this service, including the full-table
     * scans used for duplicate checks.
     */
    @Autowired
    private EvaluationGradeThresholdMapper evaluationGradeThresholdMapper;

    // 模板题目文本示例相关的 Mapper：用于删除等级时清理引用该等级的文本示例
    @Autowired
    private TemplateQuestionTextExampleMapper templateQuestionTextExampleMapper;

    @Override
    public ApiResponseVO<List<GradeThresholdResponseVO>> getAllGradeThresholds() {
        // Every stored row is mapped to a response VO with no filtering or sorting here, so the
        // order is whatever selectAll returns.
        List<EvaluationGradeThresholdDAO> thresholds = evaluationGradeThresholdMapper.selectAll();
        
        List<GradeThresholdResponseVO> responseList = thresholds.stream()
                .map(this::convertToResponseVO)
                .collect(Collectors.toList());
        
        return ApiResponseVO.success(responseList);
    }

    /**
     * Returns the mapper's DAO directly, with no ApiResponseVO wrapper and no null check on the
     * id.
     */
    @Override
    public EvaluationGradeThresholdDAO getGradeThresholdById(Integer id) {
        return evaluationGradeThresholdMapper.selectById(id);
    }

    /**
     * Which grade a score falls into is decided entirely by the mapper query; this method adds no
     * logic.
     */
    @Override
    public EvaluationGradeThresholdDAO getGradeByScore(Double score) {
        return evaluationGradeThresholdMapper.selectByScore(score);
    }

    @Override
    @Transactional
    public ApiResponseVO<GradeThresholdResponseVO> createGradeThreshold(EvaluationGradeThresholdDAO gradeThreshold) {
        // 验证基本字段
        if (gradeThreshold == null) {
            throw new IllegalRequestParameterException("评价等级数据不能为空");
        }
        
        // The trim only rejects names that are blank or whitespace-only; the name is stored
        // exactly as given, untrimmed.
        if (gradeThreshold.getGradeName() == null || gradeThreshold.getGradeName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("等级名称不能为空");
        }
        
        if (gradeThreshold.getMinScore() == null) {
            throw new IllegalRequestParameterException("最低分数不能为空");
        }

        // Color is mandatory on create, even though validateDuplicateScoreAndColor itself
        // tolerates a blank color for other callers.
        if (gradeThreshold.getColor() == null || gradeThreshold.getColor().trim().isEmpty()) {
            throw new IllegalRequestParameterException("颜色不能为空");
        }
        
        // 验证分值和颜色的唯一性
        validateDuplicateScoreAndColor(gradeThreshold.getMinScore(), gradeThreshold.getColor());
        
        // 插入数据库
        evaluationGradeThresholdMapper.insert(gradeThreshold);
        
        // 转换为响应 VO
        GradeThresholdResponseVO responseVO = convertToResponseVO(gradeThreshold);
        return ApiResponseVO.success(responseVO);
    }

    @Override
    @Transactional
    public ApiResponseVO<GradeThresholdResponseVO> updateGradeThreshold(EvaluationGradeThresholdDAO gradeThreshold) {
        // 验证基本字段
        if (gradeThreshold == null) {
            throw new IllegalRequestParameterException("评价等级数据不能为空");
        }
        
        if (gradeThreshold.getId() == null) {
            throw new IllegalRequestParameterException("评价等级ID不能为空");
        }
        
        if (gradeThreshold.getGradeName() == null || gradeThreshold.getGradeName().trim().isEmpty()) {
            throw new IllegalRequestParameterException("等级名称不能为空");
        }
        
        if (gradeThreshold.getMinScore() == null) {
            throw new IllegalRequestParameterException("最低分数不能为空");
        }

        if (gradeThreshold.getColor() == null || gradeThreshold.getColor().trim().isEmpty()) {
            throw new IllegalRequestParameterException("颜色不能为空");
        }
        
        // 检查评价等级是否存在
        EvaluationGradeThresholdDAO existingGrade = evaluationGradeThresholdMapper.selectById(gradeThreshold.getId());
        // Existence is checked before uniqueness, so an unknown id reports that the grade does not
        // exist rather than a duplicate clash.
        if (existingGrade == null) {
            throw new BusinessException("评价等级不存在");
        }
        
        // 验证分值和颜色的唯一性（需排除当前编辑的等级）
        List<EvaluationGradeThresholdDAO> existingThresholds = evaluationGradeThresholdMapper.selectAll();
        // Rows are compared against the edited grade, and the row with the same id is skipped.
        // Saving a grade with its own unchanged score and color therefore passes. Example: grade 3
        // keeps score 60 while grade 5 has 70; only grade 5 is compared.
        for (EvaluationGradeThresholdDAO existing : existingThresholds) {
            // Calls equals on the stored id, so each row returned by selectAll must have a
            // non-null id.
            if (!existing.getId().equals(gradeThreshold.getId())) {
                // BigDecimal.equals also compares scale, so 80.0 and 80.00 are not treated as
                // duplicates. Color equality is case-sensitive, so "#FFF" and "#fff" count as
                // different colors.
                if (existing.getMinScore() != null && existing.getMinScore().equals(gradeThreshold.getMinScore())) {
                    throw new BusinessException("分值已存在，不能重复使用");
                }
                if (existing.getColor() != null && existing.getColor().equals(gradeThreshold.getColor())) {
                    throw new BusinessException("颜色已存在，不能重复使用");
                }
            }
        }
        
        // 更新数据库
        evaluationGradeThresholdMapper.updateById(gradeThreshold);
        
        // 转换为响应 VO
        GradeThresholdResponseVO responseVO = convertToResponseVO(gradeThreshold);
        return ApiResponseVO.success(responseVO);
    }

    @Override
    @Transactional
    public ApiResponseVO<Void> deleteGradeThreshold(Integer id) {
        if (id == null) {
            throw new IllegalRequestParameterException("评价等级ID不能为空");
        }
        
        logger.info("开始删除评价等级, id={}", id);
        
        // 检查评价等级是否存在
        EvaluationGradeThresholdDAO existingGrade = evaluationGradeThresholdMapper.selectById(id);
        if (existingGrade == null) {
            throw new BusinessException("评价等级不存在");
        }
        
        // 先删除引用该等级的文本示例
        int deletedExamples = templateQuestionTextExampleMapper.deleteByGradeId(id);
        // The count is the number of example rows removed; zero is normal when no example
        // referenced this grade.
        logger.info("删除了 {} 个引用该等级的文本题示例", deletedExamples);
        
        // 删除评价等级
        int deletedRows = evaluationGradeThresholdMapper.deleteById(id);
        // A zero row count here means the grade disappeared between the existence check and the
        // delete. It is reported as an error rather than as success.
        if (deletedRows == 0) {
            throw new BusinessException("删除评价等级失败");
        }
        
        logger.info("评价等级删除成功, id={}", id);
        return ApiResponseVO.success();
    }

    /**
     * Used by create, and compares against all rows with no id exclusion. Updates do not use it
     * and run their own loop instead. It reports clashes as IllegalArgumentException, while the
     * update loop throws BusinessException. Score is checked across all rows first, so a request
     * that clashes on both score and color reports the score.
     */
    @Override
    public void validateDuplicateScoreAndColor(BigDecimal minScore, String color) {
        logger.info("验证分值和颜色重复性: minScore={}, color={}", minScore, color);
        
        // 查询所有评价等级
        List<EvaluationGradeThresholdDAO> existingThresholds = evaluationGradeThresholdMapper.selectAll();
        
        // 验证分值是否重复
        for (EvaluationGradeThresholdDAO existing : existingThresholds) {
            // A null minScore never matches, because equals(null) is false; the same
            // scale-sensitive BigDecimal comparison applies here.
            if (existing.getMinScore() != null && existing.getMinScore().equals(minScore)) {
                throw new IllegalArgumentException(
                    String.format("分值 %.2f 已存在，不能重复使用", minScore)
                );
            }
        }
        
        // 验证颜色是否重复
        if (color != null && !color.trim().isEmpty()) {
            // When the color is null or blank the color check is skipped entirely, so only the
            // score is validated.
            for (EvaluationGradeThresholdDAO existing : existingThresholds) {
                if (existing.getColor() != null && existing.getColor().equals(color)) {
                    throw new IllegalArgumentException(
                        String.format("颜色 %s 已存在，不能重复使用", color)
                    );
                }
            }
        }
        
        logger.info("分值和颜色验证通过");
    }

    @Override
    public ApiResponseVO<GradeThresholdCheckResponseVO> checkGradeThresholdAttached(Integer id) {
        // Only reads data. Unlike delete, it reports attachment without removing any examples, so
        // a caller can warn before deleting.
        if (id == null) {
            throw new IllegalRequestParameterException("评价等级ID不能为空");
        }
        
        logger.info("检查评价等级是否被引用, id={}", id);
        
        // 检查评价等级是否存在
        EvaluationGradeThresholdDAO existingGrade = evaluationGradeThresholdMapper.selectById(id);
        if (existingGrade == null) {
            throw new BusinessException("评价等级不存在");
        }
        
        // 查询是否存在关联的文本示例
        int count = templateQuestionTextExampleMapper.countByGradeId(id);
        // Any positive count marks the grade as attached. Example: 2 linked examples gives
        // isAttached true, and 0 gives false.
        boolean isAttached = count > 0;
        
        logger.info("评价等级引用检查完成, id={}, 引用数量={}, 是否被关联={}", id, count, isAttached);
        
        // 构建响应 VO
        GradeThresholdCheckResponseVO responseVO = GradeThresholdCheckResponseVO.builder()
                .isAttached(isAttached)
                .build();
        
        return ApiResponseVO.success(responseVO);
    }
    
    /**
     * 将 DAO 转换为 ResponseVO
     */
    private GradeThresholdResponseVO convertToResponseVO(EvaluationGradeThresholdDAO dao) {
        // The gradeId copies whatever id the DAO holds at this point. After create, that depends
        // on whether the mapper's insert writes the generated key back into the object.
        return GradeThresholdResponseVO.builder()
                .gradeId(dao.getId())
                .gradeName(dao.getGradeName())
                .minScore(dao.getMinScore())
                .color(dao.getColor())
                .build();
    }
}
