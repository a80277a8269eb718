// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common.dto;

import java.security.cert.X509Certificate;

/** What a handshake agreed on: the parameters and the peer's certificate. */
public class Agreement<T> {
    private final T params;
    private final X509Certificate peerCertificate;

    public Agreement(T params, X509Certificate peerCertificate) {
        this.params = params;
        this.peerCertificate = peerCertificate;
    }

    public T getParams() {
        return params;
    }

    public X509Certificate getPeerCertificate() {
        return peerCertificate;
    }
}
