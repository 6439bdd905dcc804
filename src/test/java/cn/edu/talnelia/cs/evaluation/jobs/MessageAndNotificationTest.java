/*
 * End-to-end HTTP tests for a user's messages, admin notifications, the timed start and end
 * reminders, and the timed score recomputation. Each test logs in as the administrator, builds its
 * own college, users and courses through the support helpers, and then checks what other users see
 * through /messages and the admin listings. The timed tests open an evaluation window a few
 * seconds ahead and poll with awaitMessage until the scheduled message arrives. Three injected
 * beans let tests drive scheduling directly instead of waiting for real timers: the initializer is
 * re-run, pending tasks are cancelled, and score recomputation is invoked on demand.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.talnelia.cs.evaluation.scheduler.MessageTaskInitializer;
import cn.edu.talnelia.cs.evaluation.service.ScheduledTaskManager;
import cn.edu.talnelia.cs.evaluation.service.impl.ScoreScheduleServiceImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 21 and 22: a user's messages; notifications; the timed message tasks and the timed score recomputation.
 */
class MessageAndNotificationTest extends EvaluationJobsSupport {

    /**
     * Re-run in initializerSchedulesTheStartMessagesOfCurrentCourses so that the start message
     * must come from the tasks it schedules.
     */
    @Autowired
    private MessageTaskInitializer messageTaskInitializer;

    /**
     * Used to cancel a course's pending notification tasks before the initializer is re-run.
     */
    @Autowired
    private ScheduledTaskManager scheduledTaskManager;

    /**
     * Its scheduled recomputation method is called directly, so the test does not depend on when
     * the real schedule fires.
     */
    @Autowired
    private ScoreScheduleServiceImpl scoreScheduleService;

    /** Sends an announcement to the enterprise users of one college and returns its title. */
    private String announce(String admin, College college, String title) {
        // Targets only the ENTERPRISE role within one college; the content is the title prefixed
        // with a fixed string, which userListsReadsAndDeletesHisMessages checks against the
        // delivered message.
        Response created = post("/admin/notifications/create", admin, Map.of("title", title, "content", "内容" + title,
                "sender_name", "教务处", "roles", List.of("ENTERPRISE"), "range", List.of(Map.of("college_id", college.id()))));
        assertEquals(0, created.code(), created.body());
        return title;
    }

    private JSONObject notification(String admin, String title) {
        // Reads only the first page of 200 notifications and picks the one whose title matches,
        // giving null when none does, which the deletion and rename checks rely on.
        return find(data(get("/admin/notifications?current_page=1&page_size=200", admin)).getJSONArray("notifications"), "title", title);
    }

    private int unread(String token) {
        // The unread count comes back under "count" in the data object.
        return data(get("/messages/unread", token)).getIntValue("count");
    }

    /** Waits up to the given seconds for a message of the user that matches. */
    private JSONObject awaitMessage(String token, Predicate<JSONObject> match, int seconds) throws InterruptedException {
        // Polls twice a second, so seconds * 2 rounds of 500 ms; 15 seconds means up to 30 checks
        // of the message list, not counting request time. With zero seconds no check is made and
        // null is returned at once.
        for (int i = 0; i < seconds * 2; i++) {
            JSONObject found = messages(token).stream().map(JSONObject.class::cast).filter(match).findFirst().orElse(null);
            if (found != null) {
                return found;
            }
            Thread.sleep(500);
        }
        return null;
    }

    // ---------- job 21: messages ----------

    @Test
    void userListsReadsAndDeletesHisMessages() {
        String admin = adminToken();
        College college = createCollege(admin);
        String user = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "ENTERPRISE"), "ENTERPRISE");
        // Unread counts are compared against this starting value rather than against zero, so
        // anything already unread does not matter.
        int before = unread(user);
        String first = announce(admin, college, unique("通知甲"));
        String second = announce(admin, college, unique("通知乙"));

        // Each announcement adds exactly one unread message for this enterprise user in the target
        // college.
        assertEquals(before + 2, unread(user));
        JSONObject firstMessage = find(messages(user), "title", first);
        assertFalse(firstMessage.getBooleanValue("is_read"));
        assertEquals("ANNOUNCEMENT", firstMessage.getString("type"));
        assertEquals("内容" + first, firstMessage.getString("content"));

        // Marking one message read goes through its user_message_id, not its title, and lowers the
        // unread count by one.
        assertEquals(0, put("/messages/" + firstMessage.getLongValue("user_message_id") + "/read", user, null).code());
        assertEquals(before + 1, unread(user));
        assertTrue(find(messages(user), "title", first).getBooleanValue("is_read"));

        // Marking all as read brings the count to zero, covering the second announcement and
        // anything unread before.
        assertEquals(0, put("/messages/all/read", user, null).code());
        assertEquals(0, unread(user));

        // A page size of 1 is enough because only the total field is read, and deleting one
        // message must lower it by exactly one.
        int total = data(get("/messages?current_page=1&page_size=1", user)).getIntValue("total");
        long secondId = find(messages(user), "title", second).getLongValue("user_message_id");
        assertEquals(0, delete("/messages/" + secondId + "/delete", user, null).code());
        assertNull(find(messages(user), "title", second));
        assertEquals(total - 1, data(get("/messages?current_page=1&page_size=1", user)).getIntValue("total"));
    }

    @Test
    void messagesOfOthersUnknownOnesAndBadPagingAreRefused() {
        String admin = adminToken();
        College college = createCollege(admin);
        String owner = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "ENTERPRISE"), "ENTERPRISE");
        // This user belongs to no college, so an announcement limited to the owner's college never
        // reaches them.
        String other = login(createUser(admin, Map.of(), null, "ENTERPRISE"), "ENTERPRISE");
        String title = announce(admin, college, unique("通知丙"));
        long id = find(messages(owner), "title", title).getLongValue("user_message_id");
        assertNull(find(messages(other), "title", title));

        // A message owned by someone else cannot be read or deleted, and both calls answer with
        // code 400.
        assertEquals(400, put("/messages/" + id + "/read", other, null).code());
        assertEquals(400, delete("/messages/" + id + "/delete", other, null).code());
        assertEquals(400, put("/messages/999999999/read", owner, null).code());
        // Listing without current_page and page_size is refused with HTTP status 400 and a
        // non-zero code.
        Response noPaging = get("/messages", owner);
        assertEquals(400, noPaging.status());
        assertNotEquals(0, noPaging.code());
        // None of the refused calls changed the owner's read flag.
        assertFalse(find(messages(owner), "title", title).getBooleanValue("is_read"));
    }

    // ---------- job 22: notifications ----------

    @Test
    void notificationsAreCreatedListedModifiedAndDeleted() {
        String admin = adminToken();
        College college = createCollege(admin);
        String user = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "ENTERPRISE"), "ENTERPRISE");
        String title = announce(admin, college, unique("公告"));
        JSONObject listed = notification(admin, title);
        assertEquals("教务处", listed.getString("sender_name"));
        // message_id identifies the notification itself, unlike the user_message_id of each
        // delivered copy, and it is what modify and delete expect.
        long messageId = listed.getLongValue("message_id");

        String changed = unique("公告改");
        assertEquals(0, put("/admin/notifications/modify", admin,
                Map.of("message_id", messageId, "title", changed, "content", "新内容", "sender_name", "校办")).code());
        // After the change the old title is gone from the listing and the new one carries the new
        // sender.
        assertNull(notification(admin, title));
        assertEquals("校办", notification(admin, changed).getString("sender_name"));
        // Modifying the notification also changes the content of the copy already delivered to the
        // user.
        assertEquals("新内容", find(messages(user), "title", changed).getString("content"));

        assertEquals(0, delete("/admin/notifications/del", admin, Map.of("message_id", messageId)).code());
        assertNull(notification(admin, changed));
        // Deleting the notification also removes the user's delivered copy.
        assertNull(find(messages(user), "title", changed));
    }

    @Test
    void notificationRulesAreKept() {
        String admin = adminToken();
        College college = createCollege(admin);
        // An empty roles list is refused with HTTP status 400.
        assertEquals(400, post("/admin/notifications/create", admin,
                Map.of("title", "无角色", "content", "x", "sender_name", "y", "roles", List.of())).status());
        // Listing without paging parameters is refused in the same way as the user's own message
        // list.
        assertEquals(400, get("/admin/notifications", admin).status());
        assertEquals(400, delete("/admin/notifications/del", admin, Map.of("message_id", 999999999)).code());

        String title = announce(admin, college, unique("公告丁"));
        long messageId = notification(admin, title).getLongValue("message_id");
        // Deleting twice both answer with code 0, while modifying the deleted notification
        // afterwards is refused with code 400.
        assertEquals(0, delete("/admin/notifications/del", admin, Map.of("message_id", messageId)).code());
        assertEquals(0, delete("/admin/notifications/del", admin, Map.of("message_id", messageId)).code());
        assertEquals(400, put("/admin/notifications/modify", admin,
                Map.of("message_id", messageId, "title", "t", "content", "c", "sender_name", "s")).code());

        String enterprise = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "ENTERPRISE"), "ENTERPRISE");
        // An enterprise user calling admin endpoints gets the permission refusal message for
        // listing and for creating.
        assertEquals("权限不足", get("/admin/notifications?current_page=1&page_size=10", enterprise).json().getString("msg"));
        assertEquals("权限不足", post("/admin/notifications/create", enterprise, Map.of("title", "t", "content", "c",
                "sender_name", "s", "roles", List.of("ENTERPRISE"))).json().getString("msg"));
    }

    // ---------- job 22: timed tasks ----------

    @Test
    void startAndEndTasksDeliverTheirMessagesAtTheirTime() throws InterruptedException {
        String admin = adminToken();
        Semester semester = privateSemester(admin);
        College college = createCollege(admin);
        String teacher = createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER");
        long course = createCourse(admin, semester, college, 2, teacher);
        long later = createCourse(admin, semester, college, 2, teacher);
        JSONObject template = studentTemplate(admin);
        String done = createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT");
        String pending = createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT");
        importEnrolments(admin, semester, List.of(List.of(done, "用户" + done, "报表班", String.valueOf(course), college.name()),
                List.of(pending, "用户" + pending, "报表班", String.valueOf(course), college.name()),
                List.of(pending, "用户" + pending, "报表班", String.valueOf(later), college.name())));
        String doneToken = login(done, "STUDENT");
        String pendingToken = login(pending, "STUDENT");
        // The student who commits here must later get the start message but never the end
        // reminder.
        assertEquals(0, commitStudentEvaluation(doneToken, course, teacher, template, "好", 40, 40).code());

        // the end reminder fires the configured number of days before the end
        int advanceDays = data(get("/admin/configs", admin)).getIntValue("time.message.course_end");
        // The window opens 3 seconds from now and ends advanceDays days plus 5 seconds from now,
        // so the end reminder, fired advanceDays before the end, is due about 5 seconds from now.
        LocalDateTime now = LocalDateTime.now();
        openEvaluation(admin, course, now.plusSeconds(3), now.plusDays(advanceDays).plusSeconds(5));
        Predicate<JSONObject> started = m -> "评教开始通知".equals(m.getString("title")) && m.getString("content").contains("课程" + course);
        Predicate<JSONObject> ending = m -> "评教结束提醒".equals(m.getString("title")) && m.getString("content").contains("课程" + course);
        // Nothing has been sent before the start time, so the start message is not yet present.
        assertTrue(messages(pendingToken).stream().map(JSONObject.class::cast).noneMatch(started));

        // The start message reaches both students, including the one who has already evaluated.
        assertNotNull(awaitMessage(pendingToken, started, 15));
        assertNotNull(awaitMessage(doneToken, started, 5));
        JSONObject reminder = awaitMessage(pendingToken, ending, 15);
        assertNotNull(reminder);
        assertEquals("SYSTEM", reminder.getString("type"));
        // The student who already evaluated this course receives no end reminder.
        assertTrue(messages(doneToken).stream().map(JSONObject.class::cast).noneMatch(ending));

        // a second course's end reminder still comes while the first one is unread
        openEvaluation(admin, later, LocalDateTime.now().plusSeconds(1), LocalDateTime.now().plusDays(advanceDays).plusSeconds(3));
        assertNotNull(awaitMessage(pendingToken, m -> "评教结束提醒".equals(m.getString("title"))
                && m.getString("content").contains("课程" + later), 15));
    }

    @Test
    void initializerSchedulesTheStartMessagesOfCurrentCourses() throws InterruptedException {
        String admin = adminToken();
        Semester semester = currentSemester(admin);
        College college = createCollege(admin);
        long course = createCourse(admin, semester, college, 2, createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER"));
        String student = createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT");
        enrol(admin, semester, college, course, student);
        // The configuration value is read first so the finally block can restore it after it is
        // forced on.
        Object original = data(get("/admin/configs", admin)).get("message.student.course_begin");
        assertEquals(0, put("/admin/configs/modify", admin, Map.of("message.student.course_begin", "true")).code());
        try {
            // The start lies 10 seconds ahead, giving the initializer time to schedule the start
            // message before it is due.
            openEvaluation(admin, course, LocalDateTime.now().plusSeconds(10), LocalDateTime.now().plusDays(60));
            // Any tasks scheduled when the evaluation was opened are dropped, so a start message
            // can only come from the initializer's run.
            scheduledTaskManager.cancelAllNotificationTasks(course);

            messageTaskInitializer.run(null);
            Predicate<JSONObject> started = m -> "评教开始通知".equals(m.getString("title")) && m.getString("content").contains("课程" + course);
            assertNotNull(awaitMessage(login(student, "STUDENT"), started, 20));
        } finally {
            put("/admin/configs/modify", admin, Map.of("message.student.course_begin", String.valueOf(original)));
        }
    }

    @Test
    void scheduledScoreRecomputationFillsItsTables() {
        String admin = adminToken();
        Semester semester = currentSemester(admin);
        College college = createCollege(admin);
        String teacher = createUser(admin, Map.of("college_id", college.id()), college.id(), "TEACHER");
        long first = createCourse(admin, semester, college, 2, teacher);
        long second = createCourse(admin, semester, college, 2, teacher);
        JSONObject template = studentTemplate(admin);
        String student = login(createUser(admin, Map.of("college_id", college.id()), college.id(), "STUDENT"), "STUDENT");
        // The two submissions total 40 + 40 = 80 and 50 + 50 = 100, so with 2 credits each the
        // weekly course average is (80 * 2 + 100 * 2) / 4 = 90.
        assertEquals(0, commitStudentEvaluation(student, first, teacher, template, "一般", 40, 40).code());
        assertEquals(0, commitStudentEvaluation(student, second, teacher, template, "很好", 50, 50).code());
        String schedulePath = "/reports/schedule" + query("semester", semester.name()) + "&college_id=" + college.id();
        assertEquals(0, new BigDecimal("90").compareTo(dataArray(get(schedulePath, admin)).getJSONObject(0).getBigDecimal("course_average")));

        // the first course now weighs 6 credits: (80 * 6 + 100 * 2) / 8 = 85 once the scores are recomputed
        importTimetable(admin, semester, first, 6, college, teacher);
        // Invoked directly so the reweighted course is reflected in the tables without waiting for
        // the timed run.
        scoreScheduleService.scheduledUpdateScoreSchedules();

        JSONArray weeks = dataArray(get(schedulePath, admin));
        assertEquals(1, weeks.size());
        assertEquals(0, new BigDecimal("85").compareTo(weeks.getJSONObject(0).getBigDecimal("course_average")));
        assertTrue(weeks.getJSONObject(0).getIntValue("course_rank") > 0);
        // The teacher's score query still reports 90 after recomputation, while the weekly
        // schedule now shows 85.
        JSONObject score = data(get("/query/teacher/score" + query("teacher_code", teacher, "semester", semester.name()), admin))
                .getJSONArray("scores").getJSONObject(0);
        assertEquals(0, new BigDecimal("90").compareTo(score.getBigDecimal("course_average")));
        assertEquals(1, score.getIntValue("rank_in_college"));
    }
}
