/*
 * Declares MyBatis operations on lecture observation bookings, the records linking an observer to
 * a course or lesson: fetch by id, by observer and semester, or by course or lesson together with
 * an observer, plus insert, update and deletes by id or by observer and lesson.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CourseObservationScheduleMapper {
    CourseObservationScheduleDAO selectById(@Param("id") Long id);
    List<CourseObservationScheduleDAO> selectByObserverUserId(@Param("observerUserId") Long observerUserId, @Param("semester") String semester);
    /**
     * Returns a single booking, so MyBatis throws if several rows match; the list method for the
     * same keys avoids that. The next method takes the same keys but binds the observer as
     * observerId, so each statement must use its own name.
     */
    CourseObservationScheduleDAO selectByCourseIdAndObserverUserId(@Param("courseId") Long courseId, @Param("observerUserId") Long observerUserId);
    CourseObservationScheduleDAO selectByCourseIdAndObserverId(@Param("courseId") Long courseId, @Param("observerId") Long observerId);
    int insert(CourseObservationScheduleDAO schedule);
    int updateById(CourseObservationScheduleDAO schedule);
    int deleteById(@Param("id") Long id);
    /** 查询观课人在指定讲课上的预定 */
    CourseObservationScheduleDAO selectByObserverIdAndCourseId(@Param("observerUserId") Long observerUserId, @Param("courseId") Long courseId);
    /** 查询观课人在指定讲课批次下的预定 */
    CourseObservationScheduleDAO selectByObserverIdAndLessonId(@Param("observerUserId") Long observerUserId, @Param("lessonId") Long lessonId);
    /** 查询观课人对指定讲课的预定 */
    CourseObservationScheduleDAO selectByObserverAndLesson(@Param("observerUserId") Long observerUserId,
                                                            @Param("lessonId") Long lessonId);
    /** 退选：删除观课人对指定讲课的预定记录 */
    int deleteByObserverAndLesson(@Param("observerUserId") Long observerUserId, @Param("lessonId") Long lessonId);
    /** 按课程和观课人查询预定列表 */
    List<CourseObservationScheduleDAO> selectListByCourseIdAndObserverUserId(@Param("courseId") Long courseId, @Param("observerUserId") Long observerUserId);
}
