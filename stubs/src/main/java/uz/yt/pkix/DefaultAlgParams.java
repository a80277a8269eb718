/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * Default digest and signature algorithm names that go with a key algorithm (names as registered by
 * uz.yt.pkix.jcajce.provider.YTProvider).
 */
package uz.yt.pkix;

import uz.yt.pkix.jcajce.provider.asymmetric.YTECFamily;

public final class DefaultAlgParams {

    /** The digest of the stand-in provider (BC's GOST R 34.11-94, 32 bytes). */
    public static final String DIGEST_ALG = "OZDST-1106-2009-2-A";

    private DefaultAlgParams() {
    }

    /**
     * "OZDST-1106-2009-2-A" for OzDST/OzMST keys (algorithm name or key OID); "SHA-256" otherwise.
     */
    public static String getDefaultDigestAlg(String keyAlgorithm) {
        return YTECFamily.forName(keyAlgorithm) != null ? DIGEST_ALG : "SHA-256";
    }

    /**
     * "OZDST-1106-2009-2-AwithOZDST-1092-2009-2" / "OZDST-1106-2009-2-AwithOZMST-1092-2009-2" for the two
     * families (algorithm name or key OID); SHA256withECDSA / SHA256withRSA for EC / RSA keys; else null.
     */
    public static String getDefaultSignatureAlg(String keyAlgorithm) {
        YTECFamily family = YTECFamily.forName(keyAlgorithm);
        if (family != null) {
            return family.signatureAlgorithm;
        }
        if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm)) {
            return "SHA256withECDSA";
        }
        if ("RSA".equalsIgnoreCase(keyAlgorithm)) {
            return "SHA256withRSA";
        }
        return null;
    }
}
