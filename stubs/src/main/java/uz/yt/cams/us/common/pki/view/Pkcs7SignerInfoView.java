// Stand-in for the maker's PKI library (uz.yt.cams.us.common): one signer of a PKCS#7/CMS document as shown in
// JSON answers (plain fields, serialized by Gson).
package uz.yt.cams.us.common.pki.view;

import java.util.List;

public class Pkcs7SignerInfoView {
    /** The signer's certificate first, then its issuers as far as the document carries them. */
    public List<X509CertificateInfoView> certificate;
    public String signingTime;
    /** Signature value, hex. */
    public String signature;
    public String digestAlgorithm;
    public String signatureAlgorithm;
    /** The signature verified (a document whose signature does not verify gives no view). */
    public boolean verified;
    /** Chain check against the trusted certificates; null when no trust store was given. */
    public Boolean certificateVerified;
    public String certificateVerificationMessage;
    public X509CertificateInfoView trustedCertificate;
    /** Time-stamp token (signatureTimeStampToken attribute); null fields when there is none. */
    public String timeStampTime;
    public Boolean timeStampVerified;
    public String timeStampMessage;
}
