// Stand-in for the platform's exception module: the platform's general error code.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
}
