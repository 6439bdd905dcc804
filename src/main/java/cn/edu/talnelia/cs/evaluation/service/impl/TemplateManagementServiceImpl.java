/*
 * Manages evaluation templates, each stored as a tree of rows: a template row, ordered parent
 * metrics with ordered child metrics whose score ratios must total 100, and ordered questions that
 * carry either choice rows or one text configuration with graded examples. Create and modify both
 * validate the request, write the template row and then insert the tree. Modify first removes the
 * old tree through the same bottom-up deletion that template deletion uses. Modify and delete are
 * both refused once evaluation records reference the template. Templates are bound to a role per
 * course type through upsert and delete calls, and the read methods rebuild the tree or the
 * bindings into view objects by per-row lookups.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.ChildMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ChildMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTypeMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationGradeThresholdMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationTemplateMapper;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricDAO;
import cn.edu.talnelia.cs.evaluation.dao.ParentMetricMapper;
import cn.edu.talnelia.cs.evaluation.dao.RoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.RoleMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionChoiceMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextExampleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextExampleMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateQuestionTextMapper;
import cn.edu.talnelia.cs.evaluation.dao.TemplateRoleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TemplateRoleMapper;
import cn.edu.talnelia.cs.evaluation.dto.template.AssignTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.CreateTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.ModifyTemplateRequest;
import cn.edu.talnelia.cs.evaluation.dto.template.UnassignTemplateRequest;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.TemplateManagementService;
import cn.edu.talnelia.cs.evaluation.vo.template.RoleTemplateAssignmentVO;
import cn.edu.talnelia.cs.evaluation.vo.template.TemplateAssignmentStatusVO;
import cn.edu.talnelia.cs.evaluation.vo.template.TemplateDetailVO;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 模版管理服务实现
 */
@Service
public class TemplateManagementServiceImpl implements TemplateManagementService {

    private static final Logger logger = LoggerFactory.getLogger(TemplateManagementServiceImpl.class);

    @Autowired
    private EvaluationTemplateMapper evaluationTemplateMapper;
    @Autowired
    private ParentMetricMapper parentMetricMapper;
    @Autowired
    private ChildMetricMapper childMetricMapper;
    @Autowired
    private TemplateQuestionMapper templateQuestionMapper;
    @Autowired
    private TemplateQuestionChoiceMapper templateQuestionChoiceMapper;
    @Autowired
    private TemplateQuestionTextMapper templateQuestionTextMapper;
    @Autowired
    private TemplateQuestionTextExampleMapper templateQuestionTextExampleMapper;
    /**
     * Holds the bindings of a template to a target role for one course type; assigning,
     * unassigning and listing all key these bindings on the role and course type pair.
     */
    @Autowired
    private TemplateRoleMapper templateRoleMapper;
    /**
     * Only its count by template id is used here: any record for a template blocks modifying and
     * deleting it, and the same count sets the isUsed flag in the status view.
     */
    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;
    @Autowired
    private RoleMapper roleMapper;
    @Autowired
    private CourseTypeMapper courseTypeMapper;
    /**
     * Used in two directions: turning a grade name into a grade id when text examples are saved,
     * and turning a stored grade id back into a name when template details are read.
     */
    @Autowired
    private EvaluationGradeThresholdMapper gradeThresholdMapper;


    /**
     * Runs in one transaction that rolls back on any exception, so a failed insert anywhere in the
     * tree, or a BusinessException thrown midway, leaves no partial template behind. Returns the
     * new template id. No uniqueness check on the template name is made here, unlike in
     * modifyTemplate.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createTemplate(CreateTemplateRequest request, Long userId) {
        logger.info("开始创建评教模版: templateName={}", request.getTemplateName());

        // 1. 参数校验
        validateTemplateRequest(request);

        // 2. 创建模版
        EvaluationTemplateDAO template = new EvaluationTemplateDAO();
        template.setTemplateName(request.getTemplateName());
        // isAttendanceCount and isTextHidden are unboxed directly, so a null value in the request
        // throws NullPointerException; the two flags below treat null as false and store 0.
        template.setIsAttendanceCount(request.getIsAttendanceCount() ? 1 : 0);
        template.setIsTextHidden(request.getIsTextHidden() ? 1 : 0);
        template.setIsScoreOption(request.getIsScoreOption() != null && request.getIsScoreOption() ? 1 : 0);
        template.setIsSchoolEvaluation(
                request.getIsSchoolEvaluation() != null && request.getIsSchoolEvaluation() ? 1 : 0);
        template.setCreateBy(userId);
        template.setUpdateBy(userId);
        template.setCreateTime(LocalDateTime.now());
        template.setUpdateTime(LocalDateTime.now());

        // A result of zero or less stops the method before any child rows are written, and the
        // thrown exception also rolls back the transaction.
        int result = evaluationTemplateMapper.insert(template);
        if (result <= 0) {
            throw new BusinessException("创建评教模版失败");
        }

        // The id is read back from the same entity object after insert, so the insert mapping must
        // fill in the generated key. Every parent metric, child metric and question insert below
        // relies on the same behavior to link its child rows.
        Long templateId = template.getId();
        logger.info("评教模版创建成功: templateId={}", templateId);

        // 3. 创建计分项指标
        int parentOrder = 0;
        // getMetrics() is non-null and non-empty here because validateTemplateRequest has already
        // rejected a null or empty list. Parents get orderIndex 0, 1, 2 and so on, in request
        // order.
        for (CreateTemplateRequest.ParentMetricItem parentItem : request.getMetrics()) {
            // 插入父指标
            ParentMetricDAO parentMetric = new ParentMetricDAO();
            parentMetric.setTemplateId(templateId);
            parentMetric.setEvaluationName(parentItem.getEvaluationName());
            parentMetric.setOrderIndex(parentOrder++);
            parentMetricMapper.insert(parentMetric);

            Long parentMetricId = parentMetric.getId();

            // 插入子指标
            int childOrder = 0;
            // The parent row is already inserted before this check, so a parent with a null child
            // list is kept as a metric with no children. Such a parent also added nothing to the
            // ratio total during validation.
            if (parentItem.getEvaluationMetrics() == null) {
                continue;
            }
            for (CreateTemplateRequest.ChildMetricItem childItem : parentItem.getEvaluationMetrics()) {
                ChildMetricDAO childMetric = new ChildMetricDAO();
                childMetric.setTemplateId(templateId);
                childMetric.setParentMetricId(parentMetricId);
                childMetric.setMetricName(childItem.getMetricName());
                childMetric.setMetricText(childItem.getMetricText());
                childMetric.setScoreRatio(childItem.getScoreRatio());
                // childOrder restarts at 0 for each parent, so orderIndex is unique only within
                // one parent: two parents with two children each give their children 0, 1 and 0,
                // 1.
                childMetric.setOrderIndex(childOrder++);
                childMetricMapper.insert(childMetric);
            }
        }

        // 4. 创建填空题部分指标
        if (request.getQuestions() != null && !request.getQuestions().isEmpty()) {
            // Questions are optional, and a null or empty list saves none. The question orderIndex
            // counts from 0 across all questions, whatever their type.
            int questionOrder = 0;
            for (CreateTemplateRequest.QuestionItem questionItem : request.getQuestions()) {
                // 插入问题
                TemplateQuestionDAO question = new TemplateQuestionDAO();
                question.setTemplateId(templateId);
                question.setQuestionName(questionItem.getQuestionName());
                question.setQuestionText(questionItem.getQuestionText());
                question.setQuestionType(questionItem.getQuestionType());
                // A null isBasic is stored as 0, while maxScoreLimit is copied as given, null
                // included.
                question.setIsBasic(questionItem.getIsBasic() != null && questionItem.getIsBasic() ? 1 : 0);
                question.setMaxScoreLimit(questionItem.getMaxScoreLimit());
                question.setOrderIndex(questionOrder++);
                templateQuestionMapper.insert(question);

                // Any question type other than the three matched strings, null included, is saved
                // as the bare question row with no sub-table data.
                Long questionId = question.getId();

                // 根据题目类型保存对应的子表数据
                if ("SINGLE_CHOICE".equals(questionItem.getQuestionType())
                        || "MULTIPLE_CHOICE".equals(questionItem.getQuestionType())) {
                    // 保存选项
                    if (questionItem.getOptions() != null) {
                        // Options become choice rows ordered 0, 1, 2 and so on, in list order. A
                        // null option list leaves a choice question with no choice rows, and
                        // repeated option texts are stored as separate rows.
                        int optionOrder = 0;
                        for (String optionText : questionItem.getOptions()) {
                            TemplateQuestionChoiceDAO choice = new TemplateQuestionChoiceDAO();
                            choice.setQuestionId(questionId);
                            choice.setChoiceName(optionText);
                            choice.setOrderIndex(optionOrder++);
                            templateQuestionChoiceMapper.insert(choice);
                        }
                    }
                } else if ("TEXT_ANSWER".equals(questionItem.getQuestionType())) {
                    // 保存文本题配置
                    if (questionItem.getDetails() != null) {
                        // A text question without details gets no configuration row, and
                        // getTemplateDetail then returns it without details.
                        CreateTemplateRequest.QuestionDetails details = questionItem.getDetails();

                        TemplateQuestionTextDAO textConfig = new TemplateQuestionTextDAO();
                        textConfig.setQuestionId(questionId);
                        textConfig.setIsImageAllow(
                                details.getIsImageAllow() != null && details.getIsImageAllow() ? 1 : 0);
                        textConfig.setRequiredType(details.getRequiredType());
                        // When the request leaves maxScore or minScore null, the fixed defaults
                        // written in these two lines are stored; values that are given are stored
                        // as they are.
                        textConfig.setMaxScore(details.getMaxScore() != null ? details.getMaxScore() : new BigDecimal("80.00"));
                        textConfig.setMinScore(details.getMinScore() != null ? details.getMinScore() : new BigDecimal("95.00"));
                        textConfig.setIsExamplesProvided(
                                details.getIsExamplesProvided() != null && details.getIsExamplesProvided() ? 1 : 0);
                        textConfig.setIsAnonymousAllowed(
                                details.getIsAnonymousAllowed() != null && details.getIsAnonymousAllowed() ? 1 : 0);
                        // A null minimum word count is stored as 0.
                        textConfig.setMinWordCount(details.getMinWordCount() != null ? details.getMinWordCount() : 0);
                        templateQuestionTextMapper.insert(textConfig);

                        // 保存示例数据
                        if (details.getIsExamplesProvided() != null && details.getIsExamplesProvided() &&
                            details.getExamples() != null && !details.getExamples().isEmpty()) {
                            // Examples are saved only when isExamplesProvided is true and the list
                            // is non-empty. With the flag false or null, any supplied examples are
                            // ignored and the flag is stored as 0.
                            for (CreateTemplateRequest.TextExample example : details.getExamples()) {
                                // An example with null text is skipped silently, without a log
                                // line.
                                if (example.getExampleText() != null) {
                                    // 根据等级名称或等级ID获取等级ID
                                    Integer gradeId = null;
                                    // An explicit gradeId wins over gradeName. An example with
                                    // gradeId 3 is stored under 3 whatever its name, with no check
                                    // that such a grade exists. Only when gradeId is null is the
                                    // name resolved through getGradeIdByName.
                                    if (example.getGradeId() != null) {
                                        gradeId = example.getGradeId();
                                    } else if (example.getGradeName() != null) {
                                        // 根据等级名称查询等级ID
                                        gradeId = getGradeIdByName(example.getGradeName());
                                    }

                                    // An unresolved grade skips just this example with a warning
                                    // instead of failing the whole creation, so the template can
                                    // be saved with fewer examples than were sent.
                                    if (gradeId != null) {
                                        TemplateQuestionTextExampleDAO exampleDAO = new TemplateQuestionTextExampleDAO();
                                        exampleDAO.setQuestionId(questionId);
                                        exampleDAO.setGradeId(gradeId);
                                        exampleDAO.setExampleText(example.getExampleText());
                                        templateQuestionTextExampleMapper.insert(exampleDAO);
                                        logger.info("保存文本题示例成功 - questionId: {}, gradeId: {}, exampleText: {}", 
                                            questionId, gradeId, example.getExampleText());
                                    } else {
                                        logger.warn("无法确定等级ID，跳过示例保存 - gradeName: {}, gradeId: {}", 
                                            example.getGradeName(), example.getGradeId());

                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        logger.info("评教模版创建完成: templateId={}", templateId);
        return templateId;
    }

    /**
     * 校验创建模版请求参数
     */
    private void validateTemplateRequest(CreateTemplateRequest request) {
        // Checks only the name and the metric tree; questions and their details are not validated
        // here. A name made only of whitespace counts as empty, but the name that gets stored is
        // the untrimmed original.
        if (request.getTemplateName() == null || request.getTemplateName().trim().isEmpty()) {
            throw new BusinessException("模板名称不能为空");
        }

        if (request.getMetrics() == null || request.getMetrics().isEmpty()) {
            throw new BusinessException("计分项指标不能为空");
        }

        // 校验分值占比总和为100
        int totalRatio = 0;
        for (CreateTemplateRequest.ParentMetricItem parentItem : request.getMetrics()) {
            if (parentItem.getEvaluationMetrics() != null) {
                for (CreateTemplateRequest.ChildMetricItem childItem : parentItem.getEvaluationMetrics()) {
                    // Each ratio must lie in (0, 100], and the first child that fails stops
                    // validation with an exception. Ratios are summed as whole numbers into an
                    // int.
                    if (childItem.getScoreRatio() == null || childItem.getScoreRatio() <= 0
                            || childItem.getScoreRatio() > 100) {
                        throw new BusinessException("分值占比必须在(0,100]区间内");
                    }
                    totalRatio += childItem.getScoreRatio();
                }

            }

        }

        // The sum over all children of all parents must be exactly 100. For example, children 30,
        // 30 and 40 pass, while 50 and 40 fail with 90 shown in the message. Parents with null
        // child lists add 0, so a request in which no parent has children fails with a total of 0.
        if (totalRatio != 100) {
            throw new BusinessException("分值占比总和必须为100，当前为: " + totalRatio);
        }

    }

    /**
     * Replaces the template's whole metric and question tree rather than patching it. After the
     * checks, all old rows are deleted and new rows are inserted with fresh ids, so ids returned
     * earlier by getTemplateDetail no longer exist afterwards. The single transaction rolls the
     * deletion back if anything later throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modifyTemplate(ModifyTemplateRequest request, Long userId) {
        logger.info("开始修改评教模版: templateId={}, templateName={}", request.getTemplateId(), request.getTemplateName());

        // 1. 校验模板是否存在
        EvaluationTemplateDAO existingTemplate = evaluationTemplateMapper.selectById(request.getTemplateId());
        if (existingTemplate == null) {
            throw new BusinessException("模版不存在");
        }

        // 2. 校验模板是否已被使用
        int usageCount = evaluationRecordMapper.countByTemplateId(request.getTemplateId());
        // Any evaluation record referencing the template id blocks the change. The same count also
        // gates deleteTemplate and sets isUsed in getTemplateAssignmentStatus.
        if (usageCount > 0) {
            throw new BusinessException("该模版已被使用，无法修改");
        }

        // 3. 校验模板名称是否重复（排除当前模板）
        EvaluationTemplateDAO duplicateTemplate = evaluationTemplateMapper
                .selectByTemplateName(request.getTemplateName());
        // A match with the same id is the template keeping its own name and is allowed; only a
        // different template with this name is rejected. This lookup runs before
        // validateModifyTemplateRequest, so it happens before the name has been checked for null
        // or blank.
        if (duplicateTemplate != null && !duplicateTemplate.getId().equals(request.getTemplateId())) {
            throw new BusinessException("模板名称已存在");
        }

        // 4. 参数校验
        validateModifyTemplateRequest(request);

        // 5. 删除原有的计分项指标、填空题部分指标数据
        deleteTemplateRelatedData(request.getTemplateId());

        // 6. 更新模板基本信息
        existingTemplate.setTemplateName(request.getTemplateName());
        // As in createTemplate, these two flags must be non-null, while the next two treat null as
        // 0.
        existingTemplate.setIsAttendanceCount(request.getIsAttendanceCount() ? 1 : 0);
        existingTemplate.setIsTextHidden(request.getIsTextHidden() ? 1 : 0);
        existingTemplate.setIsScoreOption(request.getIsScoreOption() != null && request.getIsScoreOption() ? 1 : 0);
        existingTemplate.setIsSchoolEvaluation(
                request.getIsSchoolEvaluation() != null && request.getIsSchoolEvaluation() ? 1 : 0);
        // createBy and createTime keep the values read at the start, because the entity written
        // back is the one loaded by selectById.
        existingTemplate.setUpdateBy(userId);
        existingTemplate.setUpdateTime(LocalDateTime.now());

        evaluationTemplateMapper.updateById(existingTemplate);

        // 7. 创建新的计分项指标、填空题部分指标数据（复用创建逻辑）
        createMetricsAndQuestions(request.getTemplateId(), request.getMetrics(), request.getQuestions());

        logger.info("评教模版修改完成: templateId={}", request.getTemplateId());
    }

    /**
     * Deletes children before parents: question sub-rows and questions, then metrics, then the
     * role bindings, and finally the template row. This way no step removes a row that a remaining
     * row from this template still refers to. userId is not used.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteTemplate(Long templateId, Long userId) {
        logger.info("开始删除评教模版: templateId={}", templateId);

        // 1. 校验模板是否存在
        EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(templateId);
        if (template == null) {
            throw new BusinessException("模版不存在");
        }

        // 2. 校验模板是否已被使用
        int usageCount = evaluationRecordMapper.countByTemplateId(templateId);
        // A template that has evaluation records cannot be deleted, so this method never removes a
        // template that such records reference.
        if (usageCount > 0) {
            throw new BusinessException("该模版已被使用，无法删除");
        }

        // 3. 删除评教模版对应的所有题目所有相关数据
        deleteTemplateRelatedData(templateId);

        // 4. 删除角色模版绑定关系
        templateRoleMapper.deleteByTemplateId(templateId);

        // 5. 删除模板本身
        evaluationTemplateMapper.deleteById(templateId);

        logger.info("评教模版删除完成: templateId={}", templateId);
    }

    /**
     * Read-only view of where one template is bound and whether it has been used. It issues one
     * role lookup per bound role, one course type lookup per binding, and one more lookup for each
     * role that has a parent.
     */
    @Override
    public TemplateAssignmentStatusVO getTemplateAssignmentStatus(Long templateId) {
        logger.info("查询模版分配状态: templateId={}", templateId);

        // 1. 校验模板是否存在
        EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(templateId);
        if (template == null) {
            throw new BusinessException("模版不存在");
        }

        // 2. 查询该模板的所有角色分配信息
        List<TemplateRoleDAO> assignments = templateRoleMapper.selectByTemplateId(templateId);

        // 3. 判断是否已分配
        boolean isAssigned = !assignments.isEmpty();

        // 4. 判断是否已使用
        int usageCount = evaluationRecordMapper.countByTemplateId(templateId);
        boolean isUsed = usageCount > 0;

        // 5. 构建角色和课程类型列表
        List<TemplateAssignmentStatusVO.RoleAssignmentInfo> roleInfos = new ArrayList<>();
        // Bindings are grouped by target role, so a role bound for three course types yields one
        // entry with three course type names. The grouping map has no defined order, so the order
        // of the roles list is not guaranteed.
        Map<Long, List<TemplateRoleDAO>> groupedByRole = assignments.stream()
                .collect(Collectors.groupingBy(TemplateRoleDAO::getTargetRoleId));

        for (Map.Entry<Long, List<TemplateRoleDAO>> entry : groupedByRole.entrySet()) {
            RoleDAO role = roleMapper.selectById(entry.getKey());
            // A binding whose role row is gone is left out of roles, but isAssigned was computed
            // from the raw bindings. As a result, isAssigned can be true while roles is empty.
            if (role == null) {
                continue;
            }

            // 获取该角色下的所有课程类型
            List<String> courseTypeNames = entry.getValue().stream()
                    .map(tr -> {
                        // Bindings whose course type row is missing map to null and are filtered
                        // out, so the name list can be shorter than the number of bindings for
                        // that role.
                        CourseTypeDAO ct = courseTypeMapper.selectById(tr.getCourseTypeId());
                        return ct != null ? ct.getTypeName() : null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // 如果有父角色，获取父角色的roleKey
            String parentRoleKey = null;
            // Only the direct parent's roleKey is reported. A missing parent row leaves
            // parentRoleKey null, the same as for a role without a parent.
            if (role.getParentId() != null) {
                RoleDAO parentRole = roleMapper.selectById(role.getParentId());
                if (parentRole != null) {
                    parentRoleKey = parentRole.getRoleKey();
                }
            }

            roleInfos.add(TemplateAssignmentStatusVO.RoleAssignmentInfo.builder()
                    .roleKey(role.getRoleKey())
                    .roleName(role.getRoleName())
                    .description(role.getDescription())
                    .parentRoleKey(parentRoleKey)
                    .courseTypeName(courseTypeNames)
                    .build());
        }

        return TemplateAssignmentStatusVO.builder()
                .isAssigned(isAssigned)
                .isUsed(isUsed)
                .roles(roleInfos)
                .build();
    }

    /**
     * Builds a two-level role tree covering all templates: each top-level role other than ADMIN
     * with its own course type bindings, and its direct child roles with theirs. All bindings are
     * loaded once and filtered in memory per role, while course types and templates are looked up
     * per binding.
     */
    @Override
    public List<RoleTemplateAssignmentVO> getAllTemplateAssignmentsByRole() {
        logger.info("按角色查询所有模版分配情况");

        // 1. 查询所有权限模版（包括parentId为null且roleKey不为ADMIN的角色）
        List<RoleDAO> templateRoles = roleMapper.selectAll().stream()
                .filter(r -> r.getParentId() == null && !"ADMIN".equals(r.getRoleKey()))
                .collect(Collectors.toList());

        // 2. 批量查询所有分配关系
        List<TemplateRoleDAO> allAssignments = templateRoleMapper.selectAll();

        // 3. 构建返回结果
        List<RoleTemplateAssignmentVO> result = new ArrayList<>();

        // Roles with a null parentId count as top level. The role whose roleKey is ADMIN is
        // excluded, while a role with a null roleKey passes, because equals is called on the
        // constant.
        for (RoleDAO templateRole : templateRoles) {
            // 获取该权限模版下的所有课程类型分配（只查询父角色的分配）
            List<RoleTemplateAssignmentVO.CourseTypeAssignment> parentCourseTypes = buildCourseTypeAssignments(
                    templateRole.getId(),
                    allAssignments);

            // 获取该权限模版下的所有子角色
            List<RoleDAO> childRoles = roleMapper.selectAll().stream()
                    .filter(r -> r.getParentId() != null && r.getParentId().equals(templateRole.getId()))
                    .collect(Collectors.toList());

            // Child roles are found by re-reading every role for each top-level role and matching
            // parentId, so only direct children appear. A role whose parent is itself a child, or
            // is ADMIN, is listed nowhere. For example, roles A (top), B (parent A) and C (parent
            // B) yield A with child B, and C is absent.
            List<RoleTemplateAssignmentVO.ChildRoleAssignment> children = new ArrayList<>();
            for (RoleDAO childRole : childRoles) {
                // 获取该子角色的所有课程类型分配
                List<RoleTemplateAssignmentVO.CourseTypeAssignment> childCourseTypes = buildCourseTypeAssignments(
                        childRole.getId(),
                        allAssignments);

                children.add(RoleTemplateAssignmentVO.ChildRoleAssignment.builder()
                        .roleKey(childRole.getRoleKey())
                        .roleName(childRole.getRoleName())
                        .courseType(childCourseTypes)
                        .build());
            }

            // A top-level role with no bindings and no children still appears, with empty lists.
            result.add(RoleTemplateAssignmentVO.builder()
                    .parentRoleKey(templateRole.getRoleKey())
                    .parentRoleName(templateRole.getRoleName())
                    .courseType(parentCourseTypes)
                    .children(children)
                    .build());
        }

        return result;
    }

    /**
     * Works as an upsert on the role and course type pair. Assigning template 7 to a pair already
     * bound to template 5 rewrites that binding to 7 instead of adding a second row, so this
     * method never adds a binding for a pair it finds.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void assignTemplate(AssignTemplateRequest request, Long userId) {
        logger.info("分配评教模版: roleKey={}, courseTypeName={}, templateId={}",
                request.getRoleKey(), request.getCourseTypeName(), request.getTemplateId());

        // 1. 校验角色是否存在
        RoleDAO role =roleMapper.selectByRoleKey(request.getRoleKey());
        if (role == null) {
            throw new BusinessException("角色不存在");
        }

        // 2. 校验模版是否存在
        EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(request.getTemplateId());
        if (template == null) {
            throw new BusinessException("模版不存在");
        }

        // 3. 校验课程类型是否存在
        CourseTypeDAO courseType = courseTypeMapper.selectByTypeName(request.getCourseTypeName());
        if (courseType == null) {
            throw new BusinessException("课程类型不存在");
        }

        // 4. 检查是否已存在分配记录
        TemplateRoleDAO existing = templateRoleMapper.selectByRoleIdAndCourseTypeId(role.getId(),
                    courseType.getId());

        // A single timestamp serves both fields of a new row, so its createTime and updateTime
        // match exactly.
        LocalDateTime now = LocalDateTime.now();
        if (existing != null) {
            // 更新现有记录
            existing.setTemplateId(request.getTemplateId());
            existing.setUpdateBy(userId);
            existing.setUpdateTime(now);
            // Only the template id and the update fields change; the original creator and creation
            // time stay.
            templateRoleMapper.update(existing);
            logger.info("更新模版分配成功");
        } else {
            // 创建新记录
            TemplateRoleDAO newAssignment = new TemplateRoleDAO();
            newAssignment.setTargetRoleId(role.getId());
            newAssignment.setCourseTypeId(courseType.getId());
            newAssignment.setTemplateId(request.getTemplateId());
            newAssignment.setCreateBy(userId);
            newAssignment.setUpdateBy(userId);
            newAssignment.setCreateTime(now);
            newAssignment.setUpdateTime(now);
            templateRoleMapper.insert(newAssignment);
            logger.info("创建模版分配成功");
        }
    }

    /**
     * Removes the binding of one role and course type pair, whatever template it points to; userId
     * is not used. The role and the course type are resolved first, so an unknown key and an
     * unknown name each give their own message.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unassignTemplate(UnassignTemplateRequest request, Long userId) {
        logger.info("取消分配评教模版: roleKey={}, courseTypeName={}", request.getRoleKey(), request.getCourseTypeName());

        // 1. 校验角色是否存在
        RoleDAO role =roleMapper.selectByRoleKey(request.getRoleKey());
        if (role == null) {
            throw new BusinessException("角色不存在");
        }

        // 2. 校验课程类型是否存在
        CourseTypeDAO courseType = courseTypeMapper.selectByTypeName(request.getCourseTypeName());
        if (courseType == null) {
            throw new BusinessException("课程类型不存在");
        }

        // 3. 删除分配记录
        int result = templateRoleMapper.delete(role.getId(), courseType.getId());
        // A delete count of zero means no binding existed for the pair, and it becomes an error
        // rather than a silent no-op.
        if (result <= 0) {
            throw new BusinessException("该分配不存在");
        }

        logger.info("取消模版分配成功");
    }

    /**
     * 删除模版相关的所有关联数据
     * 用于编辑模板时先删除原有数据
     */
    private void deleteTemplateRelatedData(Long templateId) {
        // Removes a template's metric and question tree bottom-up and leaves the template row and
        // its role bindings in place; modifyTemplate and deleteTemplate both call it inside their
        // transactions. For each question, its examples, choices and text configuration go first,
        // then the question itself. Every question gets all three sub-table deletes, whatever its
        // type.
        logger.info("删除模版关联数据: templateId={}", templateId);

        // 1. 删除填空题部分指标（先删除子表，再删除主表）
        List<TemplateQuestionDAO> questions = templateQuestionMapper.selectByTemplateId(templateId);
        for (TemplateQuestionDAO question : questions) {
            Long questionId = question.getId();

            // 删除文本题示例（最底层）
            templateQuestionTextExampleMapper.deleteByQuestionId(questionId);

            // 删除单选题/多选题选项（最底层）
            templateQuestionChoiceMapper.deleteByQuestionId(questionId);

            // 删除文本题配置
            templateQuestionTextMapper.deleteByQuestionId(questionId);

            // 删除问题
            templateQuestionMapper.deleteById(questionId);
        }

        // 2. 删除子指标
        List<ChildMetricDAO> childMetrics = childMetricMapper.selectByTemplateId(templateId);
        // Child metrics are removed before parent metrics because child rows hold the parent
        // metric id; swapping the two loops would briefly leave children pointing at deleted
        // parents.
        for (ChildMetricDAO metric : childMetrics) {
            childMetricMapper.deleteById(metric.getId());
        }

        // 3. 删除父指标
        List<ParentMetricDAO> parentMetrics = parentMetricMapper.selectByTemplateId(templateId);
        for (ParentMetricDAO metric : parentMetrics) {
            parentMetricMapper.deleteById(metric.getId());
        }

        logger.info("模版关联数据删除完成: templateId={}", templateId);
    }

    /**
     * 创建计分项指标和填空题部分指标数据
     * 与createTemplate方法中的逻辑复用
     */
    private void createMetricsAndQuestions(Long templateId,
                                          List<ModifyTemplateRequest.ParentMetricItem> metrics,
                                          List<ModifyTemplateRequest.QuestionItem> questions) {
        // 1. 创建计分项指标
        int parentOrder = 0;
        // Follows the same insert logic as createTemplate, written for the ModifyTemplateRequest
        // item types. metrics must be non-null, which validateModifyTemplateRequest ensures before
        // this runs. A change to the tree layout or to the defaults has to be made in both places
        // to keep created and modified templates alike.
        for (ModifyTemplateRequest.ParentMetricItem parentItem : metrics) {
            // 插入父指标
            ParentMetricDAO parentMetric = new ParentMetricDAO();
            parentMetric.setTemplateId(templateId);
            parentMetric.setEvaluationName(parentItem.getEvaluationName());
            parentMetric.setOrderIndex(parentOrder++);
            parentMetricMapper.insert(parentMetric);

            Long parentMetricId = parentMetric.getId();

            // 插入子指标
            int childOrder = 0;
            // As in creation, the parent row is kept even when its child list is null.
            if (parentItem.getEvaluationMetrics() == null) {
                continue;
            }
            for (ModifyTemplateRequest.ChildMetricItem childItem : parentItem.getEvaluationMetrics()) {
                ChildMetricDAO childMetric = new ChildMetricDAO();
                childMetric.setTemplateId(templateId);
                childMetric.setParentMetricId(parentMetricId);
                childMetric.setMetricName(childItem.getMetricName());
                childMetric.setMetricText(childItem.getMetricText());
                childMetric.setScoreRatio(childItem.getScoreRatio());
                childMetric.setOrderIndex(childOrder++);
                childMetricMapper.insert(childMetric);
            }
        }

        // 2. 创建填空题部分指标
        if (questions != null && !questions.isEmpty()) {
            // Question, option and child orderIndex values again start from 0, so a modified
            // template's order values look exactly like those of a freshly created one.
            int questionOrder = 0;
            for (ModifyTemplateRequest.QuestionItem questionItem : questions) {
                // 插入问题
                TemplateQuestionDAO question = new TemplateQuestionDAO();
                question.setTemplateId(templateId);
                question.setQuestionName(questionItem.getQuestionName());
                question.setQuestionText(questionItem.getQuestionText());
                question.setQuestionType(questionItem.getQuestionType());
                question.setIsBasic(questionItem.getIsBasic() != null && questionItem.getIsBasic() ? 1 : 0);
                question.setMaxScoreLimit(questionItem.getMaxScoreLimit());
                question.setOrderIndex(questionOrder++);
                templateQuestionMapper.insert(question);

                Long questionId = question.getId();

                // 根据题目类型保存对应的子表数据
                if ("SINGLE_CHOICE".equals(questionItem.getQuestionType())
                        || "MULTIPLE_CHOICE".equals(questionItem.getQuestionType())) {
                    // 保存选项
                    if (questionItem.getOptions() != null) {
                        int optionOrder = 0;
                        for (String optionText : questionItem.getOptions()) {
                            TemplateQuestionChoiceDAO choice = new TemplateQuestionChoiceDAO();
                            choice.setQuestionId(questionId);
                            choice.setChoiceName(optionText);
                            choice.setOrderIndex(optionOrder++);
                            templateQuestionChoiceMapper.insert(choice);
                        }
                    }
                } else if ("TEXT_ANSWER".equals(questionItem.getQuestionType())) {
                    // 保存文本题配置
                    if (questionItem.getDetails() != null) {
                        ModifyTemplateRequest.QuestionDetails details = questionItem.getDetails();

                        TemplateQuestionTextDAO textConfig = new TemplateQuestionTextDAO();
                        textConfig.setQuestionId(questionId);
                        textConfig.setIsImageAllow(
                                details.getIsImageAllow() != null && details.getIsImageAllow() ? 1 : 0);
                        textConfig.setRequiredType(details.getRequiredType());
                        // The same fallback scores as in createTemplate are used when the request
                        // leaves them null.
                        textConfig.setMaxScore(details.getMaxScore() != null ? details.getMaxScore() : new BigDecimal("80.00"));
                        textConfig.setMinScore(details.getMinScore() != null ? details.getMinScore() : new BigDecimal("95.00"));
                        textConfig.setIsExamplesProvided(
                                details.getIsExamplesProvided() != null && details.getIsExamplesProvided() ? 1 : 0);
                        textConfig.setIsAnonymousAllowed(
                                details.getIsAnonymousAllowed() != null && details.getIsAnonymousAllowed() ? 1 : 0);
                        textConfig.setMinWordCount(details.getMinWordCount() != null ? details.getMinWordCount() : 0);
                        templateQuestionTextMapper.insert(textConfig);

                        // 保存示例数据
                        if (details.getIsExamplesProvided() != null && details.getIsExamplesProvided() &&
                            details.getExamples() != null && !details.getExamples().isEmpty()) {
                            for (ModifyTemplateRequest.TextExample example : details.getExamples()) {
                                if (example.getExampleText() != null) {
                                    // 根据等级名称或等级ID获取等级ID
                                    Integer gradeId = null;
                                    // gradeId again takes priority over gradeName, and an example
                                    // whose grade cannot be resolved is logged and skipped.
                                    if (example.getGradeId() != null) {
                                        gradeId = example.getGradeId();
                                    } else if (example.getGradeName() != null) {
                                        // 根据等级名称查询等级ID
                                        gradeId = getGradeIdByName(example.getGradeName());
                                    }

                                    if (gradeId != null) {
                                        TemplateQuestionTextExampleDAO exampleDAO = new TemplateQuestionTextExampleDAO();
                                        exampleDAO.setQuestionId(questionId);
                                        exampleDAO.setGradeId(gradeId);
                                        exampleDAO.setExampleText(example.getExampleText());
                                        templateQuestionTextExampleMapper.insert(exampleDAO);
                                        logger.info("保存文本题示例成功 - questionId: {}, gradeId: {}, exampleText: {}", 
                                            questionId, gradeId, example.getExampleText());

                                    } else {
                                        logger.warn("无法确定等级ID，跳过示例保存 - gradeName: {}, gradeId: {}", 
                                            example.getGradeName(), example.getGradeId());

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 构建课程类型分配列表
     */
    private List<RoleTemplateAssignmentVO.CourseTypeAssignment> buildCourseTypeAssignments(Long roleId,
            List<TemplateRoleDAO> allAssignments) {
        // Filters the preloaded bindings to one role by target role id. Each match becomes a
        // course type name plus a template id and name, with both rows looked up per binding. A
        // binding whose course type or template row no longer exists is dropped rather than shown
        // with blanks.
        return allAssignments.stream()
                .filter(tr -> tr.getTargetRoleId().equals(roleId))
                .map(tr -> {
                    CourseTypeDAO courseType = courseTypeMapper.selectById(tr.getCourseTypeId());
                    EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(tr.getTemplateId());

                    if (courseType != null && template != null) {
                        return RoleTemplateAssignmentVO.CourseTypeAssignment.builder()
                                .courseTypeName(courseType.getTypeName())
                                .templateId(template.getId())
                                .templateName(template.getTemplateName())
                                .build();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 校验修改模版请求参数
     */
    private void validateModifyTemplateRequest(ModifyTemplateRequest request) {
        // Applies the same rules as validateTemplateRequest to the modify request type: non-blank
        // name, non-empty metrics, each ratio in (0, 100] and a sum of exactly 100. Questions are
        // not checked.
        if (request.getTemplateName() == null || request.getTemplateName().trim().isEmpty()) {
            throw new BusinessException("模板名称不能为空");
        }

        if (request.getMetrics() == null || request.getMetrics().isEmpty()) {
            throw new BusinessException("计分项指标不能为空");
        }

        // 校验分值占比总和为100
        int totalRatio = 0;
        for (ModifyTemplateRequest.ParentMetricItem parentItem : request.getMetrics()) {
            if (parentItem.getEvaluationMetrics() != null) {
                for (ModifyTemplateRequest.ChildMetricItem childItem : parentItem.getEvaluationMetrics()) {
                    if (childItem.getScoreRatio() == null || childItem.getScoreRatio() <= 0
                            || childItem.getScoreRatio() > 100) {
                        throw new BusinessException("分值占比必须在(0,100]区间内");
                    }
                    totalRatio += childItem.getScoreRatio();
                }
            }
        }

        // For instance, ratios 25, 25 and 25 sum to 75 and are rejected, with 75 shown in the
        // message.
        if (totalRatio != 100) {
            throw new BusinessException("分值占比总和必须为100，当前为: " + totalRatio);
        }
    }

    /**
     * Rebuilds the tree saved by createTemplate or modifyTemplate into a view: metrics grouped
     * under their parents, then questions with their choice options or text details. Ordering
     * follows whatever the mappers return, since nothing here sorts on orderIndex. Parent metric
     * ids are not in the view, while child metric, question and choice ids are.
     */
    @Override
    public TemplateDetailVO getTemplateDetail(Long templateId) {
        logger.info("查询评教模版详情: templateId={}", templateId);

        // 1. 校验模板是否存在
        EvaluationTemplateDAO template = evaluationTemplateMapper.selectById(templateId);
        if (template == null) {
            throw new BusinessException("评教模版不存在");
        }

        // 2. 查询父指标列表
        List<ParentMetricDAO> parentMetrics = parentMetricMapper.selectByTemplateId(templateId);
        List<TemplateDetailVO.ParentMetricItem> metricsVO = new ArrayList<>();

        // 3. 为每个父指标查询子指标
        for (ParentMetricDAO parentMetric : parentMetrics) {
            // All child metrics of the template are re-read for every parent and then filtered by
            // parent id, so with P parents the child query runs P times. Children with a null
            // parent id match no parent and never appear.
            List<ChildMetricDAO> childMetrics = childMetricMapper.selectByTemplateId(templateId).stream()
                    .filter(cm -> cm.getParentMetricId() != null && cm.getParentMetricId().equals(parentMetric.getId()))
                    .collect(Collectors.toList());

            List<TemplateDetailVO.ChildMetricItem> childrenVO = childMetrics.stream()
                    .map(cm -> TemplateDetailVO.ChildMetricItem.builder()
                            .metricId(cm.getId())
                            .metricName(cm.getMetricName())
                            .metricText(cm.getMetricText())
                            .scoreRatio(cm.getScoreRatio())
                            .build())
                    .collect(Collectors.toList());

            metricsVO.add(TemplateDetailVO.ParentMetricItem.builder()
                    .evaluationName(parentMetric.getEvaluationName())
                    .evaluationMetrics(childrenVO)
                    .build());
        }

        // 4. 查询题目列表
        List<TemplateQuestionDAO> questions = templateQuestionMapper.selectByTemplateId(templateId);
        List<TemplateDetailVO.QuestionItem> questionsVO = new ArrayList<>();

        for (TemplateQuestionDAO question : questions) {
            // isBasic is true only for a stored 1; null or any other value reads as false.
            TemplateDetailVO.QuestionItem.QuestionItemBuilder builder = TemplateDetailVO.QuestionItem.builder()
                    .questionId(question.getId())
                    .questionName(question.getQuestionName())
                    .questionText(question.getQuestionText())
                    .questionType(question.getQuestionType())
                    .isBasic(question.getIsBasic() != null && question.getIsBasic() == 1)
                    .maxScoreLimit(question.getMaxScoreLimit());

            // 根据题目类型填充特定数据
            if ("SINGLE_CHOICE".equals(question.getQuestionType()) || "MULTIPLE_CHOICE".equals(question.getQuestionType())) {
                // 查询单选题/多选题选项
                List<TemplateQuestionChoiceDAO> choices = templateQuestionChoiceMapper.selectByQuestionId(question.getId());
                // Options are listed only for the two choice types, and a choice question with no
                // choice rows gets an empty list.
                List<TemplateDetailVO.ChoiceOption> optionsVO = choices.stream()
                        .map(choice -> TemplateDetailVO.ChoiceOption.builder()
                                .choiceId(choice.getId())
                                .choiceName(choice.getChoiceName())
                                .build())
                        .collect(Collectors.toList());
                builder.options(optionsVO);
            }

            if ("TEXT_ANSWER".equals(question.getQuestionType())) {
                // 查询文本题详情
                TemplateQuestionTextDAO textConfig = templateQuestionTextMapper.selectByQuestionId(question.getId());
                // A text question without a configuration row is returned without details. Each
                // stored flag is read as true only when it equals 1.
                if (textConfig != null) {
                    TemplateDetailVO.QuestionDetails.QuestionDetailsBuilder detailsBuilder = TemplateDetailVO.QuestionDetails.builder()
                            .isImageAllow(textConfig.getIsImageAllow() == 1)
                            .requiredType(textConfig.getRequiredType())
                            .maxScore(textConfig.getMaxScore())
                            .minScore(textConfig.getMinScore())
                            .isAnonymousAllowed(textConfig.getIsAnonymousAllowed() == 1)
                            .isExamplesProvided(textConfig.getIsExamplesProvided() == 1)
                            .minWordCount(textConfig.getMinWordCount());

                    // 如果提供了示例，查询示例列表
                    if (textConfig.getIsExamplesProvided() == 1) {
                        // Examples are read only when the stored flag is 1. Each example's grade
                        // id is turned back into a name; a missing grade row gives a null
                        // gradeName, but the example text is still returned.
                        List<TemplateQuestionTextExampleDAO> examples = templateQuestionTextExampleMapper.selectByQuestionId(question.getId());
                        // When the flag is 1 but no example rows exist, examples is never set on
                        // the details builder.
                        if (examples != null && !examples.isEmpty()) {
                            List<TemplateDetailVO.ExampleItem> examplesVO = examples.stream()
                                    .map(ex -> {
                                        // 根据gradeId查询等级名称
                                        EvaluationGradeThresholdDAO grade = gradeThresholdMapper.selectById(ex.getGradeId());
                                        return TemplateDetailVO.ExampleItem.builder()
                                                .gradeName(grade != null ? grade.getGradeName() : null)
                                                .exampleText(ex.getExampleText())
                                                .build();
                                    })
                                    .collect(Collectors.toList());
                            detailsBuilder.examples(examplesVO);
                        }
                    }

                    builder.details(detailsBuilder.build());
                }
            }

            // Every question is added, even one whose type matches neither branch, carrying only
            // its base fields.
            questionsVO.add(builder.build());
        }

        // 5. 组装返回结果
        return TemplateDetailVO.builder()
                .templateName(template.getTemplateName())
                .isAttendanceCount(template.getIsAttendanceCount() == 1)
                .isTextHidden(template.getIsTextHidden() == 1)
                .isScoreOption(template.getIsScoreOption() != null && template.getIsScoreOption() == 1)
                .isSchoolEvaluation(template.getIsSchoolEvaluation() != null && template.getIsSchoolEvaluation() == 1)
                .metrics(metricsVO)
                .questions(questionsVO)
                .build();
    }

    /**
     * 根据等级名称获取等级ID
     * @param gradeName 等级名称
     * @return 等级ID
     */
    private Integer getGradeIdByName(String gradeName) {
        // A null or blank name returns null at once, so callers treat it as unresolved.
        if (gradeName == null || gradeName.trim().isEmpty()) {
            return null;
        }

        // Scans every grade threshold row and returns the id of the first row whose name equals
        // gradeName exactly, case and spaces included, so a name shared by two rows resolves to
        // the one listed first. For example, with rows (1, Good) and (2, Fair), Fair gives 2 and
        // fair gives null.
        try {
            // 查询所有等级，找到匹配名称的记录
            List<EvaluationGradeThresholdDAO> allGrades = gradeThresholdMapper.selectAll();
            for (EvaluationGradeThresholdDAO grade : allGrades) {
                if (gradeName.equals(grade.getGradeName())) {
                    return grade.getId();
                }
            }
        } catch (Exception e) {
            // A mapper failure is logged and swallowed and then falls through to the not-found
            // warning and a null result, so callers treat it like an unknown name and skip the
            // example.
            logger.error("根据等级名称获取等级ID失败: gradeName={}", gradeName, e);
        }

        logger.warn("未找到等级名称对应的等级ID: gradeName={}", gradeName);
        return null;
    }
}
