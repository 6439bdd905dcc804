package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import cn.edu.talnelia.cs.evaluation.ApiTestSupport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;


/**
 * Data for the evaluation, report and message jobs, made through the program's own endpoints: colleges, users,
 * semesters, courses from the course-college and timetable imports, enrolments, templates and submitted
 * evaluations.
 */
abstract class ReportJobsSupport extends ApiTestSupport {

    protected static final String PASSWORD = "Pass@12345";
    protected static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    protected record Semester(long id, String name) {
    }

    protected record College(long id, String name) {
    }

    protected JSONObject data(Response response) {
        assertEquals(0, response.code(), response.body());
        return response.json().getJSONObject("data");
    }

    protected JSONArray dataArray(Response response) {
        assertEquals(0, response.code(), response.body());
        return response.json().getJSONArray("data");
    }

    protected static JSONObject find(JSONArray items, String field, Object value) {
        return items == null ? null : items.stream().map(JSONObject.class::cast)
                .filter(o -> String.valueOf(value).equals(String.valueOf(o.get(field)))).findFirst().orElse(null);
    }

    protected static String query(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // ---------- semesters ----------

    /** The semester that holds today (some earlier run or test may have made it); made when there is none. */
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
            if (!day.isBefore(LocalDate.parse(semester.getString("start_date")))
                    && !day.isAfter(LocalDate.parse(semester.getString("end_date")))) {
                return new Semester(semester.getLongValue("semester_id"), semester.getString("semester_name"));
            }
        }
        return null;
    }

    /** A one-day semester long past, on a day no other semester holds, so its enrolments and reports are this test's own. */
    protected Semester privateSemester(String admin) {
        String name = unique("报表学期");
        for (int attempt = 0; attempt < 20; attempt++) {
            LocalDate day = LocalDate.of(1800, 1, 1).plusDays(ThreadLocalRandom.current().nextInt(60000));
            Response created = post("/admin/semester/create", admin,
                    Map.of("semester_name", name, "start_date", day.toString(), "end_date", day.toString()));
            if (created.code() == 0) {
                JSONObject semester = find(dataArray(get("/admin/semesters", admin)), "semester_name", name);
                return new Semester(semester.getLongValue("semester_id"), name);
            }
        }
        return fail("no free semester day");
    }

    // ---------- colleges and users ----------

    protected College createCollege(String admin) {
        String name = unique("报表学院");
        assertEquals(0, post("/admin/colleges/create", admin, Map.of("college_num", name, "college_name", name)).code());
        return new College(find(dataArray(get("/admin/colleges", admin)), "college_name", name).getLongValue("id"), name);
    }

    protected long createDepartment(String admin, long collegeId) {
        String name = unique("报表专业");
        assertEquals(0, post("/admin/departments/create", admin,
                Map.of("department_num", name, "department_name", name, "parent_id", collegeId)).code());
        return find(dataArray(get("/admin/departments", admin)), "department_name", name).getLongValue("id");
    }

    /** A user of one role, in the given college and department (both may be null), with password PASSWORD. */
    protected String createUser(String admin, String roleKey, Long collegeId, Long departmentId) {
        String username = unique("rj");
        JSONObject scope = new JSONObject();
        scope.put("college_id", collegeId);
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", PASSWORD);
        body.put("full_name", "用户" + username);
        body.put("college_id", collegeId);
        body.put("department_id", departmentId);
        body.put("title", "讲师");
        body.put("class_name", "报表班");
        body.put("grade", "2024");
        body.put("roles", List.of(Map.of("role_key", roleKey, "scope", List.of(scope))));
        Response created = post("/admin/users/create", admin, body);
        assertEquals(0, created.code(), created.body());
        return username;
    }

    protected String login(String username, String roleKey) {
        return token(username, PASSWORD, roleKey);
    }

    /** The user id the sign-in token carries as its subject. */
    protected static long userId(String token) {
        String payload = new String(java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        return com.alibaba.fastjson.JSON.parseObject(payload).getLongValue("sub");
    }

    // ---------- courses, timetable, enrolment ----------

    /** The default course type 1 (seeded), which the course imports give new courses. */
    private String courseTypeOne(String admin) {
        JSONObject type = find(dataArray(get("/admin/course/type", admin)), "course_type_id", 1);
        assertNotNull(type, "course type 1 is missing");
        return type.getString("course_type_name");
    }

    /**
     * A course made by the course-college import, its timetable (one lesson per teacher, credit as given) by the
     * timetable import, and its evaluation window opened from yesterday to a month ahead.
     */
    protected long createCourse(String admin, Semester semester, College college, int credit, String... teacherCodes) {
        courseTypeOne(admin);
        long courseId = 9_000_000_000L + Long.parseLong(unique(""));
        String courseName = "课程" + courseId;
        Response mapping = upload("/admin/course-college/import", admin,
                Map.of("course_college_file", new Object[] {"map.xlsx",
                        xlsx(List.of("课程ID", "课程名称", "所属学院"), List.of(List.of(String.valueOf(courseId), courseName, college.name())))}),
                Map.of("semester_id", String.valueOf(semester.id())));
        assertEquals(0, mapping.code(), mapping.body());
        importTimetable(admin, semester, courseId, credit, college, teacherCodes);
        openEvaluation(admin, courseId, LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(30));
        return courseId;
    }

    /** Imports one lesson per teacher for the course into a week far past any semester's end. */
    protected void importTimetable(String admin, Semester semester, long courseId, int credit, College college, String... teacherCodes) {
        List<List<String>> rows = new ArrayList<>();
        String[] days = {"星期一", "星期二", "星期三", "星期四", "星期五"};
        for (int i = 0; i < teacherCodes.length; i++) {
            rows.add(List.of(String.valueOf(courseId), "一教", "101", "RC" + courseId, "课程" + courseId, String.valueOf(credit),
                    "32", college.name(), teacherCodes[i], "教师", days[i % days.length], "01-02节", "报表班", "30", ""));
        }
        Response imported = upload("/admin/course/import", admin,
                Map.of("course_file", new Object[] {"timetable.xlsx", xlsx(List.of("通知单编号", "教学楼", "上课教室", "课程代码",
                        "课程名称", "学分", "总学时", "开课院系", "教工号", "教师类别", "星期", "节次", "上课班级", "上课人数", "校区号"), rows)}),
                Map.of("semester_id", String.valueOf(semester.id()), "week_num", String.valueOf(200 + courseId % 300)));
        assertEquals(0, imported.code(), imported.body());
    }

    /** Enrols the students in the course. The import replaces every enrolment of the semester. */
    protected void enrol(String admin, Semester semester, College college, long courseId, String... studentUsernames) {
        List<List<String>> rows = new ArrayList<>();
        for (String student : studentUsernames) {
            rows.add(List.of(student, "用户" + student, "报表班", String.valueOf(courseId), college.name()));
        }
        Response imported = upload("/admin/student/import", admin,
                Map.of("student_enrollment_file", new Object[] {"students.xlsx",
                        xlsx(List.of("学号", "学生姓名", "学生班级", "开课通知单", "所属学院"), rows)}),
                Map.of("semester_id", String.valueOf(semester.id()), "role_key", "STUDENT"));
        assertEquals(0, imported.code(), imported.body());
    }

    protected void openEvaluation(String admin, long courseId, LocalDateTime start, LocalDateTime end) {
        Response modified = put("/admin/course/evaluation_time/modify", admin, Map.of("course_id", String.valueOf(courseId),
                "student_evaluation_start_time", start.format(TIME), "student_evaluation_end_time", end.format(TIME)));
        assertEquals(0, modified.code(), modified.body());
    }

    // ---------- templates and evaluations ----------

    /** Makes a template and returns it as GET /evaluation/template answers it (ids of metrics, questions, choices). */
    protected JSONObject createTemplate(String admin, String name, List<Map<String, Object>> metrics, List<Map<String, Object>> questions) {
        JSONObject body = new JSONObject();
        body.put("template_name", name);
        body.put("is_attendance_count", false);
        body.put("is_text_hidden", false);
        body.put("metrics", metrics);
        body.put("questions", questions);
        assertEquals(0, post("/evaluation/template/create", admin, body).code());
        long id = find(dataArray(get("/evaluation/templates?template_name=" + query(name), admin)), "template_name", name)
                .getLongValue("template_id");
        JSONObject template = data(get("/evaluation/template?template_id=" + id, admin));
        template.put("template_id", id);
        return template;
    }

    /** A student template: two metrics of 50 each and a text question; it becomes the STUDENT role's template. */
    protected JSONObject studentTemplate(String admin) {
        JSONObject template = createTemplate(admin, unique("学生模板"),
                List.of(Map.of("evaluation_name", "教学", "evaluation_metrics", List.of(
                        Map.of("metric_name", "态度", "metric_text", "教学态度", "score_ratio", 50),
                        Map.of("metric_name", "方法", "metric_text", "教学方法", "score_ratio", 50)))),
                List.of(Map.of("question_name", "评语", "question_text", "对老师的评价", "question_type", "TEXT_ANSWER",
                        "details", Map.of("required_type", "none", "is_anonymous_allowed", true))));
        Response assigned = post("/evaluation/template/assignments/assign", admin, Map.of("role_key", "STUDENT",
                "course_type_name", courseTypeOne(admin), "template_id", template.getLongValue("template_id")));
        assertEquals(0, assigned.code(), assigned.body());
        return template;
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

    /** A student's evaluation of one teacher of a course with the student template: the two metric scores and a comment. */
    protected Response commitStudentEvaluation(String studentToken, long courseId, String teacherCode, JSONObject template,
                                               int first, int second, String comment) {
        List<Long> metrics = metricIds(template);
        JSONObject body = new JSONObject();
        body.put("course_id", courseId);
        body.put("teacher_code", teacherCode);
        body.put("template_id", template.getLongValue("template_id"));
        body.put("metrics", List.of(Map.of("metric_id", metrics.get(0), "score", first), Map.of("metric_id", metrics.get(1), "score", second)));
        body.put("answers_text", List.of(Map.of("question_id", question(template, "评语").getLongValue("question_id"),
                "content", comment, "is_anonymous", false)));
        return post("/commit/evaluation/table/student", studentToken, body);
    }

    /** POST multipart with an image part, which the image endpoints check by its content type. */
    protected Response uploadImage(String path, String token, Map<String, String> fields) {
        String boundary = "----img" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fields.forEach((name, value) -> out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + name + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8)));
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"class.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0});
        out.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + port + path))
                    .header("Authorization", "Bearer " + token)
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new Response(response.statusCode(), response.body(), response.body().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Messages a user holds, newest first. */
    protected JSONArray messages(String token) {
        return data(get("/messages?current_page=1&page_size=50", token)).getJSONArray("messages");
    }
}
