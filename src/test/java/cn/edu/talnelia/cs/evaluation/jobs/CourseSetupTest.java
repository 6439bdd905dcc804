/*
 * Drives the course-setup admin endpoints over HTTP: course-college and timetable spreadsheet
 * imports, course types, and per-course evaluation times. Most tests first call
 * setUpSemesterAndCollege, which fills the admin, semesterId, semesterStart and collegeName
 * fields; the import helpers read those fields, so they need that setup to have run. A course must
 * be registered through the course-college import before a timetable row can name it, and
 * importOneCourse does that step. Lesson dates are checked through the course list's date filter
 * by counting days from semesterStart, because the timetable imports that land here all target
 * week 2.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.edu.talnelia.cs.evaluation.ApiTestSupport;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Jobs 10 and 11: course types and evaluation time, timetable and course-college imports.
 */
class CourseSetupTest extends ApiTestSupport {

    /**
     * Column titles of the timetable sheet. lessonRow fills the same fifteen columns in this
     * order, so a column added here needs a matching value there.
     */
    private static final List<Object> TIMETABLE_HEADER = List.of("通知单编号", "课程代码", "课程名称", "学分", "总学时", "开课院系",
            "教工号", "教师类别", "星期", "节次", "上课班级", "上课人数", "校区号", "教学楼", "上课教室");

    private String admin;
    private long semesterId;
    /**
     * Null until a semester create call succeeds. The retry loop tests it, and the lesson-date
     * assertions count days from it.
     */
    private LocalDate semesterStart;
    private String collegeName;

    /** A semester far in the future on a range no earlier run took, a college and nothing else. */
    private void setUpSemesterAndCollege() {
        admin = adminToken();
        String semesterName = unique("课程学期");
        // Up to five attempts. A non-zero code from the create call leaves semesterStart null, so
        // the next pass draws another start, and the loop ends as soon as one call succeeds.
        for (int attempt = 0; attempt < 5 && semesterStart == null; attempt++) {
            // Starts sit on a 40-day grid from 2200-01-01 and each semester lasts 20 days, so two
            // different grid points never overlap. For a drawn value whose remainder by 50000 is
            // 3, the start is 120 days on, 2200-05-01.
            LocalDate start = LocalDate.of(2200, 1, 1).plusDays(Long.parseLong(unique("")) % 50000 * 40);
            if (post("/admin/semester/create", admin, Map.of("semester_name", semesterName, "start_date", start.toString(),
                    "end_date", start.plusDays(20).toString())).code() == 0) {
                semesterStart = start;
            }
        }
        // After five refusals the test stops here rather than run against an unknown semester.
        if (semesterStart == null) {
            fail("no free semester range");
        }
        // No id is read from the create call, so the id is found by the unique name in the
        // semester list.
        semesterId = find(get("/admin/semesters", admin).json().getJSONArray("data"), "semester_name", semesterName)
                .getLongValue("semester_id");
        collegeName = createCollege(admin).name();
    }

    /**
     * Prepends the three-column header (notification number, course name, college) and uploads the
     * rows for this semester as an xlsx part named course_college_file.
     */
    private Response importCourseColleges(List<List<Object>> rows) {
        List<List<Object>> sheet = new ArrayList<>();
        sheet.add(List.of("通知单编号", "课程名称", "所属学院"));
        sheet.addAll(rows);
        return multipart("/admin/course-college/import", admin, Map.of("semester_id", String.valueOf(semesterId)),
                List.of(spreadsheet("course_college_file", xlsx(sheet))));
    }

    /**
     * Prepends TIMETABLE_HEADER and uploads for week 2 of the semester; the date assertions rely
     * on this fixed week number.
     */
    private Response importTimetable(List<List<Object>> rows) {
        List<List<Object>> sheet = new ArrayList<>();
        sheet.add(TIMETABLE_HEADER);
        sheet.addAll(rows);
        return multipart("/admin/course/import", admin, Map.of("semester_id", String.valueOf(semesterId), "week_num", "2"),
                List.of(spreadsheet("course_file", xlsx(sheet))));
    }

    /**
     * Builds one timetable row. The course id goes in the notification-number column and the
     * teacher code in the staff-number column. The other values are fixed: credit 3, 48 hours, 40
     * students, campus 1, a building and room 101.
     */
    private List<Object> lessonRow(long courseId, String code, String teacher, String weekday, String session, String className) {
        return List.of(String.valueOf(courseId), code, "课程" + code, 3, 48, collegeName, teacher, "教师", weekday, session,
                className, 40, 1, "一教", "101");
    }

    /** How many courses with this code have a lesson on that day, through the course list filters. */
    private int coursesWithLessonOn(String code, LocalDate day) {
        // Reads data.total from the filtered list, so 0 means no course with this code has a
        // lesson that day.
        return get("/courseList?course_code=" + code + "&lesson_date=" + day, admin).json().getJSONObject("data").getIntValue("total");
    }

    private JSONObject course(long courseId) {
        // Returns the data object of the course detail. The college-refusal test expects it to be
        // null for a course that was never created.
        return get("/courses/" + courseId, admin).json().getJSONObject("data");
    }

    /**
     * Registers a fresh course id with a unique name in the test college and asserts success, so
     * later calls can refer to the id.
     */
    private long importOneCourse() {
        long courseId = newCourseId();
        Response imported = importCourseColleges(List.of(List.of(String.valueOf(courseId), unique("课程"), collegeName)));
        assertEquals(0, imported.code(), imported.body());
        return courseId;
    }

    // ---------- job 11: timetable import ----------

    @Test
    void timetableImportMakesLessonsAndTeacherAssignmentsForImportedCourses() {
        // Each test builds its own semester and college, so the counts below start from an empty
        // semester.
        setUpSemesterAndCollege();
        String teacher = createUser(admin, Map.of(), null, "TEACHER");
        long first = newCourseId();
        long second = newCourseId();
        String firstCode = unique("CS");
        String secondCode = unique("EE");

        // Both courses must exist through this import before the timetable can attach lessons to
        // them.
        Response colleges = importCourseColleges(List.of(List.of(String.valueOf(first), "数据结构", collegeName),
                List.of(String.valueOf(second), "电路", collegeName)));
        assertEquals(0, colleges.code(), colleges.body());
        assertEquals(2, colleges.json().getJSONObject("data").getIntValue("course_num"));

        // Three rows, all taught by the same teacher: two lessons for the first course on
        // different days and one for the second course.
        List<List<Object>> timetable = List.of(lessonRow(first, firstCode, teacher, "星期一", "01-02节", "计科1班"),
                lessonRow(first, firstCode, teacher, "星期三", "03-04节", "计科1班"),
                lessonRow(second, secondCode, teacher, "星期二", "05-06节", "电气1班"));
        Response imported = importTimetable(timetable);
        assertEquals(0, imported.code(), imported.body());
        assertEquals(3, imported.json().getJSONObject("data").getIntValue("lesson_num"));

        // Code and class name come from the timetable; the college name comes from the
        // course-college import.
        JSONObject detail = course(first);
        assertEquals(firstCode, detail.getString("course_code"));
        assertEquals("计科1班", detail.getString("class_name"));
        assertEquals(collegeName, detail.getString("college_name"));
        JSONObject assigned = find(detail.getJSONArray("teachers"), "teacher_code", teacher);
        assertEquals("主讲教师", assigned.getString("teacher_role_in_course"));
        // week 2: Monday and Wednesday of course one, Tuesday of course two
        assertEquals(1, coursesWithLessonOn(firstCode, semesterStart.plusDays(7)));
        assertEquals(1, coursesWithLessonOn(firstCode, semesterStart.plusDays(9)));
        // Tuesday (+8) has only the second course's lesson, so the first course's code counts 0
        // there.
        assertEquals(0, coursesWithLessonOn(firstCode, semesterStart.plusDays(8)));
        assertEquals(1, coursesWithLessonOn(secondCode, semesterStart.plusDays(8)));

        // importing the same week again replaces its lessons
        Response again = importTimetable(timetable);
        assertEquals(0, again.code(), again.body());
        assertEquals(3, again.json().getJSONObject("data").getIntValue("lesson_num"));

        // a row without a numeric notification number and a session of one digit are skipped; the rest land on their course
        List<Object> unnumbered = new ArrayList<>(lessonRow(first, firstCode, teacher, "星期五", "01-02节", "计科1班"));
        // Putting text in place of the course id makes the notification number non-numeric.
        unnumbered.set(0, "无编号");
        Response skipping = importTimetable(List.of(unnumbered, lessonRow(second, secondCode, teacher, "星期一", "1", "电气1班"),
                lessonRow(second, secondCode, teacher, "星期四", "05-06节", "电气1班")));
        assertEquals(0, skipping.code(), skipping.body());
        // Of the three rows, only the Thursday one is counted.
        assertEquals(1, skipping.json().getJSONObject("data").getIntValue("lesson_num"));
        // Thursday of week 2 is semesterStart plus 10 days.
        assertEquals(1, coursesWithLessonOn(secondCode, semesterStart.plusDays(10)));
    }

    @Test
    void timetableImportReportsUnknownTeachersAndCoursesAndWritesNothing() {
        setUpSemesterAndCollege();
        long courseId = importOneCourse();
        String code = unique("UT");
        String stranger = unique("nobody");

        // The teacher code matches no user, so the import is refused with HTTP 404 and code 1.
        Response unknownTeacher = importTimetable(List.of(lessonRow(courseId, code, stranger, "星期一", "01-02节", "一班")));
        assertEquals(404, unknownTeacher.status());
        assertEquals(1, unknownTeacher.code());
        assertEquals("教师不存在", unknownTeacher.json().getString("msg"));
        // The refusal lists each unknown teacher code in data.
        assertEquals(stranger, unknownTeacher.json().getJSONArray("data").getJSONObject(0).getString("teacher_code"));
        // The course does not carry the code from the refused row, which shows that nothing of
        // that row was written.
        assertFalse(code.equals(course(courseId).getString("course_code")));

        // A fresh id that was never registered through the course-college import.
        long notImported = newCourseId();
        String teacher = createUser(admin, Map.of(), null, "TEACHER");
        Response unknownCourse = importTimetable(List.of(lessonRow(notImported, code, teacher, "星期一", "01-02节", "一班")));
        // An unknown course gives code 3 and names the id in the message, unlike an unknown
        // teacher, which gives code 1.
        assertEquals(3, unknownCourse.code());
        assertEquals("课程不存在 " + notImported, unknownCourse.json().getString("msg"));

        // A sheet whose only row lacks the timetable titles is refused with HTTP 400.
        Response noHeader = multipart("/admin/course/import", admin, Map.of("semester_id", String.valueOf(semesterId), "week_num", "1"),
                List.of(spreadsheet("course_file", xlsx(List.of(List.of("课程", "教师"))))));
        assertEquals(400, noHeader.status());
        assertEquals(1, noHeader.code());
    }

    @Test
    void courseCollegeImportRefusesUnknownCollege() {
        setUpSemesterAndCollege();
        long courseId = newCourseId();
        String missing = unique("未建学院");
        // The college name was never created, so the row is refused, and the null detail below
        // shows the course was not created either.
        Response refused = importCourseColleges(List.of(List.of(String.valueOf(courseId), "课程", missing)));
        assertEquals(1, refused.code());
        assertEquals("存在未创建的学院名称", refused.json().getString("msg"));
        assertEquals(missing, refused.json().getJSONObject("data").getString("college_name"));
        assertNull(course(courseId));
    }

    // ---------- job 10: course types and evaluation time ----------

    @Test
    void courseTypesAreCreatedModifiedAssignedAndDeleted() {
        setUpSemesterAndCollege();
        long courseId = importOneCourse();
        String name = unique("类型");
        assertEquals(0, post("/admin/course/type/create", admin, Map.of("course_type_name", name)).code());
        // No id is read from the create call; the id is found by the unique name.
        long typeId = find(get("/admin/course/type", admin).json().getJSONArray("data"), "course_type_name", name)
                .getLongValue("course_type_id");

        String newName = unique("类型改");
        assertEquals(0, put("/admin/course/type/modify", admin, Map.of("course_type_id", typeId, "course_type_name", newName)).code());
        // The public type list holds plain names, so contains checks for the renamed value.
        assertTrue(get("/course-types", admin).json().getJSONArray("data").contains(newName));

        assertEquals(0, put("/admin/course/type/assign", admin, Map.of("course_id", courseId, "course_type_id", typeId)).code());
        assertEquals(newName, course(courseId).getString("course_type_name"));
        // Deleting a type that is still assigned to a course is refused.
        assertEquals(400, delete("/admin/course/type/del?course_type_id=" + typeId, admin, null).code());

        // Moving the course to type 1 frees the renamed type so it can be deleted.
        assertEquals(0, put("/admin/course/type/assign", admin, Map.of("course_id", courseId, "course_type_id", 1)).code());
        assertEquals(0, delete("/admin/course/type/del?course_type_id=" + typeId, admin, null).code());
        assertFalse(get("/course-types", admin).json().getJSONArray("data").contains(newName));
    }

    @Test
    void courseTypeRulesAreKept() {
        // This test skips setUpSemesterAndCollege, so it sets admin itself; otherwise the field
        // would still be null.
        admin = adminToken();
        String name = unique("类型");
        assertEquals(0, post("/admin/course/type/create", admin, Map.of("course_type_name", name)).code());
        // A duplicate name is refused with 400, and a blank name with code 1.
        assertEquals(400, post("/admin/course/type/create", admin, Map.of("course_type_name", name)).code());
        assertEquals(1, post("/admin/course/type/create", admin, Map.of("course_type_name", " ")).code());
        // Type 1 is refused for deletion.
        assertEquals(400, delete("/admin/course/type/del?course_type_id=1", admin, null).code());
        // Assigning a type to a course id that was never imported is refused.
        assertEquals(400, put("/admin/course/type/assign", admin, Map.of("course_id", newCourseId(), "course_type_id", 1)).code());

        // A teacher token is turned away from the admin endpoint with the permission message.
        String teacher = login(createUser(admin, Map.of(), null, "TEACHER"), "TEACHER");
        assertEquals("权限不足", post("/admin/course/type/create", teacher, Map.of("course_type_name", unique("类型"))).json().getString("msg"));
    }

    @Test
    void evaluationTimeIsChangedForOneCourse() {
        setUpSemesterAndCollege();
        long courseId = importOneCourse();
        // Times use the yyyy-MM-dd HH:mm:ss form and are read back unchanged.
        Response changed = put("/admin/course/evaluation_time/modify", admin, Map.of("course_id", String.valueOf(courseId),
                "student_evaluation_start_time", "2201-03-01 08:00:00", "student_evaluation_end_time", "2201-03-20 20:00:00"));
        assertEquals(0, changed.code(), changed.body());
        JSONObject detail = course(courseId);
        assertEquals("2201-03-01 08:00:00", detail.getString("student_evaluation_start_time"));
        assertEquals("2201-03-20 20:00:00", detail.getString("student_evaluation_end_time"));

        // A start after the end is refused with code 1.
        Response reversed = put("/admin/course/evaluation_time/modify", admin, Map.of("course_id", String.valueOf(courseId),
                "student_evaluation_start_time", "2201-03-20 08:00:00", "student_evaluation_end_time", "2201-03-01 20:00:00"));
        assertEquals(1, reversed.code());
        // An unknown course gives 400.
        Response unknown = put("/admin/course/evaluation_time/modify", admin, Map.of("course_id", String.valueOf(newCourseId()),
                "student_evaluation_start_time", "2201-03-01 08:00:00", "student_evaluation_end_time", "2201-03-20 20:00:00"));
        assertEquals(400, unknown.code());
        // The stored start is still the first one, so neither refused call changed it.
        assertEquals("2201-03-01 08:00:00", course(courseId).getString("student_evaluation_start_time"));
    }
}
