/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * EC private key of either stand-in family (OzDST alg2 / OzMST alg2), encoded as PKCS#8 with the
 * same AlgorithmIdentifier as the public key (key as a little-endian OCTET STRING, as BC's GOST keys).
 */
package uz.yt.pkix.jcajce.provider.asymmetric;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class YTECPrivateKey extends YTECKey implements org.bouncycastle.jce.interfaces.ECPrivateKey,
        java.security.interfaces.ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger d;

    /** paramSet null = the family's default parameter set. */
    public YTECPrivateKey(YTECFamily family, ASN1ObjectIdentifier paramSet, BigInteger d) {
        super(family, paramSet);
        this.d = d;
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            return YTECFamily.encodePrivate(getFamily(), getParamSet(), d);
        } catch (IOException e) {
            return null;
        }
    }

    public BigInteger getD() {
        return d;
    }

    public BigInteger getS() {
        return d;
    }

    public boolean equals(Object o) {
        return o instanceof YTECPrivateKey && ((YTECPrivateKey) o).getFamily() == getFamily()
                && ((YTECPrivateKey) o).getParamSet().equals(getParamSet()) && ((YTECPrivateKey) o).d.equals(d);
    }

    public int hashCode() {
        return d.hashCode();
    }

    public String toString() {
        return getAlgorithm() + " private key";
    }
}
