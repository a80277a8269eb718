// Stand-in for the card issuer's personalization station (no such device here): puts a generated root -> CA -> user
// certificate chain on stand-in OzDST keys (uz.yt.pkix provider) onto a virtual ID card, sets its PIN and writes the
// root certificate out for trust stores.
//
//   java -cp <stubs classes>:<bcprov>:<bcpkix>:<bcutil> uz.yt.idcard.virtual.Personalize <stateDir> <PIN> <rootCertOut> [card]
//
// <stateDir>/card<card>.properties (card 1 = reader 1 by default) becomes a personalized card, PIN tries reset to 10.
// <rootCertOut> gets the root certificate (DER); test-truststore.jks next to it gets the root and CA certificates
// (JKS, password 12345678, aliases "root" and "ca"); <stateDir>/issuer.p12 gets the CA key and chain (PKCS12,
// password 12345678, alias "ca") for issuing further test certificates under the same CA.
package uz.yt.idcard.virtual;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * main generates three OzDST key pairs and passes them to issue, which builds a self-signed root,
 * a root-signed CA and a CA-signed user certificate through signer, whose ContentSigner buffers
 * the encoded certificate and signs it only when getSignature is called. Both links of the chain
 * are verified before anything is written. An existing card file keeps its uid and CPLC, while
 * every card file, the PIN hash and tries and the private key d are replaced before store. Writing
 * the root certificate or trust store stops the run on error, but a failed issuer.p12 only prints
 * a warning and drops its line from the summary.
 */
public final class Personalize {

    public static final String STORE_PASSWORD = "12345678";
    static final String KEY_ALG = "OZDST-1092-2009-2";
    static final String SIG_ALG = "OZDST-1106-2009-2-AwithOZDST-1092-2009-2";
    static final ASN1ObjectIdentifier SIG_OID = new ASN1ObjectIdentifier("1.2.860.3.15.1.1.2.2.2.2");
    static final ASN1ObjectIdentifier LEGAL_TIN = new ASN1ObjectIdentifier("1.2.860.3.16.1.1");
    static final ASN1ObjectIdentifier PINFL = new ASN1ObjectIdentifier("1.2.860.3.16.1.2");
    private static final long DAY = 24L * 3600 * 1000;

    private Personalize() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.err.println("usage: Personalize <stateDir> <PIN> <rootCertOut> [card number, default 1]");
            System.exit(2);
        }
        File dir = new File(args[0]);
        String pin = args[1];
        File rootOut = new File(args[2]);
        int number = args.length == 4 ? Integer.parseInt(args[3]) : 1;
        if (!VirtualCard.validPIN(pin)) {
            System.err.println("PIN must be 1 to 8 digits");
            System.exit(2);
        }

        BouncyCastleProvider bc = (BouncyCastleProvider) Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (bc == null) {
            bc = new BouncyCastleProvider();
            Security.addProvider(bc);
        }
        YTProvider.configure(bc);

        SecureRandom random = new SecureRandom();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALG, bc);
        kpg.initialize(256, random);
        KeyPair rootKey = kpg.generateKeyPair();
        KeyPair caKey = kpg.generateKeyPair();
        KeyPair userKey = kpg.generateKeyPair();

        Date now = new Date();
        X500Name rootName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "UZ")
                .addRDN(BCStyle.O, "Virtual Card Test PKI").addRDN(BCStyle.CN, "Virtual Card Test Root").build();
        X500Name caName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "UZ")
                .addRDN(BCStyle.O, "Virtual Card Test PKI").addRDN(BCStyle.CN, "Virtual Card Test CA").build();
        X500Name userName = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "TESTOV TEST TESTOVICH")
                .addRDN(BCStyle.O, "VIRTUAL CARD TEST LLC")
                .addRDN(BCStyle.C, "UZ")
                .addRDN(BCStyle.UID, "123456789")
                .addRDN(LEGAL_TIN, "987654321")
                .addRDN(PINFL, "31234567890123")
                .build();

        X509Certificate root = issue(bc, rootName, rootKey.getPublic(), rootName, rootKey, serial(random),
                new Date(now.getTime() - DAY), new Date(now.getTime() + 3650 * DAY), true);
        X509Certificate ca = issue(bc, caName, caKey.getPublic(), rootName, rootKey, serial(random),
                new Date(now.getTime() - DAY), new Date(now.getTime() + 1825 * DAY), true);
        X509Certificate user = issue(bc, userName, userKey.getPublic(), caName, caKey, serial(random),
                new Date(now.getTime() - DAY), new Date(now.getTime() + 730 * DAY), false);
        user.verify(caKey.getPublic(), bc);
        ca.verify(rootKey.getPublic(), bc);

        File stateFile = CardState.stateFile(dir, number);
        CardState s = stateFile.exists() ? CardState.load(stateFile) : CardState.blank();
        s.files.clear();
        s.state = State.PERSONALIZED;
        s.version = CardState.VERSION;
        s.pinHash = CardState.hashPIN(pin);
        s.pinMaxTries = CardState.DEFAULT_MAX_TRIES;
        s.pinTries = s.pinMaxTries;
        s.privateKey = ((org.bouncycastle.jce.interfaces.ECPrivateKey) userKey.getPrivate()).getD();
        s.files.put(FileType.SERIAL_NUMBER, unsigned(user.getSerialNumber()));
        s.files.put(FileType.VALIDITY, validity(user.getNotBefore(), user.getNotAfter()));
        s.files.put(FileType.X500_NAME, userName.toString().getBytes(StandardCharsets.UTF_8));
        s.files.put(FileType.USER_CERTIFICATE, user.getEncoded());
        s.files.put(FileType.CA_CERTIFICATE, ca.getEncoded());
        s.files.put(FileType.ROOT_CERTIFICATE, root.getEncoded());
        s.store(stateFile);

        File rootDir = rootOut.getAbsoluteFile().getParentFile();
        if (!rootDir.isDirectory() && !rootDir.mkdirs()) {
            throw new IOException("cannot create " + rootDir);
        }
        Files.write(rootOut.toPath(), root.getEncoded());
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setCertificateEntry("root", root);
        jks.setCertificateEntry("ca", ca);
        File trustStore = new File(rootDir, "test-truststore.jks");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            jks.store(out, STORE_PASSWORD.toCharArray());
        }
        File issuer = new File(dir, "issuer.p12");
        try {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(null, null);
            p12.setKeyEntry("ca", caKey.getPrivate(), STORE_PASSWORD.toCharArray(), new X509Certificate[]{ca, root});
            try (OutputStream out = new FileOutputStream(issuer)) {
                p12.store(out, STORE_PASSWORD.toCharArray());
            }
        } catch (GeneralSecurityException | IOException e) {
            System.err.println("warning: issuer.p12 not written: " + e);
            issuer = null;
        }

        System.out.println("Personalized virtual card " + number + ": " + stateFile.getAbsolutePath());
        System.out.println("  hardware UID   " + Hex.toHexString(s.uid));
        System.out.println("  subject        " + userName);
        System.out.println("  serial         " + user.getSerialNumber().toString(16));
        System.out.println("  validity       " + user.getNotBefore() + " - " + user.getNotAfter());
        System.out.println("  PIN tries      " + s.pinTries);
        System.out.println("Root certificate (DER): " + rootOut.getAbsolutePath());
        System.out.println("Trust store (JKS, password " + STORE_PASSWORD + ", aliases root, ca): " + trustStore.getAbsolutePath());
        if (issuer != null) {
            System.out.println("CA key and chain (PKCS12, password " + STORE_PASSWORD + ", alias ca): " + issuer.getAbsolutePath());
        }
    }

    private static X509Certificate issue(Provider bc, X500Name subject, PublicKey subjectKey, X500Name issuer,
            KeyPair issuerKey, BigInteger serial, Date notBefore, Date notAfter, boolean ca) throws Exception {
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, subjectKey);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyAgreement));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(subjectKey));
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuerKey.getPublic()));
        return new JcaX509CertificateConverter().setProvider(bc).getCertificate(b.build(signer(bc, issuerKey.getPrivate())));
    }

    /** A ContentSigner over the provider's OzDST signature, named by its OID. */
    private static ContentSigner signer(Provider bc, PrivateKey key) throws GeneralSecurityException {
        final Signature sig = Signature.getInstance(SIG_ALG, bc);
        sig.initSign(key);
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(SIG_OID);
            }

            @Override
            public OutputStream getOutputStream() {
                return buf;
            }

            @Override
            public byte[] getSignature() {
                try {
                    sig.update(buf.toByteArray());
                    return sig.sign();
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** A positive serial whose first byte is 0x10..0x7F, so the card's hex equals BigInteger.toString(16). */
    private static BigInteger serial(SecureRandom random) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        b[0] = (byte) (0x10 + (b[0] & 0x3F) % 0x70);
        return new BigInteger(1, b);
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 && b.length > 1 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** 7+7 bytes whose hex digits spell yyyyMMddHHmmss (local time) of notBefore and notAfter. */
    static byte[] validity(Date notBefore, Date notAfter) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        return Hex.decode(f.format(notBefore) + f.format(notAfter));
    }
}
