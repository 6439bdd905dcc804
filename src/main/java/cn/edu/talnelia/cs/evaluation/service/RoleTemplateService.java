package cn.edu.talnelia.cs.evaluation.service;

import java.util.List;

/**
 * 角色模板服务接口
 */
public interface RoleTemplateService {
    
    /**
     * 获取系统预设的模板角色列表
     * @return 模板角色列表
     */
    List<String> getPresetTemplateRoles();
    
    /**
     * 获取指定模板角色创建出来的子角色列表
     * @param templateRole 模板角色名称
     * @return 子角色列表
     */
    List<String> getChildRoles(String templateRole);
    
    /**
     * 根据子角色名称获取对应的模板角色
     * @param roleKey 角色键值
     * @return 模板角色名称，如果不是子角色返回null
     */
    String getTemplateRole(String roleKey);
    
    /**
     * 判断角色是否是系统预设的模板角色
     * @param roleKey 角色键值
     * @return true表示是模板角色，false表示不是
     */
    boolean isPresetTemplateRole(String roleKey);
    
    /**
     * 判断角色是否是子角色（基于模板角色生成）
     * @param roleKey 角色键值
     * @return true表示是子角色，false表示不是
     */
    boolean isChildRole(String roleKey);
    
    /**
     * 根据模板角色获取可能的子角色前缀
     * @param templateRole 模板角色名称
     * @return 前缀列表
     */
    List<String> getChildRolePrefixes(String templateRole);
}
