/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * OzMST alg2 public key (algorithm "OZMST-1092-2009-2", BC's GOST R 34.10-2001 OIDs: key
 * 1.2.643.2.2.19, default parameter set 1.2.643.2.2.35.1 = GostR3410-2001-CryptoPro-A).
 * getQ() gives BC's ECPoint.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.math.ec.ECPoint;

import uz.yt.pkix.jcajce.provider.asymmetric.YTECFamily;
import uz.yt.pkix.jcajce.provider.asymmetric.YTECPublicKey;

public class YTECOzMSTPublicKey extends YTECPublicKey {

    private static final long serialVersionUID = 1L;

    /** Key for point q on the default parameter set. */
    public YTECOzMSTPublicKey(ECPoint q) {
        this(null, q);
    }

    public YTECOzMSTPublicKey(ASN1ObjectIdentifier paramSet, ECPoint q) {
        super(YTECFamily.OZMST, paramSet, q);
    }
}
