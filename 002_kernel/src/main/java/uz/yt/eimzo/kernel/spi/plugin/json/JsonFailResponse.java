package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * A refused call: a negative status code and the reason in words.
 */
public class JsonFailResponse extends JsonResponse {

    private final int status;
    private final String reason;

    public JsonFailResponse(int code, String reason) {
        super(false);
        this.status = code;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    /** same as {@link #getStatus()} */
    public int getCode() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "JsonFailResponse[" + status + ": " + reason + "]";
    }
}
