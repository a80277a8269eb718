/*
 * Maps a key's algorithm name to a JCA signature name and to an ASN.1 signature
 * AlgorithmIdentifier, and wraps a java.security.Signature as a BouncyCastle ContentSigner.
 * contentSigner runs both look-ups on key.getAlgorithm() and initialises the Signature once. The
 * caller writes the bytes to be signed into getOutputStream, then calls getSignature, which feeds
 * the buffered bytes to the Signature and signs them. The two OZDST/OZMST key names get fixed
 * identifiers, and every other name goes through BouncyCastle's name finder.
 */
package uz.yt.eimzo.kernel.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

import uz.yt.pkix.DefaultAlgParams;

/**
 * Signature names and a BouncyCastle ContentSigner over java.security.Signature, for the
 * certificates and requests the kernel makes itself.
 */
public final class Signer {

    /**
     * Key algorithm names that signatureAlgorithmIdentifier matches exactly and case-sensitively.
     */
    static final String OZDST_KEY = "OZDST-1092-2009-2";
    static final String OZMST_KEY = "OZMST-1092-2009-2";
    /**
     * Signature identifiers emitted with no parameters for the two key names above.
     */
    static final ASN1ObjectIdentifier OZDST_SIGNATURE = new ASN1ObjectIdentifier("1.2.860.3.15.1.1.2.2.2.2");
    static final ASN1ObjectIdentifier OZMST_SIGNATURE = new ASN1ObjectIdentifier("1.2.643.2.2.3");

    private Signer() {
    }

    /** Signature algorithm name for keys of the given algorithm. */
    static String signatureAlgorithm(String keyAlgorithm) {
        // Case-insensitive, so "rsa" and "RSA" both give "SHA256withRSA".
        if ("RSA".equalsIgnoreCase(keyAlgorithm)) {
            return "SHA256withRSA";
        }
        if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm)) {
            return "SHA256withECDSA";
        }
        // Any name other than RSA, EC or ECDSA, the OZDST/OZMST key names included, is left to
        // DefaultAlgParams.
        return DefaultAlgParams.getDefaultSignatureAlg(keyAlgorithm);
    }

    static AlgorithmIdentifier signatureAlgorithmIdentifier(String keyAlgorithm) {
        // Unlike signatureAlgorithm this uses an exact match, so a lower-case "ozdst-1092-2009-2"
        // skips the fixed identifier and goes to the finder below.
        if (OZDST_KEY.equals(keyAlgorithm)) {
            return new AlgorithmIdentifier(OZDST_SIGNATURE);
        }
        if (OZMST_KEY.equals(keyAlgorithm)) {
            return new AlgorithmIdentifier(OZMST_SIGNATURE);
        }
        return new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm(keyAlgorithm));
    }

    /** A ContentSigner signing with the key through the provider's default signature for it. */
    public static ContentSigner contentSigner(final PrivateKey key, Provider provider) throws GeneralSecurityException {
        final AlgorithmIdentifier algId = signatureAlgorithmIdentifier(key.getAlgorithm());
        // With a null provider, the first installed JCA provider that offers the algorithm is
        // used.
        final Signature signature = provider == null
                ? Signature.getInstance(signatureAlgorithm(key.getAlgorithm()))
                : Signature.getInstance(signatureAlgorithm(key.getAlgorithm()), provider);
        // Initialising here means a key the Signature rejects fails as a GeneralSecurityException
        // before any ContentSigner is returned.
        signature.initSign(key);
        // A single buffer per ContentSigner, so everything written to the stream until
        // getSignature is signed together.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algId;
            }

            @Override
            public OutputStream getOutputStream() {
                return out;
            }

            @Override
            public byte[] getSignature() {
                try {
                    // The buffer is reset after copying, and sign() returns the Signature to its
                    // just-initialised state, so the same ContentSigner can sign again.
                    signature.update(out.toByteArray());
                    out.reset();
                    return signature.sign();
                } catch (GeneralSecurityException e) {
                    // getSignature cannot throw checked exceptions, so the failure is wrapped in
                    // BouncyCastle's unchecked RuntimeOperatorException.
                    throw new RuntimeOperatorException("cannot sign: " + e.getMessage(), e);
                }
            }
        };
    }
}
