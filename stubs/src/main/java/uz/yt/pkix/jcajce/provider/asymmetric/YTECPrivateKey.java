/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * EC private key of either stand-in family (OzDST alg2 / OzMST alg2), encoded as PKCS#8 with the
 * same AlgorithmIdentifier as the public key (key as a little-endian OCTET STRING, as BC's GOST keys).
 */
package uz.yt.pkix.jcajce.provider.asymmetric;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class YTECPrivateKey implements org.bouncycastle.jce.interfaces.ECPrivateKey,
        java.security.interfaces.ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private final YTECFamily family;
    private final ASN1ObjectIdentifier paramSet;
    private final BigInteger d;
    private final transient ECNamedCurveParameterSpec spec;

    /** paramSet null = the family's default parameter set. */
    public YTECPrivateKey(YTECFamily family, ASN1ObjectIdentifier paramSet, BigInteger d) {
        this.family = family;
        this.paramSet = paramSet == null ? family.paramSetOid : paramSet;
        this.spec = family.curve(this.paramSet);
        if (spec == null) {
            throw new IllegalArgumentException("unknown parameter set " + this.paramSet);
        }
        this.d = d;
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
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            return YTECFamily.encodePrivate(family, paramSet, d);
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

    public ECParameterSpec getParameters() {
        return spec;
    }

    public java.security.spec.ECParameterSpec getParams() {
        return new ECNamedCurveSpec(spec.getName(), spec.getCurve(), spec.getG(), spec.getN(), spec.getH(),
                spec.getSeed());
    }

    public boolean equals(Object o) {
        return o instanceof YTECPrivateKey && ((YTECPrivateKey) o).family == family
                && ((YTECPrivateKey) o).paramSet.equals(paramSet) && ((YTECPrivateKey) o).d.equals(d);
    }

    public int hashCode() {
        return d.hashCode();
    }

    public String toString() {
        return family.keyAlgorithm + " private key";
    }
}
