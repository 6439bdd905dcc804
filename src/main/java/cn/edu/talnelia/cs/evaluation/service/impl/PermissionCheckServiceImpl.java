/*
 * Answers yes/no permission questions for a user by delegating to the permission mapper. Two
 * shortcuts cover the evaluation image-upload key and the anonymous-submission key. Any exception
 * from the mapper is logged and turned into false, so callers see only a boolean result.
 */
package cn.edu.talnelia.cs.evaluation.service.impl;

import cn.edu.talnelia.cs.evaluation.dao.PermissionMapper;
import cn.edu.talnelia.cs.evaluation.service.PermissionCheckService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 权限检查服务实现类
 */
@Slf4j
@Service
public class PermissionCheckServiceImpl implements PermissionCheckService {
    
    @Autowired
    private PermissionMapper permissionMapper;
    
    // 权限key常量
    private static final String PERMISSION_UPLOAD_IMAGE = "EVALUATION:UPLOAD_IMAGE";
    private static final String PERMISSION_ANONYMOUS = "EVALUATION:ANONYMOUS";
    
    @Override
    public boolean hasPermission(Long userId, String permissionKey) {
        try {
            // 调用Mapper层方法检查权限
            return permissionMapper.hasPermission(userId, permissionKey);
        } catch (Exception e) {
            log.error("检查用户 {} 权限 {} 时发生异常", userId, permissionKey, e);
            // A failed lookup denies rather than allows, so a database error never counts as
            // holding the permission.
            return false;
        }
    }
    
    @Override
    public boolean canUploadImage(Long userId) {
        return hasPermission(userId, PERMISSION_UPLOAD_IMAGE);
    }
    
    @Override
    public boolean canSubmitAnonymous(Long userId) {
        return hasPermission(userId, PERMISSION_ANONYMOUS);
    }
}
