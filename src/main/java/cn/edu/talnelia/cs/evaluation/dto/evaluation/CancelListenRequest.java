/*
 * Holds a single lesson ID, bound to the JSON key lesson_id; it is an Integer, unlike the Long IDs
 * elsewhere.
 */
package cn.edu.talnelia.cs.evaluation.dto.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CancelListenRequest {
    @JSONField(name = "lesson_id")
    private Integer lessonId; }
