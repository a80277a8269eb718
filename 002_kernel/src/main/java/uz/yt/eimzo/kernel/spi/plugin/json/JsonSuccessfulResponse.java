package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * A successful answer; functions' result classes extend it with their own fields.
 */
public class JsonSuccessfulResponse extends JsonResponse {

    public JsonSuccessfulResponse() {
        super(true);
    }
}
