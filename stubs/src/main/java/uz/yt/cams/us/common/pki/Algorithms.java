// Stand-in for the maker's PKI library (uz.yt.cams.us.common): the algorithm plumbing the signer, verifier and
// time-stamper share - JCA signatures of the stand-in provider (uz.yt.pkix) wrapped as BouncyCastle operators.
package uz.yt.cams.us.common.pki;

import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jcajce.io.OutputStreamFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.pkix.DefaultAlgParams;

final class Algorithms {
    static final String OZDST_SIGNATURE_NAME = "OZDST-1106-2009-2-AwithOZDST-1092-2009-2";
    static final String OZMST_SIGNATURE_NAME = "OZDST-1106-2009-2-AwithOZMST-1092-2009-2";
    static final ASN1ObjectIdentifier OZDST_SIGNATURE = new ASN1ObjectIdentifier("1.2.860.3.15.1.1.2.2.2.2");
    static final ASN1ObjectIdentifier OZMST_SIGNATURE = CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001;
    /** Digest algorithm written into SignerInfos: GOST R 34.11-94 (= OZDST-1106-2009-2-A here). */
    static final AlgorithmIdentifier DIGEST = new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3411);

    private Algorithms() {
    }

    /** The signature OID for a key of the stand-in provider's two families (name or key OID), else null. */
    static ASN1ObjectIdentifier signatureOid(String keyAlgorithm) {
        String name = DefaultAlgParams.getDefaultSignatureAlg(keyAlgorithm);
        if (OZDST_SIGNATURE_NAME.equals(name))
            return OZDST_SIGNATURE;
        if (OZMST_SIGNATURE_NAME.equals(name))
            return OZMST_SIGNATURE;
        return null;
    }

    static DigestCalculatorProvider digests(Provider provider) throws OperatorCreationException {
        return new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
    }

    /** A ContentSigner over the provider's default signature for the key, named by that signature's OID. */
    static ContentSigner signer(Provider provider, PrivateKey key) throws OperatorCreationException {
        String keyAlgorithm = key.getAlgorithm();
        ASN1ObjectIdentifier oid = signatureOid(keyAlgorithm);
        if (oid == null)
            throw new OperatorCreationException("unsupported key algorithm: " + keyAlgorithm);
        return new SignatureOperator(provider, key, new AlgorithmIdentifier(oid));
    }

    /**
     * A verifier for a SignerInfo (or time-stamp token) made with the certificate's key: for the stand-in
     * provider's keys the provider's default signature whatever OID the SignerInfo names, else BC's usual one.
     */
    static SignerInformationVerifier verifier(final Provider provider, X509Certificate certificate)
            throws OperatorCreationException, CertificateEncodingException {
        final PublicKey publicKey = certificate.getPublicKey();
        if (publicKey == null || signatureOid(publicKey.getAlgorithm()) == null)
            return new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate);
        final X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
        ContentVerifierProvider verifiers = new ContentVerifierProvider() {
            @Override
            public boolean hasAssociatedCertificate() {
                return true;
            }

            @Override
            public X509CertificateHolder getAssociatedCertificate() {
                return holder;
            }

            @Override
            public ContentVerifier get(AlgorithmIdentifier algId) throws OperatorCreationException {
                return new SignatureOperator(provider, publicKey, algId);
            }
        };
        // the SignerInfo's signature algorithm is passed through unchanged (the verifier above ignores it)
        CMSSignatureAlgorithmNameGenerator names = new CMSSignatureAlgorithmNameGenerator() {
            @Override
            public String getSignatureName(AlgorithmIdentifier digestAlg, AlgorithmIdentifier encryptionAlg) {
                return encryptionAlg.getAlgorithm().getId();
            }
        };
        SignatureAlgorithmIdentifierFinder finder = new SignatureAlgorithmIdentifierFinder() {
            @Override
            public AlgorithmIdentifier find(String name) {
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier(name));
            }
        };
        return new SignerInformationVerifier(names, finder, verifiers, digests(provider));
    }

    /**
     * A java.security.Signature of the provider's default algorithm for the key, as a BouncyCastle
     * ContentSigner (private key) or ContentVerifier (public key) naming the given algorithm.
     */
    private static final class SignatureOperator implements ContentSigner, ContentVerifier {
        private final AlgorithmIdentifier algId;
        private final Signature signature;
        private final OutputStream out;

        SignatureOperator(Provider provider, Key key, AlgorithmIdentifier algId) throws OperatorCreationException {
            this.algId = algId;
            try {
                signature = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(key.getAlgorithm()), provider);
                if (key instanceof PrivateKey)
                    signature.initSign((PrivateKey) key);
                else
                    signature.initVerify((PublicKey) key);
            } catch (GeneralSecurityException e) {
                throw new OperatorCreationException("cannot create signature: " + e.getMessage(), e);
            }
            out = OutputStreamFactory.createStream(signature);
        }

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
                return signature.sign();
            } catch (SignatureException e) {
                throw new RuntimeOperatorException("cannot sign: " + e.getMessage(), e);
            }
        }

        @Override
        public boolean verify(byte[] expected) {
            try {
                return signature.verify(expected);
            } catch (SignatureException e) {
                return false;
            }
        }
    }
}
