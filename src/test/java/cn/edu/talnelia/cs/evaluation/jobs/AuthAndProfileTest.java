package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.talnelia.cs.evaluation.ApiTestSupport;
import cn.edu.talnelia.cs.evaluation.common.JwtUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * Jobs 1-3: password sign-in and session, WeChat sign-in and binding, own profile.
 */
class AuthAndProfileTest extends ApiTestSupport {

    @Value("${jwt.secret}")
    private String jwtSecret;

    private Response refresh(String accessToken, String refreshToken) {
        return post("/auth/refresh", accessToken, Map.of("refresh_token", refreshToken));
    }

    // ---------- job 1: password sign-in and session ----------

    @Test
    void loginGivesTokensAndPermissionsThenRefreshAndLogout() {
        String user = createUser(adminToken(), Map.of(), null, "TEACHER");
        JSONObject login = login(user, PASSWORD, "TEACHER");
        assertTrue(login.getJSONArray("permission_keys").contains("STATISTICS:VIEW_COURSE"));
        String access = login.getString("access_token");
        String refreshToken = login.getString("refresh_token");
        assertNotEquals(access, refreshToken);

        Response refreshed = refresh(access, refreshToken);
        assertEquals(0, refreshed.code(), refreshed.body());
        String newAccess = refreshed.json().getJSONObject("data").getString("access_token");
        assertEquals(user, get("/user/info", newAccess).json().getJSONObject("data").getString("username"));

        assertEquals(0, post("/auth/logout", newAccess, null).code());
        Response afterLogout = refresh(newAccess, refreshToken);
        assertEquals(410, afterLogout.status());
        assertEquals(1, afterLogout.code());
    }

    @Test
    void expiredAccessTokenIsRefusedAndRefreshNeedsTheUsersOwnRefreshToken() {
        String user = createUser(adminToken(), Map.of(), null, "TEACHER");
        JSONObject login = login(user, PASSWORD, "TEACHER");
        JwtUtil expiredIssuer = new JwtUtil(jwtSecret, -60_000L);
        Long userId = expiredIssuer.getUserIdFromSubjectIgnoreExpiration(login.getString("access_token"));
        String expired = expiredIssuer.generateToken(userId, "TEACHER");

        assertEquals(401, get("/user/info", expired).status());
        assertEquals(410, refresh(expired, "no-such-refresh-token").status());
        // another user's refresh token does not refresh this user's session
        assertEquals(410, refresh(adminToken(), login.getString("refresh_token")).status());
        // nor does a disabled account's own refresh token
        assertEquals(0, put("/admin/users/" + user + "/status", adminToken(), Map.of("new_status", false)).code());
        assertEquals(410, refresh(login.getString("access_token"), login.getString("refresh_token")).status());
    }

    @Test
    void switchRoleDecidesWhichPermissionsApply() {
        String user = createUser(adminToken(), Map.of(), null, "TEACHER", "LEADER");
        String teacherToken = token(user, PASSWORD, "TEACHER");
        // USER:VIEW belongs to LEADER, not to TEACHER
        assertEquals("权限不足", get("/admin/users/" + user, teacherToken).json().getString("msg"));

        Response switched = post("/auth/switchRole", teacherToken, Map.of("role_key", "LEADER"));
        assertEquals(0, switched.code(), switched.body());
        String leaderToken = switched.json().getJSONObject("data").getString("access_token");
        Response detail = get("/admin/users/" + user, leaderToken);
        assertEquals(0, detail.code(), detail.body());
        // the switch answers exactly the keys of the role switched to, as signing in with that role does
        Response back = post("/auth/switchRole", leaderToken, Map.of("role_key", "TEACHER"));
        assertEquals(login(user, PASSWORD, "TEACHER").getJSONArray("permission_keys").toJavaList(String.class).stream().sorted().toList(),
                back.json().getJSONObject("data").getJSONArray("permission_keys").toJavaList(String.class).stream().sorted().toList());

        Response notHeld = post("/auth/switchRole", teacherToken, Map.of("role_key", "ADMIN"));
        assertEquals(400, notHeld.status());
        assertNotEquals(0, notHeld.code());
    }

    @Test
    void loginRefusalsUseTheirOwnMessages() {
        String user = createUser(adminToken(), Map.of(), null, "TEACHER");
        Map<String, String> cases = Map.of(
                "wrong-password", "用户名或密码错误",
                "role", "身份与角色不匹配，请选择正确的角色类型",
                "unknown", "用户名或密码错误");
        cases.forEach((kind, msg) -> {
            Response response = post("/auth/login", null, Map.of(
                    "username", kind.equals("unknown") ? unique("auth_none") : user,
                    "password", kind.equals("wrong-password") ? "not-the-password" : PASSWORD,
                    "role_key", kind.equals("role") ? "STUDENT" : "TEACHER",
                    "auto_login", false));
            assertEquals(1, response.code(), kind);
            assertEquals(msg, response.json().getString("msg"), kind);
        });
    }

    @Test
    void requestsWithoutValidTokenAreRefused() {
        assertEquals(403, get("/admin/users", null).status());
        assertEquals(401, get("/user/info", null).status());
        assertEquals(403, get("/user/info", "not.a.token").status());
        assertEquals(403, post("/auth/logout", null, null).status());
    }

    // ---------- job 2: WeChat sign-in and binding ----------

    @Test
    void wechatCodeOfUnboundUserBindsAndThenSignsIn() {
        String user = createUser(adminToken(), Map.of(), null, "STUDENT");
        String code = unique("wxcode_");

        Response unbound = post("/auth/wxlogin", null, Map.of("code", code));
        assertEquals(401, unbound.status());
        assertEquals(0, unbound.code());
        String tempToken = unbound.json().getJSONObject("data").getString("tempToken");
        assertNotNull(tempToken, unbound.body());

        Response bound = post("/auth/bindAccount", null, Map.of("temp_token", tempToken, "username", user, "password", PASSWORD));
        assertEquals(0, bound.code(), bound.body());
        assertEquals("STUDENT", bound.json().getJSONObject("data").getString("role_key"));

        Response signedIn = post("/auth/wxlogin", null, Map.of("code", code));
        assertEquals(200, signedIn.status());
        JSONObject data = signedIn.json().getJSONObject("data");
        assertEquals(user, data.getString("username"));
        assertEquals(0, refresh(data.getString("access_token"), data.getString("refresh_token")).code());
    }

    @Test
    void wechatRefusedCodeAndSpentTempTokenAreRefused() {
        Response refused = post("/auth/wxlogin", null, Map.of("code", "not a valid code!"));
        assertEquals(1, refused.code());
        assertEquals("微信登录失败，请重试", refused.json().getString("msg"));

        String user = createUser(adminToken(), Map.of(), null, "STUDENT");
        String tempToken = post("/auth/wxlogin", null, Map.of("code", unique("wxcode_")))
                .json().getJSONObject("data").getString("tempToken");
        Response wrongPassword = post("/auth/bindAccount", null, Map.of("temp_token", tempToken, "username", user, "password", "wrong-pass"));
        assertEquals(400, wrongPassword.status());
        // the temporary token is spent by the first attempt
        Response again = post("/auth/bindAccount", null, Map.of("temp_token", tempToken, "username", user, "password", PASSWORD));
        assertEquals(400, again.status());
    }

    // ---------- job 3: own profile ----------

    @Test
    void ownProfileIsReadAndEdited() {
        String adminToken = adminToken();
        College college = createCollege(adminToken);
        String collegeName = college.name();
        String user = createUser(adminToken, Map.of("college_id", college.id()), college.id(), "TEACHER");
        String token = token(user, PASSWORD, "TEACHER");

        Response edit = put("/user/info/edit", token, Map.of("phone", "13800000001", "email", user + "@example.com",
                "profile", Map.of("title", "副教授", "gender", "女")));
        assertEquals(0, edit.code(), edit.body());
        JSONObject info = get("/user/info", token).json().getJSONObject("data");
        assertEquals("13800000001", info.getString("phone"));
        assertEquals(user + "@example.com", info.getString("email"));
        JSONObject profile = get("/profile/info", token).json().getJSONObject("data").getJSONObject("profile");
        assertEquals("副教授", profile.getString("title"));
        assertEquals(collegeName, profile.getString("college_name"));

        assertEquals(List.of("TEACHER"), get("/user/roles", token).json().getJSONArray("data").toJavaList(String.class));
        assertEquals(collegeName, get("/users/scope", token).json().getJSONArray("data").getJSONObject(0).getString("college_name"));
        assertTrue(get("/users/permissions", token).json().getJSONArray("data").stream()
                .anyMatch(p -> "STATISTICS:VIEW_COURSE".equals(((JSONObject) p).getString("permission_key"))));
        assertEquals(5, get("/users/level", token).json().getJSONObject("data").getIntValue("level"));
    }

    @Test
    void passwordChangeNeedsTheOldPasswordAndEndsOldSessions() {
        String user = createUser(adminToken(), Map.of(), null, "TEACHER");
        JSONObject login = login(user, PASSWORD, "TEACHER");
        String token = login.getString("access_token");

        Response wrongOld = put("/user/password", token, Map.of("old_password", "not-the-password", "new_password", "NewPassw0rd!"));
        assertEquals(401, wrongOld.status());
        Response tooShort = put("/user/password", token, Map.of("old_password", PASSWORD, "new_password", "short"));
        assertEquals(400, tooShort.status());

        assertEquals(0, put("/user/password", token, Map.of("old_password", PASSWORD, "new_password", "NewPassw0rd!")).code());
        assertEquals("用户名或密码错误", post("/auth/login", null,
                Map.of("username", user, "password", PASSWORD, "role_key", "TEACHER", "auto_login", false)).json().getString("msg"));
        assertNotNull(token(user, "NewPassw0rd!", "TEACHER"));
        assertEquals(410, refresh(token, login.getString("refresh_token")).status());
    }
}
