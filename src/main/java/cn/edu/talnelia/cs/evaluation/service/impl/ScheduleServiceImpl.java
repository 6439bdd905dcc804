/*
 * Turns a course's lessons, each stored as a date plus a start and end session number, into
 * concrete clock times. The course gives a campus, and the campus names its active timetable row
 * by ID. That row's schedule name then selects the per-session rows whose start and end times are
 * used. getCourseScheduleTimes checks the chain once, then calls getLessonTimeInfo for every
 * lesson, which repeats the same lookups and adds two per-session queries. A missing link at any
 * step yields an empty list or null rather than an exception.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.CampusDAO;
import cn.edu.talnelia.cs.evaluation.dao.CampusMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleDAO;
import cn.edu.talnelia.cs.evaluation.dao.TimeScheduleMapper;
import cn.edu.talnelia.cs.evaluation.service.ScheduleService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 作息时间选择服务实现类
 */
@Service
public class ScheduleServiceImpl implements ScheduleService {

    private static final Logger logger = LoggerFactory.getLogger(ScheduleServiceImpl.class);

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private CampusMapper campusMapper;

    @Autowired
    private LessonMapper lessonMapper;

    @Autowired
    private TimeScheduleMapper timeScheduleMapper;

    @Override
    public List<LessonWithTimeDAO> getCourseScheduleTimes(Long courseId) {
        logger.info("获取课程 {} 的课次信息", courseId);
        
        // 1. 获取课程信息
        CourseDAO course = courseMapper.selectById(courseId);
        // A missing course, campus or timetable all end in an empty list, the same result as a
        // course with no lessons. Only the log tells these cases apart.
        if (course == null) {
            logger.warn("课程 {} 不存在", courseId);
            return new ArrayList<>();
        }
        if (course.getCampusId() == null) {
            logger.warn("课程 {} 没有校区ID", courseId);
            return new ArrayList<>();
        }
        logger.info("课程 {} 的校区ID: {}", courseId, course.getCampusId());

        // 2. 获取校区信息
        CampusDAO campus = campusMapper.selectById(course.getCampusId());
        if (campus == null) {
            logger.warn("校区 {} 不存在", course.getCampusId());
            return new ArrayList<>();
        }
        if (campus.getActiveSchedulesId() == null) {
            logger.warn("校区 {} 没有激活的作息时间表", course.getCampusId());
            return new ArrayList<>();
        }
        logger.info("校区 {} 的作息时间表ID: {}", course.getCampusId(), campus.getActiveSchedulesId());

        // 3. 获取作息时间表信息
        TimeScheduleDAO activeSchedule = timeScheduleMapper.selectById(campus.getActiveSchedulesId());
        if (activeSchedule == null) {
            logger.warn("作息时间表 {} 不存在", campus.getActiveSchedulesId());
            return new ArrayList<>();
        }

        // 4. 获取课程的所有课次
        List<LessonDAO> lessons = lessonMapper.selectByCourseId(courseId);
        logger.info("从数据库查询到课程 {} 的课次数量: {}", courseId, lessons.size());

        List<LessonWithTimeDAO> result = new ArrayList<>();
        // A lesson whose sessions have no matching rows in the active timetable is dropped, so the
        // result can be shorter than the lesson list.
        for (LessonDAO lesson : lessons) {
            // 5. 获取时间信息
            LessonTimeInfo timeInfo = getLessonTimeInfo(courseId, lesson.getLessonDate(), 
                    lesson.getStartSession(), lesson.getEndSession());
            if (timeInfo != null) {
                LessonWithTimeDAO lessonWithTime = new LessonWithTimeDAO();
                lessonWithTime.setId(lesson.getId());
                lessonWithTime.setCourseId(lesson.getCourseId());
                lessonWithTime.setTeacherId(lesson.getTeacherId());
                lessonWithTime.setLessonDate(lesson.getLessonDate());
                lessonWithTime.setStartSession(lesson.getStartSession());
                lessonWithTime.setEndSession(lesson.getEndSession());
                lessonWithTime.setStartTime(timeInfo.getStartTime());
                lessonWithTime.setEndTime(timeInfo.getEndTime());
                lessonWithTime.setStartDateTime(timeInfo.getStartDateTime());
                lessonWithTime.setEndDateTime(timeInfo.getEndDateTime());
                lessonWithTime.setLocation(lesson.getLocation());
                result.add(lessonWithTime);
            }
        }

        return result;
    }

    @Override
    public LessonTimeInfo getLessonTimeInfo(Long courseId, LocalDate lessonDate, 
                                           Integer startSession, Integer endSession) {
        // 1. 获取课程信息
        CourseDAO course = courseMapper.selectById(courseId);
        // The course, campus and timetable checks are repeated so the method also works when
        // called directly; any gap returns null.
        if (course == null || course.getCampusId() == null) {
            return null;
        }

        // 2. 获取校区信息
        CampusDAO campus = campusMapper.selectById(course.getCampusId());
        if (campus == null || campus.getActiveSchedulesId() == null) {
            return null;
        }

        // 3. 获取作息时间表信息
        TimeScheduleDAO activeSchedule = timeScheduleMapper.selectById(campus.getActiveSchedulesId());
        if (activeSchedule == null) {
            return null;
        }

        // 4. 获取开始和结束时间段
        TimeScheduleDAO startTimeSchedule = timeScheduleMapper.selectByScheduleNameAndSession(
                activeSchedule.getScheduleName(), startSession);
        // Start and end are looked up separately. A lesson spanning sessions 1 to 2 therefore
        // takes its start from session 1's start time and its end from session 2's end time.
        TimeScheduleDAO endTimeSchedule = timeScheduleMapper.selectByScheduleNameAndSession(
                activeSchedule.getScheduleName(), endSession);

        // Both session rows must exist; a session number absent from the timetable gives null.
        if (startTimeSchedule == null || endTimeSchedule == null) {
            return null;
        }

        // 5. 构建时间信息
        LessonTimeInfo timeInfo = new LessonTimeInfo();
        // Only the time-of-day part of each stored time is kept and then joined to the lesson
        // date. For example, lesson date D with session start 08:00 and session end 09:40 gives D
        // 08:00 to D 09:40.
        timeInfo.setStartTime(startTimeSchedule.getStartTime().toLocalTime());
        timeInfo.setEndTime(endTimeSchedule.getEndTime().toLocalTime());
        timeInfo.setStartDateTime(LocalDateTime.of(lessonDate, startTimeSchedule.getStartTime().toLocalTime()));
        timeInfo.setEndDateTime(LocalDateTime.of(lessonDate, endTimeSchedule.getEndTime().toLocalTime()));

        return timeInfo;
    }

    @Override
    public List<TimeScheduleDAO> getActiveSchedulesByCampusId(Long campusId) {
        // 1. 获取校区信息
        CampusDAO campus = campusMapper.selectById(campusId);
        // An unknown campus, or one with no active timetable, gives an empty list.
        if (campus == null || campus.getActiveSchedulesId() == null) {
            return new ArrayList<>();
        }

        // 2. 获取激活的作息时间表信息
        TimeScheduleDAO activeSchedule = timeScheduleMapper.selectById(campus.getActiveSchedulesId());
        if (activeSchedule == null) {
            return new ArrayList<>();
        }

        // 3. 获取该作息时间表的所有时段
        return timeScheduleMapper.selectByScheduleName(activeSchedule.getScheduleName());
    }

    @Override
    public TimeScheduleDAO getScheduleBySession(String scheduleName, Integer sessionNum) {
        // This is a direct pass-through: the caller names the timetable, so no campus's active
        // setting is consulted.
        return timeScheduleMapper.selectByScheduleNameAndSession(scheduleName, sessionNum);
    }
}
