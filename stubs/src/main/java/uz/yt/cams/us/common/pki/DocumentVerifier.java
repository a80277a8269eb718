// Stand-in for the maker's PKI library (uz.yt.cams.us.common): verifies PKCS#7/CMS SignedData with BouncyCastle's
// CMS (standard semantics: messageDigest signed attribute, signature over the DER of the signed attributes),
// optionally checks each signer's chain up to a trusted certificate, and reads signature time-stamp tokens.
package uz.yt.cams.us.common.pki;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

public class DocumentVerifier {
    private final Provider provider;
    private final TrustedCertificateProvider trustedCertificateProvider;

    /** trustedCertificateProvider: null for no chain check. */
    public DocumentVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    /** Verifies every signer of a document that carries its data; CMSException when one does not verify. */
    public Pkcs7Info verifyPkcs7Attached(Context context, byte[] pkcs7)
            throws CMSException, OperatorCreationException, CertificateException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        CMSTypedData content = signedData.getSignedContent();
        if (content == null)
            throw new CMSException("the PKCS#7 document does not contain the signed data (detached)");
        return verify(context, signedData, (byte[]) content.getContent());
    }

    /** Verifies every signer of a detached document over data; CMSException when one does not verify. */
    public Pkcs7Info verifyPkcs7Detached(Context context, byte[] pkcs7, byte[] data)
            throws CMSException, OperatorCreationException, CertificateException {
        CMSSignedData parsed = new CMSSignedData(pkcs7);
        CMSSignedData signedData = new CMSSignedData(
                new CMSProcessableByteArray(new ASN1ObjectIdentifier(parsed.getSignedContentTypeOID()), data), pkcs7);
        return verify(context, signedData, null);
    }

    private Pkcs7Info verify(Context context, CMSSignedData signedData, byte[] document)
            throws CMSException, OperatorCreationException, CertificateException {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        @SuppressWarnings("unchecked")
        Store<X509CertificateHolder> store = signedData.getCertificates();
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (X509CertificateHolder h : store.getMatches(null))
            certificates.add(converter.getCertificate(h));

        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
        if (signers.isEmpty())
            throw new CMSException("the PKCS#7 document has no signers");
        Pkcs7Info info = new Pkcs7Info(document, certificates);
        for (SignerInformation signer : signers) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = store.getMatches(signer.getSID());
            if (matches.isEmpty())
                throw new CMSException("the certificate of signer " + describe(signer) + " is not in the document");
            X509Certificate certificate = converter.getCertificate(matches.iterator().next());
            if (!signer.verify(Algorithms.verifier(provider, certificate)))
                throw new CMSException("the signature of signer " + describe(signer) + " does not verify");

            Date signingTime = signingTime(signer);
            Pkcs7SignerInfo si = new Pkcs7SignerInfo(signer.getSID(), chain(certificate, certificates), signingTime,
                    signer.getSignature(), signer.getDigestAlgOID(), signer.getEncryptionAlgOID());
            if (trustedCertificateProvider != null)
                checkTrust(context, si, signingTime != null ? signingTime : new Date());
            readTimeStamp(signer, si);
            info.add(si);
        }
        return info;
    }

    private static String describe(SignerInformation signer) {
        return signer.getSID().getSerialNumber() != null ? signer.getSID().getSerialNumber().toString(16)
                : String.valueOf(signer.getSID());
    }

    private static Date signingTime(SignerInformation signer) {
        AttributeTable attrs = signer.getSignedAttributes();
        Attribute a = attrs == null ? null : attrs.get(CMSAttributes.signingTime);
        if (a == null || a.getAttrValues().size() == 0)
            return null;
        try {
            return Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The certificate, then its issuers found among the document's certificates (each verifying the previous). */
    private List<X509Certificate> chain(X509Certificate certificate, List<X509Certificate> certificates) {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        chain.add(certificate);
        X509Certificate current = certificate;
        while (!current.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && chain.size() < 16) {
            X509Certificate issuer = null;
            for (X509Certificate c : certificates) {
                if (chain.contains(c) || !c.getSubjectX500Principal().equals(current.getIssuerX500Principal()))
                    continue;
                if (verifies(current, c)) {
                    issuer = c;
                    break;
                }
            }
            if (issuer == null)
                break;
            chain.add(issuer);
            current = issuer;
        }
        return chain;
    }

    private boolean verifies(X509Certificate subject, X509Certificate issuer) {
        try {
            subject.verify(issuer.getPublicKey(), provider);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Finds a trusted certificate that issued a certificate of the chain; all on the way valid at time. */
    private void checkTrust(Context context, Pkcs7SignerInfo si, Date time) {
        List<X509Certificate> chain = si.getCertificateChain();
        try {
            for (X509Certificate c : chain) {
                String validity = validity(c, time);
                if (validity != null) {
                    si.setCertificateVerification(false, null, validity);
                    return;
                }
                for (X509Certificate trusted : trustedCertificateProvider.get(context, c)) {
                    if (!verifies(c, trusted))
                        continue;
                    validity = validity(trusted, time);
                    if (validity != null) {
                        si.setCertificateVerification(false, trusted, validity);
                        return;
                    }
                    si.setCertificateVerification(true, trusted, "certificate chain verified up to the trusted "
                            + "certificate " + trusted.getSubjectX500Principal().getName());
                    return;
                }
            }
            X509Certificate last = chain.get(chain.size() - 1);
            si.setCertificateVerification(false, null, "no trusted certificate issued "
                    + last.getIssuerX500Principal().getName());
        } catch (Exception e) {
            si.setCertificateVerification(false, null, "cannot read the trusted certificates: " + e);
        }
    }

    private static String validity(X509Certificate c, Date time) {
        try {
            c.checkValidity(time);
            return null;
        } catch (CertificateException e) {
            return "certificate " + c.getSerialNumber().toString(16) + " (" + c.getSubjectX500Principal().getName()
                    + ") is not valid at " + time + ": " + e.getMessage();
        }
    }

    /** The id-aa-signatureTimeStampToken attribute: its time, whether it covers this signature and verifies. */
    private void readTimeStamp(SignerInformation signer, Pkcs7SignerInfo si) {
        AttributeTable attrs = signer.getUnsignedAttributes();
        Attribute a = attrs == null ? null : attrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (a == null || a.getAttrValues().size() == 0)
            return;
        byte[] encoded = null;
        try {
            ASN1Encodable value = a.getAttrValues().getObjectAt(0);
            encoded = value.toASN1Primitive().getEncoded();
            TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(value));
            Date time = token.getTimeStampInfo().getGenTime();
            if (!TimeStamper.coversSignature(provider, token, signer.getSignature())) {
                si.setTimeStamp(encoded, time, false, "the time-stamp token does not cover this signature");
                return;
            }
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> tsa = token.getCertificates().getMatches(token.getSID());
            if (tsa.isEmpty()) {
                si.setTimeStamp(encoded, time, false,
                        "the time-stamp token covers this signature; its TSA certificate is not included");
                return;
            }
            X509Certificate tsaCertificate = new JcaX509CertificateConverter().setProvider(provider)
                    .getCertificate(tsa.iterator().next());
            token.validate(Algorithms.verifier(provider, tsaCertificate));
            si.setTimeStamp(encoded, time, true, "time-stamp token verified, TSA "
                    + tsaCertificate.getSubjectX500Principal().getName());
        } catch (Exception e) {
            si.setTimeStamp(encoded, null, false, "the time-stamp token does not verify: " + e.getMessage());
        }
    }
}
