/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * The two EC key families of the stand-in provider (OzDST alg2 and OzMST alg2): their names,
 * OIDs and curves, and the X.509 / PKCS#8 encodings of their keys. Both hand on to BouncyCastle's
 * GOST R 34.10-2001 curves; the real OzDST curve is not known here.
 */
package uz.yt.pkix.jcajce.provider.asymmetric;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

public final class YTECFamily {

    /** BC curve behind both families' default parameter sets. */
    public static final String CURVE_NAME = "GostR3410-2001-CryptoPro-A";

    public static final YTECFamily OZDST = new YTECFamily(
            "OZDST-1092-2009-2", "1.2.860.3.15.1.1.2.1", "1.2.860.3.15.1.1.2.1.1", null,
            "OZDST-1106-2009-2-AwithOZDST-1092-2009-2", "1.2.860.3.15.1.1.2.2.2.2");

    public static final YTECFamily OZMST = new YTECFamily(
            "OZMST-1092-2009-2", "1.2.643.2.2.19", "1.2.643.2.2.35.1", "1.2.643.2.2.30.1",
            "OZDST-1106-2009-2-AwithOZMST-1092-2009-2", "1.2.643.2.2.3");

    /** Key algorithm name (KeyPairGenerator, KeyFactory, Key.getAlgorithm()). */
    public final String keyAlgorithm;
    public final ASN1ObjectIdentifier keyOid;
    /** Default parameter set (curve GostR3410-2001-CryptoPro-A). */
    public final ASN1ObjectIdentifier paramSetOid;
    /** Digest parameter set written into the key parameters, or null. */
    public final ASN1ObjectIdentifier digestParamSetOid;
    public final String signatureAlgorithm;
    public final ASN1ObjectIdentifier signatureOid;

    private YTECFamily(String keyAlgorithm, String keyOid, String paramSetOid, String digestParamSetOid,
                       String signatureAlgorithm, String signatureOid) {
        this.keyAlgorithm = keyAlgorithm;
        this.keyOid = new ASN1ObjectIdentifier(keyOid);
        this.paramSetOid = new ASN1ObjectIdentifier(paramSetOid);
        this.digestParamSetOid = digestParamSetOid == null ? null : new ASN1ObjectIdentifier(digestParamSetOid);
        this.signatureAlgorithm = signatureAlgorithm;
        this.signatureOid = new ASN1ObjectIdentifier(signatureOid);
    }

    /** The family of a key algorithm name or key OID, or null. */
    public static YTECFamily forName(String nameOrOid) {
        if (nameOrOid == null) {
            return null;
        }
        String n = nameOrOid.startsWith("OID.") ? nameOrOid.substring(4) : nameOrOid;
        if (n.equalsIgnoreCase(OZDST.keyAlgorithm) || n.equals(OZDST.keyOid.getId())) {
            return OZDST;
        }
        if (n.equalsIgnoreCase(OZMST.keyAlgorithm) || n.equals(OZMST.keyOid.getId())) {
            return OZMST;
        }
        return null;
    }

    public static YTECFamily forKeyOid(ASN1ObjectIdentifier oid) {
        if (OZDST.keyOid.equals(oid)) {
            return OZDST;
        }
        if (OZMST.keyOid.equals(oid)) {
            return OZMST;
        }
        return null;
    }

    /**
     * Parameter set OID for a curve name or OID given to a key pair generator: the family's own
     * parameter set or curve name; for OzMST also any other GOST R 34.10-2001 curve BC knows.
     * Null if unknown.
     */
    public ASN1ObjectIdentifier paramSetFor(String nameOrOid) {
        if (nameOrOid == null || nameOrOid.equals(paramSetOid.getId()) || nameOrOid.equalsIgnoreCase(CURVE_NAME)) {
            return paramSetOid;
        }
        if (this == OZMST) {
            ASN1ObjectIdentifier oid = ECGOST3410NamedCurves.getOID(nameOrOid);
            if (oid == null && ASN1ObjectIdentifier.tryFromID(nameOrOid) != null
                    && ECGOST3410NamedCurves.getName(new ASN1ObjectIdentifier(nameOrOid)) != null) {
                oid = new ASN1ObjectIdentifier(nameOrOid);
            }
            return oid;
        }
        return null;
    }

    /** The BC curve of a parameter set of this family (null = the default one). */
    public ECNamedCurveParameterSpec curve(ASN1ObjectIdentifier paramSet) {
        String name = null;
        if (paramSet == null || paramSet.equals(paramSetOid)) {
            name = CURVE_NAME;
        } else if (this == OZMST) {
            name = ECGOST3410NamedCurves.getName(paramSet);
        }
        return name == null ? null : ECGOST3410NamedCurveTable.getParameterSpec(name);
    }

    /** AlgorithmIdentifier of this family's keys: key OID with SEQUENCE { paramSet [, digestParamSet] }. */
    public AlgorithmIdentifier algorithmIdentifier(ASN1ObjectIdentifier paramSet) {
        return new AlgorithmIdentifier(keyOid, new GOST3410PublicKeyAlgParameters(
                paramSet == null ? paramSetOid : paramSet, digestParamSetOid));
    }

    /** A public key object of this family for point q (normalized here). */
    public YTECPublicKey newPublicKey(ASN1ObjectIdentifier paramSet, ECPoint q) {
        if (this == OZDST) {
            return new YTECOzDSTPublicKey(paramSet, q);
        }
        return new YTECOzMSTPublicKey(paramSet, q);
    }

    // ---- encodings (GOST R 34.10-2001 style, RFC 4491: coordinates little-endian) ----

    static byte[] encodePoint(ECPoint q) {
        byte[] out = new byte[64];
        byte[] x = BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger());
        byte[] y = BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger());
        for (int i = 0; i < 32; i++) {
            out[i] = x[31 - i];
            out[32 + i] = y[31 - i];
        }
        return out;
    }

    private static BigInteger littleEndian(byte[] b, int off, int len) {
        byte[] be = new byte[len];
        for (int i = 0; i < len; i++) {
            be[i] = b[off + len - 1 - i];
        }
        return new BigInteger(1, be);
    }

    private static ASN1ObjectIdentifier paramSetOf(AlgorithmIdentifier algId) {
        ASN1Encodable p = algId.getParameters();
        if (p == null) {
            return null;
        }
        ASN1Primitive prim = p.toASN1Primitive();
        if (prim instanceof ASN1ObjectIdentifier) {
            return (ASN1ObjectIdentifier) prim;
        }
        if (prim instanceof ASN1Sequence && ((ASN1Sequence) prim).size() > 0) {
            return ASN1ObjectIdentifier.getInstance(((ASN1Sequence) prim).getObjectAt(0));
        }
        return null;
    }

    /** Decodes a SubjectPublicKeyInfo of either family. */
    public static YTECPublicKey decodePublicKey(SubjectPublicKeyInfo info) throws IOException {
        YTECFamily family = forKeyOid(info.getAlgorithm().getAlgorithm());
        if (family == null) {
            throw new IOException("not an OzDST/OzMST key: " + info.getAlgorithm().getAlgorithm());
        }
        ASN1ObjectIdentifier paramSet = paramSetOf(info.getAlgorithm());
        ECNamedCurveParameterSpec spec = family.curve(paramSet);
        if (spec == null) {
            throw new IOException("unknown parameter set " + paramSet);
        }
        ASN1Primitive key = info.parsePublicKey();
        byte[] enc = ASN1OctetString.getInstance(key).getOctets();
        if (enc.length != 64) {
            throw new IOException("public key must be 64 bytes, got " + enc.length);
        }
        try {
            // Not validated against the curve: certificates of the real OzDST curve still parse.
            ECPoint q = spec.getCurve().createPoint(littleEndian(enc, 0, 32), littleEndian(enc, 32, 32));
            return family.newPublicKey(paramSet, q);
        } catch (RuntimeException e) {
            throw new IOException("cannot decode public key point: " + e.getMessage(), e);
        }
    }

    /** Decodes a PrivateKeyInfo of either family (key as little-endian OCTET STRING or INTEGER). */
    public static YTECPrivateKey decodePrivateKey(PrivateKeyInfo info) throws IOException {
        YTECFamily family = forKeyOid(info.getPrivateKeyAlgorithm().getAlgorithm());
        if (family == null) {
            throw new IOException("not an OzDST/OzMST key: " + info.getPrivateKeyAlgorithm().getAlgorithm());
        }
        ASN1ObjectIdentifier paramSet = paramSetOf(info.getPrivateKeyAlgorithm());
        if (family.curve(paramSet) == null) {
            throw new IOException("unknown parameter set " + paramSet);
        }
        ASN1Encodable key = info.parsePrivateKey();
        BigInteger d;
        if (key instanceof ASN1Integer) {
            d = ((ASN1Integer) key).getPositiveValue();
        } else {
            byte[] b = ASN1OctetString.getInstance(key).getOctets();
            d = littleEndian(b, 0, b.length);
        }
        return new YTECPrivateKey(family, paramSet, d);
    }

    static byte[] encodePrivate(YTECFamily family, ASN1ObjectIdentifier paramSet, BigInteger d) throws IOException {
        byte[] be = BigIntegers.asUnsignedByteArray(32, d);
        byte[] le = new byte[32];
        for (int i = 0; i < 32; i++) {
            le[i] = be[31 - i];
        }
        return new PrivateKeyInfo(family.algorithmIdentifier(paramSet), new DEROctetString(le)).getEncoded("DER");
    }

    static byte[] encodePublic(YTECFamily family, ASN1ObjectIdentifier paramSet, ECPoint q) throws IOException {
        return new SubjectPublicKeyInfo(family.algorithmIdentifier(paramSet), new DEROctetString(encodePoint(q)))
                .getEncoded("DER");
    }

    public String toString() {
        return keyAlgorithm;
    }
}
