package cn.edu.talnelia.cs.evaluation.dto.lecture;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 确定开课请求DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DetermineLectureRequest {

    /**
     * 课程表编号
     */
    @JSONField(name = "lesson_id")
    private Integer lessonId;
}
