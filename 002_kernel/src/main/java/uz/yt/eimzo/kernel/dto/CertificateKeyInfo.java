/*
 * Pairs a private key with its certificate chain. The constructor checks the chain once, so
 * getCertificate can read index 0 without a length test.
 */
package uz.yt.eimzo.kernel.dto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain (index 0 is the key's own certificate, then its
 * issuers).
 */
public class CertificateKeyInfo {

    private final X509Certificate[] certificateChain;
    private final PrivateKey privateKey;

    public CertificateKeyInfo(X509Certificate[] certificateChain, PrivateKey privateKey) {
        // A null or empty chain is refused here. The array reference is stored as given, so later
        // changes the caller makes to it show through getCertificateChain.
        if (certificateChain == null || certificateChain.length == 0) {
            throw new IllegalArgumentException("certificate chain is empty");
        }
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificateChain[0];
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
