/* Stand-in for the host platform's base exception: carries an ErrorCode and message arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        this((Throwable) null, new ErrorCode("error", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        if (msg != null && args != null && args.length > 0 && msg.contains("%")) {
            msg = String.format(msg, args);
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
