/*
 * Unchecked exception that pairs its message with an integer code. The constructors that take no
 * code fix it at 400, and the code cannot change after construction.
 */
package cn.edu.talnelia.cs.evaluation.exception;

import lombok.Getter;

/**
 * 业务异常，code 决定 GlobalExceptionHandler 返回的 HTTP 状态。
 */
@Getter
public class BusinessException extends RuntimeException {

    private final int code;

    public BusinessException(String message) {
        this(400, message);
    }

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Keeps the cause and fixes the code at 400, as the one-argument form does. No constructor
     * takes both a custom code and a cause.
     */
    public BusinessException(String message, Throwable cause) {
        super(message, cause);
        this.code = 400;
    }
}
