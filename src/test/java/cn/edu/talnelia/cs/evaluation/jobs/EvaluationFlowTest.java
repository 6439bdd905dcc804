/*
 * Runs lecture booking, course evaluation by students and staff, photo upload and retrieval,
 * evaluation checks and the school survey against one shared world of courses, teachers and a
 * student, set up in takeCoursesAndMakePeople. The per-class lifecycle lets that setup run once
 * and keep its results in instance fields for every test. As a result the tests share users,
 * lessons and the template, and what one test commits stays on the server for the others. Photos
 * are checked by fetching the links the image history returns and comparing the bytes with the
 * text each upload carried. Expected grades are derived from the live grade thresholds rather than
 * from fixed names.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Jobs 15, 16 and 17: booking lessons to observe, students' and staff members' course evaluations with their images
 * in the object store, and the school survey.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EvaluationFlowTest extends EvaluationJobsSupport {

    private String admin;
    private Semester semester;
    private College college;
    /**
     * teacher1, teacher2, student, observer and supervisor hold user codes, not tokens. Tests log
     * in to get tokens, and the teacher codes also go into teacher_code parameters.
     */
    private String teacher1;
    private String teacher2;
    private String student;
    /**
     * Role key of the SUPERVISOR child role. The task-quota test changes its evaluation task
     * count.
     */
    private String observerRole;
    private String observer;
    private String supervisor;
    private JSONObject template;
    private long course1;
    private long course2;
    /**
     * Lesson ids looked up by date: today's lesson of course1 and the far-ahead lessons of both
     * courses.
     */
    private long todayLesson1;
    private long futureLesson1;
    private long futureLesson2;

    /**
     * The evaluation courses of the shared world (course1 by teacher1 and course2 by teacher2, each with a lesson today
     * that has begun and one far ahead, and a student enrolled in both); an observer whose supervisor role may evaluate
     * without the lesson-time limit and upload notebook photos; a plain supervisor; and a template.
     */
    @BeforeAll
    void takeCoursesAndMakePeople() {
        admin = adminToken();
        World world = world();
        semester = world.semester();
        college = world.flowCollege();
        teacher1 = world.teacher1();
        teacher2 = world.teacher2();
        student = world.student();
        course1 = world.course1();
        course2 = world.course2();
        observerRole = childRole(admin, "SUPERVISOR", "EVALUATION:NO_TIME_LIMIT", "EVALUATION:UPLOAD_IMAGE", "EVALUATION:ANONYMOUS");
        observer = createUser(admin, Map.of("college_id", college.id()), null, observerRole);
        supervisor = createUser(admin, Map.of("college_id", college.id()), null, "SUPERVISOR");
        String today = LocalDate.now().toString();
        String future = world.future().toString();
        // lessons maps each lesson date string to its lesson id, so today's date and the world's
        // future date key the lessons used below.
        todayLesson1 = lessons(admin, course1).get(today);
        futureLesson1 = lessons(admin, course1).get(future);
        futureLesson2 = lessons(admin, course2).get(future);
        template = createTemplate(admin, unique("评教模板"), createGrade(admin));
    }

    // ---------- job 15: lecture observation ----------

    @Test
    void lessonIsBookedForObservationAndCancelled() {
        String token = login(supervisor, "SUPERVISOR");
        // Course codes in the world are EV followed by the course id, so this filter finds course1
        // alone.
        JSONObject open = data(get("/select/lecture" + query("course_code", "EV" + course1), token));
        assertEquals(1, open.getIntValue("total"));
        JSONObject course = open.getJSONArray("courses").getJSONObject(0);
        assertEquals(course1, course.getLongValue("course_id"));
        // The teacher's name is the prefix 用户 followed by teacher1's code.
        assertEquals("用户" + teacher1, course.getJSONArray("teachers").getJSONObject(0).getString("teacher_name"));

        assertEquals(0, post("/determine/lecture", token, Map.of("lesson_id", futureLesson1)).code());
        JSONObject booked = find(dataArray(get("/query/history/evaluation", token)), "course_id", course1);
        // Status 0 marks a booking that has no evaluation yet.
        assertEquals(0, booked.getIntValue("status"));

        assertEquals(0, delete("/cancel/listen/lecture", token, Map.of("lesson_id", futureLesson1)).code());
        // find returns null once the cancelled booking is gone from history.
        assertNull(find(dataArray(get("/query/history/evaluation", token)), "course_id", course1));
        // A second cancel of the same lesson is refused.
        assertEquals(400, delete("/cancel/listen/lecture", token, Map.of("lesson_id", futureLesson1)).status());
    }

    @Test
    void bookingIsRefusedTwiceForOwnCoursesAndForUnknownLessons() {
        String token = login(supervisor, "SUPERVISOR");
        assertEquals(0, post("/determine/lecture", token, Map.of("lesson_id", futureLesson2)).code());
        Response twice = post("/determine/lecture", token, Map.of("lesson_id", futureLesson2));
        assertEquals(400, twice.status());
        // A duplicate booking gets HTTP 400 with the generic msg error.
        assertEquals("error", twice.json().getString("msg"));

        String ownTeacher = login(teacher1, "TEACHER");
        // A teacher does not see their own course among bookable lectures and cannot book it.
        assertEquals(0, data(get("/select/lecture" + query("course_code", "EV" + course1), ownTeacher)).getIntValue("total"));
        assertEquals(400, post("/determine/lecture", ownTeacher, Map.of("lesson_id", futureLesson1)).status());
        // Booking a lesson id that no lesson has is refused, and so is a cancel with no lesson id.
        assertEquals(400, post("/determine/lecture", token, Map.of("lesson_id", Integer.MAX_VALUE)).status());
        assertEquals(400, delete("/cancel/listen/lecture", token, Map.of()).status());
    }

    // ---------- job 16: course evaluation ----------

    @Test
    void studentEvaluatesACourseOnce() {
        // Binds the template to students for course type one, so the form below comes from it;
        // several tests repeat this call.
        assign(admin, "STUDENT", courseTypeOne(admin), template.getLongValue("template_id"));
        String token = login(student, "STUDENT");
        // The task count is 0 before this student's first commit.
        assertEquals(0, data(get("/query/evaluation/tasks", token)).getIntValue("evaluation_num"));
        JSONObject form = data(get("/query/evaluation/template?course_id=" + course1, token));
        assertEquals(template.getLongValue("template_id"), form.getLongValue("template_id"));
        assertEquals(40, form.getIntValue("enrollments"));

        // compute only scores and stores nothing: 25 + 20 + 40 gives 85, together with the grade
        // gradeFor derives for 85.
        JSONObject computed = data(post("/table/compute", token, Map.of("template_id", template.getLongValue("template_id"),
                "metrics", scores(template, 25, 20, 40))));
        assertEquals(85.0, computed.getDoubleValue("total_score"));
        assertEquals(gradeFor(85), computed.getString("evaluation_grade_name"));

        Response committed = commitStudentEvaluation(token, course1, teacher1, template, "条理清楚", 25, 20, 40);
        assertEquals(0, committed.code(), committed.body());
        Response again = commitStudentEvaluation(token, course1, teacher1, template, "再评一次", 30, 20, 50);
        // A second commit by the same student for the same course and teacher is refused.
        assertEquals(400, again.status());
        assertEquals("error", again.json().getString("msg"));

        JSONObject info = data(get("/query/evaluation/info" + query("course_id", course1, "teacher_code", teacher1), token));
        assertEquals(38, info.getIntValue("attendance"));
        // Scores are flattened across metric groups in template order.
        assertEquals(List.of(25, 20, 40), info.getJSONArray("metrics").stream()
                .flatMap(g -> ((JSONObject) g).getJSONArray("evaluation_metrics").stream())
                .map(m -> ((JSONObject) m).getIntValue("score")).toList());
        assertEquals("条理清楚", find(info.getJSONArray("questions"), "question_name", "建议")
                .getJSONObject("answers_text").getString("content"));
        assertEquals(List.of(choice(template, "环节", "讲授"), choice(template, "环节", "讨论")),
                find(info.getJSONArray("questions"), "question_name", "环节").getJSONObject("answers_choice")
                        .getJSONArray("choice_id").toJavaList(Long.class));

        // Status 1 marks an evaluated course and 0 one still open; the task count has risen to 1.
        JSONArray history = dataArray(get("/query/history/evaluation" + query("semester", semester.name()), token));
        assertEquals(1, find(history, "course_id", course1).getIntValue("status"));
        assertEquals(0, find(history, "course_id", course2).getIntValue("status"));
        assertEquals(1, data(get("/query/evaluation/tasks", token)).getIntValue("evaluation_num"));
    }

    @Test
    void scoresAndAnswersAreCheckedAgainstTheTemplate() {
        assign(admin, "STUDENT", courseTypeOne(admin), template.getLongValue("template_id"));
        String token = login(student, "STUDENT");
        long templateId = template.getLongValue("template_id");
        // The score set 31, 20, 50 is refused, and so is a body with no metrics.
        assertEquals(400, post("/table/compute", token, Map.of("template_id", templateId, "metrics", scores(template, 31, 20, 50))).status());
        assertEquals(400, post("/table/compute", token, Map.of("template_id", templateId)).status());
        // 10 + 5 + 20 = 35, graded the same way gradeFor picks a grade.
        JSONObject computed = data(post("/table/compute", token, Map.of("template_id", templateId, "metrics", scores(template, 10, 5, 20))));
        assertEquals(gradeFor(35), computed.getString("evaluation_grade_name"));

        // A JSON round trip turns the immutable Map.of into a JSONObject that remove and put can
        // change for the next cases. Its single-choice answer names the 难度 question but a choice
        // of 环节.
        JSONObject wrongChoice = JSON.parseObject(JSON.toJSONString(Map.of("course_id", course2, "teacher_code", teacher2,
                "template_id", templateId, "metrics", scores(template, 20, 20, 40),
                "answers_choice_single", List.of(Map.of("question_id", question(template, "难度").getLongValue("question_id"),
                        "choice_id", choice(template, "环节", "讲授"))))));
        assertEquals(400, post("/commit/evaluation/table/student", token, wrongChoice).status());
        wrongChoice.remove("answers_choice_single");
        // With the mismatched answer removed, the score set 20, 21, 40 is refused.
        wrongChoice.put("metrics", scores(template, 20, 21, 40));
        assertEquals(400, post("/commit/evaluation/table/student", token, wrongChoice).status());
        wrongChoice.remove("metrics");
        // With no metrics at all, the commit is refused as well.
        assertEquals(400, post("/commit/evaluation/table/student", token, wrongChoice).status());
        // course2 is still unevaluated, so none of the refused commits stored a record.
        assertEquals(0, find(dataArray(get("/query/history/evaluation" + query("semester", semester.name()), token)),
                "course_id", course2).getIntValue("status"));
    }

    @Test
    void staffTextEvaluationKeepsItsPhotosAsWorkingLinks() {
        // Gives the observer role a quota of three evaluation tasks, read back as
        // user_evaluation_tasks.
        assertEquals(0, put("/roles/tasks/modify", admin, Map.of("role_key", observerRole, "evaluation_tasks", 3)).code());
        String token = login(observer, "SUPERVISOR");
        JSONObject tasks = data(get("/query/evaluation/tasks", token));
        assertEquals(3, tasks.getIntValue("user_evaluation_tasks"));
        // The observer books course1's future lesson before evaluating.
        assertEquals(0, post("/determine/lecture", token, Map.of("lesson_id", futureLesson1)).code());
        // A check of today's lesson passes for the observer before any evaluation.
        assertEquals(0, get("/evaluation/check" + query("course_id", course1, "lesson_id", todayLesson1, "teacher_code", teacher1), token).code());

        // Sends attendance 30, the text 课堂活跃, one classroom image and one notebook image, and the
        // scores 28, 18 and 45.
        Response committed = commitStaffText(token, todayLesson1, teacher1, template, 30, "课堂活跃",
                List.of(image("image_class", "classroom photo of course one"), image("image_evaluation", "notebook page")), 28, 18, 45);
        assertEquals(0, committed.code(), committed.body());

        // Each photo is fetched through its link and compared with the text it was uploaded with.
        assertEquals(List.of("classroom photo of course one"), photos(token, course1, teacher1, "CLASSROOM_PHOTO"));
        assertEquals(List.of("notebook page"), photos(token, course1, teacher1, "PAPER_EVALUATION"));
        assertEquals(1, find(dataArray(get("/query/history/evaluation", token)), "course_id", course1).getIntValue("status"));
        // evaluation_num rises by exactly one from the value read before the commit.
        assertEquals(tasks.getIntValue("evaluation_num") + 1, data(get("/query/evaluation/tasks", token)).getIntValue("evaluation_num"));
        assertEquals(30, data(get("/query/evaluation/info" + query("course_id", course1, "teacher_code", teacher1), token))
                .getIntValue("attendance"));
        // the booking now carries the evaluation, so it stays
        assertEquals(400, delete("/cancel/listen/lecture", token, Map.of("lesson_id", futureLesson1)).status());
        Response check = get("/evaluation/check" + query("course_id", course1, "lesson_id", todayLesson1, "teacher_code", teacher1), token);
        // After the evaluation, the check answers with code 1 and a message naming 评教.
        assertEquals(1, check.code());
        assertTrue(check.json().getString("msg").contains("评教"));
        // A second staff commit for the same lesson is refused even without images.
        assertEquals(400, commitStaffText(token, todayLesson1, teacher1, template, 30, "再交一次", List.of(), 28, 18, 45).status());
    }

    @Test
    void staffImageEvaluationAndClassroomThenPaperPhotosGoToTheObjectStore() {
        String token = login(observer, "SUPERVISOR");
        // The image endpoints take the teacher's numeric id, which is found by logging in as
        // teacher2.
        long teacherId = userId(login(teacher2, "TEACHER"));
        // Form fields are strings, so metrics travel as JSON text; one classroom image and two
        // paper images are attached.
        Response committed = multipart("/commit/evaluation/table/staff/image", token, Map.of("course_id", String.valueOf(course2),
                        "teacher_id", String.valueOf(teacherId), "template_id", String.valueOf(template.getLongValue("template_id")),
                        "metrics", JSON.toJSONString(scores(template, 20, 15, 35)), "attendance", "33"),
                List.of(image("image_class", "staff image classroom"), image("image_evaluation", "paper form 1"),
                        image("image_evaluation", "paper form 2")));
        assertEquals(0, committed.code(), committed.body());
        assertEquals(List.of("staff image classroom"), photos(token, course2, teacher2, "CLASSROOM_PHOTO"));
        // The paper photos are sorted because the order of the links is not asserted.
        assertEquals(List.of("paper form 1", "paper form 2"),
                photos(token, course2, teacher2, "PAPER_EVALUATION").stream().sorted().toList());

        // The plain supervisor's history lists only its own uploads: two classroom photos and one
        // paper photo, not the observer's.
        String plain = login(supervisor, "SUPERVISOR");
        Map<String, String> fields = Map.of("course_id", String.valueOf(course2), "teacher_id", String.valueOf(teacherId));
        assertEquals(0, multipart("/commit/classroom/image", plain, fields, List.of(image("image", "room front"))).code());
        assertEquals(0, multipart("/commit/classroom/image", plain, fields, List.of(image("image", "room back"))).code());
        assertEquals(0, multipart("/commit/evaluation/image", plain, fields, List.of(image("image", "scanned paper"))).code());
        assertEquals(List.of("room back", "room front"), photos(plain, course2, teacher2, "CLASSROOM_PHOTO").stream().sorted().toList());
        assertEquals(List.of("scanned paper"), photos(plain, course2, teacher2, "PAPER_EVALUATION"));
    }

    @Test
    void paperPhotoNeedsAnImageEvaluationAndAnImage() {
        // A fresh student with no evaluation yet.
        String token = login(createUser(admin, Map.of("college_id", college.id()), null, "STUDENT"), "STUDENT");
        long teacherId = userId(login(teacher1, "TEACHER"));
        Map<String, String> fields = Map.of("course_id", String.valueOf(course1), "teacher_id", String.valueOf(teacherId));
        // A paper photo sent before any evaluation is refused.
        Response first = multipart("/commit/evaluation/image", token, fields, List.of(image("image", "paper")));
        assertEquals(400, first.status());

        assign(admin, "STUDENT", courseTypeOne(admin), template.getLongValue("template_id"));
        assertEquals(0, commitStudentEvaluation(token, course1, teacher1, template, "文字评价", 20, 20, 40).code());
        // After a text evaluation, the paper photo is still refused.
        assertEquals(400, multipart("/commit/evaluation/image", token, fields, List.of(image("image", "paper"))).status());
        // A text file is refused as a classroom image.
        assertEquals(400, multipart("/commit/classroom/image", token, fields,
                List.of(new Part("image", "notes.txt", "text/plain", "text".getBytes(StandardCharsets.UTF_8)))).status());
        // None of the refused uploads stored a paper photo.
        assertTrue(dataArray(get("/query/history/image" + query("course_id", course1, "teacher_code", teacher1,
                "image_type", "PAPER_EVALUATION"), token)).isEmpty());
    }

    @Test
    void evaluationCheckAnswersWhyAnEvaluationIsNotOpen() {
        String ownTeacher = login(teacher1, "TEACHER");
        // The teacher of course1 may not check it for evaluation; the message says the current
        // user teaches the course.
        Response own = get("/evaluation/check" + query("course_id", course1, "lesson_id", todayLesson1, "teacher_code", teacher1), ownTeacher);
        assertEquals(1, own.code());
        assertEquals("该课程为当前用户参与教学，不能评教", own.json().getString("msg"));
        // The remaining checks use the admin, and each fails for a different reason named in msg.
        Response unknownTeacher = get("/evaluation/check" + query("course_id", course1, "lesson_id", todayLesson1,
                "teacher_code", unique("nobody")), admin);
        assertEquals("教师不存在", unknownTeacher.json().getString("msg"));
        Response unknownLesson = get("/evaluation/check" + query("course_id", course2, "lesson_id", Integer.MAX_VALUE,
                "teacher_code", teacher2), admin);
        assertEquals("课次不存在", unknownLesson.json().getString("msg"));
        // With an existing teacher and lesson, the admin's check of course2's future lesson
        // passes.
        assertEquals(0, get("/evaluation/check" + query("course_id", course2, "lesson_id", futureLesson2, "teacher_code", teacher2), admin).code());
    }

    // ---------- job 17: school survey ----------

    @Test
    void schoolSurveyIsFilledFromTheRoleTemplateAndStored() {
        String name = unique("学校调查表");
        // The survey is an ordinary template created with its own grade and bound to ENTERPRISE
        // for course type one.
        JSONObject survey = createTemplate(admin, name, createGrade(admin));
        long surveyId = survey.getLongValue("template_id");
        assign(admin, "ENTERPRISE", courseTypeOne(admin), surveyId);
        String token = login(createUser(admin, Map.of("college_id", college.id()), null, "ENTERPRISE"), "ENTERPRISE");
        // The enterprise user's form is the bound survey, with its three questions.
        JSONObject form = data(get("/query/school_evaluation/template", token));
        assertEquals(surveyId, form.getLongValue("template_id"));
        assertEquals(3, form.getJSONArray("questions").size());

        // Every answer field is sent as JSON text, with ids taken from the returned form rather
        // than from the template object.
        Response committed = post("/commit/evaluation/table/school", token, Map.of("template_id", surveyId,
                "metrics", JSON.toJSONString(scores(form, 27, 19, 44)),
                "answers_choice_single", JSON.toJSONString(List.of(Map.of("question_id",
                        question(form, "难度").getLongValue("question_id"), "choice_id", choice(form, "难度", "偏易")))),
                "answers_text", JSON.toJSONString(List.of(Map.of("question_id",
                        question(form, "建议").getLongValue("question_id"), "content", "学校整体不错")))));
        assertEquals(0, committed.code(), committed.body());
        // After a commit, the assignments view marks the template as used.
        assertTrue(data(get("/evaluation/template/" + surveyId + "/assignments", admin)).getBooleanValue("is_used"));

        // Metrics that are not JSON are refused with HTTP 400 and msg error.
        Response malformed = post("/commit/evaluation/table/school", token, Map.of("template_id", surveyId, "metrics", "not json"));
        assertEquals(400, malformed.status());
        assertEquals("error", malformed.json().getString("msg"));
    }

    // ---------- helpers ----------

    /** The grade the thresholds give a score: the one with the highest minimum at or below it. */
    private String gradeFor(int score) {
        // Keeps the thresholds whose min_score is at or below the score and takes the highest.
        // With minimums of 60 and 80, a score of 85 gets the 80 grade, and a score below every
        // minimum gets 未知等级.
        return dataArray(get("/admin/grade-thresholds", admin)).stream().map(JSONObject.class::cast)
                .filter(g -> g.getBigDecimal("min_score").compareTo(BigDecimal.valueOf(score)) <= 0)
                .max(Comparator.comparing(g -> g.getBigDecimal("min_score")))
                .map(g -> g.getString("grade_name")).orElse("未知等级");
    }

    /** The photos the user uploaded for the course and teacher, fetched through the links the program gives. */
    private List<String> photos(String token, long courseId, String teacherCode, String type) {
        // The image history gives the links for this user, course, teacher and image type.
        JSONArray links = dataArray(get("/query/history/image" + query("course_id", courseId, "teacher_code", teacherCode,
                "image_type", type), token));
        return links.stream().map(link -> {
            // Each link is fetched directly, and the link goes into the assertion message so a
            // failing one is shown.
            HttpResponse<byte[]> fetched = fetch((String) link);
            assertEquals(200, fetched.statusCode(), (String) link);
            assertNotNull(fetched.body());
            // The bytes are decoded as UTF-8 so they can be compared with the text that was passed
            // to image when uploading.
            return new String(fetched.body(), StandardCharsets.UTF_8);
        }).toList();
    }
}
