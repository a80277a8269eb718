/*
 * Wraps one certificate's information view under the JSON key "certificateInfo", stored and
 * returned as the same object.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.cams.us.common.pki.view.X509CertificateInfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * The certificate's view as ModelViewConverter gives it.
 */
public class JsonCertificateInfoResponse extends JsonSuccessfulResponse {
    /**
     * A null view is stored as given, and Gson then leaves this key out.
     */
    private final X509CertificateInfoView certificateInfo;

    public JsonCertificateInfoResponse(X509CertificateInfoView certificateInfo) {
        this.certificateInfo = certificateInfo;
    }

    public X509CertificateInfoView getCertificateInfo() {
        return certificateInfo;
    }
}
