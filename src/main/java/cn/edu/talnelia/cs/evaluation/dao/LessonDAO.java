/*
 * Carries one scheduled lesson: its course and teacher, the date, a span of sessions and a
 * location.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDate;

import lombok.Data;

@Data
public class LessonDAO {
    private Long id;
    private Long courseId;
    private Long teacherId;
    private LocalDate lessonDate;
    private Integer startSession;
    private Integer endSession;
    private String location;
}
