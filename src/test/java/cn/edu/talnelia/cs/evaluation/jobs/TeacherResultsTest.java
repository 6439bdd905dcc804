/*
 * Runs the teacher-facing result queries end to end over HTTP, using helpers inherited from
 * EvaluationJobsSupport. In the first test an admin builds a college, two teachers who share one
 * course, and three students. The students submit three evaluations and one classroom photo. The
 * test then checks each of the teacher's query endpoints, and two admin statistics endpoints,
 * against numbers that follow from those submissions. The second test checks the answers for a
 * course with no evaluations, for unknown parameters and for callers who lack permission. Each
 * test creates its own college, users and course.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Job 19: a teacher's own results, computed from student evaluations submitted through the program.
 */
class TeacherResultsTest extends EvaluationJobsSupport {

    /**
     * Collects the "comment" field of every entry in the page's comments array into a set. The
     * assertions therefore ignore order, and two identical comment texts would count as one.
     */
    private static Set<String> comments(JSONObject page) {
        return page.getJSONArray("comments").stream().map(c -> ((JSONObject) c).getString("comment")).collect(Collectors.toSet());
    }

    @Test
    void teacherSeesTheResultsOfEvaluationsOnHisCourse() {
        String admin = adminToken();
        Semester semester = currentSemester(admin);
        College college = createCollege(admin);
        String teacher = createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER");
        String colleague = createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER");
        // Both teachers are attached to the one course, so later queries can tell the teacher's
        // own records apart from those of the whole course.
        long course = createCourse(admin, semester, college, 2, teacher, colleague);
        JSONObject template = studentTemplate(admin);
        String first = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT"), "STUDENT");
        String second = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT"), "STUDENT");
        String third = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT"), "STUDENT");
        // Two evaluations target the teacher and one targets the colleague. Each submission must
        // return code 0 before anything is read back.
        assertEquals(0, commitStudentEvaluation(first, course, teacher, template, "讲得清楚", 45, 40).code());
        assertEquals(0, commitStudentEvaluation(second, course, teacher, template, "还不错", 35, 40).code());
        assertEquals(0, commitStudentEvaluation(third, course, colleague, template, "很好", 50, 50).code());
        String teacherToken = login(teacher, "TEACHER");
        // The photo is uploaded with the first student's token. It names the teacher by the
        // numeric id that userId reads from the teacher's token, and the response body is shown if
        // the code is not 0.
        Response photo = multipart("/commit/classroom/image", first,
                Map.of("course_id", String.valueOf(course), "teacher_id", String.valueOf(userId(teacherToken))),
                List.of(image("image", "classroom")));
        assertEquals(0, photo.code(), photo.body());

        JSONArray courses = dataArray(get("/query/self/courses" + query("semester", semester.name()), teacherToken));
        assertEquals(college.name(), find(courses, "course_id", course).getString("college_name"));

        JSONObject own = data(get("/query/courses/summary?course_id=" + course + "&teacher_code=" + teacher, teacherToken));
        assertEquals(2, own.getIntValue("student_records"));
        // If each record's score is the sum of its two numbers, the teacher's records are 85 and
        // 75, and their mean is (85 + 75) / 2 = 80.
        assertEquals(80.0, own.getDoubleValue("students_average"), 0.01);
        JSONObject whole = data(get("/query/courses/summary?course_id=" + course, teacherToken));
        // The course has three records, yet the expected average is 90. That is the mean of the
        // per-teacher averages 80 and 100 (50 + 50), not the mean of the three records, (85 + 75 +
        // 100) / 3 ≈ 86.67.
        assertEquals(3, whole.getIntValue("total_records"));
        assertEquals(90.0, whole.getDoubleValue("total_average"), 0.01);

        // Only the two comments written about this teacher come back, not the one about the
        // colleague.
        JSONObject page = data(get("/query/course/comments?course_id=" + course + "&teacher_code=" + teacher + "&role_key=STUDENT", teacherToken));
        assertEquals(2, page.getIntValue("total"));
        assertEquals(Set.of("讲得清楚", "还不错"), comments(page));

        JSONArray metrics = data(get("/query/course/metrics?course_id=" + course + "&teacher_code=" + teacher + "&template_id="
                + template.getLongValue("template_id"), teacherToken)).getJSONArray("metrics").getJSONObject(0).getJSONArray("evaluation_metrics");
        // The per-metric averages are (45 + 35) / 2 = 40 and (40 + 40) / 2 = 40, so both metrics
        // expect 40 whichever number each metric received. compareTo ignores scale, so 40.00 still
        // matches 40, where BigDecimal.equals would not.
        assertEquals(0, new BigDecimal("40").compareTo(find(metrics, "metric_name", "态度").getBigDecimal("score")));
        assertEquals(0, new BigDecimal("40").compareTo(find(metrics, "metric_name", "方法").getBigDecimal("score")));

        JSONArray images = dataArray(get("/query/course/images?course_id=" + course + "&teacher_code=" + teacher
                + "&image_type=CLASSROOM_PHOTO", teacherToken));
        assertEquals(1, images.size());
        assertEquals("STUDENT", images.getJSONObject(0).getString("uploader_role_key"));
        assertFalse(images.getJSONObject(0).getJSONArray("image_url").isEmpty());

        JSONArray scores = data(get("/query/teacher/score" + query("teacher_code", teacher, "semester", semester.name()), teacherToken))
                .getJSONArray("scores");
        assertFalse(scores.isEmpty());
        // The last entry of scores is read. Its 80 matches the teacher's average above, and rank 2
        // fits the colleague's higher average of 100 in the same college.
        assertEquals(0, new BigDecimal("80").compareTo(scores.getJSONObject(scores.size() - 1).getBigDecimal("student_average")));
        assertEquals(2, scores.getJSONObject(scores.size() - 1).getIntValue("rank_in_college"));

        String byCourse = "?course_id=" + course + "&teacher_id=" + userId(teacherToken);
        // The teacher's id is passed, but the admin's statistics query is expected to return all
        // three comments of the course, including the one about the colleague.
        assertEquals(Set.of("讲得清楚", "还不错", "很好"),
                comments(data(get("/statistics/course/comments" + byCourse + "&role_key=STUDENT", admin))));
        JSONArray statisticImages = dataArray(get("/statistics/evaluation/images" + byCourse + "&image_type=CLASSROOM_PHOTO", admin));
        // One photo was uploaded, so exactly one image entry is expected, and it must carry a URL.
        assertEquals(1, statisticImages.size());
        assertNotNull(statisticImages.getJSONObject(0).getString("image_url"));
    }

    @Test
    void wrongQueriesAndMissingPermissionAreAnswered() {
        String admin = adminToken();
        Semester semester = currentSemester(admin);
        College college = createCollege(admin);
        String teacher = createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER");
        long course = createCourse(admin, semester, college, 2, teacher);
        String teacherToken = login(teacher, "TEACHER");

        // no evaluation yet: zero scores and no weekly score rows
        JSONObject empty = data(get("/query/courses/summary?course_id=" + course + "&teacher_code=" + teacher, teacherToken));
        assertEquals(0, empty.getIntValue("total_records"));
        assertEquals(0, data(get("/query/teacher/score" + query("teacher_code", teacher, "semester", semester.name()), teacherToken))
                .getJSONArray("scores").size());

        // an unknown image type, teacher, semester or template is refused with the code's own answer
        Response badType = get("/query/course/images?course_id=" + course + "&image_type=SELFIE", teacherToken);
        // An unknown image type is refused both by HTTP status 400 and by a nonzero code in the
        // body. The checks that follow look only at the body code, which carries 400 as its value.
        assertEquals(400, badType.status());
        assertNotEquals(0, badType.code());
        assertEquals(400, get("/query/teacher/score" + query("teacher_code", unique("nobody"), "semester", semester.name()), teacherToken).code());
        assertEquals(400, get("/query/teacher/score?teacher_code=" + teacher + "&semester=" + unique("nosemester"), teacherToken).code());
        // The template id 999999999 is taken to be absent, so the metrics query is refused.
        assertEquals(400, get("/query/course/metrics?course_id=" + course + "&template_id=999999999", teacherToken).code());
        // These query parameters name a teacher code that no user has. Summary and comments must
        // answer with a nonzero code.
        String stranger = query("course_id", course, "teacher_code", unique("nobody"), "role_key", "STUDENT");
        assertNotEquals(0, get("/query/courses/summary" + stranger, teacherToken).code());
        assertNotEquals(0, get("/query/course/comments" + stranger, teacherToken).code());

        // the statistics pages need STATISTICS:VIEW_COURSE, which a student lacks
        String student = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT"), "STUDENT");
        Response denied = get("/statistics/course/comments?course_id=" + course + "&teacher_id=1&role_key=STUDENT", student);
        // The refusal is checked by its msg text alone, not by status or code.
        assertEquals("权限不足", denied.json().getString("msg"));
        // nor may a student read a teacher's weekly scores and ranks
        assertEquals(400, get("/query/teacher/score" + query("teacher_code", teacher, "semester", semester.name()), student).code());
    }
}
