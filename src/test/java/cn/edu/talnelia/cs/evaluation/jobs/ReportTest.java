/*
 * Tests over HTTP the reports built from evaluations that students submit through the program.
 * Each test creates a fresh college, teachers, students and courses, commits evaluations with
 * known scores, and compares the computed averages, ranks, unfinished lists and weekly schedule
 * against values worked out by hand. It also covers the school survey report, the reminder sent to
 * users with unfinished evaluations and delivered to /messages, and refusals for unknown
 * semesters, out-of-scope colleges and users without report permission.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Job 20: reports computed from evaluations submitted through the program, and the reminder that users with
 * unfinished evaluations then read in /messages.
 */
class ReportTest extends EvaluationJobsSupport {

    /**
     * Gathers the usernames of a page's content into a set, so the comparison ignores order.
     */
    private static Set<String> usernames(JSONObject page) {
        return page.getJSONArray("content").stream().map(u -> ((JSONObject) u).getString("username")).collect(Collectors.toSet());
    }

    /**
     * Uses compareTo so that 90 and 90.00 count as equal, unlike BigDecimal.equals; the failure
     * message names the field and shows the whole item.
     */
    private static void assertDecimal(String expected, JSONObject item, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(item.getBigDecimal(field)), field + " in " + item);
    }

    @Test
    void reportsAreComputedFromSubmittedEvaluations() {
        String admin = adminToken();
        Semester semester = privateSemester(admin);
        // Starts the query string, so later parameters are appended with &.
        String bySemester = query("semester", semester.name());
        College college = createCollege(admin);
        String teacher = createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER");
        String colleague = createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER");
        long course = createCourse(admin, semester, college, 2, teacher, colleague);
        JSONObject template = studentTemplate(admin);
        String first = createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT");
        String second = createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT");
        // Enrolled but never evaluating, so this student is the only one left on the unfinished
        // list.
        String idle = createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT");
        enrol(admin, semester, college, course, first, second, idle);
        String firstToken = login(first, "STUDENT");
        // The teacher gets 45 + 40 = 85 and 35 + 40 = 75, averaging 80, and the colleague gets 50
        // + 50 = 100.
        assertEquals(0, commitStudentEvaluation(firstToken, course, teacher, template, "好", 45, 40).code());
        assertEquals(0, commitStudentEvaluation(login(second, "STUDENT"), course, teacher, template, "可以", 35, 40).code());
        assertEquals(0, commitStudentEvaluation(firstToken, course, colleague, template, "很好", 50, 50).code());

        // teacher averages 80 and 100 on a 2-credit course
        JSONObject summary = data(get("/reports/summary" + bySemester + "&college_id=" + college.id(), admin));
        // Three records in all, and the student average (80 + 100) / 2 = 90 averages the two
        // teachers' averages.
        assertEquals(3, summary.getIntValue("student_records"));
        assertDecimal("90", summary, "student_average");
        assertDecimal("90", summary, "total_average");
        assertEquals(1, summary.getIntValue("course_rank"));

        JSONObject rank = data(get("/reports/rank/college" + bySemester, admin));
        assertDecimal("90", find(rank.getJSONArray("course_evaluation"), "college_id", college.id()), "course_average");
        assertNotNull(find(rank.getJSONArray("student_participation"), "college_id", college.id()));

        JSONObject courseInfo = find(data(get("/reports/courses" + bySemester + "&college_id=" + college.id(), admin))
                .getJSONArray("courses"), "course_id", course);
        // The course average is taken over the three records: (85 + 75 + 100) / 3 = 86.67.
        assertDecimal("86.67", courseInfo, "course_average");
        assertEquals(2, courseInfo.getJSONArray("teachers").size());

        JSONArray teachers = data(get("/reports/teachers" + bySemester + "&college_id=" + college.id(), admin)).getJSONArray("teachers");
        // The colleague, averaging 100, ranks first in the college ahead of the teacher at 80.
        assertEquals(1, find(teachers, "teacher_code", colleague).getIntValue("rank_in_college"));
        assertDecimal("80", find(teachers, "teacher_code", teacher), "students_average");

        String unfinishedPath = "/reports/unfinished" + bySemester + "&college_id=" + college.id() + "&parent_role_key=STUDENT";
        assertEquals(Set.of(idle), usernames(data(get(unfinishedPath, admin))));
        // With status=FINISH the list holds the two students who evaluated, even though the second
        // did not evaluate the colleague.
        assertEquals(Set.of(first, second), usernames(data(get(unfinishedPath + "&status=FINISH", admin))));

        // the reminder reaches the student who has not evaluated; a second one within the interval is held back.
        // It is sent only while a semester holds today.
        currentSemester(admin);
        String remind = "/admin/unfinished/remind/" + query("quick_send", false, "college_id", college.id(), "username", idle,
                "title", "请评教" + course, "content", "还差一门课", "sender_name", "教务处");
        assertEquals(0, post(remind, admin, null).code());
        JSONObject reminder = find(messages(login(idle, "STUDENT")), "title", "请评教" + course);
        assertEquals("REMINDER", reminder.getString("type"));
        assertEquals("教务处", reminder.getString("sender_name"));
        // A second reminder to the same user within the interval is held back and answers with
        // code 2.
        assertEquals(2, post(remind, admin, null).code());
    }

    @Test
    void weeklyScheduleAndSchoolSurveyReportsFollowSubmissions() {
        String admin = adminToken();
        Semester semester = currentSemester(admin);
        College college = createCollege(admin);
        String teacher = createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER");
        long course = createCourse(admin, semester, college, 2, teacher);
        JSONObject template = studentTemplate(admin);
        String student = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT"), "STUDENT");
        String schedulePath = "/reports/schedule" + query("semester", semester.name()) + "&college_id=" + college.id();
        // The new college has no submissions yet, so the schedule is empty.
        assertTrue(dataArray(get(schedulePath, admin)).isEmpty());
        assertEquals(0, commitStudentEvaluation(student, course, teacher, template, "好", 50, 45).code());
        JSONArray weeks = dataArray(get(schedulePath, admin));
        assertEquals(1, weeks.size());
        // One submission of 50 + 45 = 95 gives a single week whose course and total averages are
        // both 95.
        assertDecimal("95", weeks.getJSONObject(0), "course_average");
        assertDecimal("95", weeks.getJSONObject(0), "total_average");

        // the report counts the answers to the first question named 所属学院, so a survey template made before is answered again
        JSONObject survey = dataArray(get("/evaluation/templates" + query("template_name", "学校调查"), admin)).stream()
                .map(listed -> template(admin, ((JSONObject) listed).getString("template_name")))
                .filter(listed -> question(listed, "所属学院") != null).findFirst()
                .orElseGet(() -> createTemplate(admin, Map.of("template_name", unique("学校调查"), "is_attendance_count", false,
                "is_text_hidden", false, "metrics", List.of(Map.of("evaluation_name", "总体", "evaluation_metrics",
                        List.of(Map.of("metric_name", "满意度", "metric_text", "总体满意度", "score_ratio", 100)))),
                "questions", List.of(Map.of("question_name", "所属学院", "question_text", "您所属学院", "question_type", "SINGLE_CHOICE",
                        "options", List.of(college.name()))))));
        String reportPath = "/reports/school_student_teacher" + query("semester", semester.name());
        JSONObject collegeQuestion = question(survey, "所属学院");
        // The first option is answered, and its choice_name is the college name counted in
        // by_college.
        JSONObject option = collegeQuestion.getJSONArray("options").getJSONObject(0);
        JSONObject before = data(get(reportPath, admin));
        JSONObject answer = new JSONObject();
        answer.put("template_id", survey.getLongValue("template_id"));
        // Metrics and single-choice answers are sent as JSON strings, not nested objects.
        answer.put("metrics", JSON.toJSONString(List.of(Map.of("metric_id", metricIds(survey).get(0), "score", 88))));
        answer.put("answers_choice_single", JSON.toJSONString(List.of(Map.of("question_id", collegeQuestion.getLongValue("question_id"),
                "choice_id", option.getLongValue("choice_id")))));
        assertEquals(0, post("/commit/evaluation/table/school", student, answer).code());
        JSONObject report = data(get(reportPath, admin));
        // Counts are compared against the report read before the submission, since earlier answers
        // may already be counted.
        assertEquals(before.getIntValue("total_count") + 1, report.getIntValue("total_count"));
        assertEquals(choiceCount(before, option.getString("choice_name")) + 1, choiceCount(report, option.getString("choice_name")));
    }

    private static int choiceCount(JSONObject report, String collegeName) {
        JSONObject stat = find(report.getJSONArray("by_college"), "college_name", collegeName);
        // A college missing from by_college counts as 0, so the first answer for it still shows an
        // increase of one.
        return stat == null ? 0 : stat.getIntValue("count");
    }

    @Test
    void reportsRefuseMissingScopeOrPermissionAndUnknownSemesters() {
        String admin = adminToken();
        Semester semester = currentSemester(admin);
        College college = createCollege(admin);
        College other = createCollege(admin);
        String bySemester = query("semester", semester.name());

        // An unknown semester gives code 400 for both the schedule and the survey report.
        assertEquals(400, get("/reports/schedule?semester=" + unique("nosemester"), admin).code());
        assertEquals(400, get("/reports/school_student_teacher?semester=" + unique("nosemester"), admin).code());

        // a teacher scoped to one college may read that college only, and not the college ranking
        String teacher = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER"), "TEACHER");
        assertEquals(0, get("/reports/summary" + bySemester + "&college_id=" + college.id(), teacher).code());
        assertEquals(400, get("/reports/summary" + bySemester + "&college_id=" + other.id(), teacher).code());
        // Without college_id the teacher is refused, since the scope would not be limited to their
        // college.
        assertEquals(400, get("/reports/summary" + bySemester, teacher).code());
        assertEquals(400, get("/reports/rank/college" + bySemester, teacher).code());

        // enterprise users hold no report permission
        String enterprise = login(createUser(admin, Map.of(), null, "ENTERPRISE"), "ENTERPRISE");
        assertEquals("权限不足", get("/reports/summary" + bySemester, enterprise).json().getString("msg"));
        // The remind endpoint is refused with the same permission message, before any parameters
        // are checked.
        assertEquals("权限不足", post("/admin/unfinished/remind/?quick_send=true", enterprise, null).json().getString("msg"));
    }
}
