/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * Common base of the stand-in EC public keys (YTECOzDSTPublicKey, YTECOzMSTPublicKey): a point on a
 * BouncyCastle GOST R 34.10-2001 curve, encoded as an X.509 SubjectPublicKeyInfo with the family's
 * key OID and parameter set OID.
 */
package uz.yt.pkix.jcajce.provider.asymmetric;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECPoint;

public abstract class YTECPublicKey extends YTECKey implements org.bouncycastle.jce.interfaces.ECPublicKey,
        java.security.interfaces.ECPublicKey {

    private static final long serialVersionUID = 1L;

    private final transient ECPoint q;

    /** paramSet null = the family's default parameter set; q is normalized here. */
    protected YTECPublicKey(YTECFamily family, ASN1ObjectIdentifier paramSet, ECPoint q) {
        super(family, paramSet);
        this.q = getParameters().getCurve().importPoint(q).normalize();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            return YTECFamily.encodePublic(getFamily(), getParamSet(), q);
        } catch (IOException e) {
            return null;
        }
    }

    public ECPoint getQ() {
        return q;
    }

    public java.security.spec.ECPoint getW() {
        return EC5Util.convertPoint(q);
    }

    public boolean equals(Object o) {
        return o instanceof PublicKey && Arrays.equals(getEncoded(), ((PublicKey) o).getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }

    public String toString() {
        return getAlgorithm() + " public key [X: " + q.getAffineXCoord().toBigInteger().toString(16)
                + ", Y: " + q.getAffineYCoord().toBigInteger().toString(16) + "]";
    }
}
