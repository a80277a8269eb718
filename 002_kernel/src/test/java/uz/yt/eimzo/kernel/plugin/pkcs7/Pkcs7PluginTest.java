/*
 * Tests the pkcs7 plugin jobs using PKCS12 key files for Alice and Bob, which Kit writes into a
 * fresh temporary disk for each test and closes afterwards. load opens a key file through pfx and
 * remembers its password, so jobs signing with that id need no prompt. trustStore writes a JKS and
 * loads it through x509 to get a TRUST_STORE id. The id string tells each job which kind of object
 * it refers to. The tests cover attached and detached signing, appending a signer, chain checks
 * against a trust store, attaching a timestamp token, the errors for ids of the wrong type, and
 * the ID-card PIN dialog's PINFL label.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.keyfiles.Kit.call;
import static uz.yt.eimzo.kernel.keyfiles.Kit.fail;
import static uz.yt.eimzo.kernel.keyfiles.Kit.id;
import static uz.yt.eimzo.kernel.keyfiles.Kit.ok;
import static uz.yt.eimzo.kernel.keyfiles.Kit.thrown;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.gui.IDCardPINCodeDialog;
import uz.yt.eimzo.kernel.gui.controller.PINCodeFrameController;
import uz.yt.eimzo.kernel.keyfiles.Kit;
import uz.yt.eimzo.kernel.plugin.ckc.CKCPlugin;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.pfx.PfxPlugin;
import uz.yt.eimzo.kernel.plugin.x509.X509Plugin;
import uz.yt.idcard.virtual.Personalize;
import uz.yt.idcard.virtual.VirtualCardProvider;

/** pkcs7 jobs on key files, trust stores from x509.load_truststore, and the id-type rules. */
@Timeout(120)
class Pkcs7PluginTest {

    static final String PW = "pkcs7Pass1";
    static final String STORE_PW = "storePass1";
    /**
     * Kept as raw bytes; each call site encodes it with b64, because the jobs take and return
     * Base64.
     */
    static final byte[] DATA = "Shartnoma No 7: 1000 so'm".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path tmp;
    Kit kit;
    PfxPlugin pfx;
    Pkcs7Plugin pkcs7;
    X509Plugin x509;
    Kit.Chain alice;
    Kit.Chain bob;

    @BeforeEach
    void setUp() throws Exception {
        // The key files go under a disk directory inside tmp, and kit.disk() is passed back to
        // load_key as the disk.
        kit = new Kit(tmp.resolve("disk").toFile());
        pfx = kit.plugin(new PfxPlugin());
        pkcs7 = kit.plugin(new Pkcs7Plugin());
        x509 = kit.plugin(new X509Plugin());
        alice = new Kit.Chain("Alice", null);
        bob = new Kit.Chain("Bob", null);
        // Writes PKCS12 files ALICE and BOB in the DSKEYS folder, with aliases alice and bob and
        // password PW, from each person's chain.
        kit.keyFile("PKCS12", "DSKEYS", "ALICE", "alice", PW, alice);
        kit.keyFile("PKCS12", "DSKEYS", "BOB", "bob", PW, bob);
    }

    @AfterEach
    void tearDown() {
        kit.close();
    }

    private String load(String name, String alias) throws Exception {
        // load_key takes the disk, the folder, the file name and the alias, and returns a
        // PFX_KEY_STORE id.
        String id = id("PFX_KEY_STORE", call(pfx, "load_key", kit.disk(), "DSKEYS", name, alias));
        kit.rememberPassword(id, PW);
        return id;
    }

    static String b64(byte[] b) {
        return Base64.toBase64String(b);
    }

    static String serial(X509Certificate c) {
        // BigInteger.toString(16) gives lower-case hex without leading zeros, the form the
        // assertions expect in signer_serial_number and serialNumber.
        return c.getSerialNumber().toString(16);
    }

    static JsonObject signer(JsonObject info, int i) {
        // The info is asserted successful before its signer list is indexed, so a failed job shows
        // its own reason instead of a null pointer.
        ok(info);
        return info.getAsJsonObject("pkcs7Info").getAsJsonArray("signers").get(i).getAsJsonObject();
    }

    static String certSerial(JsonObject signer) {
        return signer.getAsJsonArray("certificate").get(0).getAsJsonObject().get("serialNumber").getAsString();
    }

    /** A JKS trust store holding the certificates; its id from x509.load_truststore. */
    private String trustStore(String name, X509Certificate... certs) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // Loading with null stream and password gives an empty store; the certificates are then
        // added under aliases c0, c1 and so on.
        ks.load(null, null);
        for (int i = 0; i < certs.length; i++) {
            ks.setCertificateEntry("c" + i, certs[i]);
        }
        // The file is named after the store, so a later test step can open alice-root.jks again
        // with a wrong password.
        File f = tmp.resolve(name + ".jks").toFile();
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, STORE_PW.toCharArray());
        }
        return id("TRUST_STORE", call(x509, "load_truststore", f.getPath(), STORE_PW));
    }

    @Test
    void createsAttachedAndDetachedPkcs7ThatVerify() throws Exception {
        String id = load("ALICE", "alice");

        JsonObject att = call(pkcs7, "create_pkcs7", b64(DATA), id, "no");
        ok(att);
        assertEquals(serial(alice.user), att.get("signer_serial_number").getAsString());
        // An empty tsid means no trust store, so the signature is checked but the chain is not.
        JsonObject info = call(pkcs7, "get_pkcs7_attached_info", att.get("pkcs7_64").getAsString(), "");
        JsonObject s = signer(info, 0);
        assertEquals(b64(DATA), info.getAsJsonObject("pkcs7Info").get("documentBase64").getAsString());
        assertTrue(s.get("verified").getAsBoolean());
        assertEquals(serial(alice.user), certSerial(s));
        assertEquals(att.get("signature_hex").getAsString(), s.get("signature").getAsString());
        assertFalse(s.has("certificateVerified"), "no trust store given: no chain verdict");

        // With yes the PKCS#7 is detached: it carries no documentBase64, and reading it needs the
        // document passed in separately.
        JsonObject det = call(pkcs7, "create_pkcs7", b64(DATA), id, "yes");
        ok(det);
        String p7 = det.get("pkcs7_64").getAsString();
        info = call(pkcs7, "get_pkcs7_detached_info", b64(DATA), p7, "");
        assertTrue(signer(info, 0).get("verified").getAsBoolean());
        assertFalse(info.getAsJsonObject("pkcs7Info").has("documentBase64"));
        // the detached document does not verify over other data
        thrown("CMSSignerDigestMismatchException", call(pkcs7, "get_pkcs7_detached_info", b64("other".getBytes()), p7, ""));
    }

    @Test
    void appendsASecondSignerAttachedAndDetached() throws Exception {
        String aliceId = load("ALICE", "alice");
        String bobId = load("BOB", "bob");
        // A set is used because the assertions do not depend on the order of the signers.
        Set<String> both = new HashSet<String>();
        both.add(serial(alice.user));
        both.add(serial(bob.user));

        String att = call(pkcs7, "create_pkcs7", b64(DATA), aliceId, "no").get("pkcs7_64").getAsString();
        // The append result names only the signer that was added, Bob, in signer_serial_number.
        JsonObject app = call(pkcs7, "append_pkcs7_attached", att, bobId);
        ok(app);
        assertEquals(serial(bob.user), app.get("signer_serial_number").getAsString());
        assertEquals(both, verifiedSigners(call(pkcs7, "get_pkcs7_attached_info", app.get("pkcs7_64").getAsString(), "")));

        String det = call(pkcs7, "create_pkcs7", b64(DATA), aliceId, "yes").get("pkcs7_64").getAsString();
        // A detached append needs the original document again, before the existing PKCS#7 and the
        // new key id.
        app = call(pkcs7, "append_pkcs7_detached", b64(DATA), det, bobId);
        ok(app);
        assertEquals(both, verifiedSigners(call(pkcs7, "get_pkcs7_detached_info", b64(DATA), app.get("pkcs7_64").getAsString(), "")));
    }

    private static Set<String> verifiedSigners(JsonObject info) {
        // Asserts that every signer verifies and collects their certificate serials for comparison
        // with the expected set.
        Set<String> out = new HashSet<String>();
        ok(info);
        for (JsonElement e : info.getAsJsonObject("pkcs7Info").getAsJsonArray("signers")) {
            assertTrue(e.getAsJsonObject().get("verified").getAsBoolean());
            out.add(certSerial(e.getAsJsonObject()));
        }
        return out;
    }

    @Test
    void checksTheSignerChainAgainstTheTrustStoreOfTheTsid() throws Exception {
        // A single attached PKCS#7 signed by Alice is checked against two trust stores in turn.
        String p7 = call(pkcs7, "create_pkcs7", b64(DATA), load("ALICE", "alice"), "no").get("pkcs7_64").getAsString();

        // With Alice's root trusted, the chain verifies and trustedCertificate names that root.
        JsonObject s = signer(call(pkcs7, "get_pkcs7_attached_info", p7, trustStore("alice-root", alice.root)), 0);
        assertTrue(s.get("certificateVerified").getAsBoolean(), s.toString());
        assertEquals(serial(alice.root), s.getAsJsonObject("trustedCertificate").get("serialNumber").getAsString());

        // Bob's root has the same name as Alice's but another key: it vouches for nobody here
        s = signer(call(pkcs7, "get_pkcs7_attached_info", p7, trustStore("bob-root", bob.root)), 0);
        assertTrue(s.get("verified").getAsBoolean());
        assertFalse(s.get("certificateVerified").getAsBoolean(), s.toString());
        assertFalse(s.has("trustedCertificate"));

        // a trust store that cannot be opened gets no id
        File f = tmp.resolve("alice-root.jks").toFile();
        // The file written for alice-root is opened with a wrong password, and load_truststore
        // answers success false.
        JsonObject bad = call(x509, "load_truststore", f.getPath(), "wrong");
        assertFalse(bad.get("success").getAsBoolean(), bad.toString());
    }

    @Test
    void attachesATimeStampTokenOverTheSignersSignature() throws Exception {
        JsonObject created = call(pkcs7, "create_pkcs7", b64(DATA), load("ALICE", "alice"), "no");
        String p7 = created.get("pkcs7_64").getAsString();
        // The timestamp token must be over these signature bytes: a token over them is accepted,
        // while one over other bytes gives TSPException.
        byte[] signature = Hex.decode(created.get("signature_hex").getAsString());

        // The arguments are the PKCS#7, the serial of the signer to stamp, and the token as
        // Base64.
        JsonObject r = call(pkcs7, "attach_timestamp_token_pkcs7", p7, serial(alice.user), b64(timeStampToken(signature)));
        ok(r);
        assertEquals(serial(alice.user), r.get("signer_serial_number").getAsString());
        JsonObject s = signer(call(pkcs7, "get_pkcs7_attached_info", r.get("pkcs7_64").getAsString(), ""), 0);
        assertTrue(s.get("verified").getAsBoolean());
        assertTrue(s.get("timeStampVerified").getAsBoolean(), s.toString());
        assertTrue(s.has("timeStampTime"));

        // a token over other bytes is refused
        thrown("TSPException", call(pkcs7, "attach_timestamp_token_pkcs7", p7, serial(alice.user),
                b64(timeStampToken("not the signature".getBytes()))));
    }

    /** An RFC 3161 token over SHA-256 of the bytes, from a test TSA (EC P-256, BC's TimeStampTokenGenerator). */
    static byte[] timeStampToken(byte[] stamped) throws Exception {
        // Each call makes a new P-256 TSA key and a self-signed certificate valid from one hour
        // before now (3600000 ms) to one day after (86400000 ms).
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", Kit.BC);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        X500Name name = new X500Name("CN=Test TSA,O=Test");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 3600000L),
                new Date(now + 86400000L), name, kp.getPublic());
        // A critical timeStamping extended key usage is marked on the TSA certificate, which
        // Bouncy Castle's TimeStampTokenGenerator requires.
        b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate tsa = new JcaX509CertificateConverter().setProvider(Kit.BC)
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(Kit.BC).build(kp.getPrivate())));
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(Kit.BC).build("SHA256withECDSA", kp.getPrivate(), tsa),
                new JcaDigestCalculatorProviderBuilder().setProvider(Kit.BC).build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        // setCertReq(true) below asks for the TSA certificate to be included, and this store
        // supplies it.
        gen.addCertificates(new JcaCertStore(Collections.singletonList(tsa)));
        // The message imprint is SHA-256 of the stamped bytes, matching TSPAlgorithms.SHA256 in
        // the request.
        byte[] imprint = MessageDigest.getInstance("SHA-256").digest(stamped);
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        request.setCertReq(true);
        // The request nonce is 10, and the token serial is the same millisecond value used for the
        // TSA certificate.
        return gen.generate(request.generate(TSPAlgorithms.SHA256, imprint, BigInteger.TEN), BigInteger.valueOf(now), new Date())
                .getEncoded();
    }

    @Test
    void refusesIdsOfAnotherType() throws Exception {
        String keyId = load("ALICE", "alice");
        // Gets ids of four kinds: a PFX key, an ID card, a CKC store and a trust store, so each
        // can be passed where another kind is expected.
        String idcardId = id("IDCARD_EIMZO_KEY_STORE", call(kit.plugin(new IDCardPlugin()), "load_key"));
        String ckcId = id("CKC_STORE", call(kit.plugin(new CKCPlugin()), "load_key"));
        String tsid = trustStore("alice-root", alice.root);
        String p7 = call(pkcs7, "create_pkcs7", b64(DATA), keyId, "no").get("pkcs7_64").getAsString();

        // As the calls below show: an id that names nothing loaded gives -1010; a trust store,
        // ID-card or CKC id in a signing slot gives -1015; an unknown tsid gives -1012 and a key
        // or ID-card id as tsid gives -1017; and get_certificate_chain refuses trust store and CKC
        // ids with -1018.
        fail(-1010, call(pkcs7, "create_pkcs7", b64(DATA), "00ff", "no"));
        fail(-1015, call(pkcs7, "create_pkcs7", b64(DATA), tsid, "no"));
        fail(-1015, call(pkcs7, "append_pkcs7_attached", p7, idcardId));
        fail(-1015, call(pkcs7, "append_pkcs7_detached", b64(DATA), p7, ckcId));
        fail(-1012, call(pkcs7, "get_pkcs7_attached_info", p7, "00ff"));
        fail(-1017, call(pkcs7, "get_pkcs7_attached_info", p7, keyId));
        fail(-1017, call(pkcs7, "get_pkcs7_detached_info", b64(DATA), p7, idcardId));
        fail(-1018, call(x509, "get_certificate_chain", tsid));
        fail(-1018, call(x509, "get_certificate_chain", ckcId));
    }

    /** The ID-card PIN dialog of create_pkcs7: a reader with a blank card shows no PINFL of the card read before. */
    @Test
    void idCardPinDialogClearsThePreviousCardsPinfl() throws Exception {
        File cards = tmp.resolve("cards").toFile();
        cards.mkdirs();
        // Personalize.main writes the virtual card files into cards, which the provider reads
        // through virtualcard.dir with two readers.
        Personalize.main(new String[]{cards.getPath(), "1234", new File(cards, "root.der").getPath()});
        // The whole property set is cloned so the finally block can restore it exactly, including
        // the two virtualcard keys.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("virtualcard.dir", cards.getPath());
        System.setProperty("virtualcard.readers", "2");
        try {
            // The dialog is opened with invokeLater so the test thread stays free to look for it
            // among the open windows.
            SwingUtilities.invokeLater(() -> new PINCodeFrameController().getPINCode());
            IDCardPINCodeDialog found = null;
            // Polls up to 100 times at 100 ms, about ten seconds, for a showing
            // IDCardPINCodeDialog.
            for (int i = 0; found == null && i < 100; i++, Thread.sleep(100)) {
                for (Window w : Window.getWindows()) {
                    // A window that does not match leaves found unchanged, so a match is not lost
                    // while the remaining windows are scanned.
                    found = w.isShowing() && w instanceof IDCardPINCodeDialog ? (IDCardPINCodeDialog) w : found;
                }
            }
            final IDCardPINCodeDialog dialog = found;
            final String[] pinfl = new String[2];
            // The Swing components are used on the event thread: select reader 1 and read the
            // PINFL label, then reader 2 and read it again, then cancel to close the dialog.
            SwingUtilities.invokeAndWait(() -> {
                dialog.cbReader.setSelectedItem(VirtualCardProvider.READER_NAME_PREFIX + "1");
                pinfl[0] = dialog.lbPINFL.getText();
                dialog.cbReader.setSelectedItem(VirtualCardProvider.READER_NAME_PREFIX + "2");
                pinfl[1] = dialog.lbPINFL.getText();
                dialog.btnCancel.doClick();
            });
            assertFalse(pinfl[0].isEmpty());
            // After switching to reader 2, with its blank card, the label must be empty rather
            // than keep reader 1's PINFL.
            assertEquals("", pinfl[1]);
        } finally {
            System.setProperties(saved);
        }
    }
}
