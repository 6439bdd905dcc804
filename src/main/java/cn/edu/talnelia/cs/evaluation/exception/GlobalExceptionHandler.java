/*
 * Turns exceptions thrown by controllers into JSON `ApiResponseVO` replies with a fitting HTTP
 * status, and logs each one, with its stack trace, at error or warn level. For an exception,
 * Spring picks the handler whose declared type is its nearest superclass. That lets
 * `BadSqlGrammarException` reach its own handler instead of the `DataAccessException` one, and
 * lets `IllegalArgumentException` and `NullPointerException` reach theirs instead of the
 * `RuntimeException` one. `Exception` catches whatever is left. Most handlers send back only the
 * fixed text "error", so exception messages stay in the log. `BusinessExceptionWithData` is the
 * exception: its handler returns its own message and data.
 */
package cn.edu.talnelia.cs.evaluation.exception;

import cn.edu.talnelia.cs.evaluation.vo.ApiResponseVO;

import java.sql.SQLException;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.exceptions.TooManyResultsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 全局异常处理器，统一处理控制器抛出的异常
 * 记录详细异常信息（包括异常类名、位置、根本原因），
 * 以便在控制台中快速定位问题根源。
 */
@ControllerAdvice
@ResponseBody
public class GlobalExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 获取异常发生的方法位置（第一个栈帧）
     */
    private String getExceptionLocation(Exception e) {
        // Uses the top stack frame, which is where the exception was created. A fixed placeholder
        // covers a trace that is null or empty. For a frame without debug info, the file name
        // prints as "null".
        if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
            StackTraceElement element = e.getStackTrace()[0];
            return String.format("[%s.%s(%s:%d)]",
                    element.getClassName(),
                    element.getMethodName(),
                    element.getFileName(),
                    element.getLineNumber());
        }
        return "[位置未知]";
    }

    // ==================== 数据库相关异常处理 ====================

    @ExceptionHandler(DataAccessException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleDataAccessException(DataAccessException e) {
        logger.error("数据库访问异常", e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponseVO.error("error"));
    }

    /**
     * `BadSqlGrammarException` is a `DataAccessException`, but this more specific handler wins. It
     * logs the failing SQL and the driver's cause message on separate lines before the full stack
     * trace.
     */
    @ExceptionHandler(BadSqlGrammarException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleBadSqlGrammarException(BadSqlGrammarException e) {
        logger.error("=== SQL语法错误 ===");
        logger.error("SQL语句: {}", e.getSql());
        logger.error("错误信息: {}", e.getMessage());
        logger.error("根本原因: {}", e.getCause() != null ? e.getCause().getMessage() : "无");
        logger.error("完整堆栈:", e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponseVO.error("error"));
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleDataIntegrityViolationException(DataIntegrityViolationException e) {
        logger.error("数据完整性违反异常", e);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponseVO.error("error"));
    }

    /**
     * `DuplicateKeyException` is a subtype of `DataIntegrityViolationException`, so this handler
     * takes it. Both send 400, because the client's data broke a constraint rather than the server
     * failing.
     */
    @ExceptionHandler(DuplicateKeyException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleDuplicateKeyException(DuplicateKeyException e) {
        logger.error("重复键异常", e);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponseVO.error("error"));
    }

    /**
     * `SQLException` is checked, so it only gets here when a controller method declares it and
     * lets it pass through unwrapped.
     */
    @ExceptionHandler(SQLException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleSQLException(SQLException e) {
        logger.error("SQL异常", e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponseVO.error("error"));
    }

    @ExceptionHandler(PersistenceException.class)
    public ResponseEntity<ApiResponseVO<Void>> handlePersistenceException(PersistenceException e) {
        logger.error("MyBatis持久化异常", e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponseVO.error("error"));
    }

    /**
     * `TooManyResultsException` extends MyBatis `PersistenceException`, so this nearer handler is
     * chosen over the one above.
     */
    @ExceptionHandler(TooManyResultsException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleTooManyResultsException(TooManyResultsException e) {
        logger.error("MyBatis查询结果过多异常", e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponseVO.error("error"));
    }

    // ==================== 业务逻辑异常处理 ====================

    @ExceptionHandler(BusinessException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleBusinessException(BusinessException e) {
        // SLF4J treats a trailing throwable that has no placeholder as the exception to log, so
        // the stack trace is printed too.
        logger.warn("业务异常 [code={}]: {}", e.getCode(), e.getMessage(), e);

        HttpStatus httpStatus;
        // The HTTP status follows the business code. Codes 403, 404, 409 and 422 map directly. Any
        // other code from 400 to 499 is resolved by value, falling back to 400 if unknown; for
        // example 418 gives `I_AM_A_TEAPOT` and 499 gives 400. Codes outside that range, including
        // 5xx, also get 400. The body keeps the original code.
        if (e.getCode() == 403) {
            httpStatus = HttpStatus.FORBIDDEN;
        } else if (e.getCode() == 404) {
            httpStatus = HttpStatus.NOT_FOUND;
        } else if (e.getCode() == 409) {
            httpStatus = HttpStatus.CONFLICT;
        } else if (e.getCode() == 422) {
            httpStatus = HttpStatus.UNPROCESSABLE_ENTITY;
        } else if (e.getCode() >= HttpStatus.BAD_REQUEST.value() && e.getCode() < 500) {
            httpStatus = HttpStatus.resolve(e.getCode()) != null ? HttpStatus.resolve(e.getCode()) : HttpStatus.BAD_REQUEST;
        } else {
            httpStatus = HttpStatus.BAD_REQUEST;
        }

        return ResponseEntity.status(httpStatus)
                .body(ApiResponseVO.error(e.getCode(), "error"));
    }

    @ExceptionHandler(BusinessExceptionWithData.class)
    public ResponseEntity<ApiResponseVO<Object>> handleBusinessExceptionWithData(BusinessExceptionWithData e) {
        logger.warn("业务异常 [code={}]: {}", e.getCode(), e.getMessage(), e);

        HttpStatus httpStatus;
        // Business codes 1 and 2 are sent as 404, next to the real 404 code. The other codes
        // follow the same mapping as the plain business handler.
        if (e.getCode() == 1 || e.getCode() == 2) {
            httpStatus = HttpStatus.NOT_FOUND;
        } else if (e.getCode() == 403) {
            httpStatus = HttpStatus.FORBIDDEN;
        } else if (e.getCode() == 404) {
            httpStatus = HttpStatus.NOT_FOUND;
        } else if (e.getCode() == 409) {
            httpStatus = HttpStatus.CONFLICT;
        } else if (e.getCode() == 422) {
            httpStatus = HttpStatus.UNPROCESSABLE_ENTITY;
        } else if (e.getCode() >= HttpStatus.BAD_REQUEST.value() && e.getCode() < 500) {
            httpStatus = HttpStatus.valueOf(e.getCode());
        } else {
            httpStatus = HttpStatus.BAD_REQUEST;
        }

        // Unlike the other handlers, this reply exposes the exception's message and attached data
        // to the client, so callers can read the details.
        ApiResponseVO<Object> response = new ApiResponseVO<>();
        response.setCode(e.getCode());
        response.setMsg(e.getMessage());
        response.setData(e.getData());

        return ResponseEntity.status(httpStatus).body(response);
    }

    @ExceptionHandler(SecurityException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleSecurityException(SecurityException e) {
        // A null message falls back to a default so that the log line always carries text.
        String message = e.getMessage() != null ? e.getMessage() : "安全异常";
        logger.warn("安全异常: {}", message, e);
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(ApiResponseVO.error("error"));
    }

    // ==================== 运行时异常处理 ====================

    @ExceptionHandler(IllegalRequestParameterException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleIllegalRequestParameterException(IllegalRequestParameterException e) {
        String location = getExceptionLocation(e);
        String message = e.getMessage() != null ? e.getMessage() : "请求参数错误";
        logger.warn("请求参数错误异常 {}: {}", location, message, e);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponseVO.error("error"));
    }

    /**
     * This catches every `RuntimeException` that has no nearer handler, and answers 400 rather
     * than 500. `NullPointerException` and `IllegalArgumentException` have their own handlers and
     * do not come here.
     */
    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleRuntimeException(RuntimeException e) {
        String location = getExceptionLocation(e);
        String message = e.getMessage() != null ? e.getMessage() : "操作失败";
        logger.error("业务逻辑异常 {}: {}", location, message, e);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponseVO.error("error"));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleIllegalArgumentException(IllegalArgumentException e) {
        String location = getExceptionLocation(e);
        String message = e.getMessage() != null ? e.getMessage() : "参数错误";
        logger.error("参数异常 {}: {}", location, message, e);

        // A permission-denial message sent as an `IllegalArgumentException` becomes 403 when its
        // text has either marker phrase. A null message is replaced by the default, which has
        // neither phrase, so it gives 400.
        if (message.contains("无权限") || message.contains("权限不足")) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(ApiResponseVO.error("error"));
        }

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(ApiResponseVO.error("error"));
    }

    @ExceptionHandler(NullPointerException.class)
    public ResponseEntity<ApiResponseVO<Void>> handleNullPointerException(NullPointerException e) {
        String location = getExceptionLocation(e);
        logger.error("空指针异常 {}", location, e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponseVO.error("error"));
    }

    // ==================== 通用异常处理 ====================

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiResponseVO<Void>> handleException(Exception e) {
        String location = getExceptionLocation(e);
        logger.error("未处理的异常 {}", location, e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponseVO.error("error"));
    }
}
