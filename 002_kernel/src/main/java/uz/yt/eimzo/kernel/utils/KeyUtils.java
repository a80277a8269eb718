package uz.yt.eimzo.kernel.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;

/**
 * Key stores and keys with the given crypto provider.
 */
public class KeyUtils {

    /** Type of the YTKS key stores (.yks files). */
    public static final String KEYSTORE_TYPE = "YTKS";

    /**
     * Passed to {@link #openKeyStore} instead of a password, opens a YTKS store without checking
     * its integrity digest: enough to list its certificates; the private keys still need the
     * key password.
     */
    public static final char[] KEYSTORE_READ_ONLY_DIGEST_KEY = "$YTKS-READ-ONLY-DIGEST-KEY$".toCharArray();

    /** BC curve name of the parameter set the OzDST/OzMST keys are generated on. */
    static final String DEFAULT_CURVE = "GostR3410-2001-CryptoPro-A";

    private final Provider provider;

    public KeyUtils(Provider provider) {
        this.provider = provider;
    }

    /**
     * Reads the private key and certificate chain under the alias, the certificates parsed with
     * this provider (index 0 is the key's own certificate).
     *
     * @throws UnrecoverableKeyException for a wrong password or when the alias has no private key
     * @throws KeyStoreException         when there is no such alias
     */
    public CertificateKeyInfo fetchKeyInfo(KeyStore keyStore, String alias, String password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException {
        if (alias == null || !keyStore.containsAlias(alias)) {
            throw new KeyStoreException("Ключ с алиасом [" + alias + "] не найден");
        }
        Key key = keyStore.getKey(alias, password == null ? null : password.toCharArray());
        if (!(key instanceof PrivateKey)) {
            throw new UnrecoverableKeyException("Закрытый ключ с алиасом [" + alias + "] не найден");
        }
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (chain == null || chain.length == 0) {
            Certificate c = keyStore.getCertificate(alias);
            if (c == null) {
                throw new CertificateException("Сертификат ключа [" + alias + "] не найден");
            }
            chain = new Certificate[]{c};
        }
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certs[i] = CommonUtils.convert(chain[i].getEncoded(), provider);
        }
        return new CertificateKeyInfo(certs, (PrivateKey) key);
    }

    private KeyStore newYtksInstance() throws KeyStoreException {
        if (provider != null) {
            try {
                return KeyStore.getInstance(KEYSTORE_TYPE, provider);
            } catch (KeyStoreException e) {
                // the provider given may not have YTKS; fall back to the registered providers
            }
        }
        return KeyStore.getInstance(KEYSTORE_TYPE);
    }

    /**
     * Opens a YTKS key store file. With {@link #KEYSTORE_READ_ONLY_DIGEST_KEY} as password the
     * store is read without its password (no integrity check), for listing.
     */
    public KeyStore openKeyStore(String path, String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = newYtksInstance();
        InputStream in = new FileInputStream(path);
        try {
            if (password == null || password.equals(String.valueOf(KEYSTORE_READ_ONLY_DIGEST_KEY))) {
                keyStore.load(in, null);
            } else {
                keyStore.load(in, password.toCharArray());
            }
        } finally {
            in.close();
        }
        return keyStore;
    }

    /** A new, empty YTKS key store. */
    public KeyStore createKeyStore(String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = newYtksInstance();
        keyStore.load(null, password == null ? null : password.toCharArray());
        return keyStore;
    }

    /** The key store (of any type) written out with the password. */
    public byte[] writeKeyStore(KeyStore keyStore, String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password == null ? null : password.toCharArray());
        return out.toByteArray();
    }

    /**
     * Writes the key store (of any type) to the file with the password. The store is encoded
     * first, so a failure leaves an existing file untouched.
     */
    public void saveKeyStore(KeyStore keyStore, String path, String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        byte[] data = writeKeyStore(keyStore, password);
        CommonUtils.saveFile(new File(path), data);
    }

    /**
     * A new key pair of the algorithm (e.g. "OZDST-1092-2009-2"), the random generator fed with
     * the seed on top of its own entropy.
     */
    public KeyPair generateKeyPair(byte[] seed, String algName) throws NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        if (seed != null && seed.length > 0) {
            random.setSeed(seed);
        }
        return generateKeyPair(algName, random, provider);
    }

    static KeyPair generateKeyPair(String algName, SecureRandom random, Provider provider) throws NoSuchAlgorithmException {
        if (algName == null || algName.trim().isEmpty()) {
            throw new NoSuchAlgorithmException("Алгоритм ключа не задан");
        }
        String alg = algName.trim();
        KeyPairGenerator kpg = provider == null ? KeyPairGenerator.getInstance(alg) : KeyPairGenerator.getInstance(alg, provider);
        try {
            if ("RSA".equalsIgnoreCase(alg)) {
                kpg.initialize(2048, random);
            } else if ("EC".equalsIgnoreCase(alg)) {
                kpg.initialize(new ECGenParameterSpec("secp256r1"), random);
            } else {
                kpg.initialize(new ECGenParameterSpec(DEFAULT_CURVE), random);
            }
        } catch (GeneralSecurityException | InvalidParameterException e) {
            try {
                kpg.initialize(256, random);
            } catch (InvalidParameterException e2) {
                // the generator's own defaults
            }
        }
        return kpg.generateKeyPair();
    }

    /**
     * A PKCS#10 request for the key pair with the subject name and the given attributes (e.g.
     * pkcs_9_at_extensionRequest -> Extensions), signed with the private key.
     */
    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String subject, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes)
            throws GeneralSecurityException {
        PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(
                new X500Name(subject), SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        if (attributes != null) {
            for (Map.Entry<ASN1ObjectIdentifier, ASN1Encodable> e : attributes.entrySet()) {
                builder.addAttribute(e.getKey(), e.getValue());
            }
        }
        return builder.build(Signer.contentSigner(keyPair.getPrivate(), provider));
    }
}
