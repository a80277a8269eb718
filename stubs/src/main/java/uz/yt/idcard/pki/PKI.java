// Stand-in for the maker's ID-card PKI helper (uz.yt.idcard.pki): reads card files, turns public keys into the
// card's X||Y form and assembles a CMS (PKCS#7) SignedData around a signature made by the card.
package uz.yt.idcard.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.smartcardio.CardException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.math.ec.ECPoint;

import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.ISO7816Exception;

public class PKI {

    /** GOST R 34.11-94 (BC's GOST3411), the digest behind OZDST-1106-2009-2-A. */
    public static final ASN1ObjectIdentifier DIGEST_OID = new ASN1ObjectIdentifier("1.2.643.2.2.9");
    /** OzDST alg2 key and its signature OIDs (see the crypto provider stand-in uz.yt.pkix). */
    public static final ASN1ObjectIdentifier OZDST_KEY_OID = new ASN1ObjectIdentifier("1.2.860.3.15.1.1.2.1");
    public static final ASN1ObjectIdentifier OZDST_SIGNATURE_OID = new ASN1ObjectIdentifier("1.2.860.3.15.1.1.2.2.2.2");
    /** OzMST alg2 keys use BC's GOST R 34.10-2001 OIDs. */
    public static final ASN1ObjectIdentifier OZMST_KEY_OID = new ASN1ObjectIdentifier("1.2.643.2.2.19");
    public static final ASN1ObjectIdentifier OZMST_SIGNATURE_OID = new ASN1ObjectIdentifier("1.2.643.2.2.3");

    private final EImzoApplet applet;
    /** The crypto provider of the caller (kept for the maker's signature; the CMS assembly needs none). */
    private final Provider provider;

    public PKI(EImzoApplet applet, Provider provider) {
        this.applet = applet;
        this.provider = provider;
    }

    /** The whole content of a card file. */
    public byte[] readFile(FileType fileType) throws CardException, ISO7816Exception, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        applet.readFile(fileType, baos);
        return baos.toByteArray();
    }

    /** X||Y (32+32 bytes, big-endian) of an EC public key, the form the card's keyExchange takes. */
    public byte[] makeXYFromPublicKey(PublicKey publicKey) {
        BigInteger x;
        BigInteger y;
        if (publicKey instanceof org.bouncycastle.jce.interfaces.ECPublicKey) {
            ECPoint q = ((org.bouncycastle.jce.interfaces.ECPublicKey) publicKey).getQ().normalize();
            x = q.getAffineXCoord().toBigInteger();
            y = q.getAffineYCoord().toBigInteger();
        } else if (publicKey instanceof java.security.interfaces.ECPublicKey) {
            java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) publicKey).getW();
            x = w.getAffineX();
            y = w.getAffineY();
        } else {
            throw new IllegalArgumentException("Not an EC public key: " + (publicKey == null ? null : publicKey.getClass().getName()));
        }
        byte[] xy = new byte[64];
        put32(xy, 0, x);
        put32(xy, 32, y);
        return xy;
    }

    /**
     * The DER SET of signed attributes (contentType = data, signingTime, messageDigest = hash) whose digest the card
     * signs.
     */
    public static byte[] buildSignedAttributes(Date signingTime, byte[] hash) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
        v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
        return new DERSet(v).getEncoded(ASN1Encoding.DER);
    }

    /**
     * A ContentInfo (definite-length encoding) holding a SignedData: one signer (chain[0]) with the given signed attributes and card signature,
     * the chain's certificates, and the document itself when attached.
     *
     * @param hash             digest of the document (already inside signedAttributes as messageDigest)
     * @param signature        the card's signature over the digest of signedAttributes
     * @param signedAttributes the bytes buildSignedAttributes returned
     */
    public byte[] createPkcs7(byte[] hash, byte[] signature, byte[] signedAttributes, X509Certificate[] chain,
            byte[] document, boolean attached) throws CMSException, IOException {
        try {
            Certificate signer = Certificate.getInstance(chain[0].getEncoded());
            AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(DIGEST_OID);
            AlgorithmIdentifier signatureAlg = new AlgorithmIdentifier(signatureOid(signer.getSubjectPublicKeyInfo()));

            ASN1Set signedAttrs = ASN1Set.getInstance(ASN1Primitive.fromByteArray(signedAttributes));
            SignerInfo si = new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(signer.getIssuer(), signer.getSerialNumber().getValue())),
                    digestAlg, signedAttrs, signatureAlg, new DEROctetString(signature), null);

            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (X509Certificate c : chain) {
                certs.add(Certificate.getInstance(c.getEncoded()));
            }
            ContentInfo encap = new ContentInfo(CMSObjectIdentifiers.data, attached ? new DEROctetString(document) : null);
            SignedData sd = new SignedData(new DERSet(digestAlg), encap, new DLSet(certs), null, new DERSet(si));
            // Definite-length encoding that keeps the chain's order (signer first).
            return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DL);
        } catch (CertificateEncodingException e) {
            throw new CMSException("cannot encode certificate: " + e.getMessage(), e);
        }
    }

    private static ASN1ObjectIdentifier signatureOid(SubjectPublicKeyInfo spki) {
        ASN1ObjectIdentifier keyOid = spki.getAlgorithm().getAlgorithm();
        if (OZMST_KEY_OID.equals(keyOid)) {
            return OZMST_SIGNATURE_OID;
        }
        return OZDST_SIGNATURE_OID;
    }

    private static void put32(byte[] out, int off, BigInteger v) {
        byte[] b = v.toByteArray();
        int len = Math.min(b.length, 32);
        System.arraycopy(b, b.length - len, out, off + 32 - len, len);
    }
}
