package cn.edu.talnelia.cs.evaluation.service;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传服务接口
 * 
 * @description 文件上传相关功能接口，用于处理文件上传到OSS
 */
public interface FileUploadService {
    
    /**
     * 上传文件到OSS
     * 
     * @description 将MultipartFile上传到OSS，返回文件在OSS的URL
     * 
     * @param file 要上传的文件
     * @param folderName 存储的文件夹名称
     * @return OSS上文件的URL
     */
    String uploadFile(MultipartFile file, String folderName);
}
