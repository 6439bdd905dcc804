package cn.edu.talnelia.cs.evaluation.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 权限校验注解
 * <p>
 * 标注在方法上，用于声明该方法执行所需的权限。
 * <p>
 * 使用示例：
 * {@code
 * @RequirePermission(value = "USER:CREATE", message = "无权创建用户")
 * public ApiResponseVO<Void> createUser(@RequestBody UserRequest request) {
 *     // 方法实现
 * }
 * }
 *
 * @see PermissionEnum
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequirePermission {

    /**
     * 需要的权限标识符
     * <p>
     * 可指定多个权限，根据 requireAll 决定是全部满足还是任一满足
     *
     * @return 权限标识符数组，如 {"USER:CREATE", "USER:VIEW"}
     */
    String[] value() default {};

    /**
     * 权限不足时的提示消息
     *
     * @return 错误提示信息
     */
    String message() default "权限不足";

    /**
     * 是否需要全部权限
     * <p>
     * true: 用户必须拥有所有指定权限（AND逻辑）
     * false: 用户拥有任一指定权限即可（OR逻辑）
     *
     * @return 是否需要全部权限
     */
    boolean requireAll() default false;
}
