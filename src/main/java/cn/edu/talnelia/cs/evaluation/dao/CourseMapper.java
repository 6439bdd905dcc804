/*
 * Declares the MyBatis queries over courses: single and batch lookups, inserts and updates, and
 * several families of paged list queries for lectures open to observation, lectures an observer
 * has booked, and course listings with their teachers. The two lecture families each come in four
 * variants, one for every combination of course code and college filter. Each lecture list variant
 * has a count method taking the same filters without offset and pageSize, so a service pairs one
 * list call with its count to build a page and a total. Scope variants add accessible college ids,
 * and for course listings also department ids, to narrow results by permission.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import cn.edu.talnelia.cs.evaluation.vo.common.CourseListItemResponseVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CourseMapper {
    /**
     * Returns null when no course has this id, since a MyBatis single-object select yields null on
     * an empty result and throws if more than one row comes back.
     */
    CourseDAO selectById(@Param("id") Long id);
    /**
     * Takes the whole id list as one parameter named ids; the returned list is not guaranteed to
     * line up with the input by position or length.
     */
    List<CourseDAO> selectByIds(@Param("ids") List<Long> ids);
    /**
     * Returns plain campus name strings rather than course rows, matching the campusName filter
     * taken by the scope and course-with-teacher queries.
     */
    List<String> selectCampusNames();
    /**
     * Loads every course row with no paging, so the result grows with the whole table.
     */
    List<CourseDAO> selectAll();
    /**
     * Filters by a numeric semester id, whereas the list and summary queries take the semester as
     * a String.
     */
    List<CourseDAO> selectBySemesterId(@Param("semesterId") Long semesterId);
    
    /**
     * Returns only teacher ids, as a list because one course can be linked to several teachers;
     * MyBatis returns an empty list, not null, when none match.
     */
    List<Long> selectTeacherIdsByCourseId(@Param("courseId") Long courseId);
    
    /**
     * Lists the courses of one course type, unpaged.
     */
    List<CourseDAO> selectByCourseTypeId(@Param("courseTypeId") Long courseTypeId);

    /**
     * Takes the whole CourseDAO, whose id picks the row; the int result is the number of rows the
     * statement changed, which a caller can check for zero.
     */
    int updateById(CourseDAO course);

    /** 查询所有可选听的讲课（排除指定教师的课程），支持分页 */
    List<CourseDAO> selectAllAvailableLectures(@Param("excludeTeacherId") Long excludeTeacherId,
                                                @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Course-code variant of the available-lecture list; use it when only a course code is given
     * and take the total from countAvailableLecturesByCourseCode with the same courseCode and
     * excludeTeacherId.
     */
    List<CourseDAO> selectAvailableLecturesByCourseCode(@Param("courseCode") String courseCode,
                                                          @Param("excludeTeacherId") Long excludeTeacherId,
                                                          @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * College variant of the available-lecture list; collegeId is an Integer here, unlike the Long
     * college ids of the course-list queries, so a Long id has to be narrowed before the call.
     */
    List<CourseDAO> selectAvailableLecturesByCollegeId(@Param("collegeId") Integer collegeId,
                                                         @Param("excludeTeacherId") Long excludeTeacherId,
                                                         @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Variant for when both course code and college are given, completing the four filter
     * combinations with the unfiltered, course-code and college variants.
     */
    List<CourseDAO> selectAvailableLecturesByCourseCodeAndCollegeId(@Param("courseCode") String courseCode,
                                                          @Param("collegeId") Integer collegeId,
                                                          @Param("excludeTeacherId") Long excludeTeacherId,
                                                          @Param("offset") int offset, @Param("pageSize") int pageSize);

    /** 统计总数 */
    int countAllAvailableLectures(@Param("excludeTeacherId") Long excludeTeacherId);

    /**
     * Total for the course-code variant; it must receive the same courseCode and excludeTeacherId
     * as the list call, or the page count will not match the rows shown.
     */
    int countAvailableLecturesByCourseCode(@Param("courseCode") String courseCode,
                                             @Param("excludeTeacherId") Long excludeTeacherId);

    /**
     * Total for the college variant; for example, a total of 23 with pageSize 10 gives a caller 3
     * pages, the last holding 3 rows.
     */
    int countAvailableLecturesByCollegeId(@Param("collegeId") Integer collegeId,
                                            @Param("excludeTeacherId") Long excludeTeacherId);

    /**
     * Total for the combined course-code and college variant, taking the same three filters as its
     * list query.
     */
    int countAvailableLecturesByCourseCodeAndCollegeId(@Param("courseCode") String courseCode,
                                             @Param("collegeId") Integer collegeId,
                                             @Param("excludeTeacherId") Long excludeTeacherId);

    /**
     * Returns one course as a CourseDetailDAO, a different shape from CourseDAO, or null when the
     * id matches no row.
     */
    CourseDetailDAO selectDetailById(@Param("id") Long id);

    /** 查询指定听课人的已预定讲课，支持分页 */
    List<CourseDAO> selectScheduledLectures(@Param("observerUserId") Long observerUserId,
                                             @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Booked-lecture list filtered by course code; these queries key on observerUserId, the person
     * holding the bookings, where the available-lecture queries exclude a teacher instead.
     */
    List<CourseDAO> selectScheduledLecturesByCourseCode(@Param("courseCode") String courseCode,
                                                          @Param("observerUserId") Long observerUserId,
                                                          @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * College variant of the booked-lecture list, again with an Integer collegeId.
     */
    List<CourseDAO> selectScheduledLecturesByCollegeId(@Param("collegeId") Integer collegeId,
                                                         @Param("observerUserId") Long observerUserId,
                                                         @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Booked-lecture list with both course code and college filters, giving the same four-way
     * split as the available-lecture queries.
     */
    List<CourseDAO> selectScheduledLecturesByCourseCodeAndCollegeId(@Param("courseCode") String courseCode,
                                                          @Param("collegeId") Integer collegeId,
                                                          @Param("observerUserId") Long observerUserId,
                                                          @Param("offset") int offset, @Param("pageSize") int pageSize);

    /** 统计总数 */
    int countScheduledLectures(@Param("observerUserId") Long observerUserId);

    /**
     * Total for the course-code booked-lecture list; pass the same courseCode and observerUserId
     * as the list call.
     */
    int countScheduledLecturesByCourseCode(@Param("courseCode") String courseCode,
                                              @Param("observerUserId") Long observerUserId);

    /**
     * Total for the college booked-lecture list, taking the same collegeId and observerUserId as
     * its list query.
     */
    int countScheduledLecturesByCollegeId(@Param("collegeId") Integer collegeId,
                                            @Param("observerUserId") Long observerUserId);

    /**
     * Total for the combined booked-lecture list, taking the same three filters as its list query.
     */
    int countScheduledLecturesByCourseCodeAndCollegeId(@Param("courseCode") String courseCode,
                                              @Param("collegeId") Integer collegeId,
                                              @Param("observerUserId") Long observerUserId);

    /** 查询课程列表，包含关联信息 */
    List<CourseListItemResponseVO> selectCourseListWithDetails(
            @Param("courseCode") String courseCode,
            @Param("collegeId") Long collegeId,
            @Param("semester") String semester,
            @Param("teacherName") String teacherName,
            @Param("offset") int offset,
            @Param("pageSize") int pageSize,
            @Param("sortBy") String sortBy,
            @Param("sortOrder") String sortOrder);

    /** 查询课程列表（基于权限范围） */
    List<CourseListItemResponseVO> selectCourseListWithScope(
            @Param("courseCode") String courseCode,
            @Param("collegeId") Long collegeId,
            @Param("semester") String semester,
            @Param("teacherName") String teacherName,
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("accessibleDepartmentIds") List<Long> accessibleDepartmentIds,
            @Param("offset") int offset,
            @Param("pageSize") int pageSize,
            @Param("sortBy") String sortBy,
            @Param("sortOrder") String sortOrder);

    /** 查询课程列表（督导使用，基于权限范围） */
    List<CourseListItemResponseVO> selectCourseListForSupervisor(
            @Param("courseCode") String courseCode,
            @Param("collegeId") Long collegeId,
            @Param("semester") String semester,
            @Param("teacherName") String teacherName,
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("accessibleDepartmentIds") List<Long> accessibleDepartmentIds,
            @Param("offset") int offset,
            @Param("pageSize") int pageSize,
            @Param("sortBy") String sortBy,
            @Param("sortOrder") String sortOrder);

    /** 查询课程及其关联教师 */
    List<CourseWithTeachersDAO> selectCourseWithTeachers(
            @Param("campusName") String campusName,
            @Param("location") String location,
            @Param("lessonDate") String lessonDate,
            @Param("lessonSession") Integer lessonSession,
            @Param("courseCode") String courseCode,
            @Param("collegeId") Long collegeId,
            @Param("semester") String semester,
            @Param("teacherName") String teacherName,
            @Param("offset") int offset,
            @Param("pageSize") int pageSize,
            @Param("sortBy") String sortBy,
            @Param("sortOrder") String sortOrder);

    /** 查询课程及其关联教师（督导使用，基于权限范围） */
    List<CourseWithTeachersDAO> selectCourseWithTeachersForSupervisor(
            @Param("campusName") String campusName,
            @Param("location") String location,
            @Param("lessonDate") String lessonDate,
            @Param("lessonSession") Integer lessonSession,
            @Param("courseCode") String courseCode,
            @Param("collegeId") Long collegeId,
            @Param("semester") String semester,
            @Param("teacherName") String teacherName,
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("accessibleDepartmentIds") List<Long> accessibleDepartmentIds,
            @Param("offset") int offset,
            @Param("pageSize") int pageSize,
            @Param("sortBy") String sortBy,
            @Param("sortOrder") String sortOrder);

    /** 查询课程及其关联教师（基于权限范围） */
    List<CourseWithTeachersDAO> selectCourseWithTeachersByScope(
            @Param("campusName") String campusName,
            @Param("location") String location,
            @Param("lessonDate") String lessonDate,
            @Param("lessonSession") Integer lessonSession,
            @Param("courseCode") String courseCode,
            @Param("collegeId") Long collegeId,
            @Param("semester") String semester,
            @Param("teacherName") String teacherName,
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("accessibleDepartmentIds") List<Long> accessibleDepartmentIds,
            @Param("offset") int offset,
            @Param("pageSize") int pageSize,
            @Param("sortBy") String sortBy,
            @Param("sortOrder") String sortOrder);

    /** 统计课程列表总数 */
    int countCourseListWithDetails(
            @Param("campusName") String campusName,
            @Param("location") String location,
            @Param("lessonDate") String lessonDate,
            @Param("lessonSession") Integer lessonSession,
            @Param("courseCode") String courseCode,
            @Param("collegeId") Long collegeId,
            @Param("semester") String semester,
            @Param("teacherName") String teacherName);

    /** 统计课程列表总数（基于权限范围，督导按任课教师的范围） */
    int countCourseWithTeachersByScope(
            @Param("campusName") String campusName,
            @Param("location") String location,
            @Param("lessonDate") String lessonDate,
            @Param("lessonSession") Integer lessonSession,
            @Param("courseCode") String courseCode,
            @Param("collegeId") Long collegeId,
            @Param("semester") String semester,
            @Param("teacherName") String teacherName,
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("accessibleDepartmentIds") List<Long> accessibleDepartmentIds,
            @Param("supervisor") boolean supervisor);

    // ========== 基于权限范围的查询 ==========
    /** 查询所有可用讲课（基于权限范围） */
    List<CourseDAO> selectAvailableLecturesByScope(
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("campusName") String campusName,
            @Param("excludeTeacherId") Long excludeTeacherId,
            @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Permission-scoped available lectures filtered by course code; accessibleCollegeIds and
     * campusName come first, followed by the same filters as the unscoped course-code variant.
     */
    List<CourseDAO> selectAvailableLecturesByScopeAndCourseCode(
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("campusName") String campusName,
            @Param("courseCode") String courseCode,
            @Param("excludeTeacherId") Long excludeTeacherId,
            @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Scoped college variant; collegeId is a further filter applied alongside the
     * accessibleCollegeIds list, with collegeId again an Integer.
     */
    List<CourseDAO> selectAvailableLecturesByScopeAndCollegeId(
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("campusName") String campusName,
            @Param("collegeId") Integer collegeId,
            @Param("excludeTeacherId") Long excludeTeacherId,
            @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Scoped variant with both course code and college filters, the fourth of the scoped list
     * combinations.
     */
    List<CourseDAO> selectAvailableLecturesByScopeAndCourseCodeAndCollegeId(
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("campusName") String campusName,
            @Param("courseCode") String courseCode,
            @Param("collegeId") Integer collegeId,
            @Param("excludeTeacherId") Long excludeTeacherId,
            @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Total for the unfiltered scoped list; it takes that list's parameters minus offset and
     * pageSize.
     */
    int countAvailableLecturesByScope(
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("campusName") String campusName,
            @Param("excludeTeacherId") Long excludeTeacherId);

    /**
     * Total for the scoped course-code list, with the same scope, campus, course code and excluded
     * teacher.
     */
    int countAvailableLecturesByScopeAndCourseCode(
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("campusName") String campusName,
            @Param("courseCode") String courseCode,
            @Param("excludeTeacherId") Long excludeTeacherId);

    /**
     * Total for the scoped college list, with the same scope, campus, college and excluded
     * teacher.
     */
    int countAvailableLecturesByScopeAndCollegeId(
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("campusName") String campusName,
            @Param("collegeId") Integer collegeId,
            @Param("excludeTeacherId") Long excludeTeacherId);

    /**
     * Total for the scoped list filtered by both course code and college, taking the same five
     * filters as its list query.
     */
    int countAvailableLecturesByScopeAndCourseCodeAndCollegeId(
            @Param("accessibleCollegeIds") List<Long> accessibleCollegeIds,
            @Param("campusName") String campusName,
            @Param("courseCode") String courseCode,
            @Param("collegeId") Integer collegeId,
            @Param("excludeTeacherId") Long excludeTeacherId);

    /** 插入课程 */
    int insert(CourseDAO course);

    /** 按 courseCollegeId 统计课程数量 */
    int countByCourseCollegeId(@Param("courseCollegeId") Long courseCollegeId);
}
