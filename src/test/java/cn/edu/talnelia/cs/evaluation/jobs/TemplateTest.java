/*
 * Checks the evaluation template API with an admin token. It covers creation through an inherited
 * helper, reads in two shapes, wholesale modification, assigning a template to a role and course
 * type, removing that assignment, and deletion. Further tests cover refused content and refusal
 * for a user without template rights. They also cover the lock on a template already used by an
 * evaluation record, bad assignment requests, and the download of an import workbook whose header
 * row is read with Apache POI. Templates are made under unique names, so name filters find only
 * the template a test created.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Job 13: evaluation templates, their questions of every kind, and their assignment to roles by course type.
 */
class TemplateTest extends EvaluationJobsSupport {

    @Test
    void templateIsCreatedReadModifiedAssignedUnassignedAndDeleted() {
        String admin = adminToken();
        String grade = createGrade(admin);
        String name = unique("模板");
        JSONObject template = createTemplate(admin, name, grade);
        long id = template.getLongValue("template_id");

        // flatMap walks every metric group in order and then every metric inside it. The list is
        // therefore the score_ratio of all the template's metrics in order, and 30 + 20 + 50 =
        // 100.
        assertEquals(List.of(30, 20, 50), template.getJSONArray("metrics").stream()
                .flatMap(g -> ((JSONObject) g).getJSONArray("evaluation_metrics").stream())
                .map(m -> ((JSONObject) m).getIntValue("score_ratio")).toList());
        // The options of the 难度 question must come back in exactly this order.
        assertEquals(List.of("偏难", "适中", "偏易"), question(template, "难度").getJSONArray("options").stream()
                .map(o -> ((JSONObject) o).getString("choice_name")).toList());
        assertEquals("MULTIPLE_CHOICE", question(template, "环节").getString("question_type"));
        JSONObject details = question(template, "建议").getJSONObject("details");
        assertEquals("always_required", details.getString("required_type"));
        // The text question's example carries the grade name that createGrade returned and the
        // template was built with.
        assertEquals(grade, details.getJSONArray("examples").getJSONObject(0).getString("grade_name"));
        // the structure endpoint lists the text question first
        assertEquals(List.of("建议", "难度", "环节"), dataArray(get("/evaluation/templates/" + id, admin)).stream()
                .map(q -> ((JSONObject) q).getString("question_name")).toList());

        // The modify body is a Map turned into a JSONObject by a JSON round trip. It holds one
        // metric group with one metric at ratio 100, and one single-choice question whose two
        // options are plain strings.
        JSONObject modified = JSON.parseObject(JSON.toJSONString(Map.of("template_id", id, "template_name", name + "改",
                "is_attendance_count", false, "is_text_hidden", true,
                "metrics", List.of(Map.of("evaluation_name", "总体", "evaluation_metrics",
                        List.of(Map.of("metric_name", "总体", "metric_text", "总体评价", "score_ratio", 100)))),
                "questions", List.of(Map.of("question_name", "难度", "question_text", "课程难度",
                        "question_type", "SINGLE_CHOICE", "options", List.of("难", "易"))))));
        assertEquals(0, put("/evaluation/template/modify", admin, modified).code());
        // The stored metrics and questions are replaced by the new ones, not merged: the original
        // three questions shrink to one, with two options.
        JSONObject read = data(get("/evaluation/template?template_id=" + id, admin));
        assertEquals(name + "改", read.getString("template_name"));
        assertTrue(read.getBooleanValue("is_text_hidden"));
        assertEquals(1, read.getJSONArray("metrics").size());
        assertEquals(1, read.getJSONArray("questions").size());
        assertEquals(2, read.getJSONArray("questions").getJSONObject(0).getJSONArray("options").size());

        // childRole yields a role whose parent is TEACHER, as the parent_role_key check below
        // shows. An assignment joins that role, one course type and the template.
        String role = childRole(admin, "TEACHER");
        String courseType = courseTypeOne(admin);
        assign(admin, role, courseType, id);
        JSONObject status = data(get("/evaluation/template/" + id + "/assignments", admin));
        assertTrue(status.getBooleanValue("is_assigned"));
        JSONObject assigned = find(status.getJSONArray("roles"), "role_key", role);
        assertEquals("TEACHER", assigned.getString("parent_role_key"));
        assertEquals(List.of(courseType), assigned.getJSONArray("course_type_name").toJavaList(String.class));
        // The global assignment list groups roles under their parent role key. The child's
        // course_type entries carry the template id.
        JSONObject teacherGroup = find(dataArray(get("/evaluation/template/assignments", admin)), "parent_role_key", "TEACHER");
        JSONObject child = find(teacherGroup.getJSONArray("children"), "role_key", role);
        assertEquals(id, child.getJSONArray("course_type").getJSONObject(0).getLongValue("template_id"));
        // find gives null when nothing matches, so assertNotNull checks that the template list
        // filtered by role and course type contains this template.
        assertNotNull(find(dataArray(get("/evaluation/templates" + query("role_key", role, "course_type_name", courseType), admin)),
                "template_id", id));

        // The assignment is removed by role and course type, without the template id. After that,
        // is_assigned turns false.
        assertEquals(0, delete("/evaluation/template/assignments/delete", admin,
                Map.of("role_key", role, "course_type_name", courseType)).code());
        assertFalse(data(get("/evaluation/template/" + id + "/assignments", admin)).getBooleanValue("is_assigned"));

        // Deletion passes a null body. Afterwards the single-template read fails with HTTP 400,
        // while the question-structure endpoint answers with an empty list instead of an error.
        assertEquals(0, delete("/evaluation/template/delete?template_id=" + id, admin, null).code());
        assertEquals(400, get("/evaluation/template?template_id=" + id, admin).status());
        assertTrue(dataArray(get("/evaluation/templates/" + id, admin)).isEmpty());
    }

    @Test
    void templateContentIsChecked() {
        String admin = adminToken();
        // The two metrics sum to 60 + 30 = 90, not 100. Creation is refused with HTTP 400 and msg
        // "error", and a name search afterwards finds nothing stored.
        Map<String, Object> badRatio = Map.of("template_name", unique("模板"), "is_attendance_count", false,
                "is_text_hidden", false, "metrics", List.of(Map.of("evaluation_name", "组", "evaluation_metrics",
                        List.of(Map.of("metric_name", "甲", "score_ratio", 60), Map.of("metric_name", "乙", "score_ratio", 30)))));
        Response refused = post("/evaluation/template/create", admin, badRatio);
        assertEquals(400, refused.status());
        assertEquals("error", refused.json().getString("msg"));
        assertTrue(dataArray(get("/evaluation/templates" + query("template_name", badRatio.get("template_name")), admin)).isEmpty());

        Map<String, Object> noName = Map.of("template_name", " ", "is_attendance_count", false, "is_text_hidden", false,
                "metrics", badRatio.get("metrics"));
        assertEquals(400, post("/evaluation/template/create", admin, noName).status());
    }

    @Test
    void onlyTemplateManagersChangeTemplates() {
        String admin = adminToken();
        String teacher = login(createUser(admin, Map.of("college_id", createCollege(admin).id()), null, "TEACHER"), "TEACHER");
        String name = unique("模板");
        // The body is valid, with one metric at ratio 100, so the refusal can only come from
        // permission. The teacher gets code 1 with msg 权限不足, and no template of that name is
        // stored.
        Response refused = post("/evaluation/template/create", teacher, Map.of("template_name", name,
                "is_attendance_count", false, "is_text_hidden", false, "metrics", List.of(Map.of("evaluation_name", "组",
                        "evaluation_metrics", List.of(Map.of("metric_name", "甲", "score_ratio", 100))))));
        assertEquals(1, refused.code());
        assertEquals("权限不足", refused.json().getString("msg"));
        assertTrue(dataArray(get("/evaluation/templates" + query("template_name", name), admin)).isEmpty());
    }

    @Test
    void usedTemplateCannotBeModifiedOrDeleted() {
        String admin = adminToken();
        currentSemester(admin);
        String name = unique("模板");
        JSONObject template = createTemplate(admin, name, createGrade(admin));
        long id = template.getLongValue("template_id");
        // a school survey with this template makes an evaluation record that uses it
        assertEquals(0, post("/commit/evaluation/table/school", admin, Map.of("template_id", id,
                "metrics", JSON.toJSONString(scores(template, 30, 20, 50)))).code());
        assertTrue(data(get("/evaluation/template/" + id + "/assignments", admin)).getBooleanValue("is_used"));

        JSONObject modified = JSON.parseObject(JSON.toJSONString(Map.of("template_id", id, "template_name", name,
                "is_attendance_count", false, "is_text_hidden", false, "metrics", List.of(Map.of("evaluation_name", "组",
                        "evaluation_metrics", List.of(Map.of("metric_name", "甲", "score_ratio", 100)))))));
        // The modify and the delete are both refused with 400. The template still has its three
        // original questions, so neither call changed it.
        assertEquals(400, put("/evaluation/template/modify", admin, modified).status());
        assertEquals(400, delete("/evaluation/template/delete?template_id=" + id, admin, null).status());
        assertEquals(3, data(get("/evaluation/template?template_id=" + id, admin)).getJSONArray("questions").size());
    }

    @Test
    void assignmentNeedsKnownRoleAndCourseTypeAndUnassignNeedsAnAssignment() {
        String admin = adminToken();
        long id = createTemplate(admin, unique("模板"), createGrade(admin)).getLongValue("template_id");
        String courseType = courseTypeOne(admin);
        // An unknown role key is refused even though the course type is real.
        assertEquals(400, post("/evaluation/template/assignments/assign", admin,
                Map.of("role_key", unique("NO_ROLE"), "course_type_name", courseType, "template_id", id)).status());
        String role = childRole(admin, "SUPERVISOR");
        // A real role with an unknown course type is refused.
        assertEquals(400, post("/evaluation/template/assignments/assign", admin,
                Map.of("role_key", role, "course_type_name", unique("无类型"), "template_id", id)).status());
        // Unassigning a pair that was never assigned is refused. Afterwards the role is not listed
        // against the template.
        assertEquals(400, delete("/evaluation/template/assignments/delete", admin,
                Map.of("role_key", role, "course_type_name", courseType)).status());
        JSONArray roles = data(get("/evaluation/template/" + id + "/assignments", admin)).getJSONArray("roles");
        assertNull(find(roles, "role_key", role));
    }

    @Test
    void downloadNamesAServedWorkbookWithItsImportsHeader() throws Exception {
        String admin = adminToken();
        // The download endpoint answers with a URL rather than the file.
        String url = data(get("/templates/download?type=student_course_selection", admin)).getString("url");
        int slash = url.lastIndexOf('/') + 1;
        // Only the last path segment is URL-encoded, with form encoding, so a space would become
        // '+'. Any non-ASCII characters in the file name are escaped, while the slashes before it
        // stay as they are. The file is fetched without a token.
        Response file = get(url.substring(0, slash) + URLEncoder.encode(url.substring(slash), StandardCharsets.UTF_8), null);
        assertEquals(200, file.status());
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(file.bytes()))) {
            Row header = workbook.getSheetAt(0).getRow(0);
            // getLastCellNum is one past the last cell index, so the range from 0 covers every
            // header cell. A gap in the row would make getCell return null and the read throw.
            assertEquals(List.of("学号", "学生姓名", "学生班级", "开课通知单", "所属学院"), IntStream.range(0, header.getLastCellNum())
                    .mapToObj(i -> header.getCell(i).getStringCellValue()).toList());
        }
        // An unknown download type gets HTTP 400 with msg "error".
        Response unknown = get("/templates/download?type=" + unique("kind"), admin);
        assertEquals(400, unknown.status());
        assertEquals("error", unknown.json().getString("msg"));
    }
}
