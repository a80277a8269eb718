// Stand-in for the maker's PKI library (uz.yt.cams.us.common): a certificate as shown in JSON answers
// (plain fields, serialized by Gson). Made by ModelViewConverter.get(X509Certificate).
package uz.yt.cams.us.common.pki.view;

import java.util.Map;

public class X509CertificateInfoView {
    /** Serial number, lower-case hex. */
    public String serialNumber;
    public String subjectName;
    /** Subject name parts by short name (CN, O, ...) or OID. */
    public Map<String, String> subjectInfo;
    public String issuerName;
    public Map<String, String> issuerInfo;
    /** Validity, formatted with the converter's date format. */
    public String validFrom;
    public String validTo;
    public String publicKeyAlgName;
    public String signatureAlgName;
    public int version;
}
