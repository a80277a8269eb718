/*
 * Answers with supported key-container type ids under "types", keeping the given array's order.
 */
package uz.yt.eimzo.kernel.plugin.ckc.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListSupportedCKCResponse extends JsonSuccessfulResponse {
    private final String[] types;

    public JsonListSupportedCKCResponse(String[] types) {
        this.types = types;
    }
}
