// Stand-in for the maker's PKI library (uz.yt.cams.us.common): no signer of a PKCS#7/CMS document has the
// certificate serial number asked for.
package uz.yt.cams.us.common.pki.exception;

public class SignerNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public SignerNotFoundException(String message) {
        super(message);
    }
}
