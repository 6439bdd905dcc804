package cn.edu.talnelia.cs.evaluation.dao;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教模板DAO类
 * 用于与数据库中的evaluation_template表进行映射
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationTemplateDAO {

    /**
     * 模板ID
     * 对应数据库中的id字段
     */
    private Long id;

    /**
     * 模板名称
     * 对应数据库中的template_name字段
     */
    private String templateName;

    /**
     * 是否统计出勤：1是，0否
     * 对应数据库中的is_attendance_count字段
     */
    private Integer isAttendanceCount;

    /**
     * 是否隐藏文本评价：1是，0否
     * 对应数据库中的is_text_hidden字段
     */
    private Integer isTextHidden;

    /**
     * 是否为分值选项：1是，0否
     * 对应数据库中的is_score_option字段
     */
    private Integer isScoreOption;

    /**
     * 是否为学校评价表：1是，0否
     * 对应数据库中的is_school_evaluation字段
     */
    private Integer isSchoolEvaluation;

    /**
     * 创建人ID
     * 对应数据库中的create_by字段
     */
    private Long createBy;

    /**
     * 创建时间
     * 对应数据库中的create_time字段
     */
    private LocalDateTime createTime;

    /**
     * 更新人ID
     * 对应数据库中的update_by字段
     */
    private Long updateBy;

    /**
     * 更新时间
     * 对应数据库中的update_time字段
     */
    private LocalDateTime updateTime;
}
