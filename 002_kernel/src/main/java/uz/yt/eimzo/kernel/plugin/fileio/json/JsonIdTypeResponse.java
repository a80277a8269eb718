package uz.yt.eimzo.kernel.plugin.fileio.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Answer of the functions that put something into the session (fileio.load_file, pfx.load_key,
 * ytks.load_key): the session id and the session type.
 */
public class JsonIdTypeResponse extends JsonSuccessfulResponse {
    private final String id;
    private final String type;

    public JsonIdTypeResponse(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
