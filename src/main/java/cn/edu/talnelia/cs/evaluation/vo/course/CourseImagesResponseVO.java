/*
 * Describes one uploader's course images for fastjson output, under snake_case keys.
 */
package cn.edu.talnelia.cs.evaluation.vo.course;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CourseImagesResponseVO {
    @JSONField(name = "uploader_name")
    private String uploaderName;

    @JSONField(name = "uploader_role_key")
    private String uploaderRoleKey;

    /**
     * The key is singular, but the value is a list and serializes as a JSON array.
     */
    @JSONField(name = "image_url")
    private List<String> imageUrl;
}
