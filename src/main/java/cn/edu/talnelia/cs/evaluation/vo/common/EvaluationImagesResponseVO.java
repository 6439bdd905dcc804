package cn.edu.talnelia.cs.evaluation.vo.common;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Title EvaluationImagesResponseVO
 * 某课程下的评教图片
 * */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluationImagesResponseVO {

    /**
     * images : 图片信息
     * */
    @JSONField(name = "images")
    private List<ImageInfo> images;

    /**
     * 一张图片的信息
     * */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ImageInfo {

        /**
         * uploader_name : 上传人
         * */
        @JSONField(name = "uploader_name")
        private String uploaderName;

        /**
         * uploader_role_key : 上传人角色
         * */
        @JSONField(name = "uploader_role_key")
        private String uploaderRoleKey;

        /**
         * image_url : 图片的预签名访问地址
         * */
        @JSONField(name = "image_url")
        private String imageUrl;
    }
}
