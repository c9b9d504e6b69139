// Stand-in for the platform's exception module: an error code with its arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + MessageFormat.format(errorCode.getMessage(), args));
    }
}
