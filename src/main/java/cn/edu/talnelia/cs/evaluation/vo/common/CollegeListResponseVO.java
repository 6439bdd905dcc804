package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title CollegeListResponseVO
 * 学院列表
 * */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollegeListResponseVO {
    /**
     * college_id ： 学院id
     * */

    @JSONField(name = "college_id")
    private Long collegeId;

    /**
     * collegeName ： 学院名
     * */
    @JSONField(name = "college_name")
    private String collegeName;
}
