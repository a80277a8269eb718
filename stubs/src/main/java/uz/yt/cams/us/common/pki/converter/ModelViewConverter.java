// Stand-in for the maker's PKI library (uz.yt.cams.us.common): turns verification results and certificates
// into the plain view objects the JSON answers carry, dates formatted with the given format.
package uz.yt.cams.us.common.pki.converter;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.cams.us.common.pki.view.Pkcs7SignerInfoView;
import uz.yt.cams.us.common.pki.view.X509CertificateInfoView;

public class ModelViewConverter {
    private final SimpleDateFormat dateFormat;

    public ModelViewConverter(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Pkcs7InfoView get(Pkcs7Info info) {
        Pkcs7InfoView view = new Pkcs7InfoView();
        if (info.getDocument() != null)
            view.documentBase64 = Base64.toBase64String(info.getDocument());
        view.signers = new ArrayList<Pkcs7SignerInfoView>();
        for (Pkcs7SignerInfo si : info) {
            Pkcs7SignerInfoView sv = new Pkcs7SignerInfoView();
            sv.certificate = new ArrayList<X509CertificateInfoView>();
            for (X509Certificate c : si.getCertificateChain())
                sv.certificate.add(get(c));
            sv.signingTime = format(si.getSigningTime());
            sv.signature = Hex.toHexString(si.getSignature());
            sv.digestAlgorithm = si.getDigestAlgorithm();
            sv.signatureAlgorithm = si.getSignatureAlgorithm();
            sv.verified = si.isSignatureVerified();
            sv.certificateVerified = si.getCertificateVerified();
            sv.certificateVerificationMessage = si.getCertificateVerificationMessage();
            if (si.getTrustedCertificate() != null)
                sv.trustedCertificate = get(si.getTrustedCertificate());
            sv.timeStampTime = format(si.getTimeStampTime());
            sv.timeStampVerified = si.getTimeStampVerified();
            sv.timeStampMessage = si.getTimeStampMessage();
            view.signers.add(sv);
        }
        return view;
    }

    public X509CertificateInfoView get(X509Certificate certificate) {
        X509CertificateInfoView view = new X509CertificateInfoView();
        view.serialNumber = certificate.getSerialNumber().toString(16);
        X500Name subject = name(certificate.getSubjectX500Principal());
        X500Name issuer = name(certificate.getIssuerX500Principal());
        view.subjectName = subject.toString();
        view.subjectInfo = parts(subject);
        view.issuerName = issuer.toString();
        view.issuerInfo = parts(issuer);
        view.validFrom = format(certificate.getNotBefore());
        view.validTo = format(certificate.getNotAfter());
        view.publicKeyAlgName = publicKeyAlgName(certificate);
        view.signatureAlgName = certificate.getSigAlgName();
        view.version = certificate.getVersion();
        return view;
    }

    private String format(Date date) {
        return date == null ? null : dateFormat.format(date);
    }

    private static X500Name name(X500Principal principal) {
        return X500Name.getInstance(BCStyle.INSTANCE, principal.getEncoded());
    }

    private static Map<String, String> parts(X500Name name) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                String key = BCStyle.INSTANCE.oidToDisplayName(atv.getType());
                if (key == null)
                    key = atv.getType().getId();
                ASN1Encodable value = atv.getValue();
                String text = value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
                map.put(key, map.containsKey(key) ? map.get(key) + ", " + text : text);
            }
        }
        return map;
    }

    /** The key's algorithm name, or the key OID when the key does not decode. */
    private static String publicKeyAlgName(X509Certificate certificate) {
        try {
            PublicKey key = certificate.getPublicKey();
            if (key != null)
                return key.getAlgorithm();
        } catch (RuntimeException e) {
            // falls through to the OID
        }
        try {
            return Certificate.getInstance(certificate.getEncoded()).getSubjectPublicKeyInfo().getAlgorithm()
                    .getAlgorithm().getId();
        } catch (Exception e) {
            return null;
        }
    }
}
