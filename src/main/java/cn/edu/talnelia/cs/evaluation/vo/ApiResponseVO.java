/*
 * Generic response envelope of code, message and payload. The success factories set code 0 and the
 * message "success" unless a message is given. The error factories set code 1 unless a code is
 * passed, and both error factories leave data null.
 */
package cn.edu.talnelia.cs.evaluation.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一接口响应：code 为 0 表示成功，其余为错误码。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponseVO<T> {

    private Integer code;

    private String msg;

    private T data;

    public static <T> ApiResponseVO<T> success() {
        return new ApiResponseVO<>(0, "success", null);
    }

    public static <T> ApiResponseVO<T> success(T data) {
        return new ApiResponseVO<>(0, "success", data);
    }

    /**
     * Lets a success carry a custom message while the code stays 0.
     */
    public static <T> ApiResponseVO<T> success(String msg, T data) {
        return new ApiResponseVO<>(0, msg, data);
    }

    public static <T> ApiResponseVO<T> error(String msg) {
        return new ApiResponseVO<>(1, msg, null);
    }

    /**
     * The code is taken as given, with no check against the 0 used for success.
     */
    public static <T> ApiResponseVO<T> error(Integer code, String msg) {
        return new ApiResponseVO<>(code, msg, null);
    }
}
