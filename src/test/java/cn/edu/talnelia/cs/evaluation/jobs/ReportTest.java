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
class ReportTest extends ReportJobsSupport {

    private static Set<String> usernames(JSONObject page) {
        return page.getJSONArray("content").stream().map(u -> ((JSONObject) u).getString("username")).collect(Collectors.toSet());
    }

    private static void assertDecimal(String expected, JSONObject item, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(item.getBigDecimal(field)), field + " in " + item);
    }

    @Test
    void reportsAreComputedFromSubmittedEvaluations() {
        String admin = adminToken();
        Semester semester = privateSemester(admin);
        String bySemester = "semester=" + query(semester.name());
        College college = createCollege(admin);
        String teacher = createUser(admin, "TEACHER", college.id(), null);
        String colleague = createUser(admin, "TEACHER", college.id(), null);
        long course = createCourse(admin, semester, college, 2, teacher, colleague);
        JSONObject template = studentTemplate(admin);
        String first = createUser(admin, "STUDENT", college.id(), null);
        String second = createUser(admin, "STUDENT", college.id(), null);
        String idle = createUser(admin, "STUDENT", college.id(), null);
        enrol(admin, semester, college, course, first, second, idle);
        String firstToken = login(first, "STUDENT");
        assertEquals(0, commitStudentEvaluation(firstToken, course, teacher, template, 45, 40, "好").code());
        assertEquals(0, commitStudentEvaluation(login(second, "STUDENT"), course, teacher, template, 35, 40, "可以").code());
        assertEquals(0, commitStudentEvaluation(firstToken, course, colleague, template, 50, 50, "很好").code());

        // teacher averages 80 and 100 on a 2-credit course
        JSONObject summary = data(get("/reports/summary?" + bySemester + "&college_id=" + college.id(), admin));
        assertEquals(3, summary.getIntValue("student_records"));
        assertDecimal("90", summary, "student_average");
        assertDecimal("90", summary, "total_average");
        assertEquals(1, summary.getIntValue("course_rank"));

        JSONObject rank = data(get("/reports/rank/college?" + bySemester, admin));
        assertDecimal("90", find(rank.getJSONArray("course_evaluation"), "college_id", college.id()), "course_average");
        assertNotNull(find(rank.getJSONArray("student_participation"), "college_id", college.id()));

        JSONObject courseInfo = find(data(get("/reports/courses?" + bySemester + "&college_id=" + college.id(), admin))
                .getJSONArray("courses"), "course_id", course);
        assertDecimal("86.67", courseInfo, "course_average");
        assertEquals(2, courseInfo.getJSONArray("teachers").size());

        JSONArray teachers = data(get("/reports/teachers?" + bySemester + "&college_id=" + college.id(), admin)).getJSONArray("teachers");
        assertEquals(1, find(teachers, "teacher_code", colleague).getIntValue("rank_in_college"));
        assertDecimal("80", find(teachers, "teacher_code", teacher), "students_average");

        String unfinishedPath = "/reports/unfinished?" + bySemester + "&college_id=" + college.id() + "&parent_role_key=STUDENT";
        assertEquals(Set.of(idle), usernames(data(get(unfinishedPath, admin))));
        assertEquals(Set.of(first, second), usernames(data(get(unfinishedPath + "&status=FINISH", admin))));

        // the reminder reaches the student who has not evaluated; a second one within the interval is held back
        String remind = "/admin/unfinished/remind/?quick_send=false&college_id=" + college.id() + "&username=" + idle
                + "&title=" + query("请评教" + course)
                + "&content=" + query("还差一门课") + "&sender_name=" + query("教务处");
        assertEquals(0, post(remind, admin, null).code());
        JSONObject reminder = find(messages(login(idle, "STUDENT")), "title", "请评教" + course);
        assertEquals("REMINDER", reminder.getString("type"));
        assertEquals("教务处", reminder.getString("sender_name"));
        assertEquals(2, post(remind, admin, null).code());
    }

    @Test
    void weeklyScheduleAndSchoolSurveyReportsFollowSubmissions() {
        String admin = adminToken();
        Semester semester = currentSemester(admin);
        College college = createCollege(admin);
        String teacher = createUser(admin, "TEACHER", college.id(), null);
        long course = createCourse(admin, semester, college, 2, teacher);
        JSONObject template = studentTemplate(admin);
        String student = login(createUser(admin, "STUDENT", college.id(), null), "STUDENT");
        String schedulePath = "/reports/schedule?semester=" + query(semester.name()) + "&college_id=" + college.id();
        assertTrue(dataArray(get(schedulePath, admin)).isEmpty());
        assertEquals(0, commitStudentEvaluation(student, course, teacher, template, 50, 45, "好").code());
        JSONArray weeks = dataArray(get(schedulePath, admin));
        assertEquals(1, weeks.size());
        assertDecimal("95", weeks.getJSONObject(0), "course_average");
        assertDecimal("95", weeks.getJSONObject(0), "total_average");

        JSONObject survey = createTemplate(admin, unique("学校调查"),
                List.of(Map.of("evaluation_name", "总体", "evaluation_metrics",
                        List.of(Map.of("metric_name", "满意度", "metric_text", "总体满意度", "score_ratio", 100)))),
                List.of(Map.of("question_name", "所属学院", "question_text", "您所属学院", "question_type", "SINGLE_CHOICE",
                        "options", List.of(college.name()))));
        String reportPath = "/reports/school_student_teacher?semester=" + query(semester.name());
        int before = data(get(reportPath, admin)).getIntValue("total_count");
        JSONObject answer = new JSONObject();
        answer.put("template_id", survey.getLongValue("template_id"));
        answer.put("metrics", JSON.toJSONString(List.of(Map.of("metric_id", metricIds(survey).get(0), "score", 88))));
        JSONObject collegeQuestion = question(survey, "所属学院");
        answer.put("answers_choice_single", JSON.toJSONString(List.of(Map.of("question_id", collegeQuestion.getLongValue("question_id"),
                "choice_id", collegeQuestion.getJSONArray("options").getJSONObject(0).getLongValue("choice_id")))));
        assertEquals(0, post("/commit/evaluation/table/school", student, answer).code());
        JSONObject report = data(get(reportPath, admin));
        assertEquals(before + 1, report.getIntValue("total_count"));
        assertNotNull(report.getJSONArray("by_college"));
    }

    @Test
    void reportsRefuseMissingScopeOrPermissionAndUnknownSemesters() {
        String admin = adminToken();
        Semester semester = currentSemester(admin);
        College college = createCollege(admin);
        College other = createCollege(admin);
        String bySemester = "semester=" + query(semester.name());

        assertEquals(400, get("/reports/schedule?semester=" + unique("nosemester"), admin).code());
        assertEquals(400, get("/reports/school_student_teacher?semester=" + unique("nosemester"), admin).code());

        // a teacher scoped to one college may read that college only, and not the college ranking
        String teacher = login(createUser(admin, "TEACHER", college.id(), null), "TEACHER");
        assertEquals(0, get("/reports/summary?" + bySemester + "&college_id=" + college.id(), teacher).code());
        assertEquals(400, get("/reports/summary?" + bySemester + "&college_id=" + other.id(), teacher).code());
        assertEquals(400, get("/reports/rank/college?" + bySemester, teacher).code());

        // enterprise users hold no report permission
        String enterprise = login(createUser(admin, "ENTERPRISE", null, null), "ENTERPRISE");
        assertEquals("权限不足", get("/reports/summary?" + bySemester, enterprise).json().getString("msg"));
        assertEquals("权限不足", post("/admin/unfinished/remind/?quick_send=true", enterprise, null).json().getString("msg"));
    }
}
