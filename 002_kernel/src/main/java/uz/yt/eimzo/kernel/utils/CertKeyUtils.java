package uz.yt.eimzo.kernel.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Checks on keys and certificates.
 */
public class CertKeyUtils {

    private CertKeyUtils() {
    }

    /**
     * Whether the private key belongs to the public key: a random challenge is signed with the
     * private key and verified with the public key (providers registered in Security).
     *
     * @return false when the keys are of different algorithms or the signature does not verify
     */
    public static boolean verifyPublicPrivateKey(PublicKey publicKey, PrivateKey privateKey)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        if (publicKey == null || privateKey == null) {
            return false;
        }
        if (!publicKey.getAlgorithm().equals(privateKey.getAlgorithm())) {
            return false;
        }
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);

        String alg = Signer.signatureAlgorithm(privateKey.getAlgorithm());
        Signature signer = Signature.getInstance(alg);
        signer.initSign(privateKey);
        signer.update(challenge);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance(alg);
        try {
            verifier.initVerify(publicKey);
            verifier.update(challenge);
            return verifier.verify(signature);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }
}
