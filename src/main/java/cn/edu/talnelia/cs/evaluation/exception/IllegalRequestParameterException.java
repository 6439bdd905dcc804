/*
 * Unchecked exception that holds only a message, with no code or cause.
 */
package cn.edu.talnelia.cs.evaluation.exception;

/**
 * 请求参数不合法，GlobalExceptionHandler 以 400 回答。
 */
public class IllegalRequestParameterException extends RuntimeException {

    public IllegalRequestParameterException(String message) {
        super(message);
    }
}
