// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher.dto;

import java.security.cert.X509Certificate;
import java.util.List;

/** Sender and receiver certificates, the key exchange used, and certificates for building chains. */
public class Participants {
    private final X509Certificate sender;
    private final X509Certificate receiver;
    private final KeyExchange keyExchange;
    private final List<X509Certificate> certificateStore;

    public Participants(X509Certificate sender, X509Certificate receiver, KeyExchange keyExchange,
                        List<X509Certificate> certificateStore) {
        this.sender = sender;
        this.receiver = receiver;
        this.keyExchange = keyExchange;
        this.certificateStore = certificateStore;
    }

    public X509Certificate getSender() {
        return sender;
    }

    public X509Certificate getReceiver() {
        return receiver;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public List<X509Certificate> getCertificateStore() {
        return certificateStore;
    }
}
