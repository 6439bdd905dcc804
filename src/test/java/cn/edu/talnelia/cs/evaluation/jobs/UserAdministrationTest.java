/*
 * Exercises user administration and bulk user data through the HTTP API, using an admin token and
 * helpers inherited from ApiTestSupport. The private helpers wrap the calls the tests repeat:
 * building one-sheet workbooks, posting user imports, fetching a user's detail, signing in, and
 * pulling role keys or usernames out of responses. Single-user tests create, list, modify,
 * disable, reset and re-role users, and check both the successes and the refusals with their
 * codes. Bulk tests import users and student enrolments from generated spreadsheets, resolve
 * conflicts with existing users, and export a CSV. Users are created under unique names, so a list
 * filtered by a test's prefix sees only that test's users.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.talnelia.cs.evaluation.ApiTestSupport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Job 4: user administration. Job 5: bulk user data (Excel in, export out, student enrolments).
 */
class UserAdministrationTest extends ApiTestSupport {

    /**
     * A user has this password after an admin reset, and users created by the user or enrolment
     * imports sign in with it.
     */
    private static final String DEFAULT_PASSWORD = "12345678";

    /**
     * Column order of the user import sheet. The test rows give username, full name, college name,
     * department, title and role name, then two role-scope columns, with null for cells left
     * empty.
     */
    private static final String[] USER_HEADER = {
            "教工号", "姓名", "所属学院", "所属系", "职称", "角色名称", "角色管理/听课学院", "角色管理/听课系"};

    /** An .xlsx with one sheet: the given rows, the first of them the header. */
    private static byte[] xlsx(String[]... rows) {
        // Turns each row array into a list and passes the whole table to the list-based xlsx
        // overload.
        return xlsx(Arrays.stream(rows).map(Arrays::asList).toList());
    }

    private Response importUsers(String admin, byte[] file, String conflictAction) {
        // is_force is always "false". conflict_action is added only when one is given, because
        // Map.of throws NullPointerException on a null value.
        Map<String, String> fields = conflictAction == null ? Map.of("is_force", "false")
                : Map.of("is_force", "false", "conflict_action", conflictAction);
        return multipart("/admin/users/import", admin, fields, List.of(spreadsheet("user_file", file)));
    }

    private JSONObject detail(String admin, String username) {
        // Asserts code 0, with the body as the failure message, and returns the data object, so
        // callers can read fields without checking the response again.
        Response response = get("/admin/users/" + username, admin);
        assertEquals(0, response.code(), response.body());
        return response.json().getJSONObject("data");
    }

    private Response signIn(String username, String password, String roleKey) {
        // Signs in without a token. Callers assert on the code, which the tests expect to be 0 on
        // success and 1 when sign-in is refused.
        return post("/auth/login", null, Map.of("username", username, "password", password, "role_key", roleKey, "auto_login", false));
    }

    private List<String> roleKeys(JSONObject detail) {
        // Returns the keys in the order the detail lists the roles. Several tests compare them
        // with ordered lists, so that order matters.
        return detail.getJSONArray("roles").stream().map(JSONObject.class::cast)
                .map(r -> r.getString("role_key")).collect(Collectors.toList());
    }

    private List<String> usernames(Response list) {
        // Returns only the usernames on the returned page, in response order, taken from
        // data.content.
        return list.json().getJSONObject("data").getJSONArray("content").stream().map(JSONObject.class::cast)
                .map(u -> u.getString("username")).collect(Collectors.toList());
    }

    // ==================== Job 4: user administration ====================

    @Test
    void createdUserIsReadBackAndSignsIn() {
        String admin = adminToken();
        long collegeId = createCollege(admin).id();
        String username = unique("u");
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", "Secret@123");
        body.put("full_name", "张老师");
        body.put("college_id", collegeId);
        body.put("gender", "男");
        body.put("title", "讲师");
        // Each role carries a scope list. Here it is one scope naming the new college.
        body.put("roles", List.of(Map.of("role_key", "TEACHER", "scope", List.of(Map.of("college_id", collegeId)))));
        assertEquals(0, post("/admin/users/create", admin, body).code());

        JSONObject user = detail(admin, username);
        assertEquals("张老师", user.getString("full_name"));
        // The title is read back under profile, not at the top level, and the role's scope keeps
        // the college id.
        assertEquals("讲师", user.getJSONObject("profile").getString("title"));
        JSONObject role = user.getJSONArray("roles").getJSONObject(0);
        assertEquals("TEACHER", role.getString("role_key"));
        assertEquals(collegeId, role.getJSONArray("scope").getJSONObject(0).getLongValue("college_id"));
        assertEquals(0, signIn(username, "Secret@123", "TEACHER").code());

        // a role given without a scope list is held all the same
        String unscoped = unique("u");
        assertEquals(0, post("/admin/users/create", admin, Map.of("username", unscoped, "password", "Secret@123",
                "full_name", "李老师", "title", "讲师", "roles", List.of(Map.of("role_key", "TEACHER")))).code());
        assertEquals(0, signIn(unscoped, "Secret@123", "TEACHER").code());
    }

    @Test
    void createRefusesDuplicatesMissingFieldsAndUnknownRoles() {
        String admin = adminToken();
        String username = createUser(admin, Map.of(), null, "TEACHER");
        // A second create with an existing username is answered with 409 as the body code. The
        // scope entry here is an empty map.
        assertEquals(409, post("/admin/users/create", admin, Map.of("username", username, "full_name", "x",
                "roles", List.of(Map.of("role_key", "TEACHER", "scope", List.of(Map.of()))))).code());

        Response noName = post("/admin/users/create", admin, Map.of("username", unique("u"),
                "roles", List.of(Map.of("role_key", "TEACHER"))));
        // A request without full_name fails on both channels: HTTP status 400 and body code 1.
        assertEquals(400, noName.status());
        assertEquals(1, noName.code());

        String ghost = unique("u");
        Response unknownRole = post("/admin/users/create", admin, Map.of("username", ghost, "full_name", "x", "title", "t",
                "roles", List.of(Map.of("role_key", "NO_SUCH_ROLE", "scope", List.of(Map.of())))));
        // A role key that no role has is refused with HTTP 400.
        assertEquals(400, unknownRole.status());
        // the user row written before the role lookup is rolled back
        assertEquals(404, get("/admin/users/" + ghost, admin).code());
    }

    @Test
    void listFiltersPagesAndSorts() {
        String admin = adminToken();
        long collegeId = createCollege(admin).id();
        String prefix = unique("lst");
        // Two users share one prefix and a fresh college: a is a TEACHER and b is a STUDENT.
        createUser(admin, Map.of("username", prefix + "a", "college_id", collegeId), null, "TEACHER");
        createUser(admin, Map.of("username", prefix + "b", "college_id", collegeId), null, "STUDENT");

        // Filtering by the new college returns both, in the order a, b.
        assertEquals(List.of(prefix + "a", prefix + "b"), usernames(get("/admin/users?college_id=" + collegeId, admin)));
        // The username filter is given only the prefix, so it matches part of a name. Adding
        // role_key keeps only the teacher.
        assertEquals(List.of(prefix + "a"), usernames(get("/admin/users?username=" + prefix + "&role_key=TEACHER", admin)));
        // With one user per page, page 2 holds b, while total still counts both matches rather
        // than the page.
        Response secondPage = get("/admin/users?username=" + prefix + "&page_size=1&current_page=2", admin);
        assertEquals(List.of(prefix + "b"), usernames(secondPage));
        assertEquals(2, secondPage.json().getJSONObject("data").getIntValue("total"));
        // /listUsers takes sort_by, sort_order and page. A descending username sort reverses the
        // order to b, a.
        assertEquals(List.of(prefix + "b", prefix + "a"),
                usernames(get("/listUsers?username=" + prefix + "&sort_by=username&sort_order=desc&page=1", admin)));
    }

    @Test
    void infoIsModifiedAndTemporaryOpeningSet() {
        String admin = adminToken();
        long collegeId = createCollege(admin).id();
        String username = createUser(admin, Map.of(), null, "TEACHER");

        assertEquals(0, put("/admin/users/" + username + "/info/modify", admin,
                Map.of("full_name", "新名字", "college_id", collegeId, "title", "教授")).code());
        assertEquals(0, put("/admin/users/" + username + "/set-open", admin, Map.of("is_temp_open", true)).code());

        JSONObject user = detail(admin, username);
        assertEquals("新名字", user.getString("full_name"));
        assertEquals("教授", user.getJSONObject("profile").getString("title"));
        assertTrue(user.getBooleanValue("is_temp_open"));
        // college_name is filled from the college_id set by the info change.
        assertNotNull(user.getString("college_name"));

        // An empty body lacks is_temp_open and is refused with HTTP 400 and body code 1.
        Response missingFlag = put("/admin/users/" + username + "/set-open", admin, Map.of());
        assertEquals(400, missingFlag.status());
        assertEquals(1, missingFlag.code());
    }

    @Test
    void disabledUserCannotSignInUntilEnabledAgain() {
        String admin = adminToken();
        String username = createUser(admin, Map.of(), null, "TEACHER");

        assertEquals(0, put("/admin/users/" + username + "/status", admin, Map.of("new_status", false)).code());
        // While disabled, sign-in is refused with code 1, and the list's status=false filter finds
        // the user.
        assertEquals(1, signIn(username, PASSWORD, "TEACHER").code());
        assertEquals(List.of(username), usernames(get("/admin/users?username=" + username + "&status=false", admin)));

        assertEquals(0, put("/admin/users/" + username + "/status", admin, Map.of("new_status", true)).code());
        // Enabling the user again restores sign-in with the same password.
        assertEquals(0, signIn(username, PASSWORD, "TEACHER").code());

        // an admin cannot disable their own account
        assertEquals(400, put("/admin/users/" + ADMIN + "/status", admin, Map.of("new_status", false)).status());
    }

    @Test
    void passwordAndWeChatBindingAreReset() {
        String admin = adminToken();
        // The user starts with a known password other than the default, so the reset's effect can
        // be seen: afterwards DEFAULT_PASSWORD signs in.
        String username = createUser(admin, Map.of("password", "Before@123"), null, "TEACHER");

        assertEquals(0, put("/admin/users/" + username + "/reset-password", admin, null).code());
        assertEquals(0, signIn(username, DEFAULT_PASSWORD, "TEACHER").code());

        // A fresh unique code has no binding yet, so wxlogin answers with a temporary token.
        // bindAccount uses that token with the username and password to link the account, after
        // which wx_openid is set.
        String code = unique("wx");
        String tempToken = post("/auth/wxlogin", null, Map.of("code", code)).json().getJSONObject("data").getString("tempToken");
        assertEquals(0, post("/auth/bindAccount", null,
                Map.of("temp_token", tempToken, "username", username, "password", DEFAULT_PASSWORD)).code());
        assertNotNull(detail(admin, username).getString("wx_openid"));

        // reset-wxbind clears wx_openid from the user's detail.
        assertEquals(0, put("/admin/users/" + username + "/reset-wxbind", admin, null).code());
        assertNull(detail(admin, username).getString("wx_openid"));
        // the same WeChat account must bind again
        assertNotNull(post("/auth/wxlogin", null, Map.of("code", code)).json().getJSONObject("data").getString("tempToken"));
    }

    @Test
    void unknownUserIsAnsweredWithNotFound() {
        String admin = adminToken();
        String nobody = unique("nobody");
        // All four requests run while the list is built, before the loop checks any of them. Each
        // must carry 404 both as HTTP status and as body code.
        for (Response response : List.of(get("/admin/users/" + nobody, admin),
                put("/admin/users/" + nobody + "/reset-password", admin, null),
                put("/admin/users/" + nobody + "/reset-wxbind", admin, null),
                put("/admin/users/" + nobody + "/status", admin, Map.of("new_status", true)))) {
            assertEquals(404, response.status());
            assertEquals(404, response.code());
        }
    }

    @Test
    void userWithoutPermissionIsRefused() {
        String admin = adminToken();
        String teacher = createUser(admin, Map.of(), null, "TEACHER");
        String token = login(teacher, "TEACHER");

        Response refused = post("/admin/users/create", token, Map.of("username", unique("u"), "full_name", "x",
                "roles", List.of(Map.of("role_key", "TEACHER", "scope", List.of(Map.of())))));
        // A teacher's token is refused with code 1 and msg 权限不足 when creating a user, and listing
        // users is refused too.
        assertEquals(1, refused.code());
        assertEquals("权限不足", refused.json().getString("msg"));
        assertEquals(1, get("/admin/users", token).code());
    }

    @Test
    void rolesOfAUserAreAddedModifiedAndDeleted() {
        String admin = adminToken();
        long collegeId = createCollege(admin).id();
        String username = createUser(admin, Map.of(), null, "TEACHER");

        assertEquals(0, post("/admin/users/" + username + "/roles/add", admin,
                Map.of("role_key", "SUPERVISOR", "scope", List.of(Map.of("college_id", collegeId)))).code());
        // The added SUPERVISOR role comes after the existing TEACHER role.
        assertEquals(List.of("TEACHER", "SUPERVISOR"), roleKeys(detail(admin, username)));

        // the same role with a new scope set replaces the old scopes
        assertEquals(0, put("/admin/users/" + username + "/roles/modify", admin, Map.of("old_role_key", "SUPERVISOR",
                "role_key", "SUPERVISOR", "scope", List.of(Map.of(), Map.of("college_id", collegeId)))).code());
        // Index 1 is SUPERVISOR, by the order checked above. Its scopes now number two, an empty
        // one and the college one, replacing the single old scope.
        JSONArray scopes = detail(admin, username).getJSONArray("roles").getJSONObject(1).getJSONArray("scope");
        assertEquals(2, scopes.size());

        // a role is changed for one of another template, and for another role of the same template
        assertEquals(0, put("/admin/users/" + username + "/roles/modify", admin, Map.of("old_role_key", "SUPERVISOR",
                "role_key", "LEADER", "scope", List.of(Map.of()))).code());
        // A child role of TEACHER is created so that TEACHER can be swapped for another role of
        // the same template.
        String childRole = unique("TEACHER_SUB");
        assertEquals(0, post("/roles/create", admin, Map.of("role_key", childRole, "role_name", childRole,
                "parent_role_key", "TEACHER")).code());
        assertEquals(0, put("/admin/users/" + username + "/roles/modify", admin, Map.of("old_role_key", "TEACHER",
                "role_key", childRole, "scope", List.of(Map.of()))).code());
        // After both swaps, LEADER comes before the child role, so the entry changed from TEACHER
        // does not keep its first place.
        assertEquals(List.of("LEADER", childRole), roleKeys(detail(admin, username)));

        assertEquals(0, delete("/admin/users/" + username + "/roles/del?role_key=LEADER", admin, null).code());
        assertEquals(List.of(childRole), roleKeys(detail(admin, username)));
        // Only the child role remains, yet signing in as TEACHER succeeds and LEADER is refused.
        // The parent key therefore admits a holder of its child role.
        assertEquals(0, signIn(username, PASSWORD, "TEACHER").code());
        assertEquals(1, signIn(username, PASSWORD, "LEADER").code());
    }

    @Test
    void roleChangesThatBreakTheRulesAreRefused() {
        String admin = adminToken();
        String username = createUser(admin, Map.of(), null, "TEACHER");

        // the last role stays
        assertEquals(400, delete("/admin/users/" + username + "/roles/del?role_key=TEACHER", admin, null).code());
        // a role needs a scope
        assertEquals(1, post("/admin/users/" + username + "/roles/add", admin, Map.of("role_key", "SUPERVISOR")).code());
        // one role per template
        assertEquals(400, post("/admin/users/" + username + "/roles/add", admin,
                Map.of("role_key", "TEACHER", "scope", List.of(Map.of()))).code());
        // ADMIN is not below the acting admin's level
        assertEquals(400, post("/admin/users/" + username + "/roles/add", admin,
                Map.of("role_key", "ADMIN", "scope", List.of(Map.of()))).code());
        // a role the user does not hold
        assertEquals(400, put("/admin/users/" + username + "/roles/modify", admin, Map.of("old_role_key", "STUDENT",
                "role_key", "LEADER", "scope", List.of(Map.of()))).code());
        // After the five refused changes the user still holds only TEACHER, so none of them was
        // partly applied.
        assertEquals(List.of("TEACHER"), roleKeys(detail(admin, username)));
    }

    // ==================== Job 5: bulk user data ====================

    @Test
    void usersAreImportedFromExcelAndExported() {
        String admin = adminToken();
        String college = createCollege(admin).name();
        String prefix = unique("imp");
        // Two rows share username a, with roles 教师 and 督导, and the first of them names the college
        // as role scope. User b has one row.
        byte[] file = xlsx(USER_HEADER,
                new String[]{prefix + "a", "导入甲", college, null, "讲师", "教师", college, null},
                new String[]{prefix + "a", "导入甲", college, null, "讲师", "督导", null, null},
                new String[]{prefix + "b", "导入乙", college, null, "教授", "教师", null, null});

        Response imported = importUsers(admin, file, null);
        assertEquals(0, imported.code(), imported.body());
        // created_count counts users, not rows: three rows give 2.
        assertEquals(2, imported.json().getJSONObject("data").getIntValue("created_count"));

        JSONObject first = detail(admin, prefix + "a");
        assertEquals("导入甲", first.getString("full_name"));
        assertEquals(college, first.getString("college_name"));
        assertEquals("讲师", first.getJSONObject("profile").getString("title"));
        // a's two rows merge into one user with TEACHER then SUPERVISOR, in row order.
        assertEquals(List.of("TEACHER", "SUPERVISOR"), roleKeys(first));
        // Users created by the import sign in with DEFAULT_PASSWORD.
        assertEquals(0, signIn(prefix + "b", DEFAULT_PASSWORD, "TEACHER").code());

        // The export is filtered by username prefix. Its data is Base64 of UTF-8 CSV, whose lines
        // begin with username, full name and college, separated by commas.
        Response exported = post("/admin/users/export", admin, Map.of("username", prefix));
        assertEquals(0, exported.code());
        String csv = new String(Base64.getDecoder().decode(exported.json().getString("data")), StandardCharsets.UTF_8);
        assertTrue(csv.contains(prefix + "a,导入甲," + college), csv);
        assertTrue(csv.contains(prefix + "b,导入乙," + college), csv);
    }

    @Test
    void importOfExistingUsersReportsConflictsUnlessToldWhatToDo() {
        String admin = adminToken();
        String username = unique("imp");
        // The first import has no conflict action and creates the user under the old name.
        assertEquals(0, importUsers(admin, xlsx(USER_HEADER,
                new String[]{username, "旧名", null, null, null, "教师", null, null}), null).code());
        byte[] again = xlsx(USER_HEADER, new String[]{username, "新名", null, null, null, "教师", null, null});

        // Importing the same username with a new name and no conflict_action is refused with 400.
        // The data lists the duplicate and its old_full_name, and the stored name stays unchanged.
        Response conflict = importUsers(admin, again, null);
        assertEquals(400, conflict.status());
        JSONObject data = conflict.json().getJSONObject("data");
        assertEquals(username, data.getJSONArray("duplicate_user_list").getJSONObject(0).getString("username"));
        assertEquals("旧名", data.getJSONArray("user_list").getJSONObject(0).getString("old_full_name"));
        assertEquals("旧名", detail(admin, username).getString("full_name"));

        // SKIP reports one skipped user and keeps the old name.
        assertEquals(1, importUsers(admin, again, "SKIP").json().getJSONObject("data").getIntValue("skipped_count"));
        assertEquals("旧名", detail(admin, username).getString("full_name"));
        // OVERWRITE reports one updated user and stores the new name.
        assertEquals(1, importUsers(admin, again, "OVERWRITE").json().getJSONObject("data").getIntValue("updated_count"));
        assertEquals("新名", detail(admin, username).getString("full_name"));

        // A conflict action other than SKIP or OVERWRITE is refused with 400.
        assertEquals(400, importUsers(admin, again, "MERGE").status());
    }

    @Test
    void importWithoutOptionalColumnsLeavesThemEmpty() {
        String admin = adminToken();
        String username = unique("imp");
        // The header has only the username, name and role columns. The import still succeeds, and
        // the absent college column leaves college_name null.
        Response imported = importUsers(admin, xlsx(new String[]{"教工号", "姓名", "角色名称"},
                new String[]{username, "少列", "教师"}), null);
        assertEquals(0, imported.code(), imported.body());
        JSONObject detail = detail(admin, username);
        assertEquals("少列", detail.getString("full_name"));
        assertNull(detail.getString("college_name"));
    }

    @Test
    void importRefusesUnknownCollegesAndFilesWithoutHeader() {
        String admin = adminToken();
        String username = unique("imp");
        // An unknown college name gives code 1, and no user is created for the row.
        Response unknownCollege = importUsers(admin, xlsx(USER_HEADER,
                new String[]{username, "某人", unique("无此学院"), null, null, "教师", null, null}), null);
        assertEquals(1, unknownCollege.code());
        assertEquals(404, get("/admin/users/" + username, admin).code());

        // A header without the username column is refused with HTTP 400 and body code 1.
        Response noHeader = importUsers(admin, xlsx(new String[]{"姓名"}, new String[]{"某人"}), null);
        assertEquals(400, noHeader.status());
        assertEquals(1, noHeader.code());
    }

    @Test
    void studentEnrolmentsAreImportedForCoursesOfTheSemester() {
        String admin = adminToken();
        String college = createCollege(admin).name();
        String semesterName = unique("学期");
        // Offsets a fixed base day by the numeric unique suffix modulo 200000 days, so separate
        // runs tend to get different days. Long.parseLong throws unless unique("") yields only
        // digits. The semester starts and ends on that one day.
        LocalDate day = LocalDate.of(2300, 1, 1).plusDays(Long.parseLong(unique("")) % 200000);
        assertEquals(0, post("/admin/semester/create", admin,
                Map.of("semester_name", semesterName, "start_date", day.toString(), "end_date", day.toString())).code());
        // The new semester's id is found by name in the semester list. orElseThrow fails the test
        // if the semester is missing.
        long semesterId = get("/admin/semesters", admin).json().getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(s -> semesterName.equals(s.getString("semester_name"))).findFirst().orElseThrow().getLongValue("semester_id");

        // courses come from the course-college table import
        String courseA = "7" + unique("");
        String courseB = "7" + unique("");
        // Both courses are imported into this semester under the test's college, so the enrolment
        // sheet can refer to them by id.
        byte[] courses = xlsx(new String[]{"课程ID", "课程名称", "所属学院"},
                new String[]{courseA, "数据结构", college}, new String[]{courseB, "操作系统", college});
        assertEquals(0, multipart("/admin/course-college/import", admin, Map.of("semester_id", String.valueOf(semesterId)),
                List.of(spreadsheet("course_college_file", courses))).code());

        String existing = createUser(admin, Map.of(), null, "STUDENT");
        String newcomer = unique("stu");
        // The newcomer enrols in courses A and B, and the existing student in A only.
        byte[] enrolments = xlsx(new String[]{"学号", "学生姓名", "学生班级", "开课通知单", "所属学院"},
                new String[]{newcomer, "新同学", "软工1班", courseA, college},
                new String[]{newcomer, "新同学", "软工1班", courseB, college},
                new String[]{existing, "老同学", "软工2班", courseA, college});
        Response imported = multipart("/admin/student/import", admin, Map.of("semester_id", String.valueOf(semesterId),
                "role_key", "STUDENT"), List.of(spreadsheet("student_enrollment_file", enrolments)));
        assertEquals(0, imported.code(), imported.body());
        // student_num counts distinct students, 2, and course_enrollment_num counts rows, 3.
        assertEquals(2, imported.json().getJSONObject("data").getIntValue("student_num"));
        assertEquals(3, imported.json().getJSONObject("data").getIntValue("course_enrollment_num"));

        // Course A holds the newcomer and the existing student, 2 in all. Course B holds only the
        // newcomer.
        assertEquals(2, get("/courses/" + courseA, admin).json().getJSONObject("data").getIntValue("enrolled_student_count"));
        assertEquals(1, get("/courses/" + courseB, admin).json().getJSONObject("data").getIntValue("enrolled_student_count"));
        // The newcomer is created with the college and class from the sheet. The existing
        // student's class is set to the sheet's value.
        JSONObject student = detail(admin, newcomer);
        assertEquals(college, student.getString("college_name"));
        assertEquals("软工1班", student.getJSONObject("profile").getString("class_name"));
        assertEquals("软工2班", detail(admin, existing).getJSONObject("profile").getString("class_name"));
        // A student created by this import signs in with DEFAULT_PASSWORD under the STUDENT role.
        assertEquals(0, signIn(newcomer, DEFAULT_PASSWORD, "STUDENT").code());

        // The same file sent with role_key TEACHER is refused with HTTP 400 and a nonzero code.
        Response notStudentRole = multipart("/admin/student/import", admin, Map.of("semester_id", String.valueOf(semesterId),
                "role_key", "TEACHER"), List.of(spreadsheet("student_enrollment_file", enrolments)));
        assertEquals(400, notStudentRole.status());
        assertFalse(notStudentRole.code() == 0);
    }
}
