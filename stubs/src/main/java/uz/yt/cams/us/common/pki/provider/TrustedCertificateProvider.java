// Stand-in for the maker's PKI library (uz.yt.cams.us.common): a source of trusted (anchor) certificates.
package uz.yt.cams.us.common.pki.provider;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import uz.yt.cams.us.common.context.Context;

public interface TrustedCertificateProvider {
    /**
     * The trusted certificates whose subject is the issuer of {@code certificate} (possibly empty);
     * with {@code certificate == null}, all trusted certificates.
     */
    List<X509Certificate> get(Context context, X509Certificate certificate)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException;
}
