/*
 * Drives the admin endpoints for semesters, weekly class schedules, system configuration values
 * and grade thresholds, using the helpers of EvaluationJobsSupport with an admin token in each
 * test. Because these records are shared and several must be unique (semester ranges may not
 * overlap, schedule names and threshold scores may not repeat), tests build names, date ranges and
 * scores from unique() and then find their records again by listing and searching. Tests that
 * change a global setting or a campus's active schedule put the former value back afterwards,
 * settings inside a finally block, so that later tests see what they expect.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Jobs 8, 9 and 14: semesters and week schedules, system settings, grade thresholds.
 */
class SemesterAndSettingsTest extends EvaluationJobsSupport {

    /**
     * The campus whose active schedule the activation test switches and then restores.
     */
    private static final String CAMPUS = "主校区";

    private JSONObject semester(String admin, String name) {
        // Null when no listed semester has that name.
        return find(get("/admin/semesters", admin).json().getJSONArray("data"), "semester_name", name);
    }

    /** A 20-day semester far in the future on a range no earlier run took (semesters may not overlap). */
    private JSONObject createFutureSemester(String admin, String name) {
        for (int attempt = 0; attempt < 5; attempt++) {
            // Start dates step in 40-day slots past 2200-01-01: a unique() value of 123456 gives
            // 123456 % 50000 = 23456 slots, or 938240 days; each semester spans 20 days, so
            // semesters in distinct slots never touch. Each attempt calls unique() again, and any
            // non-zero code moves on to the next attempt.
            LocalDate start = LocalDate.of(2200, 1, 1).plusDays(Long.parseLong(unique("")) % 50000 * 40);
            Response created = post("/admin/semester/create", admin, Map.of("semester_name", name,
                    "start_date", start.toString(), "end_date", start.plusDays(20).toString()));
            if (created.code() == 0) {
                // Re-reads the semester from the listing to get the server-assigned semester_id
                // and the stored dates.
                return semester(admin, name);
            }
        }
        // fail always throws; its generic return type only lets the method compile.
        return fail("no free semester range");
    }

    private JSONObject schedule(String admin, String name) {
        return find(get("/admin/schedules", admin).json().getJSONArray("data"), "schedule_name", name);
    }

    private List<Map<String, Object>> sessions(int count, int firstHour) {
        List<Map<String, Object>> sessions = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Builds count consecutive hourly sessions numbered from 1, each running from :00 to
            // :45, with hours zero-padded: sessions(2, 8) gives 08:00–08:45 and 09:00–09:45.
            int hour = firstHour + i - 1;
            sessions.add(Map.of("session_num", i, "start_time", String.format("%02d:00:00", hour),
                    "end_time", String.format("%02d:45:00", hour)));
        }
        return sessions;
    }

    // ---------- job 8: semesters and week schedules ----------

    @Test
    void semestersAreCreatedUpdatedListedAndDeleted() {
        String admin = adminToken();
        String name = unique("学期");
        JSONObject created = createFutureSemester(admin, name);
        long id = created.getLongValue("semester_id");
        // The new end date is five days past the stored one, so the update lengthens the range.
        LocalDate end = LocalDate.parse(created.getString("end_date")).plusDays(5);

        String newName = unique("学期改");
        // The partial update leaves out start_date, and the stored start must survive unchanged.
        assertEquals(0, put("/admin/semesters/" + id, admin, Map.of("semester_name", newName, "end_date", end.toString())).code());
        JSONObject updated = semester(admin, newName);
        assertEquals(id, updated.getLongValue("semester_id"));
        assertEquals(created.getString("start_date"), updated.getString("start_date"));
        assertEquals(end.toString(), updated.getString("end_date"));

        assertEquals(0, delete("/admin/semesters/" + id + "/delete", admin, null).code());
        assertNull(semester(admin, newName));
        // Once deleted, the id answers 404 to both delete and update.
        assertEquals(404, delete("/admin/semesters/" + id + "/delete", admin, null).code());
        assertEquals(404, put("/admin/semesters/" + id, admin, Map.of("semester_name", "x")).code());
    }

    @Test
    void currentSemesterIsTheOneCoveringTodayAndCannotBeDeleted() {
        String admin = adminToken();
        LocalDate today = LocalDate.now();
        // The response is ignored: if another semester already covers today this create may be
        // refused, and the test then works with whichever semester does cover it.
        post("/admin/semester/create", admin, Map.of("semester_name", unique("当前学期"),
                "start_date", today.toString(), "end_date", today.plusDays(1).toString()));
        // The current semester is the one whose inclusive start–end range holds today.
        JSONObject current = get("/admin/semesters", admin).json().getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(s -> !today.isBefore(LocalDate.parse(s.getString("start_date")))
                        && !today.isAfter(LocalDate.parse(s.getString("end_date"))))
                .findFirst().orElseThrow();

        assertEquals(current.getString("semester_name"),
                get("/semesters/now", admin).json().getJSONObject("data").getString("semester_name"));
        Response delete = delete("/admin/semesters/" + current.getLongValue("semester_id") + "/delete", admin, null);
        // Deleting the current semester is refused, and it stays listed.
        assertEquals(400, delete.code());
        assertNotNull(semester(admin, current.getString("semester_name")));
    }

    @Test
    void semesterInputIsChecked() {
        String admin = adminToken();
        JSONObject existing = createFutureSemester(admin, unique("学期"));
        // Starting on the existing end date counts as overlapping, so range ends are inclusive.
        Response overlapping = post("/admin/semester/create", admin, Map.of("semester_name", unique("学期"),
                "start_date", existing.getString("end_date"), "end_date", LocalDate.parse(existing.getString("end_date")).plusDays(3).toString()));
        assertEquals(400, overlapping.code());
        Response reversed = post("/admin/semester/create", admin, Map.of("semester_name", unique("学期"),
                "start_date", "2199-02-01", "end_date", "2199-01-01"));
        // These two checks read the HTTP status; a missing name also carries code 1.
        assertEquals(400, reversed.status());
        Response noName = post("/admin/semester/create", admin, Map.of("start_date", "2199-01-01", "end_date", "2199-01-02"));
        assertEquals(400, noName.status());
        assertEquals(1, noName.code());

        String teacher = login(createUser(admin, Map.of(), null, "TEACHER"), "TEACHER");
        // A teacher's create is refused, checked through the msg text.
        assertEquals("权限不足", post("/admin/semester/create", teacher, Map.of("semester_name", unique("学期"),
                "start_date", "2199-03-01", "end_date", "2199-03-02")).json().getString("msg"));
    }

    @Test
    void weekSchedulesAreCreatedUpdatedActivatedAndDeleted() {
        String admin = adminToken();
        String name = unique("作息");
        assertEquals(0, post("/admin/schedules/create", admin, Map.of("schedule_name", name, "sessions", sessions(2, 8))).code());
        JSONObject created = schedule(admin, name);
        // New schedules start inactive, with status false.
        assertFalse(created.getBooleanValue("status"));
        assertEquals(2, created.getJSONArray("sessions").size());
        // Creating another schedule with the same name is refused.
        assertEquals(400, post("/admin/schedules/create", admin, Map.of("schedule_name", name, "sessions", sessions(1, 8))).code());

        String newName = unique("作息改");
        long id = created.getLongValue("schedule_id");
        // The update replaces both the name and the full session list, here 12 sessions from 07:00
        // to 18:45.
        assertEquals(0, put("/admin/schedules/" + id, admin, Map.of("schedule_name", newName, "sessions", sessions(12, 7))).code());
        assertNull(schedule(admin, name));
        JSONArray updatedSessions = schedule(admin, newName).getJSONArray("sessions");
        assertEquals(12, updatedSessions.size());
        // Times come back as a full date-time on 1970-01-01.
        assertEquals("1970-01-01 07:00:00", updatedSessions.getJSONObject(0).getString("start_time"));

        // activation moves the campus to this schedule; the campus's former schedule is put back afterwards
        activeSchedule(admin);
        // campus_name is an array, so one schedule may serve several campuses; the schedule
        // currently serving CAMPUS is kept so it can be restored.
        JSONObject former = get("/admin/schedules", admin).json().getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(s -> s.getJSONArray("campus_name").contains(CAMPUS)).findFirst().orElseThrow();
        assertEquals(0, put("/admin/schedules/" + id + "/activate", admin, Map.of("campus_name", CAMPUS)).code());
        JSONObject active = schedule(admin, newName);
        assertTrue(active.getBooleanValue("status"));
        assertTrue(active.getJSONArray("campus_name").contains(CAMPUS));
        // An active schedule cannot be deleted; re-activating the former schedule for the campus
        // releases it.
        assertEquals(400, delete("/admin/schedules/" + id + "/delete", admin, null).code());
        assertEquals(0, put("/admin/schedules/" + former.getLongValue("schedule_id") + "/activate", admin,
                Map.of("campus_name", CAMPUS)).code());
        assertEquals(0, delete("/admin/schedules/" + id + "/delete", admin, null).code());
        assertNull(schedule(admin, newName));
    }

    @Test
    void unusedScheduleIsDeletedAndUnknownOnesAreRefused() {
        String admin = adminToken();
        String name = unique("作息");
        assertEquals(0, post("/admin/schedules/create", admin, Map.of("schedule_name", name, "sessions", sessions(1, 8))).code());
        long id = schedule(admin, name).getLongValue("schedule_id");
        // Activating for an unknown campus gives 404.
        assertEquals(404, put("/admin/schedules/" + id + "/activate", admin, Map.of("campus_name", unique("无此校区"))).code());
        assertEquals(0, delete("/admin/schedules/" + id + "/delete", admin, null).code());
        assertNull(schedule(admin, name));
        // After deletion both update and delete of the id answer 404.
        assertEquals(404, put("/admin/schedules/" + id, admin, Map.of("sessions", sessions(1, 8))).code());
        assertEquals(404, delete("/admin/schedules/" + id + "/delete", admin, null).code());
    }

    // ---------- job 9: system settings ----------

    @Test
    void settingsAreSavedAndReadBack() {
        String admin = adminToken();
        // Keeps the current value so the finally block can restore it even if an assertion fails.
        String former = get("/admin/configs", admin).json().getJSONObject("data").getString("reminder.sender_name");
        String sender = unique("教务处");
        try {
            assertEquals(0, put("/admin/configs/modify", admin, Map.of("reminder.sender_name", sender)).code());
            assertEquals(sender, get("/admin/configs", admin).json().getJSONObject("data").getString("reminder.sender_name"));
        } finally {
            put("/admin/configs/modify", admin, Map.of("reminder.sender_name", former));
        }
    }

    @Test
    void passwordReminderSettingDecidesWhetherLoginSendsTheMessage() {
        String admin = adminToken();
        String initial = "12345678";
        String first = createUser(admin, Map.of("password", initial), null, "STUDENT");
        String second = createUser(admin, Map.of("password", initial), null, "STUDENT");
        String firstToken;
        // The finally block turns the reminder back on before the second login, so the two logins
        // happen under different settings; if the try fails, the exception propagates and
        // firstToken is never read.
        try {
            assertEquals(0, put("/admin/configs/modify", admin, Map.of("message.update_password", false)).code());
            assertFalse(get("/admin/configs", admin).json().getJSONObject("data").getBooleanValue("message.update_password"));
            firstToken = token(first, initial, "STUDENT");
        } finally {
            assertEquals(0, put("/admin/configs/modify", admin, Map.of("message.update_password", true)).code());
        }
        String secondToken = token(second, initial, "STUDENT");
        // Messages are read after both logins; only the login made while the setting was true left
        // the reminder.
        assertFalse(hasPasswordMessage(firstToken));
        assertTrue(hasPasswordMessage(secondToken));
    }

    private boolean hasPasswordMessage(String token) {
        // Looks only at the first 50 messages.
        JSONArray messages = get("/messages?current_page=1&page_size=50", token).json().getJSONObject("data").getJSONArray("messages");
        // Matches the reminder by its exact title.
        return find(messages, "title", "请修改初始密码") != null;
    }

    @Test
    void evaluationWeightsMustBeWholeNumbersAddingUpTo100() {
        String admin = adminToken();
        int student = get("/admin/configs", admin).json().getJSONObject("data").getIntValue("evaluation.weight.student");
        // Raising the student weight alone by 1 is refused with code 1, as are a non-numeric value
        // and an enterprise weight of 101.
        assertEquals(1, put("/admin/configs/modify", admin, Map.of("evaluation.weight.student", student + 1)).code());
        assertEquals(1, put("/admin/configs/modify", admin, Map.of("evaluation.weight.student", "forty")).code());
        assertEquals(1, put("/admin/configs/modify", admin, Map.of("evaluation.weight.enterprise", 101)).code());
        // None of the refused changes altered the stored student weight.
        assertEquals(student, get("/admin/configs", admin).json().getJSONObject("data").getIntValue("evaluation.weight.student"));
    }

    // ---------- job 14: grade thresholds ----------

    private String uniqueScore() {
        // The integer part below 10,000,000 comes from unique() and the fraction is .25: a
        // unique() value of 98765432 gives 8765432.25.
        return Long.parseLong(unique("")) % 10_000_000 + ".25";
    }

    private JSONObject addGrade(String admin, String score) {
        Response added = post("/admin/add_grade-thresholds", admin,
                Map.of("grade_name", unique("等级"), "min_score", new BigDecimal(score), "color", unique("#c")));
        assertEquals(0, added.code(), added.body());
        return added.json().getJSONObject("data");
    }

    private JSONObject grade(String admin, long id) {
        // Null when no threshold has that id.
        return find(get("/admin/grade-thresholds", admin).json().getJSONArray("data"), "grade_id", id);
    }

    @Test
    void gradeThresholdsAreAddedListedUpdatedAndDeleted() {
        String admin = adminToken();
        long id = addGrade(admin, uniqueScore()).getLongValue("grade_id");
        String newName = unique("等级改");
        String newScore = uniqueScore();
        String newColor = unique("#d");
        Response updated = put("/admin/grade-thresholds/" + id, admin,
                Map.of("grade_name", newName, "min_score", new BigDecimal(newScore), "color", newColor));
        assertEquals(0, updated.code(), updated.body());

        JSONObject listed = grade(admin, id);
        assertEquals(newName, listed.getString("grade_name"));
        // compareTo instead of equals, because BigDecimal.equals also compares scale, so 12.25 and
        // 12.250 would differ.
        assertEquals(0, new BigDecimal(newScore).compareTo(listed.getBigDecimal("min_score")));
        assertEquals(newColor, listed.getString("color"));
        // A threshold that no template example references is reported as not attached.
        assertFalse(get("/admin/grade-thresholds/" + id + "/check", admin).json().getJSONObject("data").getBooleanValue("is_attached"));

        assertEquals(0, delete("/admin/del_grade-thresholds/" + id, admin, null).code());
        assertNull(grade(admin, id));
    }

    @Test
    void gradeUsedByATemplateExampleIsReportedAttachedAndDeletedWithIt() {
        String admin = adminToken();
        long id = addGrade(admin, uniqueScore()).getLongValue("grade_id");
        // The TEXT_ANSWER question's example points at the threshold through grade_id, which is
        // what attaches it.
        Map<String, Object> question = Map.of("question_name", "评价", "question_text", "请评价", "question_type", "TEXT_ANSWER",
                "details", Map.of("required_type", "OPTIONAL", "is_examples_provided", true,
                        "examples", List.of(Map.of("grade_id", id, "example_text", "示例"))));
        Response template = post("/evaluation/template/create", admin, Map.of("template_name", unique("模板"),
                "is_attendance_count", false, "is_text_hidden", false, "questions", List.of(question),
                "metrics", List.of(Map.of("evaluation_name", "教学", "evaluation_metrics",
                        List.of(Map.of("metric_name", "内容", "metric_text", "内容", "score_ratio", 100))))));
        assertEquals(0, template.code(), template.body());

        assertTrue(get("/admin/grade-thresholds/" + id + "/check", admin).json().getJSONObject("data").getBooleanValue("is_attached"));
        // Deleting an attached threshold still succeeds, and its check then answers 400.
        assertEquals(0, delete("/admin/del_grade-thresholds/" + id, admin, null).code());
        assertEquals(400, get("/admin/grade-thresholds/" + id + "/check", admin).code());
    }

    @Test
    void gradeThresholdInputIsChecked() {
        String admin = adminToken();
        JSONObject existing = addGrade(admin, uniqueScore());
        // Reusing an existing min_score is refused with HTTP 400 and code 1.
        Response sameScore = post("/admin/add_grade-thresholds", admin, Map.of("grade_name", unique("等级"),
                "min_score", existing.getBigDecimal("min_score"), "color", unique("#e")));
        assertEquals(400, sameScore.status());
        assertEquals(1, sameScore.code());
        // Leaving out color is refused with code 1.
        Response noColor = post("/admin/add_grade-thresholds", admin, Map.of("grade_name", unique("等级"), "min_score", 1));
        assertEquals(1, noColor.code());
        // Integer.MAX_VALUE serves as an id that no threshold is expected to have; both update and
        // delete answer 400.
        Response unknown = put("/admin/grade-thresholds/" + Integer.MAX_VALUE, admin,
                Map.of("grade_name", "x", "min_score", 1, "color", "#x"));
        assertEquals(400, unknown.code());
        assertEquals(400, delete("/admin/del_grade-thresholds/" + Integer.MAX_VALUE, admin, null).code());
        // Removes the threshold this test added.
        assertEquals(0, delete("/admin/del_grade-thresholds/" + existing.getLongValue("grade_id"), admin, null).code());
    }
}
