/*
 * Exercises the role and permission endpoints of a running API through the request helpers
 * inherited from ApiTestSupport, each test acting with an admin token. Most tests first create
 * their own child role under a built-in parent such as TEACHER, SUPERVISOR or LEADER, with keys
 * made unique per call so repeated runs never collide. Role listings come back as a tree in which
 * a created role sits in its parent's children array, which child() walks. Results are read
 * through code() on the response: 0 for success, and 1, 400, 403, 404 or 409 for the different
 * refusals each endpoint uses.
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

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Job 6: roles and permissions.
 */
class RoleAndPermissionTest extends ApiTestSupport {

    /** A unique role key of capital letters only, as /admin/roles/create demands. */
    private static String roleKey(String prefix) {
        // Appends to prefix + '_' one letter per character of unique(""), mapping each digit d to
        // 'A' + d, so "3071" under prefix TEACHER_VIEWER gives TEACHER_VIEWER_DAHB; with the
        // capital prefixes used here the key holds only capital letters and underscores.
        StringBuilder key = new StringBuilder(prefix).append('_');
        for (char c : unique("").toCharArray()) {
            key.append((char) ('A' + (c - '0')));
        }
        return key.toString();
    }

    private static List<String> keys(JSONArray items, String field) {
        // Pulls one string field out of every object in a JSON array, keeping array order; used
        // for permission_key and role_key lists and for the camel-case roleKey field that
        // /roles/templates returns.
        return items.stream().map(JSONObject.class::cast).map(o -> o.getString(field)).collect(Collectors.toList());
    }

    private JSONObject child(JSONArray tree, String parentKey, String roleKey) {
        // Looks the parent up among the top-level nodes and then searches only its direct
        // children; the parent is expected to be present, and null means it has no children array
        // or no child matches.
        JSONArray children = find(tree, "role_key", parentKey).getJSONArray("children");
        return children == null ? null : find(children, "role_key", roleKey);
    }

    private void createRole(String admin, String path, String key, String parentKey) {
        // Sends the same key as both role_key and role_name; any non-zero code fails the test with
        // the response body as the message.
        Response created = post(path, admin, Map.of("role_key", key, "role_name", key, "description", "测试角色",
                "parent_role_key", parentKey));
        assertEquals(0, created.code(), created.body());
    }

    private List<String> permissionKeys(String admin, String roleKey) {
        // Returns permission keys in server order; callers sort them first wherever order is not
        // part of the check.
        return keys(get("/permissions?role_key=" + roleKey, admin).json().getJSONArray("data"), "permission_key");
    }

    @Test
    void userGivenANewRoleGetsItsPermissions() {
        String admin = adminToken();
        String key = roleKey("TEACHER_VIEWER");
        createRole(admin, "/roles/create", key, "TEACHER");
        // The new role must show up under TEACHER in the tree filtered by that parent.
        assertNotNull(child(get("/roles?parent_role_key=TEACHER", admin).json().getJSONArray("data"), "TEACHER", key));

        assertEquals(0, put("/roles/" + key + "/permissions", admin,
                Map.of("permissions", List.of("USER:VIEW", "EVALUATION:ANONYMOUS"))).code());
        // Sorted because the order of the grant is not expected to be kept.
        assertEquals(List.of("EVALUATION:ANONYMOUS", "USER:VIEW"), permissionKeys(admin, key).stream().sorted().toList());

        String username = createUser(admin, Map.of(), null, key);
        // After logging in under the TEACHER identity, permission_keys match exactly the two keys
        // granted to the new role.
        JSONObject login = login(username, PASSWORD, "TEACHER");
        assertEquals(List.of("EVALUATION:ANONYMOUS", "USER:VIEW"),
                login.getJSONArray("permission_keys").toJavaList(String.class).stream().sorted().toList());
        String token = login.getString("access_token");
        // USER:VIEW is what lets this token read /admin/users.
        assertEquals(0, get("/admin/users?username=" + username, token).code());

        // a plain teacher lacks USER:VIEW
        String plain = createUser(admin, Map.of(), null, "TEACHER");
        // The two-argument login yields a token directly; the refusal is checked through the msg
        // text.
        assertEquals("权限不足", get("/admin/users", login(plain, "TEACHER")).json().getString("msg"));
    }

    @Test
    void roleListsTemplatesAndAvailableRoles() {
        String admin = adminToken();
        String key = roleKey("SUPERVISOR_LIST");
        createRole(admin, "/roles/create", key, "SUPERVISOR");

        JSONArray roles = get("/roles", admin).json().getJSONArray("data");
        // A role made through /roles/create under SUPERVISOR reports level 10, whereas the
        // /admin/roles/create path gives 0.
        assertEquals(10, child(roles, "SUPERVISOR", key).getIntValue("level"));
        // Filtering by parent returns only that one top-level node, with the created roles nested
        // inside it.
        assertEquals(List.of("SUPERVISOR"), keys(get("/roles?parent_role_key=SUPERVISOR", admin).json().getJSONArray("data"), "role_key"));
        // An unknown parent is refused with code 1 rather than answered with an empty list.
        assertEquals(1, get("/roles?parent_role_key=" + roleKey("NONE"), admin).code());

        // This endpoint names the field roleKey, while /admin/roles/templates uses role_key.
        List<String> templates = keys(get("/roles/templates", admin).json().getJSONArray("data"), "roleKey");
        assertTrue(templates.containsAll(List.of("STUDENT", "TEACHER", "LEADER", "SUPERVISOR", "ENTERPRISE", "ADMIN")));
        // Roles created by tests never appear among the templates.
        assertFalse(templates.contains(key));
        assertTrue(keys(get("/admin/roles/templates", admin).json().getJSONArray("data"), "role_key").contains("ADMIN"));

        // roles strictly below the admin's level
        JSONArray available = get("/roles/available", admin).json().getJSONArray("data");
        assertNotNull(child(available, "SUPERVISOR", key));
        assertNull(find(available, "role_key", "ADMIN"));

        // Both admin listings return the same tree shape as /roles.
        assertNotNull(child(get("/admin/roles", admin).json().getJSONArray("data"), "SUPERVISOR", key));
        assertNotNull(child(get("/admin/roles/available", admin).json().getJSONArray("data"), "SUPERVISOR", key));
    }

    @Test
    void permissionsAreListedAndOfferedForARole() {
        String admin = adminToken();
        List<String> all = keys(get("/permissions", admin).json().getJSONArray("data"), "permission_key");
        assertTrue(all.containsAll(List.of("USER:VIEW", "ROLE:CREATE", "SYSTEM:CONFIG")));
        // ADMIN holds every permission that exists.
        assertTrue(permissionKeys(admin, "ADMIN").containsAll(all));
        // An unknown role yields an empty list, not an error.
        assertEquals(List.of(), permissionKeys(admin, roleKey("NONE")));

        // The offer for TEACHER includes statistics viewing but not user creation.
        List<String> forTeacher = keys(get("/permissions/available?role_key=TEACHER", admin).json().getJSONArray("data"), "permission_key");
        assertTrue(forTeacher.contains("STATISTICS:VIEW_COURSE"));
        assertFalse(forTeacher.contains("USER:CREATE"));
        // %20 is a URL-encoded space, so a blank role_key is refused with code 1.
        assertEquals(1, get("/permissions/available?role_key=%20", admin).code());
    }

    @Test
    void rolePermissionChangesThatBreakTheRulesAreRefused() {
        String admin = adminToken();
        String key = roleKey("TEACHER_PERM");
        createRole(admin, "/roles/create", key, "TEACHER");
        List<String> inherited = permissionKeys(admin, key);
        // A new child role starts with its parent's permissions, in the same order.
        assertEquals(permissionKeys(admin, "TEACHER"), inherited);

        // An unknown permission key and a body without the permissions field are both refused with
        // code 1.
        assertEquals(1, put("/roles/" + key + "/permissions", admin, Map.of("permissions", List.of("NO:SUCH"))).code());
        assertEquals(1, put("/roles/" + key + "/permissions", admin, Map.of()).code());
        // Neither refused request changed the inherited set.
        assertEquals(inherited, permissionKeys(admin, key));
        // ADMIN is not below the acting admin
        assertEquals(400, put("/roles/ADMIN/permissions", admin, Map.of("permissions", List.of())).code());

        // an empty list clears them
        assertEquals(0, put("/roles/" + key + "/permissions", admin, Map.of("permissions", List.of())).code());
        assertEquals(List.of(), permissionKeys(admin, key));
    }

    @Test
    void roleTasksAreReadAndModified() {
        String admin = adminToken();
        String key = roleKey("LEADER_TASK");
        createRole(admin, "/roles/create", key, "LEADER");

        // A child of LEADER accepts an evaluation_tasks count of 7.
        assertEquals(0, put("/roles/tasks/modify", admin, Map.of("role_key", key, "evaluation_tasks", 7)).code());
        JSONArray tasks = get("/roles/tasks", admin).json().getJSONArray("data");
        // Only these three top-level nodes are listed, and their order is part of the check.
        assertEquals(List.of("TEACHER", "LEADER", "SUPERVISOR"), keys(tasks, "role_key"));
        assertEquals(7, child(tasks, "LEADER", key).getIntValue("evaluation_tasks"));

        // STUDENT, outside those three, is refused with 400, and a negative count with code 1.
        assertEquals(400, put("/roles/tasks/modify", admin, Map.of("role_key", "STUDENT", "evaluation_tasks", 3)).code());
        assertEquals(1, put("/roles/tasks/modify", admin, Map.of("role_key", key, "evaluation_tasks", -1)).code());
    }

    @Test
    void rolesAreDeletedOnlyWhenUnusedAndNotTemplates() {
        String admin = adminToken();
        String unused = roleKey("TEACHER_DEL");
        String used = roleKey("TEACHER_USED");
        createRole(admin, "/roles/create", unused, "TEACHER");
        createRole(admin, "/roles/create", used, "TEACHER");
        // Giving the second role to a user puts it in use.
        createUser(admin, Map.of(), null, used);

        assertEquals(0, delete("/roles/delete?role_key=" + unused, admin, null).code());
        assertNull(child(get("/roles", admin).json().getJSONArray("data"), "TEACHER", unused));
        // On this path an in-use role gives 400, the TEACHER template code 1, and a role already
        // deleted 400 again.
        assertEquals(400, delete("/roles/delete?role_key=" + used, admin, null).code());
        assertEquals(1, delete("/roles/delete?role_key=TEACHER", admin, null).code());
        assertEquals(400, delete("/roles/delete?role_key=" + unused, admin, null).code());
    }

    @Test
    void adminPathCreatesAndDeletesRoles() {
        String admin = adminToken();
        String key = roleKey("LEADER_ADMIN");
        createRole(admin, "/admin/roles/create", key, "LEADER");
        JSONObject created = child(get("/admin/roles", admin).json().getJSONArray("data"), "LEADER", key);
        // The admin path creates roles at level 0.
        assertEquals(0, created.getIntValue("level"));

        // Reusing the key gives 409 even with a different role_name.
        assertEquals(409, post("/admin/roles/create", admin, Map.of("role_key", key, "role_name", roleKey("N"),
                "parent_role_key", "LEADER")).code());
        // A lower-case key fails validation with code 1; an unknown parent gives 404.
        assertEquals(1, post("/admin/roles/create", admin, Map.of("role_key", "lower_case", "role_name", roleKey("N"),
                "parent_role_key", "LEADER")).code());
        assertEquals(404, post("/admin/roles/create", admin, Map.of("role_key", roleKey("X"), "role_name", roleKey("N"),
                "parent_role_key", roleKey("NONE"))).code());

        // a role made this way can be given to a user, and is then kept from deletion
        String username = createUser(admin, Map.of(), null, "TEACHER");
        assertEquals(0, post("/admin/users/" + username + "/roles/add", admin,
                Map.of("role_key", key, "scope", List.of(Map.of()))).code());
        // While assigned, the role cannot be deleted (409); removing it from the user frees it.
        assertEquals(409, delete("/admin/roles/delete?role_key=" + key, admin, null).code());
        assertEquals(0, delete("/admin/users/" + username + "/roles/del?role_key=" + key, admin, null).code());

        assertEquals(0, delete("/admin/roles/delete?role_key=" + key, admin, null).code());
        assertNull(child(get("/admin/roles", admin).json().getJSONArray("data"), "LEADER", key));
        // Unlike /roles/delete, this path reports a role already gone as 404 and refuses the ADMIN
        // template with code 1.
        assertEquals(404, delete("/admin/roles/delete?role_key=" + key, admin, null).code());
        assertEquals(1, delete("/admin/roles/delete?role_key=ADMIN", admin, null).code());
    }

    @Test
    void roleLevelIsComparedAndModified() {
        String admin = adminToken();
        String key = roleKey("TEACHER_LEVEL");
        createRole(admin, "/roles/create", key, "TEACHER");

        // result is true when the acting user outranks the role: the admin outranks the new child
        // but not ADMIN.
        assertTrue(get("/role/level/compare?role_key=" + key, admin).json().getJSONObject("data").getBooleanValue("result"));
        assertFalse(get("/role/level/compare?role_key=ADMIN", admin).json().getJSONObject("data").getBooleanValue("result"));

        // The level travels in the query string with no body.
        assertEquals(0, put("/role/level/modify?role_key=" + key + "&level=12", admin, null).code());
        assertEquals(12, child(get("/roles", admin).json().getJSONArray("data"), "TEACHER", key).getIntValue("level"));

        // 12 is accepted but 101 is refused with code 1; ADMIN gives 403 and an unknown key 404.
        assertEquals(1, put("/role/level/modify?role_key=" + key + "&level=101", admin, null).code());
        assertEquals(403, put("/role/level/modify?role_key=ADMIN&level=50", admin, null).code());
        assertEquals(404, put("/role/level/modify?role_key=" + roleKey("NONE") + "&level=5", admin, null).code());

        // a teacher may neither modify levels nor outrank the role
        String teacher = login(createUser(admin, Map.of(), null, "TEACHER"), "TEACHER");
        assertEquals("权限不足", put("/role/level/modify?role_key=" + key + "&level=1", teacher, null).json().getString("msg"));
        // The same comparison comes out false for a teacher.
        assertFalse(get("/role/level/compare?role_key=" + key, teacher).json().getJSONObject("data").getBooleanValue("result"));
    }
}
