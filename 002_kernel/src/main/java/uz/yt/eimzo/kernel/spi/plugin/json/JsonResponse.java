package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * Answer of a plugin function, written out with Gson. Every answer carries "success".
 */
public class JsonResponse {

    private final boolean success;

    public JsonResponse() {
        this(true);
    }

    public JsonResponse(boolean success) {
        this.success = success;
    }
}
