/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * Common part of the stand-in EC keys (YTECPrivateKey, YTECPublicKey): the key family, its parameter
 * set and the BouncyCastle GOST R 34.10-2001 curve of that set.
 */
package uz.yt.pkix.jcajce.provider.asymmetric;

import java.security.Key;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;

public abstract class YTECKey implements Key {

    private static final long serialVersionUID = 1L;

    private final YTECFamily family;
    private final ASN1ObjectIdentifier paramSet;
    private final transient ECNamedCurveParameterSpec spec;

    /** paramSet null = the family's default parameter set. */
    protected YTECKey(YTECFamily family, ASN1ObjectIdentifier paramSet) {
        this.family = family;
        this.paramSet = paramSet == null ? family.paramSetOid : paramSet;
        this.spec = family.curve(this.paramSet);
        if (spec == null) {
            throw new IllegalArgumentException("unknown parameter set " + this.paramSet);
        }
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

    public ECParameterSpec getParameters() {
        return spec;
    }

    public java.security.spec.ECParameterSpec getParams() {
        return new ECNamedCurveSpec(spec.getName(), spec.getCurve(), spec.getG(), spec.getN(), spec.getH(),
                spec.getSeed());
    }
}
