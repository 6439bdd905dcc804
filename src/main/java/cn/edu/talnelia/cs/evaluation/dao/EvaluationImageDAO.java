/*
 * Carries one evaluation image row: the uploader's name and role key, and the stored object name.
 */
package cn.edu.talnelia.cs.evaluation.dao;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EvaluationImageDAO {
    /**
     * 上传人姓名
     */
    private String uploaderName;

    /**
     * 上传人角色键 role_key
     */
    private String uploaderRoleKey;

    /**
     * 对象名称 (图片)
     */
    private String objectName;
}
