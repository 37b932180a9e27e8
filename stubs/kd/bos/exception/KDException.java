// Stand-in for the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unlike the platform, which fills the code's message from args, this stub ignores args and
     * puts the cause's message (empty without a cause) into the message.
     */
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), cause == null ? "" : cause.getMessage()), cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
