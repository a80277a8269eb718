/*
 * Answers with the keys found in YTKS files under "certificates"; each entry holds its location
 * and certificate details such as serial number and validity.
 */
package uz.yt.eimzo.kernel.plugin.ytks.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.ytks.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListYtksCertificatesResponse extends JsonSuccessfulResponse {
    private final List<KeyInfo> certificates;

    public JsonListYtksCertificatesResponse(List<KeyInfo> certificates) {
        this.certificates = certificates;
    }

    public List<KeyInfo> getCertificates() {
        return certificates;
    }
}
