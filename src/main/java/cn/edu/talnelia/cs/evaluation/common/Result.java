/*
 * Carries a service outcome as a numeric code, a message and an optional payload. The static
 * factories fix the code: 200 for success, and 400, 401, 403, 404 or 500 for failures. Lombok
 * supplies the accessors and constructors.
 */
package cn.edu.talnelia.cs.evaluation.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务层结果：code 为 200 表示成功，其余为 HTTP 风格的错误码。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

    private int code;

    private String message;

    private T data;

    public boolean isSuccess() {
        // Only code 200 counts as success; any other code, including other 2xx values, reads as a
        // failure.
        return code == 200;
    }

    public static <T> Result<T> success() {
        return new Result<>(200, "success", null);
    }

    public static <T> Result<T> success(String message, T data) {
        return new Result<>(200, message, data);
    }

    public static <T> Result<T> failure(String message) {
        // A failure with no explicit code defaults to 500.
        return new Result<>(500, message, null);
    }

    public static <T> Result<T> failure(int code, String message) {
        return new Result<>(code, message, null);
    }

    public static <T> Result<T> badRequest(String message) {
        return new Result<>(400, message, null);
    }

    public static <T> Result<T> unauthorized(String message) {
        return new Result<>(401, message, null);
    }

    public static <T> Result<T> forbidden(String message) {
        return new Result<>(403, message, null);
    }

    public static <T> Result<T> notFound(String message) {
        return new Result<>(404, message, null);
    }
}
