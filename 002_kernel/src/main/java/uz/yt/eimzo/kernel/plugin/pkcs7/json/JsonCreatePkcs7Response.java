package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Answer of the create/append/attach functions: the PKCS#7 document, the signer's serial number
 * (lowercase hex) and the signature value (hex; null where the plugin has none).
 */
public class JsonCreatePkcs7Response extends JsonSuccessfulResponse {
    private final String pkcs7_64;
    private final String signer_serial_number;
    private final String signature_hex;

    public JsonCreatePkcs7Response(String pkcs7_64, String signer_serial_number, String signature_hex) {
        this.pkcs7_64 = pkcs7_64;
        this.signer_serial_number = signer_serial_number;
        this.signature_hex = signature_hex;
    }

    public String getPkcs7() {
        return pkcs7_64;
    }
}
