/*
 * Answers with the listed key containers under the JSON key "ckc", each written as its type id and
 * device ID.
 */
package uz.yt.eimzo.kernel.plugin.ckc.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.ckc.dto.CKC;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListCKCResponse extends JsonSuccessfulResponse {
    private final List<CKC> ckc;

    public JsonListCKCResponse(List<CKC> ckc) {
        this.ckc = ckc;
    }
}
