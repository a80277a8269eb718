package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * The certificate chain, each certificate DER-encoded in Base64, end-entity first.
 */
public class JsonCertificateChainResponse extends JsonSuccessfulResponse {
    private final String[] certificates;

    public JsonCertificateChainResponse(String[] certificates) {
        this.certificates = certificates;
    }

    public String[] getCertificates() {
        return certificates;
    }
}
