package cn.edu.talnelia.cs.evaluation.common;

/**
 * 用户角色枚举
 * <p>
 * 定义系统中所有可用的用户角色类型，用于用户身份标识和权限分配：
 * <ul>
 *   <li>STUDENT - 学生</li>
 *   <li>TEACHER - 教师</li>
 *   <li>LEADER - 督导负责人</li>
 *   <li>SUPERVISOR - 督导</li>
 *   <li>ENTERPRISE - 校外合作企业</li>
 *   <li>ADMIN - 系统管理员</li>
 * </ul>
 * </p>
 */
public enum RoleEnum {
    /**
     * 学生角色
     */
    STUDENT,

    /**
     * 教师角色
     */
    TEACHER,

    /**
     * 督导负责人角色
     */
    LEADER,

    /**
     * 督导角色
     */
    SUPERVISOR,

    /**
     * 校外合作企业角色
     */
    ENTERPRISE,

    /**
     * 系统管理员角色
     */
    ADMIN;

}
