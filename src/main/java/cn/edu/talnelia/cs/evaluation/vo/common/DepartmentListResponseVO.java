package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title DepartmentListResponseVO
 * 系别列表
 * */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DepartmentListResponseVO {

    /**
     * department_id ： 系id
     * */
    @JSONField(name = "department_id")
    private Long departmentId;

    /**
     * department_name ： 系名
     * */
    @JSONField(name = "department_name")
    private String departmentName;
}
