package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import cn.edu.talnelia.cs.evaluation.ApiTestSupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;


/**
 * Data for the course browsing, template and evaluation jobs, made through the program's own endpoints: colleges,
 * teachers, students and observers, courses of the semester that holds today from the course-college and timetable
 * imports, enrolments, grade thresholds and templates.
 */
abstract class EvaluationJobsSupport extends ApiTestSupport {

    protected static final String PASSWORD = "Pass@12345";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private static final List<String> TIMETABLE_HEADER = List.of("通知单编号", "教学楼", "上课教室", "课程代码", "课程名称",
            "学分", "总学时", "开课院系", "教工号", "教师类别", "星期", "节次", "上课班级", "上课人数", "校区号");

    protected record Semester(long id, String name, LocalDate start) {
    }

    protected record College(long id, String name) {
    }

    /** One lesson of a timetable row: teacher, day and sessions such as "01-02节". */
    protected record Lesson(String teacherCode, LocalDate day, String sessions) {
    }

    /** A course to make: its college and its lessons. */
    protected record CourseSpec(College college, List<Lesson> lessons) {
    }

    /** A file part of a multipart request. */
    protected record Part(String name, String fileName, String contentType, byte[] bytes) {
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
        String teacherA = createUser(admin, "TEACHER", browse);
        String teacherB = createUser(admin, "TEACHER", browse);
        String teacher1 = createUser(admin, "TEACHER", flow);
        String teacher2 = createUser(admin, "TEACHER", flow);
        String browseStudent = createUser(admin, "STUDENT", browse);
        String student = createUser(admin, "STUDENT", flow);
        List<Long> ids = createCourses(admin, semester, List.of(
                new CourseSpec(browse, List.of(new Lesson(teacherA, today, "01-02节"), new Lesson(teacherA, future, "03-04节"))),
                new CourseSpec(browse, List.of(new Lesson(teacherB, future.plusDays(1), "01-02节"))),
                new CourseSpec(flow, List.of(new Lesson(teacher1, today, "01-02节"), new Lesson(teacher1, future, "03-04节"))),
                new CourseSpec(flow, List.of(new Lesson(teacher2, today, "01-02节"), new Lesson(teacher2, future, "03-04节")))));
        List<List<String>> enrolments = new ArrayList<>();
        enrolments.add(List.of(browseStudent, "用户" + browseStudent, "评教班", String.valueOf(ids.get(0)), browse.name()));
        enrolments.add(List.of(student, "用户" + student, "评教班", String.valueOf(ids.get(2)), flow.name()));
        enrolments.add(List.of(student, "用户" + student, "评教班", String.valueOf(ids.get(3)), flow.name()));
        Response enrolled = upload("/admin/student/import", admin,
                Map.of("student_enrollment_file", new Object[] {"students.xlsx",
                        xlsx(List.of("学号", "学生姓名", "学生班级", "开课通知单", "所属学院"), enrolments)}),
                Map.of("semester_id", String.valueOf(semester.id()), "role_key", "STUDENT"));
        assertEquals(0, enrolled.code(), enrolled.body());
        return new World(semester, future, browse, teacherA, teacherB, browseStudent, ids.get(0), ids.get(1),
                flow, teacher1, teacher2, student, ids.get(2), ids.get(3));
    }

    // ---------- answers ----------

    protected static JSONObject data(Response response) {
        assertEquals(0, response.code(), response.body());
        return response.json().getJSONObject("data");
    }

    protected static JSONArray dataArray(Response response) {
        assertEquals(0, response.code(), response.body());
        return response.json().getJSONArray("data");
    }

    protected static JSONObject find(JSONArray items, String field, Object value) {
        return items == null ? null : items.stream().map(JSONObject.class::cast)
                .filter(o -> String.valueOf(value).equals(String.valueOf(o.get(field)))).findFirst().orElse(null);
    }

    /** A query string from name, value pairs, values URL-encoded. */
    protected static String query(Object... pairs) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i == 0 ? "?" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    /** The user id the sign-in token carries as its subject. */
    protected static long userId(String token) {
        String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        return JSON.parseObject(payload).getLongValue("sub");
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

    /** POST multipart/form-data with form fields and file parts of their own content type. */
    protected Response multipart(String path, String token, Map<String, String> fields, List<Part> parts) {
        String boundary = "----eval" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fields.forEach((name, value) -> out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + name + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8)));
        for (Part part : parts) {
            out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name() + "\"; filename=\""
                    + part.fileName() + "\"\r\nContent-Type: " + part.contentType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(part.bytes());
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        try {
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + port + path))
                    .header("Authorization", "Bearer " + token)
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            return new Response(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8), response.body());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Part image(String name, String text) {
        return new Part(name, name + ".png", "image/png", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---------- organisation and users ----------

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

    protected College createCollege(String admin) {
        String name = unique("评教学院");
        assertEquals(0, post("/admin/colleges/create", admin, Map.of("college_num", name, "college_name", name)).code());
        return new College(find(dataArray(get("/admin/colleges", admin)), "college_name", name).getLongValue("id"), name);
    }

    /** A user of one role with a school-wide scope, in the college, with password PASSWORD; returns the user name. */
    protected String createUser(String admin, String roleKey, College college) {
        String username = unique("ev");
        JSONObject scope = new JSONObject();
        scope.put("college_id", null);
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", PASSWORD);
        body.put("full_name", "用户" + username);
        body.put("college_id", college.id());
        body.put("title", "讲师");
        body.put("class_name", "评教班");
        body.put("grade", "2024");
        body.put("roles", List.of(Map.of("role_key", roleKey, "scope", List.of(scope))));
        Response created = post("/admin/users/create", admin, body);
        assertEquals(0, created.code(), created.body());
        return username;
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

    protected String login(String username, String templateRoleKey) {
        return token(username, PASSWORD, templateRoleKey);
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

    /** A course id (the notification number) no other run has used. */
    protected static long newCourseId() {
        return 7_000_000_000L + Long.parseLong(unique(""));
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
        Response mapped = upload("/admin/course-college/import", admin, Map.of("course_college_file",
                        new Object[] {"map.xlsx", xlsx(List.of("课程ID", "课程名称", "所属学院"), mappings)}),
                Map.of("semester_id", String.valueOf(semester.id())));
        assertEquals(0, mapped.code(), mapped.body());
        weeks.forEach((week, rows) -> {
            Response imported = upload("/admin/course/import", admin,
                    Map.of("course_file", new Object[] {"timetable.xlsx", xlsx(TIMETABLE_HEADER, rows)}),
                    Map.of("semester_id", String.valueOf(semester.id()), "week_num", String.valueOf(week)));
            assertEquals(0, imported.code(), imported.body());
        });
        for (long courseId : ids) {
            Response opened = put("/admin/course/evaluation_time/modify", admin, Map.of("course_id", String.valueOf(courseId),
                    "student_evaluation_start_time", LocalDateTime.now().minusDays(1).format(TIME),
                    "student_evaluation_end_time", LocalDateTime.now().plusDays(30).format(TIME)));
            assertEquals(0, opened.code(), opened.body());
        }
        return ids;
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

    /**
     * A template with each kind of item the code knows: three scored metrics (30, 20 and 50) under two groups, a
     * single-choice, a multiple-choice and a text question (with an example of the given grade). Returns it as
     * GET /evaluation/template answers it, plus its template_id.
     */
    protected JSONObject createTemplate(String admin, String name, String gradeName) {
        JSONObject body = JSON.parseObject(JSON.toJSONString(Map.of(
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
                                        "examples", List.of(Map.of("grade_name", gradeName, "example_text", "讲解清楚"))))))));
        Response created = post("/evaluation/template/create", admin, body);
        assertEquals(0, created.code(), created.body());
        return template(admin, name);
    }

    /** The template of that name as GET /evaluation/template answers it, plus its template_id. */
    protected JSONObject template(String admin, String name) {
        long id = find(dataArray(get("/evaluation/templates" + query("template_name", name), admin)), "template_name", name)
                .getLongValue("template_id");
        JSONObject template = data(get("/evaluation/template?template_id=" + id, admin));
        template.put("template_id", id);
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

    /** A student's table: the metric scores, "适中" for the single choice, "讲授" and "讨论" and a comment. */
    protected Response commitStudentEvaluation(String studentToken, long courseId, String teacherCode, JSONObject template,
                                               String comment, int... scores) {
        JSONObject body = new JSONObject();
        body.put("course_id", courseId);
        body.put("teacher_code", teacherCode);
        body.put("template_id", template.getLongValue("template_id"));
        body.put("attendance", 38);
        body.put("metrics", scores(template, scores));
        body.put("answers_choice_single", List.of(Map.of("question_id", question(template, "难度").getLongValue("question_id"),
                "choice_id", choice(template, "难度", "适中"))));
        body.put("answers_choice_multiple", List.of(Map.of("question_id", question(template, "环节").getLongValue("question_id"),
                "choice_id", List.of(choice(template, "环节", "讲授"), choice(template, "环节", "讨论")))));
        body.put("answers_text", List.of(Map.of("question_id", question(template, "建议").getLongValue("question_id"),
                "content", comment, "is_anonymous", false)));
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
}
