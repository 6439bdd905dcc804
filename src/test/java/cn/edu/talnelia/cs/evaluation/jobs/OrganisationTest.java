package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.talnelia.cs.evaluation.ApiTestSupport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 7: colleges, departments and campuses.
 */
class OrganisationTest extends ApiTestSupport {

    private JSONObject findByField(JSONArray items, String field, Object value) {
        return items.stream().map(JSONObject.class::cast).filter(o -> String.valueOf(value).equals(String.valueOf(o.get(field)))).findFirst().orElse(null);
    }

    private long createCollege(String admin, String name) {
        assertEquals(0, post("/admin/colleges/create", admin, Map.of("college_num", unique("cn"), "college_name", name)).code());
        JSONObject college = findByField(get("/admin/colleges", admin).json().getJSONArray("data"), "college_name", name);
        assertNotNull(college);
        return college.getLongValue("id");
    }

    private long createDepartment(String admin, long collegeId, String name) {
        Response created = post("/admin/departments/create", admin,
                Map.of("department_num", unique("dn"), "department_name", name, "parent_id", collegeId));
        assertEquals(0, created.code(), created.body());
        JSONArray departments = get("/admin/departments?collegeId=" + collegeId, admin).json().getJSONArray("data");
        return findByField(departments, "department_name", name).getLongValue("id");
    }

    @Test
    void collegesAndDepartmentsAreCreatedModifiedListedAndDeleted() {
        String admin = adminToken();
        long collegeId = createCollege(admin, unique("学院"));
        String deptName = unique("系");
        long deptId = createDepartment(admin, collegeId, deptName);
        createDepartment(admin, collegeId, unique("系"));

        String newCollegeName = unique("改名学院");
        String newDeptName = unique("改名系");
        assertEquals(0, put("/admin/colleges/modify", admin, Map.of("id", collegeId, "college_name", newCollegeName)).code());
        assertEquals(0, put("/admin/departments/modify", admin, Map.of("id", deptId, "department_name", newDeptName)).code());

        JSONObject adminCollege = findByField(get("/admin/colleges", admin).json().getJSONArray("data"), "id", collegeId);
        assertEquals(newCollegeName, adminCollege.getString("college_name"));
        assertEquals(2, adminCollege.getIntValue("department_count"));
        assertEquals(newCollegeName, findByField(get("/colleges", admin).json().getJSONArray("data"),
                "college_id", collegeId).getString("college_name"));
        JSONArray ofCollege = get("/colleges/" + collegeId + "/departments", admin).json().getJSONArray("data");
        assertEquals(2, ofCollege.size());
        assertNotNull(findByField(ofCollege, "department_name", newDeptName));
        assertNotNull(findByField(get("/colleges/departments", admin).json().getJSONArray("data"), "department_name", newDeptName));

        // deleting the college takes its departments with it
        assertEquals(0, delete("/admin/colleges/delete/" + collegeId, admin, null).code());
        assertNull(findByField(get("/colleges", admin).json().getJSONArray("data"), "college_id", collegeId));
        assertNull(findByField(get("/colleges/departments", admin).json().getJSONArray("data"), "department_name", newDeptName));
    }

    @Test
    void campusListShowsTheSeededCampus() {
        assertTrue(get("/campuses", adminToken()).json().getJSONArray("data").contains("主校区"));
    }

    @Test
    void collegeAndDepartmentWithUsersAreKept() {
        String admin = adminToken();
        long collegeId = createCollege(admin, unique("学院"));
        long deptId = createDepartment(admin, collegeId, unique("系"));
        String username = unique("org_t");
        Response user = post("/admin/users/create", admin, Map.of("username", username, "password", "Passw0rd!",
                "full_name", "教师" + username, "title", "讲师", "college_id", collegeId, "department_id", deptId,
                "roles", List.of(Map.of("role_key", "TEACHER", "scope", List.of(Map.of("college_id", collegeId))))));
        assertEquals(0, user.code(), user.body());

        Response dept = delete("/admin/departments/delete/" + deptId, admin, null);
        assertEquals("该系下存在关联的用户数据，无法删除", dept.json().getString("msg"));
        Response college = delete("/admin/colleges/delete/" + collegeId, admin, null);
        assertEquals("该学院下存在关联的用户或课程数据，无法删除", college.json().getString("msg"));
        assertEquals(1, get("/colleges/" + collegeId + "/departments", admin).json().getJSONArray("data").size());
    }

    @Test
    void missingFieldsAreAnsweredWithTheControllersMessages() {
        String admin = adminToken();
        assertEquals("学院名称不能为空", post("/admin/colleges/create", admin, Map.of("college_name", " ")).json().getString("msg"));
        assertEquals("学院ID不能为空", put("/admin/colleges/modify", admin, Map.of("college_name", "x")).json().getString("msg"));
        assertEquals("所属学院不能为空", post("/admin/departments/create", admin, Map.of("department_name", "x")).json().getString("msg"));
        assertEquals("系名称不能为空", post("/admin/departments/create", admin, Map.of("parent_id", 1)).json().getString("msg"));
        assertEquals("系ID不能为空", put("/admin/departments/modify", admin, Map.of("department_name", "x")).json().getString("msg"));
    }

    @Test
    void onlyTheSystemAdministratorManagesColleges() {
        String username = unique("org_t");
        Response user = post("/admin/users/create", adminToken(), Map.of("username", username, "password", "Passw0rd!",
                "full_name", "教师" + username, "title", "讲师",
                "roles", List.of(Map.of("role_key", "TEACHER", "scope", List.of(Map.of())))));
        assertEquals(0, user.code(), user.body());
        String teacher = token(username, "Passw0rd!", "TEACHER");

        Response list = get("/admin/colleges", teacher);
        assertEquals(400, list.status());
        assertEquals(1, list.code());
        String name = unique("学院");
        assertEquals(1, post("/admin/colleges/create", teacher, Map.of("college_name", name)).code());
        assertNull(findByField(get("/colleges", adminToken()).json().getJSONArray("data"), "college_name", name));
    }
}
