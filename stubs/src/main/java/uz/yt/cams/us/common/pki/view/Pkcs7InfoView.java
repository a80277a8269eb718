// Stand-in for the maker's PKI library (uz.yt.cams.us.common): a verified PKCS#7/CMS document as shown in JSON
// answers (plain fields, serialized by Gson). Made by ModelViewConverter.get(Pkcs7Info).
package uz.yt.cams.us.common.pki.view;

import java.util.List;

public class Pkcs7InfoView {
    /** The signed data in Base64 when the document carries it (attached), else null. */
    public String documentBase64;
    public List<Pkcs7SignerInfoView> signers;
}
