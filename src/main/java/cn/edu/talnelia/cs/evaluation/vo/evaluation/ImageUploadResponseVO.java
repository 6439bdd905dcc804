package cn.edu.talnelia.cs.evaluation.vo.evaluation;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评教图片上传响应
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ImageUploadResponseVO {

    /**
     * 文件名
     */
    @JSONField(name = "file_name")
    private String fileName;

    /**
     * 文件地址（对象存储中的对象名）
     */
    @JSONField(name = "file_url")
    private String fileUrl;
}
