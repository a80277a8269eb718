/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves. It teaches
 * BouncyCastle the algorithm names the project's code uses and hands on to BC's GOST implementations.
 *
 * configure(bc) registers on the given BouncyCastleProvider (callers then Security.addProvider(bc)):
 *   MessageDigest     "OZDST-1106-2009-2-A"  = BC's GOST3411 (GOST R 34.11-94, 32 bytes)
 *   OzDST alg2 family (curve GostR3410-2001-CryptoPro-A):
 *     KeyPairGenerator, KeyFactory "OZDST-1092-2009-2", aliases 1.2.860.3.15.1.1.2.1 and OID.1.2.860.3.15.1.1.2.1
 *       (key OID; parameter set OID 1.2.860.3.15.1.1.2.1.1)
 *     Signature "OZDST-1106-2009-2-AwithOZDST-1092-2009-2", aliases 1.2.860.3.15.1.1.2.2.2.2 and
 *       OID.1.2.860.3.15.1.1.2.2.2.2
 *   OzMST alg2 family (BC's GOST R 34.10-2001 OIDs; these aliases replace BC's ECGOST3410 ones):
 *     KeyPairGenerator, KeyFactory "OZMST-1092-2009-2", aliases 1.2.643.2.2.19 and OID.1.2.643.2.2.19
 *       (parameter set 1.2.643.2.2.35.1 = CryptoPro-A, digest parameter set 1.2.643.2.2.30.1)
 *     Signature "OZDST-1106-2009-2-AwithOZMST-1092-2009-2", aliases 1.2.643.2.2.3 and OID.1.2.643.2.2.3
 *   Key info converters for 1.2.860.3.15.1.1.2.1 and 1.2.643.2.2.19, so certificates parsed by BC give
 *     YTECOzDSTPublicKey / YTECOzMSTPublicKey from getPublicKey().
 *   KeyStore "YTKS" = BC's BKS.
 * Signatures are BC's ECGOST3410 ones (64 bytes s||r, digest read little-endian) over the GOST3411 digest.
 * Key agreement: BC's "ECDH" KeyAgreement accepts these keys (they implement BC's EC key interfaces).
 */
package uz.yt.pkix.jcajce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.pkix.jcajce.provider.asymmetric.YTECFamily;
import uz.yt.pkix.jcajce.provider.asymmetric.YTECSpi;

public final class YTProvider {

    public static final String DIGEST = "OZDST-1106-2009-2-A";
    public static final String KEYSTORE_TYPE = "YTKS";

    private static final String SPI = YTECSpi.class.getName() + "$";

    private YTProvider() {
    }

    /** Registers the stand-in algorithms on bc (once per provider instance). */
    public static void configure(BouncyCastleProvider bc) {
        synchronized (bc) {
            if (bc.containsKey("MessageDigest." + DIGEST)) {
                return;
            }
            bc.addAlgorithm("MessageDigest." + DIGEST, "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest");
            bc.addAlgorithm("KeyStore." + KEYSTORE_TYPE, "org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi$Std");

            addFamily(bc, YTECFamily.OZDST, "OzDST");
            addFamily(bc, YTECFamily.OZMST, "OzMST");
        }
    }

    private static void addFamily(BouncyCastleProvider bc, YTECFamily family, String prefix) {
        bc.addAlgorithm("KeyFactory." + family.keyAlgorithm, SPI + prefix + "KeyFactory");
        bc.addAlgorithm("KeyPairGenerator." + family.keyAlgorithm, SPI + prefix + "KeyPairGenerator");
        bc.addAlgorithm("Signature." + family.signatureAlgorithm, SPI + "Signature");
        alias(bc, "KeyFactory", family.keyOid.getId(), family.keyAlgorithm);
        alias(bc, "KeyPairGenerator", family.keyOid.getId(), family.keyAlgorithm);
        alias(bc, "Signature", family.signatureOid.getId(), family.signatureAlgorithm);
        bc.addKeyInfoConverter(family.keyOid, family == YTECFamily.OZDST
                ? new YTECSpi.OzDSTKeyFactory() : new YTECSpi.OzMSTKeyFactory());
    }

    /** put, not addAlgorithm: the OzMST OIDs replace BC's own ECGOST3410 aliases. */
    private static void alias(BouncyCastleProvider bc, String type, String oid, String name) {
        bc.put("Alg.Alias." + type + "." + oid, name);
        bc.put("Alg.Alias." + type + ".OID." + oid, name);
    }
}
