/*
 * STAND-IN for the maker's crypto provider (uz.yt.pkix), which no registry serves.
 * Service classes registered by YTProvider.configure: key factories and key pair generators of the
 * OzDST alg2 / OzMST alg2 families (one class each, parameterised by family) and the signature,
 * which is BouncyCastle's ECGOST3410 signature (GOST3411 digest, ECGOST3410Signer, 64 bytes s||r).
 */
package uz.yt.pkix.jcajce.provider.asymmetric;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

public final class YTECSpi {

    private YTECSpi() {
    }

    // ---------------------------------------------------------------- KeyFactory

    /** Key factory of one family; also BC's key info converter for the family's key OID. */
    public static class KeyFactory extends java.security.KeyFactorySpi implements AsymmetricKeyInfoConverter {
        private final YTECFamily family;

        protected KeyFactory(YTECFamily family) {
            this.family = family;
        }

        public PublicKey generatePublic(SubjectPublicKeyInfo info) throws IOException {
            return YTECFamily.decodePublicKey(info);
        }

        public PrivateKey generatePrivate(PrivateKeyInfo info) throws IOException {
            return YTECFamily.decodePrivateKey(info);
        }

        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            try {
                if (spec instanceof X509EncodedKeySpec) {
                    return YTECFamily.decodePublicKey(
                            SubjectPublicKeyInfo.getInstance(((X509EncodedKeySpec) spec).getEncoded()));
                }
                if (spec instanceof org.bouncycastle.jce.spec.ECPublicKeySpec) {
                    return family.newPublicKey(null, ((org.bouncycastle.jce.spec.ECPublicKeySpec) spec).getQ());
                }
                if (spec instanceof java.security.spec.ECPublicKeySpec) {
                    return family.newPublicKey(null, EC5Util.convertPoint(family.curve(null).getCurve(),
                            ((java.security.spec.ECPublicKeySpec) spec).getW()));
                }
            } catch (IOException | RuntimeException e) {
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
            throw new InvalidKeySpecException("unsupported key spec " + spec);
        }

        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            try {
                if (spec instanceof PKCS8EncodedKeySpec) {
                    return YTECFamily.decodePrivateKey(
                            PrivateKeyInfo.getInstance(((PKCS8EncodedKeySpec) spec).getEncoded()));
                }
                if (spec instanceof org.bouncycastle.jce.spec.ECPrivateKeySpec) {
                    return new YTECPrivateKey(family, null, ((org.bouncycastle.jce.spec.ECPrivateKeySpec) spec).getD());
                }
                if (spec instanceof java.security.spec.ECPrivateKeySpec) {
                    return new YTECPrivateKey(family, null, ((java.security.spec.ECPrivateKeySpec) spec).getS());
                }
            } catch (IOException | RuntimeException e) {
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
            throw new InvalidKeySpecException("unsupported key spec " + spec);
        }

        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> specClass) throws InvalidKeySpecException {
            try {
                key = engineTranslateKey(key);
            } catch (InvalidKeyException e) {
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
            if (key instanceof YTECPublicKey) {
                YTECPublicKey k = (YTECPublicKey) key;
                if (specClass.isAssignableFrom(X509EncodedKeySpec.class)) {
                    return (T) new X509EncodedKeySpec(k.getEncoded());
                }
                if (specClass.isAssignableFrom(org.bouncycastle.jce.spec.ECPublicKeySpec.class)) {
                    return (T) new org.bouncycastle.jce.spec.ECPublicKeySpec(k.getQ(), k.getParameters());
                }
                if (specClass.isAssignableFrom(java.security.spec.ECPublicKeySpec.class)) {
                    return (T) new java.security.spec.ECPublicKeySpec(k.getW(), k.getParams());
                }
            } else {
                YTECPrivateKey k = (YTECPrivateKey) key;
                if (specClass.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                    return (T) new PKCS8EncodedKeySpec(k.getEncoded());
                }
                if (specClass.isAssignableFrom(org.bouncycastle.jce.spec.ECPrivateKeySpec.class)) {
                    return (T) new org.bouncycastle.jce.spec.ECPrivateKeySpec(k.getD(), k.getParameters());
                }
                if (specClass.isAssignableFrom(java.security.spec.ECPrivateKeySpec.class)) {
                    return (T) new java.security.spec.ECPrivateKeySpec(k.getS(), k.getParams());
                }
            }
            throw new InvalidKeySpecException("unsupported key spec " + specClass);
        }

        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            if (key instanceof YTECPublicKey || key instanceof YTECPrivateKey) {
                return key;
            }
            try {
                if (key instanceof PublicKey) {
                    return YTECFamily.decodePublicKey(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
                }
                if (key instanceof PrivateKey) {
                    return YTECFamily.decodePrivateKey(PrivateKeyInfo.getInstance(key.getEncoded()));
                }
            } catch (IOException | RuntimeException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
            throw new InvalidKeyException("unsupported key " + key);
        }
    }

    public static final class OzDSTKeyFactory extends KeyFactory {
        public OzDSTKeyFactory() {
            super(YTECFamily.OZDST);
        }
    }

    public static final class OzMSTKeyFactory extends KeyFactory {
        public OzMSTKeyFactory() {
            super(YTECFamily.OZMST);
        }
    }

    // ---------------------------------------------------------------- KeyPairGenerator

    /** Key pair generator of one family: BC's EC key pair generation on the family's curve. */
    public static class KeyPairGenerator extends KeyPairGeneratorSpi {
        private final YTECFamily family;
        private ASN1ObjectIdentifier paramSet;
        private SecureRandom random;

        protected KeyPairGenerator(YTECFamily family) {
            this.family = family;
            this.paramSet = family.paramSetOid;
        }

        /** Any key size (the curve is fixed at 256 bits); only the random source is taken. */
        public void initialize(int keysize, SecureRandom random) {
            this.random = random;
        }

        /** ECGenParameterSpec / ECNamedCurveGenParameterSpec naming the parameter set (OID or BC curve name). */
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            String name;
            if (params == null) {
                name = null;
            } else if (params instanceof ECGenParameterSpec) {
                name = ((ECGenParameterSpec) params).getName();
            } else if (params instanceof ECNamedCurveGenParameterSpec) {
                name = ((ECNamedCurveGenParameterSpec) params).getName();
            } else if (params instanceof ECNamedCurveParameterSpec) {
                name = ((ECNamedCurveParameterSpec) params).getName();
            } else {
                throw new InvalidAlgorithmParameterException("unsupported parameters " + params);
            }
            ASN1ObjectIdentifier p = family.paramSetFor(name);
            if (p == null) {
                throw new InvalidAlgorithmParameterException("unknown parameter set " + name + " for " + family);
            }
            this.paramSet = p;
            this.random = random;
        }

        public KeyPair generateKeyPair() {
            ECNamedCurveParameterSpec spec = family.curve(paramSet);
            ECDomainParameters domain = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(),
                    spec.getH(), spec.getSeed());
            ECKeyPairGenerator gen = new ECKeyPairGenerator();
            gen.init(new ECKeyGenerationParameters(domain,
                    random != null ? random : CryptoServicesRegistrar.getSecureRandom()));
            AsymmetricCipherKeyPair kp = gen.generateKeyPair();
            BigInteger d = ((ECPrivateKeyParameters) kp.getPrivate()).getD();
            return new KeyPair(family.newPublicKey(paramSet, ((ECPublicKeyParameters) kp.getPublic()).getQ()),
                    new YTECPrivateKey(family, paramSet, d));
        }
    }

    public static final class OzDSTKeyPairGenerator extends KeyPairGenerator {
        public OzDSTKeyPairGenerator() {
            super(YTECFamily.OZDST);
        }
    }

    public static final class OzMSTKeyPairGenerator extends KeyPairGenerator {
        public OzMSTKeyPairGenerator() {
            super(YTECFamily.OZMST);
        }
    }

    // ---------------------------------------------------------------- Signature

    /**
     * Signature of both families: exactly BC's ECGOST3410 signature (GOST3411 digest of the data, read
     * little-endian by ECGOST3410Signer; value 64 bytes, s then r, each 32 bytes big-endian).
     */
    public static final class Signature extends org.bouncycastle.jcajce.provider.asymmetric.ecgost.SignatureSpi {
        public Signature() {
            super();
        }
    }
}
