// Stand-in for the maker's PKI library (uz.yt.cams.us.common): what DocumentVerifier found in a verified
// PKCS#7/CMS document - the signed data (when attached) and one Pkcs7SignerInfo per signer.
package uz.yt.cams.us.common.pki.dto;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Pkcs7Info implements Iterable<Pkcs7SignerInfo> {
    private final byte[] document;
    private final List<X509Certificate> certificates;
    private final List<Pkcs7SignerInfo> signers = new ArrayList<Pkcs7SignerInfo>();

    /** document: the encapsulated data, or null for a detached document. */
    public Pkcs7Info(byte[] document, List<X509Certificate> certificates) {
        this.document = document;
        this.certificates = certificates;
    }

    public void add(Pkcs7SignerInfo signer) {
        signers.add(signer);
    }

    /** The encapsulated data, or null when the document was verified as detached. */
    public byte[] getDocument() {
        return document;
    }

    /** All certificates the document carries. */
    public List<X509Certificate> getCertificates() {
        return Collections.unmodifiableList(certificates);
    }

    public List<Pkcs7SignerInfo> getSigners() {
        return Collections.unmodifiableList(signers);
    }

    @Override
    public Iterator<Pkcs7SignerInfo> iterator() {
        return getSigners().iterator();
    }
}
