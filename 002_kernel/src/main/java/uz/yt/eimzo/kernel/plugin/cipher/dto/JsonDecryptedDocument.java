package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.cams.us.common.pki.view.X509CertificateInfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Answer of decrypt_document: the data and the view of the sender's certificate as
 * ModelViewConverter gives it.
 */
public class JsonDecryptedDocument extends JsonSuccessfulResponse {
    private final String data_64;
    private final X509CertificateInfoView sender;

    public JsonDecryptedDocument(String data_64, X509CertificateInfoView sender) {
        this.data_64 = data_64;
        this.sender = sender;
    }

    public String getData() {
        return data_64;
    }

    public X509CertificateInfoView getSender() {
        return sender;
    }
}
