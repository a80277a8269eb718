package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * The certificate's view as ModelViewConverter gives it (serialized by Gson by its run-time type).
 */
public class JsonCertificateInfoResponse extends JsonSuccessfulResponse {
    private final Object certificateInfo;

    public JsonCertificateInfoResponse(Object certificateInfo) {
        this.certificateInfo = certificateInfo;
    }

    public Object getCertificateInfo() {
        return certificateInfo;
    }
}
