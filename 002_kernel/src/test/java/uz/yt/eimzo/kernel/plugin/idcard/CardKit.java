package uz.yt.eimzo.kernel.plugin.idcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.eimzo.kernel.keyfiles.Kit;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.pki.PKI;
import uz.yt.idcard.virtual.Personalize;
import uz.yt.idcard.virtual.VirtualCardProvider;

/**
 * A virtual ID card personalized (with the stubs Personalize command) in a per-class directory:
 * its chain, its CA key (issuer.p12) for key files under the same CA, and its trust store
 * (root + CA). The virtual readers are selected by the surefire argLine of 002_kernel/pom.xml.
 */
public final class CardKit {

    public static final String PIN = "24680";
    public static final String READER = VirtualCardProvider.READER_NAME_PREFIX + "1";
    public static final String STORE_PASSWORD = Personalize.STORE_PASSWORD;

    public final File dir;
    /** test-truststore.jks written by Personalize: the card's root and CA. */
    public final File trustStore;
    public final X509Certificate user;
    public final X509Certificate ca;
    public final X509Certificate root;
    public final PrivateKey caKey;

    public CardKit(File dir) throws Exception {
        this.dir = dir.getAbsoluteFile();
        if (Security.getProvider(VirtualCardProvider.NAME) == null) {
            Security.addProvider(new VirtualCardProvider());
        }
        assertEquals(VirtualCardProvider.TYPE, TerminalFactory.getDefault().getType(),
                "the virtual readers must be selected (surefire argLine in 002_kernel/pom.xml)");
        Personalize.main(new String[]{this.dir.getPath(), PIN, new File(this.dir, "root.der").getPath()});
        System.setProperty("virtualcard.dir", this.dir.getPath());
        readers(2);
        trustStore = new File(this.dir, "test-truststore.jks");

        KeyStore issuer = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(this.dir, "issuer.p12"))) {
            issuer.load(in, STORE_PASSWORD.toCharArray());
        }
        caKey = (PrivateKey) issuer.getKey("ca", STORE_PASSWORD.toCharArray());
        java.security.cert.Certificate[] chain = issuer.getCertificateChain("ca");
        ca = x509(chain[0].getEncoded());
        root = x509(chain[1].getEncoded());

        final X509Certificate[] u = new X509Certificate[1];
        assertTrue(IDCardPlugin.runCardCommand(READER, (atr, cplc, applet) -> {
            try {
                u[0] = x509(new PKI(applet, Kit.BC).readFile(FileType.USER_CERTIFICATE));
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        user = u[0];
    }

    /** How many virtual readers there are (reader 2 holds a blank card). */
    public static void readers(int n) {
        System.setProperty("virtualcard.readers", String.valueOf(n));
    }

    /** The hex serial of the card's certificate, the key of the remembered PINs. */
    public String serialHex() {
        return user.getSerialNumber().toString(16);
    }

    /** A PFX key file at file (alias "key") whose certificate the card's CA issued for cn. */
    public X509Certificate keyFile(File file, String password, String cn) throws Exception {
        KeyPair kp = Kit.keyPair();
        X509Certificate cert = Kit.issue(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), caKey,
                new X500Name("CN=" + cn + ",O=Card Peers"), kp.getPublic(), false);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("key", kp.getPrivate(), password.toCharArray(), new X509Certificate[]{cert, ca, root});
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, password.toCharArray());
        }
        return cert;
    }

    static X509Certificate x509(byte[] der) throws Exception {
        return new JcaX509CertificateConverter().setProvider(Kit.BC).getCertificate(new X509CertificateHolder(der));
    }

    /**
     * Base of the test classes whose jobs use the card: the card personalized once per class in a
     * temp dir, a Kit on a fresh temp disk for each test, and two readers again after each test.
     */
    public abstract static class CardTests {
        @TempDir
        protected static Path cardDir;
        protected static CardKit card;

        @TempDir
        protected Path tmp;
        protected Kit kit;

        @BeforeAll
        protected static void personalizeTheCard() throws Exception {
            card = new CardKit(cardDir.toFile());
        }

        @BeforeEach
        protected void newKit() {
            kit = new Kit(tmp.toFile());
        }

        @AfterEach
        protected void closeKit() {
            readers(2);
            kit.close();
        }
    }
}
