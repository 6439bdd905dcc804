/*
 * Request body holding one flag that opens or cancels temporary access.
 */
package cn.edu.talnelia.cs.evaluation.dto.admin;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 开放/取消开放权限请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SetOpenRequest {

    /**
     * Boxed Boolean, so a missing "is_temp_open" key leaves it null, not false.
     */
    @JSONField(name = "is_temp_open")
    private Boolean isTempOpen;
}
