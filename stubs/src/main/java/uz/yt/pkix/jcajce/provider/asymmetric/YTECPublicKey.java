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
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

public abstract class YTECPublicKey implements org.bouncycastle.jce.interfaces.ECPublicKey,
        java.security.interfaces.ECPublicKey {

    private static final long serialVersionUID = 1L;

    private final YTECFamily family;
    private final ASN1ObjectIdentifier paramSet;
    private final transient ECNamedCurveParameterSpec spec;
    private final transient ECPoint q;

    /** paramSet null = the family's default parameter set; q is normalized here. */
    protected YTECPublicKey(YTECFamily family, ASN1ObjectIdentifier paramSet, ECPoint q) {
        this.family = family;
        this.paramSet = paramSet == null ? family.paramSetOid : paramSet;
        this.spec = family.curve(this.paramSet);
        if (spec == null) {
            throw new IllegalArgumentException("unknown parameter set " + this.paramSet);
        }
        this.q = spec.getCurve().importPoint(q).normalize();
    }

    public YTECFamily getFamily() {
        return family;
    }

    public ASN1ObjectIdentifier getParamSet() {
        return paramSet;
    }

    public String getAlgorithm() {
        return family.keyAlgorithm;
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            return YTECFamily.encodePublic(family, paramSet, q);
        } catch (IOException e) {
            return null;
        }
    }

    public ECPoint getQ() {
        return q;
    }

    public ECParameterSpec getParameters() {
        return spec;
    }

    public java.security.spec.ECPoint getW() {
        return EC5Util.convertPoint(q);
    }

    public java.security.spec.ECParameterSpec getParams() {
        return new ECNamedCurveSpec(spec.getName(), spec.getCurve(), spec.getG(), spec.getN(), spec.getH(),
                spec.getSeed());
    }

    public boolean equals(Object o) {
        return o instanceof PublicKey && Arrays.equals(getEncoded(), ((PublicKey) o).getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }

    public String toString() {
        return family.keyAlgorithm + " public key [X: " + q.getAffineXCoord().toBigInteger().toString(16)
                + ", Y: " + q.getAffineYCoord().toBigInteger().toString(16) + "]";
    }
}
