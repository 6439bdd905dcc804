/*
 * Exercises the enterprise evaluation endpoints end to end. An enterprise user lists tasks,
 * commits an evaluation of a college's department against a template, and reads history and
 * detail, while the admin reads summary, per-metric and per-question statistics. Each test creates
 * its own college, department, template and enterprise users, so the counts start at zero. The
 * submission helper turns metric scores and chosen option names into the ids the template holds.
 * The expected statistics follow from those scores; for example, totals of 85 and 70 give an
 * average of 77.50.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Job 18: enterprise evaluations (tasks, commit, history, detail) and the statistics computed from them.
 */
class EnterpriseEvaluationTest extends EvaluationJobsSupport {

    /** An enterprise template: metrics of 60 and 40, a single choice, a multiple choice and a text question. */
    private JSONObject enterpriseTemplate(String admin) {
        // The two metric ratios, 60 and 40, bound the scores: the refusal test shows 61 refused
        // and 60 with 40 accepted.
        return createTemplate(admin, Map.of("template_name", unique("企业模板"), "is_attendance_count", false, "is_text_hidden", false,
                "metrics", List.of(Map.of("evaluation_name", "能力", "evaluation_metrics", List.of(
                        Map.of("metric_name", "专业", "metric_text", "专业能力", "score_ratio", 60),
                        Map.of("metric_name", "素养", "metric_text", "职业素养", "score_ratio", 40)))),
                "questions", List.of(Map.of("question_name", "满意度", "question_text", "是否满意", "question_type", "SINGLE_CHOICE",
                                "options", List.of("满意", "不满意")),
                        Map.of("question_name", "优势", "question_text", "优势有哪些", "question_type", "MULTIPLE_CHOICE",
                                "options", List.of("技术", "沟通", "团队")),
                        Map.of("question_name", "建议", "question_text", "您的建议", "question_type", "TEXT_ANSWER",
                                "details", Map.of("required_type", "none")))));
    }

    /**
     * Builds a commit body for one department. first and second go with the first two ids
     * metricIds gives, single and multiple are option names mapped to the choice ids of the named
     * questions, and text answers the text question.
     */
    private JSONObject submission(JSONObject template, long collegeId, long departmentId, int first, int second,
                                  String single, List<String> multiple, String text) {
        List<Long> metrics = metricIds(template);
        JSONObject body = new JSONObject();
        body.put("college_id", collegeId);
        body.put("department_id", departmentId);
        body.put("template_id", template.getLongValue("template_id"));
        // The tests read the record's semester back from history afterwards rather than relying on
        // this value.
        body.put("semester", "ignored");
        body.put("metrics", List.of(Map.of("metric_id", metrics.get(0), "score", first), Map.of("metric_id", metrics.get(1), "score", second)));
        body.put("answers_choice_single", List.of(Map.of("question_id", question(template, "满意度").getLongValue("question_id"),
                "choice_id", choice(template, "满意度", single))));
        body.put("answers_choice_multiple", List.of(Map.of("question_id", question(template, "优势").getLongValue("question_id"),
                "choice_id", multiple.stream().map(name -> choice(template, "优势", name)).collect(Collectors.toList()))));
        body.put("answers_text", List.of(Map.of("question_id", question(template, "建议").getLongValue("question_id"), "content", text)));
        return body;
    }

    @Test
    void enterpriseUserSubmitsAnEvaluationAndReadsItBack() {
        String admin = adminToken();
        currentSemester(admin);
        College college = createCollege(admin);
        long department = createDepartment(admin, college.id(), unique("专业"));
        JSONObject template = enterpriseTemplate(admin);
        String enterprise = login(createUser(admin, Map.of(), null, "ENTERPRISE"), "ENTERPRISE");

        // A fresh enterprise user has no committed evaluations yet.
        assertEquals(0, data(get("/query/enterprise/tasks", enterprise)).getIntValue("evaluation_num"));
        Response committed = post("/commit/enterprise", enterprise,
                submission(template, college.id(), department, 50, 35, "满意", List.of("技术", "沟通"), "很好"));
        assertEquals(0, committed.code(), committed.body());

        assertEquals(1, data(get("/query/enterprise/tasks", enterprise)).getIntValue("evaluation_num"));
        JSONArray history = dataArray(get("/query/enterprise/history", enterprise));
        assertEquals(1, history.size());
        JSONObject record = history.getJSONObject(0);
        assertEquals(college.name(), record.getString("college_name"));
        // The score is the sum of the metric scores, 50 + 35 = 85. compareTo ignores scale, so 85
        // and 85.00 match.
        assertEquals(0, new BigDecimal("85").compareTo(record.getBigDecimal("score")));
        // Filtering history by the record's own semester still finds it.
        assertEquals(1, dataArray(get("/query/enterprise/history" + query("semester", record.getString("semester")), enterprise)).size());

        JSONObject detail = data(get("/query/enterprise/evaluation?record_id=" + record.getLongValue("record_id"), enterprise));
        // Metric scores come back in template order: 50, then 35.
        JSONArray metrics = detail.getJSONArray("metrics").getJSONObject(0).getJSONArray("evaluation_metrics");
        assertEquals(50, metrics.getJSONObject(0).getIntValue("score"));
        assertEquals(35, metrics.getJSONObject(1).getIntValue("score"));
        JSONArray questions = detail.getJSONArray("questions");
        // The single choice comes back as a one-element list of ids.
        assertEquals(List.of(choice(template, "满意度", "满意")),
                find(questions, "question_name", "满意度").getJSONObject("answers_choice").getJSONArray("choice_id").toJavaList(Long.class));
        assertEquals(2, find(questions, "question_name", "优势").getJSONObject("answers_choice").getJSONArray("choice_id").size());
        assertEquals("很好", find(questions, "question_name", "建议").getJSONObject("answers_text").getString("content"));
    }

    @Test
    void statisticsAreComputedFromSeveralSubmittedEvaluations() {
        String admin = adminToken();
        currentSemester(admin);
        College college = createCollege(admin);
        long department = createDepartment(admin, college.id(), unique("专业"));
        JSONObject template = enterpriseTemplate(admin);
        String first = login(createUser(admin, Map.of(), null, "ENTERPRISE"), "ENTERPRISE");
        String second = login(createUser(admin, Map.of(), null, "ENTERPRISE"), "ENTERPRISE");
        // Two users commit for the same department, with totals of 85 (50 + 35) and 70 (40 + 30).
        assertEquals(0, post("/commit/enterprise", first,
                submission(template, college.id(), department, 50, 35, "满意", List.of("技术", "沟通"), "很好")).code());
        assertEquals(0, post("/commit/enterprise", second,
                submission(template, college.id(), department, 40, 30, "不满意", List.of("沟通", "团队"), "希望改进")).code());
        // The semester is taken from a stored record so that the statistics queries match it.
        String semester = dataArray(get("/query/enterprise/history", first)).getJSONObject(0).getString("semester");
        long templateId = template.getLongValue("template_id");

        JSONObject summary = data(get("/evaluations/enterprise/summary" + query("semester", semester, "college_id", college.id()), admin));
        assertEquals(2, summary.getIntValue("record_nums"));
        // The average of the two totals is (85 + 70) / 2 = 77.50.
        assertEquals(0, new BigDecimal("77.50").compareTo(summary.getBigDecimal("average_score")));

        JSONArray metrics = data(get("/evaluations/enterprise/metrics" + query("semester", semester, "college_id", college.id(),
                "template_id", templateId), admin)).getJSONArray("metrics").getJSONObject(0).getJSONArray("evaluation_metrics");
        // The per-metric averages are (50 + 40) / 2 = 45 and (35 + 30) / 2 = 32.5.
        assertEquals(0, new BigDecimal("45").compareTo(find(metrics, "metric_name", "专业").getBigDecimal("score")));
        assertEquals(0, new BigDecimal("32.5").compareTo(find(metrics, "metric_name", "素养").getBigDecimal("score")));

        // The question_id value is left empty so that each call below can append the id of the
        // question it asks about.
        String questionPath = "/evaluations/enterprise/questions" + query("semester", semester, "college_id", college.id(),
                "template_id", templateId, "question_id", "");
        JSONObject single = data(get(questionPath + question(template, "满意度").getLongValue("question_id"), admin)).getJSONObject("choice_contents");
        // There are two single answers in all, one of them 满意.
        assertEquals(2, single.getIntValue("total"));
        assertEquals(1, find(single.getJSONArray("options"), "choice_name", "满意").getIntValue("num"));
        JSONObject multiple = data(get(questionPath + question(template, "优势").getLongValue("question_id"), admin)).getJSONObject("choice_contents");
        // Each user chose two options, so total counts 4 picks, and 沟通 was chosen by both.
        assertEquals(4, multiple.getIntValue("total"));
        assertEquals(2, find(multiple.getJSONArray("options"), "choice_name", "沟通").getIntValue("num"));
        JSONArray texts = data(get(questionPath + question(template, "建议").getLongValue("question_id"), admin))
                .getJSONObject("text_contents").getJSONArray("contents");
        // Text answers are compared as a set because their order is not asserted.
        assertEquals(Set.of("很好", "希望改进"), texts.stream().map(t -> ((JSONObject) t).getString("comment")).collect(Collectors.toSet()));
    }

    @Test
    void submissionsAndReadsAreRefusedWhereTheCodeSaysSo() {
        String admin = adminToken();
        currentSemester(admin);
        College college = createCollege(admin);
        long department = createDepartment(admin, college.id(), unique("专业"));
        JSONObject template = enterpriseTemplate(admin);
        String enterprise = login(createUser(admin, Map.of(), null, "ENTERPRISE"), "ENTERPRISE");
        String other = login(createUser(admin, Map.of(), null, "ENTERPRISE"), "ENTERPRISE");

        // a score above its metric's ratio is refused, and so is a second evaluation of the same department
        assertEquals(400, post("/commit/enterprise", enterprise,
                submission(template, college.id(), department, 61, 35, "满意", List.of("技术"), "")).code());
        // Scores exactly at the ratios, 60 and 40, are accepted.
        assertEquals(0, post("/commit/enterprise", enterprise,
                submission(template, college.id(), department, 60, 40, "满意", List.of("技术"), "")).code());
        // A second commit by the same user for the same department is refused even with valid
        // scores.
        assertEquals(400, post("/commit/enterprise", enterprise,
                submission(template, college.id(), department, 50, 30, "满意", List.of("技术"), "")).code());
        // Only the accepted commit counts toward the tasks.
        assertEquals(1, data(get("/query/enterprise/tasks", enterprise)).getIntValue("evaluation_num"));

        // another enterprise user may neither read the record nor the statistics; an unknown record is reported
        long recordId = dataArray(get("/query/enterprise/history", enterprise)).getJSONObject(0).getLongValue("record_id");
        // The record belongs to the first user, so the second user is refused.
        assertEquals(400, get("/query/enterprise/evaluation?record_id=" + recordId, other).code());
        assertEquals(400, get("/query/enterprise/evaluation?record_id=999999999", enterprise).code());
        // The summary path is for the admin; an enterprise token gets the permission message with
        // a non-zero code.
        Response denied = get("/evaluations/enterprise/summary?semester=x", other);
        assertEquals("权限不足", denied.json().getString("msg"));
        assertNotEquals(0, denied.code());

        // a question of another template is refused
        JSONObject otherTemplate = enterpriseTemplate(admin);
        assertEquals(400, get("/evaluations/enterprise/questions?semester=x&college_id=" + college.id() + "&template_id="
                + template.getLongValue("template_id") + "&question_id="
                + question(otherTemplate, "满意度").getLongValue("question_id"), admin).code());
    }
}
