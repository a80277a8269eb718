// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common.protocol;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** The certificates a peer's chain must reach (trust anchors). */
public class X509TrustedCertificateProvider {
    private final List<X509Certificate> certificates;

    public X509TrustedCertificateProvider(List<X509Certificate> certificates) {
        this.certificates = new ArrayList<X509Certificate>(certificates);
    }

    public List<X509Certificate> get() {
        return certificates;
    }
}
