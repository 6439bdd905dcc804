/*
 * Tests over HTTP how the system administrator manages colleges and departments. They cover
 * create, rename, list and delete, including that a college's departments go with it when it is
 * deleted. They also check that deletion is refused while users still belong to the unit, that
 * each missing required field gets its own controller message, and that a teacher cannot list or
 * create colleges.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.edu.talnelia.cs.evaluation.ApiTestSupport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 7: colleges, departments and campuses.
 */
class OrganisationTest extends ApiTestSupport {

    @Test
    void collegesAndDepartmentsAreCreatedModifiedListedAndDeleted() {
        String admin = adminToken();
        long collegeId = createCollege(admin).id();
        String deptName = unique("系");
        long deptId = createDepartment(admin, collegeId, deptName);
        // A second department is added so the college's department_count and department list can
        // be checked as 2.
        createDepartment(admin, collegeId, unique("系"));

        String newCollegeName = unique("改名学院");
        String newDeptName = unique("改名系");
        assertEquals(0, put("/admin/colleges/modify", admin, Map.of("id", collegeId, "college_name", newCollegeName)).code());
        assertEquals(0, put("/admin/departments/modify", admin, Map.of("id", deptId, "department_name", newDeptName)).code());

        // The admin listing uses the key id, while the public /colleges listing uses college_id
        // for the same college.
        JSONObject adminCollege = find(get("/admin/colleges", admin).json().getJSONArray("data"), "id", collegeId);
        assertEquals(newCollegeName, adminCollege.getString("college_name"));
        assertEquals(2, adminCollege.getIntValue("department_count"));
        assertEquals(newCollegeName, find(get("/colleges", admin).json().getJSONArray("data"),
                "college_id", collegeId).getString("college_name"));
        JSONArray ofCollege = get("/colleges/" + collegeId + "/departments", admin).json().getJSONArray("data");
        assertEquals(2, ofCollege.size());
        assertNotNull(find(ofCollege, "department_name", newDeptName));
        assertNotNull(find(get("/colleges/departments", admin).json().getJSONArray("data"), "department_name", newDeptName));

        // deleting the college takes its departments with it
        assertEquals(0, delete("/admin/colleges/delete/" + collegeId, admin, null).code());
        // After deletion neither the college nor its renamed department appears in the public
        // listings.
        assertNull(find(get("/colleges", admin).json().getJSONArray("data"), "college_id", collegeId));
        assertNull(find(get("/colleges/departments", admin).json().getJSONArray("data"), "department_name", newDeptName));
    }

    @Test
    void collegeAndDepartmentWithUsersAreKept() {
        String admin = adminToken();
        long collegeId = createCollege(admin).id();
        long deptId = createDepartment(admin, collegeId, unique("系"));
        // A teacher tied to both the college and the department blocks both deletions.
        createUser(admin, Map.of("college_id", collegeId, "department_id", deptId), collegeId, "TEACHER");

        Response dept = delete("/admin/departments/delete/" + deptId, admin, null);
        assertEquals("该系下存在关联的用户数据，无法删除", dept.json().getString("msg"));
        Response college = delete("/admin/colleges/delete/" + collegeId, admin, null);
        assertEquals("该学院下存在关联的用户或课程数据，无法删除", college.json().getString("msg"));
        // The refused deletion left the department in place.
        assertEquals(1, get("/colleges/" + collegeId + "/departments", admin).json().getJSONArray("data").size());
    }

    @Test
    void missingFieldsAreAnsweredWithTheControllersMessages() {
        String admin = adminToken();
        // A name of only whitespace is refused in the same way as a missing name.
        assertEquals("学院名称不能为空", post("/admin/colleges/create", admin, Map.of("college_name", " ")).json().getString("msg"));
        assertEquals("学院ID不能为空", put("/admin/colleges/modify", admin, Map.of("college_name", "x")).json().getString("msg"));
        assertEquals("所属学院不能为空", post("/admin/departments/create", admin, Map.of("department_name", "x")).json().getString("msg"));
        // parent_id alone supplies the college, so only the department name is missing here.
        assertEquals("系名称不能为空", post("/admin/departments/create", admin, Map.of("parent_id", 1)).json().getString("msg"));
        assertEquals("系ID不能为空", put("/admin/departments/modify", admin, Map.of("department_name", "x")).json().getString("msg"));
    }

    @Test
    void onlyTheSystemAdministratorManagesColleges() {
        String teacher = login(createUser(adminToken(), Map.of(), null, "TEACHER"), "TEACHER");

        Response list = get("/admin/colleges", teacher);
        // A teacher is refused with HTTP status 400 and code 1.
        assertEquals(400, list.status());
        assertEquals(1, list.code());
        String name = unique("学院");
        assertEquals(1, post("/admin/colleges/create", teacher, Map.of("college_name", name)).code());
        // The refused create left no college with that name.
        assertNull(find(get("/colleges", adminToken()).json().getJSONArray("data"), "college_name", name));
    }
}
