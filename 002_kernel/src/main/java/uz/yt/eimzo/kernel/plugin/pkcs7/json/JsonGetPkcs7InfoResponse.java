/*
 * Wraps the PKCS#7 information view under the JSON key "pkcs7Info"; the getter hands back the same
 * view object that the constructor received.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetPkcs7InfoResponse extends JsonSuccessfulResponse {
    private final Pkcs7InfoView pkcs7Info;

    public JsonGetPkcs7InfoResponse(Pkcs7InfoView pkcs7Info) {
        this.pkcs7Info = pkcs7Info;
    }

    public Pkcs7InfoView getPkcs7Info() {
        return pkcs7Info;
    }
}
