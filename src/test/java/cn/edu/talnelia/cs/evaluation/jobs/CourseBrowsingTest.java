/*
 * Checks, as the admin over HTTP, how courses of the shared world's browseCollege are browsed: the
 * unpaged and paged course lists and their filters, a course's detail with teachers, lessons and
 * enrolment count, a teacher's taught courses, and the per-question and attendance summaries of
 * evaluations. The per-class lifecycle lets the non-static @BeforeAll copy the world's values once
 * into instance fields that every test then reads. The summary test makes its own template and
 * grade, so only the two records it submits count toward that template.
 */
package cn.edu.talnelia.cs.evaluation.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.talnelia.cs.evaluation.service.impl.CommonServiceImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job 12: browsing courses, their lessons and teachers, and the summaries of their evaluations.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CourseBrowsingTest extends EvaluationJobsSupport {

    private String admin;
    private Semester semester;
    private College college;
    private String teacher1;
    private String teacher2;
    private String student;
    private LocalDate today;
    private LocalDate future;
    /**
     * Course ids from the world; their course codes are "EV" + id, which the code filters below
     * match on.
     */
    private long course1;
    private long course2;

    /**
     * Called directly, not over HTTP, to check the list scoped to a LEADER user.
     */
    @Autowired
    private CommonServiceImpl commonService;

    /** The browsing courses of the shared world: course1 by teacher1 (a lesson today and one far ahead), course2 by teacher2. */
    @BeforeAll
    void takeCourses() {
        admin = adminToken();
        World world = world();
        semester = world.semester();
        college = world.browseCollege();
        teacher1 = world.teacherA();
        teacher2 = world.teacherB();
        student = world.browseStudent();
        course1 = world.courseA();
        course2 = world.courseB();
        today = LocalDate.now();
        future = world.future();
    }

    @Test
    void coursesAreListedPagedAndShownWithTeachersLessonsAndEnrolment() {
        // The unfiltered list must include course1; the two lines after it prove the college and
        // semester filters exclude it.
        assertNotNull(find(dataArray(get("/courses", admin)), "course_code", "EV" + course1));
        // the full list keeps to the semester and college asked for
        assertNotNull(find(dataArray(get("/courses" + query("semester", semester.name(), "college_id", college.id()), admin)),
                "course_code", "EV" + course1));
        // A freshly made college and a unique semester name hold no courses, so course1 must be
        // absent from both.
        assertNull(find(dataArray(get("/courses" + query("college_id", createCollege(admin).id()), admin)), "course_code", "EV" + course1));
        assertNull(find(dataArray(get("/courses" + query("semester", unique("nosemester")), admin)), "course_code", "EV" + course1));

        // Filtering by the exact course code narrows the page to one course, so total is 1.
        JSONObject page = data(get("/courseList" + query("course_code", "EV" + course1), admin));
        assertEquals(1, page.getIntValue("total"));
        JSONObject listed = page.getJSONArray("courses").getJSONObject(0);
        assertEquals(course1, listed.getLongValue("course_id"));
        assertEquals(college.name(), listed.getString("college_name"));
        assertEquals(teacher1, listed.getJSONArray("teachers").getJSONObject(0).getString("teacher_code"));

        JSONObject detail = data(get("/courses/" + course1, admin));
        assertEquals("EV" + course1, detail.getString("course_code"));
        assertEquals(semester.name(), detail.getString("semester"));
        // Only browseStudent is enrolled in this course, hence 1.
        assertEquals(1, detail.getIntValue("enrolled_student_count"));
        JSONObject teacher = detail.getJSONArray("teachers").getJSONObject(0);
        assertEquals(teacher1, teacher.getString("teacher_code"));
        assertEquals("主讲教师", teacher.getString("teacher_role_in_course"));
        assertEquals("讲师", teacher.getString("teacher_title"));
        JSONArray lessons = detail.getJSONArray("lessons");
        // The course has exactly two lessons, today and the far-ahead day, so the set of days must
        // match both.
        assertEquals(Set.of(today.toString(), future.toString()),
                lessons.stream().map(l -> ((JSONObject) l).getString("day")).collect(Collectors.toSet()));
        JSONObject first = find(lessons, "day", today.toString());
        // Today's lesson was imported as "01-02节", so it starts at session 1.
        assertEquals(1, first.getIntValue("start_session"));
        // getValue gives ISO numbering, Monday 1 to Sunday 7.
        assertEquals(today.getDayOfWeek().getValue(), first.getIntValue("day_of_week"));
        assertNotNull(first.getString("start_time"));
        // Location joins the imported building "一教" and room "101".
        assertEquals("一教-101", first.getString("location"));

        // teacher1 teaches only course1 in this semester.
        JSONArray taught = dataArray(get("/query/" + teacher1 + "/courses" + query("semester", semester.name()), admin));
        assertEquals(List.of(course1), taught.stream().map(c -> ((JSONObject) c).getLong("course_id")).toList());
    }

    @Test
    void courseListFiltersByCollegeTeacherAndLessonAndPages() {
        // Sorted by ascending id with one course a page, page 2 holds course2, the later id, while
        // total still counts both college courses.
        JSONObject secondPage = data(get("/courseList" + query("college_id", college.id(), "sort_by", "course_id",
                "sort_order", "asc", "page_size", 1, "current_page", 2), admin));
        assertEquals(2, secondPage.getIntValue("total"));
        assertEquals(List.of(course2), ids(secondPage));
        // the scoped list counts every course in the user's scope, not just the page
        long leader = userId(login(createUser(admin, Map.of("college_id", college.id()), college.id(), "LEADER"), "LEADER"));
        // Whatever the paging arguments, total must count both courses in the leader's college.
        assertEquals(2, commonService.getCourseListByScope(null, null, null, null, null, college.id(), null, null, 2, 1,
                "course_id", "asc", leader).getTotal().intValue());

        // teacher2's name is expected to be "用户" + its code, so this filter finds course2 alone.
        assertEquals(List.of(course2), ids(data(get("/courseList" + query("teacher_name", "用户" + teacher2), admin))));
        // Session 2 lies inside today's 01-02 lesson of course1; course2's only lesson is a day
        // after the far-ahead day.
        assertEquals(List.of(course1), ids(data(get("/courseList" + query("college_id", college.id(),
                "lesson_date", today.toString(), "lesson_session", 2), admin))));
        // No lesson today covers session 3, so nothing matches.
        assertEquals(0, data(get("/courseList" + query("college_id", college.id(),
                "lesson_date", today.toString(), "lesson_session", 3), admin)).getIntValue("total"));
    }

    @Test
    void questionsAndAttendanceSummariseTheCourseEvaluations() {
        JSONObject template = createTemplate(admin, unique("课程模板"), createGrade(admin));
        long templateId = template.getLongValue("template_id");
        // Course type 1 is the type every imported course gets, so the student's table for course1
        // uses this template.
        assign(admin, "STUDENT", courseTypeOne(admin), templateId);
        // Scores 25, 20 and 40 stay within the metric ratios 30, 20 and 50; the student picks
        // "适中".
        Response byStudent = commitStudentEvaluation(login(student, "STUDENT"), course1, teacher1, template, "讲得清楚", 25, 20, 40);
        assertEquals(0, byStudent.code(), byStudent.body());
        String observer = createUser(admin, Map.of("college_id", college.id()), null,
                childRole(admin, "SUPERVISOR", "EVALUATION:NO_TIME_LIMIT"));
        // The observer's record is made for a lesson, so today's lesson id is taken from the
        // course detail.
        long todayLesson = lessons(admin, course1).get(today.toString());
        Response byObserver = commitStaffText(login(observer, "SUPERVISOR"), todayLesson, teacher1, template, 30, "互动较多",
                List.of(), 20, 15, 35);
        assertEquals(0, byObserver.code(), byObserver.body());

        // question_id is left empty so each question's id can be appended to the same query.
        String base = "/query/course/questions" + query("course_id", course1, "template_id", templateId, "question_id", "");
        JSONObject single = data(get(base + question(template, "难度").getLongValue("question_id"), admin))
                .getJSONObject("choice_contents");
        // One "适中" from the student and one "偏难" from the observer give total 2, with "偏易" at 0.
        assertEquals(2, single.getIntValue("total"));
        assertEquals(Map.of("偏难", 1, "适中", 1, "偏易", 0), single.getJSONArray("options").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(o -> o.getString("choice_name"), o -> o.getIntValue("num"))));

        String text = base + question(template, "建议").getLongValue("question_id");
        JSONArray comments = data(get(text, admin)).getJSONObject("text_contents").getJSONArray("contents");
        assertEquals(Set.of("讲得清楚", "互动较多"), comments.stream().map(c -> ((JSONObject) c).getString("comment"))
                .collect(Collectors.toSet()));
        // Filtering by parent role SUPERVISOR keeps only the observer's comment, as its role is a
        // child of SUPERVISOR.
        JSONArray bySupervisors = data(get(text + "&parent_role_key=SUPERVISOR", admin))
                .getJSONObject("text_contents").getJSONArray("contents");
        assertEquals(1, bySupervisors.size());
        assertEquals("用户" + observer, bySupervisors.getJSONObject(0).getString("commentator"));

        // only staff records count: 30 of the 40 students of the timetable
        JSONObject attendance = data(get("/query/evaluation/attendance?course_id=" + course1, admin));
        // The student's attendance of 38 is ignored; 30 is the observer's count and 40 the
        // timetable row's student count.
        assertEquals(30, attendance.getIntValue("attendance"));
        assertEquals(40, attendance.getIntValue("total"));
    }

    @Test
    void unknownTeacherQuestionOrCourseIsAnsweredByTheCode() {
        // An unknown teacher code is answered with HTTP 400 and msg "error".
        Response teacher = get("/query/" + unique("nobody") + "/courses", admin);
        assertEquals(400, teacher.status());
        assertEquals("error", teacher.json().getString("msg"));
        // No question has id Long.MAX_VALUE, so the summary request fails with 400.
        assertEquals(400, get("/query/course/questions" + query("course_id", course1, "template_id", 1,
                "question_id", Long.MAX_VALUE), admin).status());
        // A fresh course id matches no course, yet the answer is code 0 with null data rather than
        // an error.
        Response course = get("/courses/" + newCourseId(), admin);
        assertEquals(0, course.code());
        assertNull(course.json().get("data"));
    }

    /**
     * Course ids of a page's courses array, in the order the page lists them.
     */
    private static List<Long> ids(JSONObject page) {
        return page.getJSONArray("courses").stream().map(c -> ((JSONObject) c).getLong("course_id")).toList();
    }
}
