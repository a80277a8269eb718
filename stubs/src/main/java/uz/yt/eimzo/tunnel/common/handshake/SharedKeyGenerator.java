// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common.handshake;

import java.security.cert.X509Certificate;

import uz.yt.cipher.dto.KeyExchange;
import uz.yt.eimzo.tunnel.common.Context;

/** The own side of the key agreement: the own certificate and the shared key with the peer. */
public interface SharedKeyGenerator {
    X509Certificate getCertificate(Context context, X509Certificate peerCertificate);

    byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception;
}
