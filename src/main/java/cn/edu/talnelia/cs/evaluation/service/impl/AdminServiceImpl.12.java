package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.AcademicSemestersDAO;
import cn.edu.talnelia.cs.evaluation.dao.CollegeDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseMapper;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentDAO;
import cn.edu.talnelia.cs.evaluation.dao.CourseTeacherAssignmentMapper;
import cn.edu.talnelia.cs.evaluation.dao.LessonDAO;
import cn.edu.talnelia.cs.evaluation.dao.LessonMapper;
import cn.edu.talnelia.cs.evaluation.dao.UserDAO;
import cn.edu.talnelia.cs.evaluation.exception.BusinessException;
import cn.edu.talnelia.cs.evaluation.exception.BusinessExceptionWithData;
import cn.edu.talnelia.cs.evaluation.service.AdminService;
import cn.edu.talnelia.cs.evaluation.vo.admin.TeacherNotFoundVO;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AdminServiceImpl implements AdminService {

    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);

    /**
     * Excel数据行
     */
    private static class ExcelRowData {
        String notificationNumber;      // 通知单编号 (courseId)
        String location;                // 地点
        String courseCode;              // 学时代码
        String courseName;              // 课程名称
        Integer credit;                 // 学分
        Integer hours;                  // 学时
        String collegeName;             // 开课院系（college name）
        String teacherCode;             // 教工号（teacher jobNo）
        String teacherName;             // 教师姓名
        String weekday;                 // 星期
        String session;                 // 节次
        String className;               // 上课班级
        Integer studentNum;             // 上课人数
        Long campusId;                  // 校区
    }

    private static class ProcessCourseResult {
        private final Long courseId;
        private final boolean newCourse;
        private final boolean wroteDb;

        private ProcessCourseResult(Long courseId, boolean newCourse, boolean wroteDb) {
            this.courseId = courseId;
            this.newCourse = newCourse;
            this.wroteDb = wroteDb;
        }
    }

    /**
     * Syncs one spreadsheet row into a course that must already exist. It returns null when the
     * notification number is not numeric, throws code 2 for an unknown college and code 3 for an
     * unknown course. Otherwise wroteDb tells whether an update was queued.
     */
    private ProcessCourseResult processCourse(ExcelRowData row, Long semesterId, Long courseTypeId, Long currentUserId, CourseImportContext importContext, CourseMapper batchCourseMapper) {
        Long courseId;
        try {
            // The notification number is the course primary key, so it must parse as a long, e.g.
            // " 2024001 " becomes 2024001.
            courseId = Long.parseLong(row.notificationNumber.trim());
        } catch (NumberFormatException e) {
            logger.warn("通知单编号格式不正确: {}", row.notificationNumber);
            return null;
        }

        CourseDAO existingCourse = importContext.coursesById.get(courseId);
        boolean isNewCourse = existingCourse == null;
        Long courseCollegeId = null;
        if (row.collegeName != null && !row.collegeName.trim().isEmpty()) {
            CollegeDAO college = importContext.collegesByName.get(row.collegeName.trim());
            if (college == null) {
                List<String> notFoundCollegeList = new ArrayList<>();
                notFoundCollegeList.add(row.collegeName.trim());
                throw new BusinessExceptionWithData(2, "开课院系不存在", notFoundCollegeList);
            }
            courseCollegeId = college.getId();
        }
        Long campusId = row.campusId;

        LocalDateTime now = LocalDateTime.now();

        // Import never creates courses. A returned result therefore always has newCourse false.
        if (existingCourse == null) {
            throw new BusinessExceptionWithData(3, "课程不存在 " + courseId, null);
        } else {
            // A null spreadsheet cell keeps the stored value rather than clearing it.
            String targetClassName = row.className != null ? row.className.trim() : existingCourse.getClassName();
            Integer targetCredit = row.credit != null ? row.credit : existingCourse.getCredit();
            Integer targetHours = row.hours != null ? row.hours : existingCourse.getHours();
            String targetCourseCode = row.courseCode != null ? row.courseCode.trim() : existingCourse.getCourseCode();
            Integer targetStudentNum = row.studentNum != null ? row.studentNum : existingCourse.getStudentNum();

            // Only the class name, credit, hours, course code and student count are compared.
            // Identical rows cause no write and leave updateBy and updateTime untouched.
            boolean changed = !Objects.equals(existingCourse.getClassName(), targetClassName)
                    || !Objects.equals(existingCourse.getCredit(), targetCredit)
                    || !Objects.equals(existingCourse.getHours(), targetHours)
                    || !Objects.equals(existingCourse.getCourseCode(), targetCourseCode)
                    || !Objects.equals(existingCourse.getStudentNum(), targetStudentNum);
            if (changed) {
                existingCourse.setClassName(targetClassName);
                existingCourse.setCredit(targetCredit);
                existingCourse.setHours(targetHours);
                existingCourse.setCourseCode(targetCourseCode);
                existingCourse.setStudentNum(targetStudentNum);
                existingCourse.setUpdateBy(currentUserId);
                existingCourse.setUpdateTime(now);
                batchCourseMapper.updateById(existingCourse);
                return new ProcessCourseResult(courseId, isNewCourse, true);
            }
        }
        return new ProcessCourseResult(courseId, isNewCourse, false);
    }

    private boolean processLesson(ExcelRowData row, Long courseId, AcademicSemestersDAO semester, Integer weekNum, List<TeacherNotFoundVO> notFoundTeachers, Set<String> notFoundTeacherCodes, CourseImportContext importContext, LessonMapper batchLessonMapper) {
        Integer weekday = parseWeekday(row.weekday);
        if (weekday == null) {
            logger.warn("无法解析星期: {}", row.weekday);
            return false;
        }

        int[] sessions = parseSession(row.session);
        if (sessions == null || sessions.length != 2) {
            logger.warn("无法解析节次: {}", row.session);
            return false;
        }

        int startSession = sessions[0];
        int endSession = sessions[1];

        // 填入保存lesson
        LocalDate semesterStartDate = semester.getStartDate();
        // Week 1 starts on the semester start date. For example, week 3 on weekday 2 gives 2*7 + 1
        // = 15 days after the start. The 7L keeps the sum in long arithmetic before plusDays.
        LocalDate lessonDate = semesterStartDate.plusDays((weekNum - 1) * 7L + (weekday - 1));
        Long teacherId = null;

        // 查找教师
        if (row.teacherCode != null && !row.teacherCode.trim().isEmpty()) {
            String teacherCode = row.teacherCode.trim();
            UserDAO teacher = importContext.teachersByCode.get(teacherCode);
            // Each missing teacher code is reported once per import, however many rows mention it.
            // The lesson is skipped without failing the import.
            if (teacher == null) {
                if (!notFoundTeacherCodes.contains(teacherCode)) {
                    TeacherNotFoundVO notFoundTeacher = TeacherNotFoundVO.builder()
                            .teacherCode(teacherCode)
                            .build();
                    notFoundTeachers.add(notFoundTeacher);
                    notFoundTeacherCodes.add(teacherCode);
                }
                return false;
            } else {
                teacherId = teacher.getId();
            }
        } else {
            logger.warn("教工号为空，跳过该lesson");
            return false;
        }

        String lessonKey = buildLessonKey(courseId, teacherId, lessonDate, startSession, endSession);
        // A second lesson with the same course, teacher, date and sessions aborts the whole import
        // with 400. This covers existing lessons and rows earlier in the same file.
        if (importContext.lessonKeys.contains(lessonKey)) {
            throw new BusinessException(
                    400,
                    "该学期该周次已存在lesson: courseId=" + courseId + ", teacherId=" + teacherId +
                            ", date=" + lessonDate + ", session=" + startSession + "-" + endSession);
        }
        LessonDAO newLesson = new LessonDAO();
        newLesson.setCourseId(courseId);
        newLesson.setTeacherId(teacherId);
        newLesson.setLessonDate(lessonDate);
        newLesson.setStartSession(startSession);
        newLesson.setEndSession(endSession);
        newLesson.setLocation(row.location != null ? row.location.trim() : null);
        batchLessonMapper.insert(newLesson);
        // Register the key only after the insert is queued, so a later duplicate row in this
        // import is caught.
        importContext.lessonKeys.add(lessonKey);
        return true;
    }

    /**
     * Ensures the row's teacher is linked to the course as 主讲教师. It returns true only when an
     * insert or update was queued.
     */
    private boolean processCourseTeacherAssignment(ExcelRowData row, Long courseId, List<TeacherNotFoundVO> notFoundTeachers, Set<String> notFoundTeacherCodes, CourseImportContext importContext, CourseTeacherAssignmentMapper batchAssignmentMapper) {
        if (row.teacherCode == null || row.teacherCode.trim().isEmpty()) {
            return false;
        }
        String teacherCode = row.teacherCode.trim();
        UserDAO teacher = importContext.teachersByCode.get(teacherCode);
        if (teacher == null) {
            if (!notFoundTeacherCodes.contains(teacherCode)) {
                TeacherNotFoundVO notFoundTeacher = TeacherNotFoundVO.builder()
                        .teacherCode(teacherCode)
                        .build();
                notFoundTeachers.add(notFoundTeacher);
                notFoundTeacherCodes.add(teacherCode);
            }
            return false;
        }

        Long teacherId = teacher.getId();
        String assignmentKey = buildAssignmentKey(courseId, teacherId);
        // Each course and teacher pair is handled at most once per import, so repeated lesson rows
        // do not queue repeated writes.
        if (importContext.assignmentHandledInCurrentImport.contains(assignmentKey)) {
            return false;
        }

        String targetRoleInCourse = "主讲教师";

        // 如果不存在老师-课程关联，则关联并指定为主讲老师
        if (!importContext.assignmentKeys.contains(assignmentKey)) {
            CourseTeacherAssignmentDAO newAssignment = new CourseTeacherAssignmentDAO();
            newAssignment.setCourseId(courseId);
            newAssignment.setTeacherUserId(teacherId);
            newAssignment.setRoleInCourse("主讲教师");
            batchAssignmentMapper.insert(newAssignment);
            importContext.assignmentKeys.add(assignmentKey);
            importContext.assignmentRoleByKey.put(assignmentKey, "主讲教师");
            importContext.assignmentHandledInCurrentImport.add(assignmentKey);
            return true;
        }

        // 如果存在则更新为主讲老师
        String existingRoleInCourse = importContext.assignmentRoleByKey.get(assignmentKey);
        // An existing link with any other role is raised to 主讲教师.
        if (!Objects.equals(existingRoleInCourse, "主讲教师")) {
            CourseTeacherAssignmentDAO assignment = new CourseTeacherAssignmentDAO();
            assignment.setCourseId(courseId);
            assignment.setTeacherUserId(teacherId);
            assignment.setRoleInCourse("主讲教师");
            batchAssignmentMapper.update(assignment);
            importContext.assignmentRoleByKey.put(assignmentKey, "主讲教师");
            importContext.assignmentHandledInCurrentImport.add(assignmentKey);
            return true;
        }
        // Already 主讲教师: mark it handled so later rows skip the lookup.
        importContext.assignmentHandledInCurrentImport.add(assignmentKey);
        return false;
    }

    /**
     * 解析星期
     */
    private Integer parseWeekday(String weekday) {
        if (weekday == null || weekday.trim().isEmpty()) {
            return null;
        }
        String weekdayStr = weekday.trim();
        // The first match in the order 一 to 六 wins. 日 or 天 gives 7, so "星期日" and "周天" both map to
        // 7. Any other text gives null.
        if (weekdayStr.contains("一")) return 1;
        if (weekdayStr.contains("二")) return 2;
        if (weekdayStr.contains("三")) return 3;
        if (weekdayStr.contains("四")) return 4;
        if (weekdayStr.contains("五")) return 5;
        if (weekdayStr.contains("六")) return 6;
        if (weekdayStr.contains("日") || weekdayStr.contains("天")) return 7;
        return null;
    }

    /**
     * 解析节次
     * 返回数组[startSession, endSession]
     */
    private int[] parseSession(String session) {
        if (session == null || session.trim().isEmpty()) {
            return null;
        }
        String sessionStr = session.trim();
        // 移除"节"字
        sessionStr = sessionStr.replace("节", "");

        // The first two and last two characters are read after 节 is removed. For example, "01-02节"
        // gives 1 and 2, and "0304" gives 3 and 4. Single-digit forms such as "1-2" fail to parse
        // and give null.
        try {
            // 取前两位为开始节次
            int startSession = Integer.parseInt(sessionStr.substring(0, 2).trim());
            // 取后两位为结束节次
            int endSession = Integer.parseInt(sessionStr.substring(sessionStr.length() - 2).trim());
            return new int[]{startSession, endSession};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
