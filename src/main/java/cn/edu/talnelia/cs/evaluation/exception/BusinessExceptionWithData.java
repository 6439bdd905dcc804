/*
 * Unchecked exception that bundles an integer code, a message and any payload object, all set once
 * in the single constructor.
 */
package cn.edu.talnelia.cs.evaluation.exception;

import lombok.Getter;

/**
 * 携带数据的业务异常，GlobalExceptionHandler 把消息和数据一并返回给客户端。
 */
@Getter
public class BusinessExceptionWithData extends RuntimeException {

    private final int code;

    /**
     * Transient, so Java serialization of the exception skips the payload.
     */
    private final transient Object data;

    public BusinessExceptionWithData(int code, String message, Object data) {
        super(message);
        this.code = code;
        this.data = data;
    }
}
