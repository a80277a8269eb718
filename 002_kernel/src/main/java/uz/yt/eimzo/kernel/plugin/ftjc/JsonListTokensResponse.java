/*
 * Answers with a list of tokens, of any element type, under the JSON key "tokens".
 */
package uz.yt.eimzo.kernel.plugin.ftjc;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListTokensResponse extends JsonSuccessfulResponse {
    private final List<?> tokens;

    public JsonListTokensResponse(List<?> tokens) {
        this.tokens = tokens;
    }
}
