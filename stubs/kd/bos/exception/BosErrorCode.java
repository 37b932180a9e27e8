// Stand-in for the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "System error: %s");

    private BosErrorCode() {
    }
}
