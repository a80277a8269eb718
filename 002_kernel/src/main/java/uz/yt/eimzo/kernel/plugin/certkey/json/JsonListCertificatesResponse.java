/*
 * Wraps a list of any element type as a successful response. The list reference is stored as
 * given, not copied.
 */
package uz.yt.eimzo.kernel.plugin.certkey.json;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListCertificatesResponse extends JsonSuccessfulResponse {
    private final List<?> certificates;

    public JsonListCertificatesResponse(List<?> certificates) {
        this.certificates = certificates;
    }

    public List<?> getCertificates() {
        return certificates;
    }
}
