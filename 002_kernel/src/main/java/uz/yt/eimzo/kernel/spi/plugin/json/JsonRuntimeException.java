package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * An answer for a call that failed with an exception: its simple class name and message. This is
 * a response, not a Throwable.
 */
public class JsonRuntimeException extends JsonResponse {

    private final String exception;
    private final String reason;

    public JsonRuntimeException(String exceptionClass, String message) {
        super(false);
        this.exception = exceptionClass;
        this.reason = message;
    }

    public String getMessage() {
        return reason;
    }

    /** same as {@link #getMessage()} */
    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "JsonRuntimeException[" + exception + ": " + reason + "]";
    }
}
