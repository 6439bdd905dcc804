package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import cn.edu.talnelia.cs.evaluation.ApiTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;


/**
 * Data for the course browsing, template, evaluation, report and message jobs, made through the program's own
 * endpoints: semesters, teachers, students and observers, courses from the course-college and timetable imports,
 * enrolments, grade thresholds, templates and submitted evaluations.
 */
abstract class EvaluationJobsSupport extends ApiTestSupport {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private static final List<String> TIMETABLE_HEADER = List.of("通知单编号", "教学楼", "上课教室", "课程代码", "课程名称",
            "学分", "总学时", "开课院系", "教工号", "教师类别", "星期", "节次", "上课班级", "上课人数", "校区号");

    protected record Semester(long id, String name, LocalDate start) {
    }

    /** One lesson of a timetable row: teacher, day and sessions such as "01-02节". */
    protected record Lesson(String teacherCode, LocalDate day, String sessions) {
    }

    /** A course to make: its college and its lessons. */
    protected record CourseSpec(College college, List<Lesson> lessons) {
    }

    /**
     * The courses of the browsing and evaluation tests, all of the semester holding today and made once a run: the
     * timetable import replaces every lesson of its week, and these courses need lessons of today's week. courseA
     * (teacherA: a lesson today in sessions 1-2 and one far ahead in sessions 3-4) and courseB (teacherB: one far
     * ahead) belong to browseCollege, with browseStudent enrolled in courseA; course1 (teacher1) and course2
     * (teacher2), each with a lesson today and one far ahead, belong to flowCollege, with student enrolled in both.
     */
    protected record World(Semester semester, LocalDate future,
                           College browseCollege, String teacherA, String teacherB, String browseStudent, long courseA, long courseB,
                           College flowCollege, String teacher1, String teacher2, String student, long course1, long course2) {
    }

    private static World world;

    protected World world() {
        synchronized (EvaluationJobsSupport.class) {
            if (world == null) {
                world = buildWorld(adminToken());
            }
            return world;
        }
    }

    private World buildWorld(String admin) {
        Semester semester = currentSemester(admin);
        activeSchedule(admin);
        LocalDate today = LocalDate.now();
        LocalDate future = futureDay(semester);
        College browse = createCollege(admin);
        College flow = createCollege(admin);
        String teacherA = createUser(admin, Map.of("college_id", browse.id()), null, "TEACHER");
        String teacherB = createUser(admin, Map.of("college_id", browse.id()), null, "TEACHER");
        String teacher1 = createUser(admin, Map.of("college_id", flow.id()), null, "TEACHER");
        String teacher2 = createUser(admin, Map.of("college_id", flow.id()), null, "TEACHER");
        String browseStudent = createUser(admin, Map.of("college_id", browse.id()), null, "STUDENT");
        String student = createUser(admin, Map.of("college_id", flow.id()), null, "STUDENT");
        List<Long> ids = createCourses(admin, semester, List.of(
                new CourseSpec(browse, List.of(new Lesson(teacherA, today, "01-02节"), new Lesson(teacherA, future, "03-04节"))),
                new CourseSpec(browse, List.of(new Lesson(teacherB, future.plusDays(1), "01-02节"))),
                new CourseSpec(flow, List.of(new Lesson(teacher1, today, "01-02节"), new Lesson(teacher1, future, "03-04节"))),
                new CourseSpec(flow, List.of(new Lesson(teacher2, today, "01-02节"), new Lesson(teacher2, future, "03-04节")))));
        List<List<String>> enrolments = new ArrayList<>();
        enrolments.add(List.of(browseStudent, "用户" + browseStudent, "评教班", String.valueOf(ids.get(0)), browse.name()));
        enrolments.add(List.of(student, "用户" + student, "评教班", String.valueOf(ids.get(2)), flow.name()));
        enrolments.add(List.of(student, "用户" + student, "评教班", String.valueOf(ids.get(3)), flow.name()));
        importEnrolments(admin, semester, enrolments);
        return new World(semester, future, browse, teacherA, teacherB, browseStudent, ids.get(0), ids.get(1),
                flow, teacher1, teacher2, student, ids.get(2), ids.get(3));
    }

    /** GET of an absolute URL, such as a presigned object link. */
    protected static HttpResponse<byte[]> fetch(String url) {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Part image(String name, String text) {
        return new Part(name, name + ".png", "image/png", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---------- semesters, departments and roles ----------

    /** The semester that holds today (an earlier run or test may have made it); made when there is none. */
    protected Semester currentSemester(String admin) {
        Semester found = semesterHolding(admin, LocalDate.now());
        if (found == null) {
            post("/admin/semester/create", admin, Map.of("semester_name", unique("当前学期"),
                    "start_date", LocalDate.now().minusDays(30).toString(),
                    "end_date", LocalDate.now().plusDays(150).toString()));
            found = semesterHolding(admin, LocalDate.now());
        }
        assertNotNull(found, "no semester holds today");
        return found;
    }

    private Semester semesterHolding(String admin, LocalDate day) {
        for (Object item : dataArray(get("/admin/semesters", admin))) {
            JSONObject semester = (JSONObject) item;
            LocalDate start = LocalDate.parse(semester.getString("start_date"));
            if (!day.isBefore(start) && !day.isAfter(LocalDate.parse(semester.getString("end_date")))) {
                return new Semester(semester.getLongValue("semester_id"), semester.getString("semester_name"), start);
            }
        }
        return null;
    }

    /** A one-day semester long past, on a day no other semester holds, so its enrolments and reports are a test's own. */
    protected Semester privateSemester(String admin) {
        String name = unique("报表学期");
        for (int attempt = 0; attempt < 20; attempt++) {
            LocalDate day = LocalDate.of(1800, 1, 1).plusDays(ThreadLocalRandom.current().nextInt(60000));
            Response created = post("/admin/semester/create", admin,
                    Map.of("semester_name", name, "start_date", day.toString(), "end_date", day.toString()));
            if (created.code() == 0) {
                JSONObject semester = find(dataArray(get("/admin/semesters", admin)), "semester_name", name);
                return new Semester(semester.getLongValue("semester_id"), name, day);
            }
        }
        return fail("no free semester day");
    }

    /** A child role of a template role holding exactly the given permissions; returns its key. */
    protected String childRole(String admin, String parentKey, String... permissions) {
        String key = unique("EVR_" + parentKey + "_");
        Response created = post("/roles/create", admin,
                Map.of("role_key", key, "role_name", key, "description", "评教测试角色", "parent_role_key", parentKey));
        assertEquals(0, created.code(), created.body());
        Response modified = put("/roles/" + key + "/permissions", admin, Map.of("permissions", List.of(permissions)));
        assertEquals(0, modified.code(), modified.body());
        return key;
    }

    // ---------- courses ----------

    /** The name of course type 1, the type the course-college import gives every new course. */
    protected String courseTypeOne(String admin) {
        JSONObject type = find(dataArray(get("/admin/course/type", admin)), "course_type_id", 1);
        assertNotNull(type, "course type 1 is missing");
        return type.getString("course_type_name");
    }

    /**
     * The campus the imports give every course holds an active week schedule whose first session starts at midnight,
     * so a lesson of today in sessions 1 and 2 has begun whenever a test runs; when it does not, one is made and
     * activated.
     */
    protected void activeSchedule(String admin) {
        String campus = dataArray(get("/campuses", admin)).getString(0);
        for (Object item : dataArray(get("/admin/schedules", admin))) {
            JSONObject schedule = (JSONObject) item;
            JSONObject first = find(schedule.getJSONArray("sessions"), "session_num", 1);
            if (schedule.getBooleanValue("status") && schedule.getJSONArray("campus_name").contains(campus)
                    && first != null && first.getString("start_time").endsWith(" 00:00:00")
                    && find(schedule.getJSONArray("sessions"), "session_num", 4) != null) {
                return;
            }
        }
        String name = unique("评教作息");
        List<Map<String, Object>> sessions = new ArrayList<>();
        String[][] times = {{"00:00", "00:45"}, {"00:55", "01:40"}, {"08:00", "08:45"}, {"08:55", "09:40"}};
        for (int i = 0; i < times.length; i++) {
            sessions.add(Map.of("session_num", i + 1, "start_time", times[i][0], "end_time", times[i][1]));
        }
        assertEquals(0, post("/admin/schedules/create", admin, Map.of("schedule_name", name, "sessions", sessions)).code());
        long id = find(dataArray(get("/admin/schedules", admin)), "schedule_name", name).getLongValue("schedule_id");
        Response activated = put("/admin/schedules/" + id + "/activate", admin, Map.of("campus_name", campus));
        assertEquals(0, activated.code(), activated.body());
    }

    /**
     * Courses made by one course-college import, their lessons by the timetable import (one import a week for all of
     * them, since an import replaces every lesson of its week; 40 students a lesson), and their evaluation windows
     * opened from yesterday to a month ahead. Course codes are "EV" + id. Returns the ids in the order given.
     */
    protected List<Long> createCourses(String admin, Semester semester, List<CourseSpec> courses) {
        List<Long> ids = new ArrayList<>();
        List<List<String>> mappings = new ArrayList<>();
        Map<Long, List<List<String>>> weeks = new LinkedHashMap<>();
        for (CourseSpec course : courses) {
            long courseId = newCourseId();
            College college = course.college();
            ids.add(courseId);
            mappings.add(List.of(String.valueOf(courseId), "课程" + courseId, college.name()));
            for (Lesson lesson : course.lessons()) {
                long offset = ChronoUnit.DAYS.between(semester.start(), lesson.day());
                weeks.computeIfAbsent(offset / 7 + 1, w -> new ArrayList<>()).add(List.of(String.valueOf(courseId), "一教",
                        "101", "EV" + courseId, "课程" + courseId, "3", "48", college.name(), lesson.teacherCode(), "教师",
                        WEEKDAYS[(int) (offset % 7)], lesson.sessions(), "评教班", "40", ""));
            }
        }
        importCourseColleges(admin, semester, mappings);
        weeks.forEach((week, rows) -> importWeek(admin, semester, week, rows));
        for (long courseId : ids) {
            openEvaluation(admin, courseId, LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(30));
        }
        return ids;
    }

    /**
     * One course made by the course-college import, its timetable (one lesson per teacher, credit as given) by the
     * timetable import into a week far past any semester's end, and its evaluation window opened from yesterday to a
     * month ahead.
     */
    protected long createCourse(String admin, Semester semester, College college, int credit, String... teacherCodes) {
        long courseId = newCourseId();
        importCourseColleges(admin, semester, List.of(List.of(String.valueOf(courseId), "课程" + courseId, college.name())));
        importTimetable(admin, semester, courseId, credit, college, teacherCodes);
        openEvaluation(admin, courseId, LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(30));
        return courseId;
    }

    /** Imports one lesson per teacher for the course into its own week far past any semester's end. */
    protected void importTimetable(String admin, Semester semester, long courseId, int credit, College college, String... teacherCodes) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < teacherCodes.length; i++) {
            rows.add(List.of(String.valueOf(courseId), "一教", "101", "RC" + courseId, "课程" + courseId, String.valueOf(credit),
                    "32", college.name(), teacherCodes[i], "教师", WEEKDAYS[i % 5], "01-02节", "报表班", "30", ""));
        }
        importWeek(admin, semester, 200 + courseId % 300, rows);
    }

    private void importCourseColleges(String admin, Semester semester, List<List<String>> mappings) {
        Response mapped = multipart("/admin/course-college/import", admin, Map.of("semester_id", String.valueOf(semester.id())),
                List.of(spreadsheet("course_college_file", xlsx(List.of("课程ID", "课程名称", "所属学院"), mappings))));
        assertEquals(0, mapped.code(), mapped.body());
    }

    private void importWeek(String admin, Semester semester, long week, List<List<String>> rows) {
        Response imported = multipart("/admin/course/import", admin,
                Map.of("semester_id", String.valueOf(semester.id()), "week_num", String.valueOf(week)),
                List.of(spreadsheet("course_file", xlsx(TIMETABLE_HEADER, rows))));
        assertEquals(0, imported.code(), imported.body());
    }

    /** Enrols the students in the course. The import replaces every enrolment of the semester. */
    protected void enrol(String admin, Semester semester, College college, long courseId, String... studentUsernames) {
        List<List<String>> rows = new ArrayList<>();
        for (String student : studentUsernames) {
            rows.add(List.of(student, "用户" + student, "报表班", String.valueOf(courseId), college.name()));
        }
        importEnrolments(admin, semester, rows);
    }

    protected void importEnrolments(String admin, Semester semester, List<List<String>> rows) {
        Response imported = multipart("/admin/student/import", admin,
                Map.of("semester_id", String.valueOf(semester.id()), "role_key", "STUDENT"),
                List.of(spreadsheet("student_enrollment_file", xlsx(List.of("学号", "学生姓名", "学生班级", "开课通知单", "所属学院"), rows))));
        assertEquals(0, imported.code(), imported.body());
    }

    protected void openEvaluation(String admin, long courseId, LocalDateTime start, LocalDateTime end) {
        Response modified = put("/admin/course/evaluation_time/modify", admin, Map.of("course_id", String.valueOf(courseId),
                "student_evaluation_start_time", start.format(TIME), "student_evaluation_end_time", end.format(TIME)));
        assertEquals(0, modified.code(), modified.body());
    }

    /** A day far ahead, in a week of the semester's numbering that timetables of other tests do not use. */
    protected static LocalDate futureDay(Semester semester) {
        return semester.start().plusWeeks(600 + Long.parseLong(unique("")) % 300).plusDays(2);
    }

    // ---------- grades and templates ----------

    /** A grade threshold of its own name, minimum score and colour; returns its name. */
    protected String createGrade(String admin) {
        String name = unique("等级");
        for (int attempt = 0; attempt < 10; attempt++) {
            long n = Long.parseLong(unique(""));
            Response created = post("/admin/add_grade-thresholds", admin, Map.of("grade_name", name,
                    "min_score", (n % 9000) / 100.0 + 1, "color", String.format("#%06x", n % 0xFFFFFF)));
            if (created.code() == 0) {
                return name;
            }
        }
        return fail("no free grade threshold");
    }

    /** Makes the template of the given body (template_name, metrics, questions, ...) and returns it as {@link #template}. */
    protected JSONObject createTemplate(String admin, Map<String, ?> body) {
        Response created = post("/evaluation/template/create", admin, body);
        assertEquals(0, created.code(), created.body());
        return template(admin, (String) body.get("template_name"));
    }

    /**
     * A template with each kind of item the code knows: three scored metrics (30, 20 and 50) under two groups, a
     * single-choice, a multiple-choice and a text question (with an example of the given grade).
     */
    protected JSONObject createTemplate(String admin, String name, String gradeName) {
        return createTemplate(admin, Map.of(
                "template_name", name, "is_attendance_count", true, "is_text_hidden", false, "is_score_option", true,
                "metrics", List.of(
                        Map.of("evaluation_name", "教学态度", "evaluation_metrics", List.of(
                                Map.of("metric_name", "备课", "metric_text", "备课充分", "score_ratio", 30),
                                Map.of("metric_name", "守时", "metric_text", "按时上下课", "score_ratio", 20))),
                        Map.of("evaluation_name", "教学效果", "evaluation_metrics", List.of(
                                Map.of("metric_name", "收获", "metric_text", "学有所获", "score_ratio", 50)))),
                "questions", List.of(
                        Map.of("question_name", "难度", "question_text", "课程难度", "question_type", "SINGLE_CHOICE",
                                "is_basic", true, "options", List.of("偏难", "适中", "偏易")),
                        Map.of("question_name", "环节", "question_text", "喜欢的环节", "question_type", "MULTIPLE_CHOICE",
                                "is_basic", false, "options", List.of("讲授", "讨论", "实验")),
                        Map.of("question_name", "建议", "question_text", "意见建议", "question_type", "TEXT_ANSWER",
                                "is_basic", false, "details", Map.of("is_image_allow", true, "required_type", "always_required",
                                        "is_anonymous_allowed", true, "is_examples_provided", true, "min_word_count", 2,
                                        "examples", List.of(Map.of("grade_name", gradeName, "example_text", "讲解清楚")))))));
    }

    /** The template of that name as GET /evaluation/template answers it, plus its template_id. */
    protected JSONObject template(String admin, String name) {
        long id = find(dataArray(get("/evaluation/templates" + query("template_name", name), admin)), "template_name", name)
                .getLongValue("template_id");
        JSONObject template = data(get("/evaluation/template?template_id=" + id, admin));
        template.put("template_id", id);
        return template;
    }

    /** A student template: two metrics of 50 each and a text question; it becomes the STUDENT role's template. */
    protected JSONObject studentTemplate(String admin) {
        JSONObject template = createTemplate(admin, Map.of("template_name", unique("学生模板"), "is_attendance_count", false,
                "is_text_hidden", false,
                "metrics", List.of(Map.of("evaluation_name", "教学", "evaluation_metrics", List.of(
                        Map.of("metric_name", "态度", "metric_text", "教学态度", "score_ratio", 50),
                        Map.of("metric_name", "方法", "metric_text", "教学方法", "score_ratio", 50)))),
                "questions", List.of(Map.of("question_name", "评语", "question_text", "对老师的评价", "question_type", "TEXT_ANSWER",
                        "details", Map.of("required_type", "none", "is_anonymous_allowed", true)))));
        assign(admin, "STUDENT", courseTypeOne(admin), template.getLongValue("template_id"));
        return template;
    }

    protected void assign(String admin, String roleKey, String courseTypeName, long templateId) {
        Response assigned = post("/evaluation/template/assignments/assign", admin,
                Map.of("role_key", roleKey, "course_type_name", courseTypeName, "template_id", templateId));
        assertEquals(0, assigned.code(), assigned.body());
    }

    protected static List<Long> metricIds(JSONObject template) {
        List<Long> ids = new ArrayList<>();
        for (Object group : template.getJSONArray("metrics")) {
            for (Object metric : ((JSONObject) group).getJSONArray("evaluation_metrics")) {
                ids.add(((JSONObject) metric).getLongValue("metric_id"));
            }
        }
        return ids;
    }

    protected static JSONObject question(JSONObject template, String questionName) {
        return find(template.getJSONArray("questions"), "question_name", questionName);
    }

    /** The id of the named option of the named question. */
    protected static long choice(JSONObject template, String questionName, String choiceName) {
        return find(question(template, questionName).getJSONArray("options"), "choice_name", choiceName).getLongValue("choice_id");
    }

    /** Metric scores in the template's metric order, as the evaluation forms send them. */
    protected static List<Map<String, Object>> scores(JSONObject template, int... scores) {
        List<Long> ids = metricIds(template);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < scores.length; i++) {
            out.add(Map.of("metric_id", ids.get(i), "score", scores[i]));
        }
        return out;
    }

    // ---------- evaluations ----------

    /**
     * A student's table: the metric scores in the template's order and an answer to each question of the template,
     * the second option of a single choice ("适中"), the first two of a multiple choice ("讲授" and "讨论"), and the comment.
     */
    protected Response commitStudentEvaluation(String studentToken, long courseId, String teacherCode, JSONObject template,
                                               String comment, int... scores) {
        List<Map<String, Object>> single = new ArrayList<>();
        List<Map<String, Object>> multiple = new ArrayList<>();
        List<Map<String, Object>> texts = new ArrayList<>();
        for (Object item : template.getJSONArray("questions")) {
            JSONObject question = (JSONObject) item;
            long id = question.getLongValue("question_id");
            JSONArray options = question.getJSONArray("options");
            switch (question.getString("question_type")) {
                case "SINGLE_CHOICE" -> single.add(Map.of("question_id", id, "choice_id", options.getJSONObject(1).getLongValue("choice_id")));
                case "MULTIPLE_CHOICE" -> multiple.add(Map.of("question_id", id, "choice_id", List.of(
                        options.getJSONObject(0).getLongValue("choice_id"), options.getJSONObject(1).getLongValue("choice_id"))));
                default -> texts.add(Map.of("question_id", id, "content", comment, "is_anonymous", false));
            }
        }
        JSONObject body = new JSONObject();
        body.put("course_id", courseId);
        body.put("teacher_code", teacherCode);
        body.put("template_id", template.getLongValue("template_id"));
        body.put("attendance", 38);
        body.put("metrics", scores(template, scores));
        body.put("answers_choice_single", single);
        body.put("answers_choice_multiple", multiple);
        body.put("answers_text", texts);
        return post("/commit/evaluation/table/student", studentToken, body);
    }

    /** A staff member's text table for a lesson: scores, "偏难" for the single choice, a comment and the files. */
    protected Response commitStaffText(String token, long lessonId, String teacherCode, JSONObject template, int attendance,
                                       String comment, List<Part> images, int... scores) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("lesson_id", String.valueOf(lessonId));
        fields.put("teacher_code", teacherCode);
        fields.put("template_id", String.valueOf(template.getLongValue("template_id")));
        fields.put("metrics", JSON.toJSONString(scores(template, scores)));
        fields.put("attendance", String.valueOf(attendance));
        fields.put("answers_choice_single", JSON.toJSONString(List.of(Map.of(
                "question_id", question(template, "难度").getLongValue("question_id"), "choice_id", choice(template, "难度", "偏难")))));
        fields.put("answers_text", JSON.toJSONString(List.of(Map.of(
                "question_id", question(template, "建议").getLongValue("question_id"), "content", comment, "is_anonymous", false))));
        fields.put("is_submit", "true");
        return multipart("/commit/evaluation/table/staff/text", token, fields, images);
    }

    /** The lesson ids of a course as GET /courses/{id} lists them, keyed by lesson day. */
    protected Map<String, Long> lessons(String token, long courseId) {
        Map<String, Long> out = new LinkedHashMap<>();
        for (Object item : data(get("/courses/" + courseId, token)).getJSONArray("lessons")) {
            JSONObject lesson = (JSONObject) item;
            out.put(lesson.getString("day"), lesson.getLongValue("lesson_id"));
        }
        return out;
    }

    /** Messages a user holds, newest first. */
    protected JSONArray messages(String token) {
        return data(get("/messages?current_page=1&page_size=50", token)).getJSONArray("messages");
    }
}
