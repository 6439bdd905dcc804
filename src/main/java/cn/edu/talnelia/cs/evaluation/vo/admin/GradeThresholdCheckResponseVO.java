/*
 * Returns a single Boolean flag under the JSON key is_attached.
 */
package cn.edu.talnelia.cs.evaluation.vo.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * As a Boolean wrapper the flag can be null, and Lombok names its getter getIsAttached rather than
 * isIsAttached.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class GradeThresholdCheckResponseVO {

    /**
     * 是否已挂载
     */
    @JSONField( name = "is_attached")
    private Boolean isAttached;
}
