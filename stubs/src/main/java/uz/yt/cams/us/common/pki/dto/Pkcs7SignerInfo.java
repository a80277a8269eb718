// Stand-in for the maker's PKI library (uz.yt.cams.us.common): one verified signer of a PKCS#7/CMS document.
package uz.yt.cams.us.common.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cms.SignerId;

public class Pkcs7SignerInfo {
    private final SignerId signerId;
    private final List<X509Certificate> certificateChain;
    private final Date signingTime;
    private final byte[] signature;
    private final String digestAlgorithm;
    private final String signatureAlgorithm;

    // certificate chain check, only when a trusted-certificate provider was given (else null)
    private Boolean certificateVerified;
    private X509Certificate trustedCertificate;
    private String certificateVerificationMessage;

    // time-stamp token from the unsigned attributes, if any
    private byte[] timeStampToken;
    private Date timeStampTime;
    private Boolean timeStampVerified;
    private String timeStampMessage;

    public Pkcs7SignerInfo(SignerId signerId, List<X509Certificate> certificateChain, Date signingTime,
            byte[] signature, String digestAlgorithm, String signatureAlgorithm) {
        this.signerId = signerId;
        this.certificateChain = certificateChain;
        this.signingTime = signingTime;
        this.signature = signature;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public SignerId getSignerId() {
        return signerId;
    }

    /** The signer's certificate. */
    public X509Certificate getCertificate() {
        return certificateChain.get(0);
    }

    /** The signer's certificate followed by its issuers as far as the document carries them. */
    public List<X509Certificate> getCertificateChain() {
        return Collections.unmodifiableList(certificateChain);
    }

    /** The signingTime signed attribute, or null. */
    public Date getSigningTime() {
        return signingTime;
    }

    public byte[] getSignature() {
        return signature;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /** Always true: a signature that does not verify makes DocumentVerifier throw. */
    public boolean isSignatureVerified() {
        return true;
    }

    public Boolean getCertificateVerified() {
        return certificateVerified;
    }

    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    public String getCertificateVerificationMessage() {
        return certificateVerificationMessage;
    }

    public void setCertificateVerification(boolean verified, X509Certificate trustedCertificate, String message) {
        this.certificateVerified = verified;
        this.trustedCertificate = trustedCertificate;
        this.certificateVerificationMessage = message;
    }

    public Date getTimeStampTime() {
        return timeStampTime;
    }

    public Boolean getTimeStampVerified() {
        return timeStampVerified;
    }

    public String getTimeStampMessage() {
        return timeStampMessage;
    }

    public void setTimeStamp(byte[] token, Date time, boolean verified, String message) {
        this.timeStampToken = token;
        this.timeStampTime = time;
        this.timeStampVerified = verified;
        this.timeStampMessage = message;
    }
}
