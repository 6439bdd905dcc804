package cn.edu.talnelia.cs.evaluation.service.impl;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseObservationScheduleMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAnswerMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationAttachmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordMapper;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolDAO;
import cn.edu.talnelia.cs.evaluation.dao.EvaluationRecordSchoolMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.SystemConfigMapper;
import cn.edu.talnelia.cs.evaluation.dto.evaluation.QuestionAnswer;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.service.EvaluationService;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;
import cn.edu.talnelia.cs.evaluation.service.ScheduleService;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Handles evaluation submission together with the time-window checks that gate it.
 */
@Service
public class EvaluationServiceImpl implements EvaluationService {

    private static final Logger logger = LoggerFactory.getLogger(EvaluationServiceImpl.class);

    @Autowired
    private EvaluationRecordMapper evaluationRecordMapper;
    
    @Autowired
    private EvaluationAnswerMapper evaluationAnswerMapper;
    
    @Autowired
    private CourseMapper courseMapper;
    
    @Autowired
    private AcademicSemestersMapper academicSemestersMapper;
    
    @Autowired
    private CourseObservationScheduleMapper courseObservationScheduleMapper;
    
    @Autowired
    private EvaluationAttachmentMapper evaluationAttachmentMapper;
    
    @Autowired
    private LessonMapper lessonMapper;
    
    @Autowired
    private ScheduleService scheduleService;
    
    @Autowired
    private PermissionCheckService permissionCheckService;
    
    @Autowired
    private EvaluationRecordSchoolMapper evaluationRecordSchoolMapper;
    
    @Autowired
    private SystemConfigMapper systemConfigMapper;


    /**
     * Writes a record without a lesson: uploads images, saves the record, its answers and
     * attachments, links the observer's schedule, and updates the course summary, all in one
     * transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitStaffImageEvaluationNew(Long courseId, Integer teacherId, Integer templateId, String metrics,
            MultipartFile imageClass, MultipartFile[] imageEvaluations, Integer attendance, String questionAnswersJson) {
        logger.info("处理教职工图片评价（已废弃方法）: courseId={}, teacherId={}, templateId={}", courseId, teacherId, templateId);
        
        // 设置 lesson_id 为 null，因为这是已废弃的方法
        Integer lessonId = null;

        // Every failure is rethrown as a RuntimeException prefixed with "评教提交失败: ", including a
        // BusinessException from the checks below. Together with rollbackFor, this rolls back all
        // record, answer, schedule and attachment rows written here.
        try {
            // 1. 检查用户权限：如果上传了听课本照片，需要检查权限
            Long currentUserId = JwtUtil.getCurrentUserId();
            boolean hasUploadPermission = permissionCheckService.canUploadImage(currentUserId);
            
            // 如果上传了图片但没有权限，抛出异常
            if (imageEvaluations != null && imageEvaluations.length > 0 && !hasUploadPermission) {
                throw new BusinessException("您没有上传听课本照片的权限");
            }
            
            // 验证图片数量限制（最多5张）
            if (imageEvaluations != null && imageEvaluations.length > 5) {
                throw new BusinessException("纸质评教图片数量不能超过5个");
            }

            // 2. 解析评教数据（尽早解析，以便计算总分）
            List<EvaluationAnswerDAO> answers = parseMetricsJson(metrics);

            // 3. 上传教室图片到MinIO
            String classroomImagePath = null;
            if (imageClass != null && !imageClass.isEmpty()) {
                classroomImagePath = uploadFileToMinIO(imageClass);
            }

            // 4. 上传评教图片到MinIO（可多张，用于后续保存到附件表）
            List<String> evaluationImagePaths = new ArrayList<>();
            if (imageEvaluations != null) {
                for (MultipartFile imageEvaluation : imageEvaluations) {
                    if (imageEvaluation != null && !imageEvaluation.isEmpty()) {
                        String evaluationImagePath = uploadFileToMinIO(imageEvaluation);
                        evaluationImagePaths.add(evaluationImagePath);
                    }
                }
            }

            // 5. 计算总分（在保存评教记录之前）
            double totalScore = calculateTotalScoreWithRatio(answers, Long.valueOf(templateId));

            // 6. 保存评教记录
            String currentUserRole = JwtUtil.getCurrentUserRole();
            EvaluationRecordDAO record = new EvaluationRecordDAO();
            record.setTemplateId(templateId.longValue());
            record.setRoleKey(currentUserRole);
            // new BigDecimal(double) keeps the exact binary value of the double. For example, 0.1
            // becomes 0.1000000000000000055511151231257827...
            record.setTotalScore(new BigDecimal(totalScore));
            // A missing attendance is stored as 0.
            record.setAttendance(attendance != null ? attendance : 0); // 设置出勤率
            record.setCreateBy(currentUserId);
            record.setUpdateBy(currentUserId);
            record.setCreateTime(LocalDateTime.now());
            record.setUpdateTime(LocalDateTime.now());

            // recordId is read back from the record after insert, so the mapper must fill in the
            // generated key. Every later row, as well as the schedule update, links by this id.
            evaluationRecordMapper.insert(record);
            Long recordId = record.getId();
            logger.info("创建评教记录: recordId={}, 总分={}", recordId, totalScore);

            // 7. 更新听课预约记录的record_id字段
            // 查询当前用户在该课程下的听课预约记录
            CourseObservationScheduleDAO observationSchedule = courseObservationScheduleMapper
                    .selectByCourseIdAndObserverUserId(courseId, currentUserId);
            
            Long scheduleId = null;
            // Only one schedule per course and observer is looked up. When none exists, scheduleId
            // stays null in the school record.
            if (observationSchedule != null) {
                // 找到听课预约记录，更新record_id
                scheduleId = observationSchedule.getId();
                observationSchedule.setRecordId(recordId);
                observationSchedule.setUpdateBy(currentUserId);
                observationSchedule.setUpdateTime(LocalDateTime.now());
                courseObservationScheduleMapper.updateById(observationSchedule);
                logger.info("更新听课预约记录 - scheduleId: {}, recordId: {}", scheduleId, recordId);
            } else {
                logger.info("未找到听课预约记录 - courseId: {}, observerUserId: {}", courseId, currentUserId);
            }

            // 8. 创建评教记录学校关联表记录
            EvaluationRecordSchoolDAO schoolRecord = new EvaluationRecordSchoolDAO();
            schoolRecord.setRecordId(recordId);
            schoolRecord.setEvaluatorId(currentUserId);
            schoolRecord.setCourseId(courseId);
            schoolRecord.setEvaluatedTeacherId(teacherId.longValue());
            // lessonId is always null in this method, so the school record never carries a lesson.
            schoolRecord.setLessonId(lessonId != null ? lessonId.longValue() : null);
            schoolRecord.setScheduleId(scheduleId);
            schoolRecord.setIsFinished(1);
            schoolRecord.setCreateBy(currentUserId);
            schoolRecord.setUpdateBy(currentUserId);
            schoolRecord.setCreateTime(LocalDateTime.now());
            schoolRecord.setUpdateTime(LocalDateTime.now());
            evaluationRecordSchoolMapper.insert(schoolRecord);

            // 9. 保存评教答案
            for (EvaluationAnswerDAO answer : answers) {
                answer.setRecordId(recordId);
                answer.setCreateTime(LocalDateTime.now());
                answer.setUpdateTime(LocalDateTime.now());
                evaluationAnswerMapper.insert(answer);
            }

            // 10. 保存非计分题
            if (questionAnswersJson != null && !questionAnswersJson.trim().isEmpty()) {
                try {
                    List<QuestionAnswer> questionAnswers = JSON.parseArray(questionAnswersJson, QuestionAnswer.class);
                    saveQuestionAnswers(recordId, questionAnswers);
                } catch (Exception e) {
                    logger.error("解析非计分问题答案失败", e);
                }
            }

            // 11. 保存附件记录
            // 保存教室图片到附件表
            if (classroomImagePath != null) {
                EvaluationAttachmentDAO classroomAttachment = new EvaluationAttachmentDAO();
                classroomAttachment.setRecordId(recordId);
                // The uploader is read from the token again rather than taken from currentUserId.
                classroomAttachment.setUploaderId(JwtUtil.getCurrentUserId());
                classroomAttachment.setAttachmentType("CLASSROOM_PHOTO");
                classroomAttachment.setFileName(imageClass.getOriginalFilename());
                classroomAttachment.setObjectName(classroomImagePath);
                classroomAttachment.setUploadTime(LocalDateTime.now());
                evaluationAttachmentMapper.insert(classroomAttachment);
            }

            // 保存评教图片到附件表（支持多张）
            if (imageEvaluations != null && !evaluationImagePaths.isEmpty()) {
                // 上传路径只对应非空图片，单独计数
                int pathIndex = 0;
                // Paths were added only for non-null, non-empty files, in array order, so
                // pathIndex advances only on those same files. For example, files [a, empty, b]
                // give paths [pa, pb], and i=2 takes pathIndex 1.
                for (int i = 0; i < imageEvaluations.length; i++) {
                    MultipartFile imageEvaluation = imageEvaluations[i];
                    if (imageEvaluation != null && !imageEvaluation.isEmpty() 
                        && pathIndex < evaluationImagePaths.size()) {
                        EvaluationAttachmentDAO evaluationAttachment = new EvaluationAttachmentDAO();
                        evaluationAttachment.setRecordId(recordId);
                        evaluationAttachment.setUploaderId(JwtUtil.getCurrentUserId());
                        evaluationAttachment.setAttachmentType("PAPER_EVALUATION");
                        evaluationAttachment.setFileName(imageEvaluation.getOriginalFilename());
                        evaluationAttachment.setObjectName(evaluationImagePaths.get(pathIndex++));
                        evaluationAttachment.setUploadTime(LocalDateTime.now());
                        evaluationAttachmentMapper.insert(evaluationAttachment);
                    }
                }
            }


            // 12. 更新课程评教统计
            updateCourseEvaluationSummary(courseId, teacherId.longValue(), currentUserRole, new BigDecimal(totalScore));

            logger.info("教职工图片评价提交成功: recordId={}", recordId);

        } catch (Exception e) {
            throw new RuntimeException("评教提交失败: " + e.getMessage(), e);
        }
    }


    /**
     * 解析metrics JSON字符串
     */
    private List<EvaluationAnswerDAO> parseMetricsJson(String metrics) {
        // A null or blank string yields an empty list, so no answers are saved and the total is
        // computed over none. Any parse failure, including a non-numeric string, is rethrown as
        // "解析评教数据失败".
        try {
            List<EvaluationAnswerDAO> answers = new ArrayList<>();
            
            if (metrics == null || metrics.trim().isEmpty()) {
                return answers;
            }

            // 解析JSON数组
            List<Map> metricsList = JSON.parseArray(metrics, Map.class);
            for (Map metric : metricsList) {
                EvaluationAnswerDAO answer = new EvaluationAnswerDAO();
                
                // 安全地处理 metricId 可能为 String 或 Long/Number 的情况
                Object metricIdObj = metric.get("metric_id");
                // A value that is neither a Number nor a String, such as a boolean, leaves
                // metricId null.
                if (metricIdObj != null) {
                    if (metricIdObj instanceof Number) {
                        answer.setMetricId(((Number) metricIdObj).longValue());
                    } else if (metricIdObj instanceof String) {
                        answer.setMetricId(Long.parseLong((String) metricIdObj));
                    }
                }
                
                // 安全地处理 score 可能为 String、Integer 或 Number 的情况
                Object scoreObj = metric.get("score");
                if (scoreObj != null) {
                    if (scoreObj instanceof Number) {
                        // intValue truncates fractional scores, so 4.9 is stored as 4.
                        answer.setScore(((Number) scoreObj).intValue());
                    } else if (scoreObj instanceof String) {
                        answer.setScore(Integer.parseInt((String) scoreObj));
                    }
                }
                
                answers.add(answer);
            }

            return answers;

        } catch (Exception e) {
            logger.error("解析metrics JSON失败", e);
            throw new RuntimeException("解析评教数据失败", e);
        }
    }
    
    /**
     * 根据学期开始日期和周数计算指定周的开始时间或结束时间
     *
     * @param semesterStartDate 学期开始日期
     * @param weekNumber 周数（从1开始）
     * @param isEndTime 是否为结束时间（false为周一0点，true为周日23:59:59）
     * @return 指定周的开始时间或结束时间
     */
    private LocalDateTime calculateWeekDateTime(LocalDate semesterStartDate, int weekNumber, boolean isEndTime) {
        // Week 1 begins on semesterStartDate itself, which is taken as the Monday without
        // checking. For week 3 with start date D, the start is D+14 at 00:00:00 and the end is
        // D+20 at 23:59:59.
        if (semesterStartDate == null) {
            throw new IllegalArgumentException("学期开始日期不能为空");
        }
        if (weekNumber < 1) {
            throw new IllegalArgumentException("周数必须大于等于1");
        }
        
        // 计算指定周的周一日期（第1周就是学期开始日期所在的周）
        LocalDate weekMonday = semesterStartDate.plusDays((weekNumber - 1) * 7);
        
        if (isEndTime) {
            // 结束时间：周日的23:59:59
            LocalDate weekSunday = weekMonday.plusDays(6);
            return weekSunday.atTime(23, 59, 59);
        } else {
            // 开始时间：周一的00:00:00
            return weekMonday.atStartOfDay();
        }
    }

    /**
     * 检查评教时间是否已过期
     * 从 system_config 表读取评教开始时间和结束时间配置，如果当前时间不在该时间范围内，则抛出异常
     *
     * @param courseId 课程ID
     * @throws BusinessException 当评教时间已过期或尚未开始时抛出
     */
    private void checkEvaluationTimeExpired(Long courseId) {
        // The window comes from the global student config keys, not from the course; the course is
        // only checked for existence. Both dates are inclusive, from 00:00:00 on the start date to
        // 23:59:59 on the end date. If the start date is later than the end date, every moment is
        // rejected.
        try {
            // 检查课程是否存在
            CourseDAO course = courseMapper.selectById(courseId);
            if (course == null) {
                throw new BusinessException("课程不存在");
            }
            
            // 从 system_config 表读取评教开始时间和结束时间
            String startTimeStr = systemConfigMapper.getConfigValue("evaluation.student.start_time");
            String endTimeStr = systemConfigMapper.getConfigValue("evaluation.student.end_time");
            
            // 校验：如果配置不存在，抛出异常
            if (startTimeStr == null || startTimeStr.trim().isEmpty()) {
                throw new BusinessException("评教开始时间未配置");
            }
            
            if (endTimeStr == null || endTimeStr.trim().isEmpty()) {
                throw new BusinessException("评教结束时间未配置");
            }
            
            // 解析日期字符串（yyyy-MM-dd 格式）
            LocalDateTime evaluationStartTime;
            LocalDateTime evaluationEndTime;
            // Values must be ISO dates after trimming, such as yyyy-MM-dd. Any other form becomes
            // the format error message.
            try {
                // 解析开始日期，并设置为当天 00:00:00
                LocalDate startDate = LocalDate.parse(startTimeStr.trim());
                // 解析结束日期，并设置为当天 23:59:59
                LocalDate endDate = LocalDate.parse(endTimeStr.trim());
                
                evaluationStartTime = startDate.atStartOfDay(); // 00:00:00
                evaluationEndTime = endDate.atTime(23, 59, 59); // 23:59:59
            } catch (Exception e) {
                logger.error("解析评教时间配置失败: startTime={}, endTime={}", startTimeStr, endTimeStr, e);
                throw new BusinessException("评教时间配置格式错误，应为 yyyy-MM-dd 格式");
            }
            
            // 获取当前时间并与评教时间比较
            LocalDateTime now = LocalDateTime.now();
            // The end bound is checked first, so a time that fails both bounds reports "expired".
            if (now.isAfter(evaluationEndTime)) {
                throw new BusinessException("课程评教时间已过期，无法提交评教");
            }
            if (now.isBefore(evaluationStartTime)) {
                throw new BusinessException("课程评教尚未开始，无法提交评教");
            }
            
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("检查评教时间失败: courseId={}", courseId, e);
            throw new BusinessException("检查评教时间失败");
        }
    }
    
    /**
     * 检查评教时间是否已过期（使用学期结束日期）
     * 使用学期结束日期的23:59:59作为截止时间
     *
     * @param courseId 课程ID
     * @throws BusinessException 当评教时间已过期时抛出
     */
    private void checkEvaluationEndTime(Long courseId) {
        // Checks only the deadline, with no start bound. The deadline is the semester end date at
        // 23:59:59.
        try {
            // 1. 根据课程ID查询课程信息
            CourseDAO course = courseMapper.selectById(courseId);
            if (course == null) {
                throw new BusinessException("课程不存在");
            }
            
            // 2. 根据课程获取学期信息
            if (course.getSemesterId() == null) {
                throw new BusinessException("课程未设置学期信息");
            }
            
            AcademicSemestersDAO semester = academicSemestersMapper.selectById(course.getSemesterId());
            if (semester == null) {
                throw new BusinessException("学期信息不存在");
            }
            
            // 3. 获取学期结束日期
            java.time.LocalDate semesterEndDate = semester.getEndDate();
            if (semesterEndDate == null) {
                throw new BusinessException("学期结束日期未设置");
            }
            
            // 4. 计算评教结束时间（学期结束日期的23:59:59）
            java.time.LocalDateTime evaluationEndTime = semesterEndDate.atTime(23, 59, 59);
            
            // 5. 获取当前时间并与评教结束时间比较
            java.time.LocalDateTime now = java.time.LocalDateTime.now();
            // 23:59:59.000 on the end date still passes, but 23:59:59.5 is after the deadline and
            // is rejected.
            if (now.isAfter(evaluationEndTime)) {
                throw new BusinessException("课程评教时间已过期，无法进行操作");
            }
            
            logger.info("评教结束时间检查通过: courseId={}, evaluationEndTime={}, currentTime={}", 
                courseId, evaluationEndTime, now);
            
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("检查评教结束时间失败: courseId={}", courseId, e);
            throw new BusinessException("检查评教结束时间失败");
        }
    }

    /**
     * 检查课次是否已开始
     *
     * @param lessonId 课次ID
     * @throws BusinessException 当课次未开始时抛出
     */
    private void checkLessonStarted(Integer lessonId) {
        // Enforces only the lower bound: any time at or after the lesson start passes, however
        // late. A null lessonId fails on longValue and surfaces as the generic "检查评教时间失败".
        try {
            // 1. 查询课次信息
            LessonDAO lesson = lessonMapper.selectById(lessonId.longValue());
            if (lesson == null) {
                throw new BusinessException("课次不存在");
            }

            // 2. 使用scheduleService获取课次时间信息
            ScheduleService.LessonTimeInfo timeInfo = scheduleService.getLessonTimeInfo(
                    lesson.getCourseId(),
                    lesson.getLessonDate(),
                    lesson.getStartSession(),
                    lesson.getEndSession());

            if (timeInfo == null) {
                throw new BusinessException("无法获取课次时间信息");
            }

            // 3. 获取当前时间并与课次开始时间比较
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime lessonStartTime = timeInfo.getStartDateTime();
            // 4. 如果当前时间早于课程开始时间，则抛出异常
            if (now.isBefore(lessonStartTime)) {
                throw new BusinessException("课程尚未开始，无法进行评教");
            }
            
            logger.info("课次开始时间检查通过: lessonId={}, lessonStartTime={}, currentTime={}", 
                lessonId, lessonStartTime, now);
            
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("检查课次开始时间失败: lessonId={}", lessonId, e);
            throw new BusinessException("检查评教时间失败");
        }
    }

    /**
     * 根据课次ID检查当前时间是否在课次时间范围内
     *
     * @param lessonId 课次ID
     * @throws BusinessException 当课次未开始或已结束时抛出
     */
    private void checkEvaluationTimeByLesson(Integer lessonId) {
        // Both lesson bounds are inclusive: now equal to the start or the end passes. A null
        // lessonId or missing times surface as the generic "检查评教时间失败".
        try {
            // 1. 查询课次信息
            LessonDAO lesson = lessonMapper.selectById(lessonId.longValue());
            if (lesson == null) {
                throw new BusinessException("课次不存在");
            }
            
            // 2. 使用scheduleService获取课次时间信息
            ScheduleService.LessonTimeInfo timeInfo = scheduleService.getLessonTimeInfo(
                lesson.getCourseId(), 
                lesson.getLessonDate(), 
                lesson.getStartSession(), 
                lesson.getEndSession());
            
            if (timeInfo == null) {
                throw new BusinessException("无法获取课次时间信息");
            }
            
            // 3. 获取当前时间并与课次开始、结束时间比较
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime lessonStartTime = timeInfo.getStartDateTime();
            LocalDateTime lessonEndTime = timeInfo.getEndDateTime();
            
            // 4. 如果当前时间早于课程开始时间或晚于结束时间，则抛出异常
            if (now.isBefore(lessonStartTime)) {
                throw new BusinessException("课程尚未开始，无法进行评教");
            }
            if (now.isAfter(lessonEndTime)) {
                throw new BusinessException("课程已结束，无法进行评教");
            }
            
            logger.info("课次时间检查通过: lessonId={}, lessonStartTime={}, lessonEndTime={}, currentTime={}", 
                lessonId, lessonStartTime, lessonEndTime, now);
            
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            logger.error("检查课次评教时间失败: lessonId={}", lessonId, e);
            throw new BusinessException("检查评教时间失败");
        }
    }

}
