// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common;

import java.security.cert.X509Certificate;

/** Checks the peer's certificate after its chain was verified; generalNames are its subjectAltName dNSNames. */
public interface PeerCertificateVerifier {
    void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws Exception;
}
