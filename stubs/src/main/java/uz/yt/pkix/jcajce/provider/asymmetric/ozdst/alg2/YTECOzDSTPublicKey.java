/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * OzDST alg2 public key (algorithm "OZDST-1092-2009-2", key OID 1.2.860.3.15.1.1.2.1, parameter set
 * 1.2.860.3.15.1.1.2.1.1 = BC curve GostR3410-2001-CryptoPro-A). getQ() gives BC's ECPoint.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.math.ec.ECPoint;

import uz.yt.pkix.jcajce.provider.asymmetric.YTECFamily;
import uz.yt.pkix.jcajce.provider.asymmetric.YTECPublicKey;

public class YTECOzDSTPublicKey extends YTECPublicKey {

    private static final long serialVersionUID = 1L;

    /** Key for point q on the default parameter set. */
    public YTECOzDSTPublicKey(ECPoint q) {
        this(null, q);
    }

    public YTECOzDSTPublicKey(ASN1ObjectIdentifier paramSet, ECPoint q) {
        super(YTECFamily.OZDST, paramSet, q);
    }
}
