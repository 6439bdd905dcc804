/*
 * Defines the fixed set of permission points, each carrying a colon-separated key such as
 * "USER:CREATE" plus a display name and description given in Chinese. The keys follow the same
 * form as the strings shown in the RequirePermission annotation's value example, and fromKey turns
 * such a string back into a constant. The constants hold only their three strings and no other
 * state.
 */
package cn.edu.talnelia.cs.evaluation.common;

/**
 * 系统权限标识枚举
 * <p>
 * 定义系统中所有功能性操作的权限标识，共29个权限点。
 * 每个权限定义包含权限键（权限标识符）、权限名称（用于前端展示）和权限描述（功能说明）。
 */
public enum PermissionEnum {

    // ==================== 评教相关 ====================
    /**
     * 图片评教权限
     * 允许使用图片评教方式
     */
    EVALUATION_UPLOAD_IMAGE("EVALUATION:UPLOAD_IMAGE", "图片评教", "允许使用图片评教方式"),

    /**
     * 匿名评价权限
     * 允许匿名提交文本评价
     */
    EVALUATION_ANONYMOUS("EVALUATION:ANONYMOUS", "匿名评价", "允许匿名提交文本评价"),

    /**
     * 评教时间限制豁免权限
     * 允许在课次结束后仍可评教，截止时间为学期末
     */
    EVALUATION_TO_TIME_LIMIT("EVALUATION:NO_TIME_LIMIT", "评教时间限制豁免", "允许在课次结束后仍可评教，截止时间为学期末"),

    /**
     * 评价等级管理权限
     * 允许新建/修改/删除评价等级
     */
    GRADE_MANAGE("GRADE:MANAGE", "管理评价等级", "允许新建/修改/删除评价等级"),

    /**
     * 评教模板管理权限
     * 允许新建/修改/删除评教问卷模版
     */
    TEMPLATE_MANAGE("TEMPLATE:MANAGE", "管理评教模板", "允许新建/修改/删除评教问卷模版"),

    // ==================== 统计相关 ====================
    /**
     * 课程评价查看权限
     * 允许查看其他教师课程的评教得分
     */
    STATISTICS_VIEW_COURSE("STATISTICS:VIEW_COURSE", "课程评价查看", "允许查看其他教师课程的评教得分"),

    /**
     * 综合报表查看权限
     * 允许查看汇总分析报告
     */
    STATISTICS_VIEW_UNIV_REPORT("STATISTICS:VIEW_UNIV_REPORT", "综合报表查看", "允许查看汇总分析报告"),

    /**
     * 教师排名查看权限
     * 允许查看所有教师的平均得分排名
     */
    STATISTICS_VIEW_TEACHER_RANK("STATISTICS:VIEW_TEACHER_RANK", "教师排名查看", "允许查看所有教师的平均得分排名"),

    /**
     * 课程排名查看权限
     * 允许查看所有课程的平均得分排名
     */
    STATISTICS_VIEW_COURSE_RANK("STATISTICS:VIEW_COURSE_RANK", "课程排名查看", "允许查看所有课程的平均得分排名"),

    /**
     * 未完成评教查看权限
     * 允许查看未完成评教的人员名单
     */
    STATISTICS_VIEW_UNFINISHED("STATISTICS:VIEW_UNFINISHED", "未完成评教查看", "允许查看未完成评教的人员名单"),

    // ==================== 用户管理相关 ====================
    /**
     * 查看用户详情权限
     * 允许查看其他用户的详细信息页面
     */
    USER_VIEW("USER:VIEW", "查看用户详情", "允许查看其他用户的详细信息页面"),

    /**
     * 创建用户权限
     * 允许手动在系统中添加用户
     */
    USER_CREATE("USER:CREATE", "创建用户", "允许手动在系统中添加用户"),

    /**
     * 重置密码权限
     * 允许为其他用户重置密码
     */
    USER_RESET_PASSWORD("USER:RESET_PASSWORD", "重置密码", "允许为其他用户重置密码"),

    /**
     * 重置微信权限
     * 允许为其他用户重置微信
     */
    USER_RESET_WX("USER:RESET_WX", "重置微信", "允许为其他用户重置微信"),

    /**
     * 禁用账户权限
     * 允许禁用/恢复其他用户的账号
     */
    USER_MANAGE_STATUS("USER:MANAGE_STATUS", "禁用账户", "允许禁用/恢复其他用户的账号"),

    /**
     * 修改用户信息权限
     * 允许修改用户的敏感信息（如所属院系）
     */
    USER_EDIT_PROFILE("USER:EDIT_PROFILE", "修改用户信息", "允许修改用户的敏感信息（如所属院系）"),

    // ==================== 角色管理相关 ====================
    /**
     * 创建子角色权限
     * 允许继承模版角色，创建子角色
     */
    ROLE_CREATE("ROLE:CREATE", "创建子角色", "允许继承模版角色，创建子角色"),

    /**
     * 删除子角色权限
     * 允许删除某个子角色
     */
    ROLE_DELETE("ROLE:DELETE", "删除子角色", "允许删除某个子角色"),

    /**
     * 分配角色权限
     * 允许修改某个用户的角色，不包含管理员角色
     */
    ROLE_ASSIGN("ROLE:ASSIGN", "分配角色", "允许修改某个用户的角色，不包含管理员角色"),

    /**
     * 分配管理员权限
     * 允许为其他用户添加管理员角色
     */
    ROLE_ASSIGN_ADMIN("ROLE:ASSIGN_ADMIN", "分配管理员", "允许为其他用户添加管理员角色"),

    /**
     * 删除用户的已分配角色权限
     * 允许删除其他用户的已有角色，包括管理员角色
     */
    ROLE_DEALLOCATE("ROLE:DEALLOCATE", "删除用户的已分配角色", "允许删除其他用户的已有角色，包括管理员角色"),

    /**
     * 修改角色权限
     * 允许修改角色的权限
     */
    ROLE_MODIFY_PERMISSIONS("ROLE:MODIFY_PERMISSIONS", "修改角色权限", "允许修改角色的权限"),

    /**
     * 修改角色评教任务量权限
     * 允许修改角色的评教任务量
     */
    ROLE_MODIFY_TASKS("ROLE:MODIFY_TASKS", "修改角色评教任务量", "允许修改角色的评教任务量"),

    /**
     * 修改角色评教问卷模版权限
     * 允许修改角色的评教问卷模版
     */
    ROLE_MODIFY_TEMPLATE("ROLE:MODIFY_TEMPLATE", "修改角色评教问卷模版", "允许修改角色的评教问卷模版"),

    /**
     * 修改角色权限等级权限
     * 允许修改角色的权限等级
     */
    ROLE_MODIFY_LEVEL("ROLE:MODIFY_LEVEL", "修改角色权限等级", "允许修改角色的权限等级"),

    // ==================== 课程管理相关 ====================
    /**
     * 课程管理权限
     * 允许管理课程相关信息，包括创建、删除、编辑课程等
     */
    COURSE_MANAGE("COURSE:MANAGE", "课程管理", "允许管理课程相关信息，包括创建、删除、编辑课程等"),

    // ==================== 系统配置相关 ====================
    /**
     * 修改系统配置权限
     * 允许修改系统配置项
     */
    SYSTEM_CONFIG("SYSTEM:CONFIG", "修改系统配置", "允许修改系统配置项"),

    /**
     * 管理校历作息权限
     * 允许对学期校历、作息时间表进行增删改、启用操作
     */
    SYSTEM_SEMESTER("SYSTEM:SEMESTER", "管理校历作息", "允许对学期校历、作息时间表进行增删改、启用操作"),

    /**
     * 发布系统通知权限
     * 允许发布系统通知消息
     */
    SYSTEM_MESSAGE("SYSTEM:MESSAGE", "发布系统通知", "允许发布系统通知消息");

    /**
     * Key in "GROUP:ACTION" form; fromKey compares against it, not against the constant name. For
     * example EVALUATION_TO_TIME_LIMIT has key "EVALUATION:NO_TIME_LIMIT", so valueOf on the name
     * and fromKey on the key are not interchangeable.
     */
    private final String key;
    /**
     * Human-readable label intended for display, separate from the key.
     */
    private final String name;
    private final String description;

    /**
     * Every constant passes three string literals, so getKey, getName and getDescription never
     * return null for the shown constants.
     */
    PermissionEnum(String key, String name, String description) {
        this.key = key;
        this.name = name;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 根据权限键获取权限枚举
     *
     * @param key 权限键（权限标识符）
     * @return 对应的权限枚举，如果不存在则返回null
     */
    public static PermissionEnum fromKey(String key) {
        // Linear scan over values() in declaration order. Each call allocates a fresh array copy,
        // so the cost grows with the number of constants on every lookup.
        for (PermissionEnum permission : values()) {
            // Case-sensitive exact match called on the constant's non-null key, so a null argument
            // never throws and simply matches nothing. "user:create" matches nothing, while
            // "USER:CREATE" returns USER_CREATE. If two constants shared a key, the earlier one
            // would win.
            if (permission.getKey().equals(key)) {
                return permission;
            }
        }
        // Reached for null, unknown or differently cased keys; callers must handle null rather
        // than expect an exception.
        return null;
    }
}
