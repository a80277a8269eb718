/*
 * Runs certkey, fileio, x509 and pki plugin jobs end to end through Kit, which makes a fresh temp
 * dir both the disk and the default PFX directory for each test. Jobs are called with string
 * arguments as a client sends them, and each test checks either success or the status code or
 * exception name of the answer. Key files and certificate chains come from Kit.Chain and
 * Kit.keyFile. A test that opens Dialogs to answer password or new-key dialogs is skipped from
 * that point when there is no display.
 */
package uz.yt.eimzo.kernel.keyfiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.keyfiles.Kit.array;
import static uz.yt.eimzo.kernel.keyfiles.Kit.call;
import static uz.yt.eimzo.kernel.keyfiles.Kit.fail;
import static uz.yt.eimzo.kernel.keyfiles.Kit.id;
import static uz.yt.eimzo.kernel.keyfiles.Kit.ok;
import static uz.yt.eimzo.kernel.keyfiles.Kit.thrown;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.plugin.certkey.CertKeyPlugin;
import uz.yt.eimzo.kernel.plugin.fileio.FileIOPlugin;
import uz.yt.eimzo.kernel.plugin.pfx.PfxPlugin;
import uz.yt.eimzo.kernel.plugin.pki.PkiPlugin;
import uz.yt.eimzo.kernel.plugin.x509.X509Plugin;
import uz.yt.eimzo.kernel.plugin.ytks.YtksPlugin;

/** certkey, fileio, x509 and pki jobs on the test's own key files and certificates. */
@Timeout(120)
class CertFileJobsTest {

    /** PKCS#8 key of the content-signing certificate held in CommonUtils (test use only). */
    static final String CONTENT_SIGNING_KEY =
            "MEICAQAwGQYJKoZcAw8BAQIBMAwGCiqGXAMPAQECAQEEIgQg3hl29Af3Fp55Yn3qgVL3xp03k1LhSHFmdID9DEO5tQY=";

    /**
     * JUnit gives each test its own empty directory, so key files and written files never leak
     * between tests.
     */
    @TempDir
    Path tmp;
    /**
     * Rebuilt per test so each test gets its own SessionManager, and ids from one test are unknown
     * in the next.
     */
    Kit kit;

    @BeforeEach
    void setUp() {
        // The Kit constructor points the static CommonUtils.DEFAULT_NIX_PFX_DIRECTORY at tmp.
        kit = new Kit(tmp.toFile());
    }

    @AfterEach
    void tearDown() {
        // Restores the static directory; without this, later tests would look for keys in a
        // deleted temp dir.
        kit.close();
    }

    @Test
    void certkeyListsDisksOnlyAndRefusesKeys() throws Exception {
        CertKeyPlugin certkey = kit.plugin(new CertKeyPlugin());
        // The first disk listed is expected to be the Kit's temp disk path.
        assertEquals(kit.disk(), array(call(certkey, "list_disks"), "disks").get(0).getAsString());
        assertEquals(0, array(call(certkey, "list_certificates", kit.disk()), "certificates").size());
        assertEquals(0, array(call(certkey, "list_all_certificates"), "certificates").size());
        // Both key jobs answer status -1100 here, whatever the arguments.
        fail(-1100, call(certkey, "load_key", kit.disk(), "", "USER1", "ab12"));
        fail(-1100, call(certkey, "unload_key", "some-id"));
    }

    @Test
    void loadFileGivesAFileIdForReadableFilesOnly() throws Exception {
        FileIOPlugin fileio = kit.plugin(new FileIOPlugin());
        File f = tmp.resolve("doc.txt").toFile();
        Files.write(f.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        // The answer is an id of type FILE, and its session keeps the File itself under "$$FILE".
        String id = id("FILE", call(fileio, "load_file", f.getPath()));
        assertEquals(f, kit.sessions.getSessionData(id).get("$$FILE"));

        // A missing path gives -2003, and a directory gives -2004.
        fail(-2003, call(fileio, "load_file", tmp.resolve("missing.txt").toString()));
        fail(-2004, call(fileio, "load_file", tmp.toString()));
    }

    @Test
    void writeFileUnpacksOnlyAZipSignedWithTheContentKey() throws Exception {
        FileIOPlugin fileio = kit.plugin(new FileIOPlugin());
        byte[] zip = zip("docs/readme.txt", "hello");
        String zip64 = Base64.toBase64String(zip);

        // Arguments are the target disk, the zip in base64 and a hex signature over the exact zip
        // bytes; the entry is unpacked relative to the disk.
        ok(call(fileio, "write_file", kit.disk(), zip64, sign(zip)));
        assertEquals("hello", new String(Files.readAllBytes(tmp.resolve("docs/readme.txt")), StandardCharsets.UTF_8));

        byte[] other = zip("docs/readme.txt", "changed");
        // The signature of a different zip is rejected with -4000, so the signature is checked
        // against the bytes given.
        fail(-4000, call(fileio, "write_file", kit.disk(), Base64.toBase64String(other), sign(zip)));
        // A target that is a subfolder of the disk rather than the disk itself gives -2011.
        fail(-2011, call(fileio, "write_file", tmp.resolve("docs").toString(), zip64, sign(zip)));

        byte[] escape = zip("../escaped.txt", "x");
        // Even with a valid signature, an entry whose name climbs out with "../" ends in an
        // IOException, and the next line checks that nothing was written beside tmp.
        thrown("IOException", call(fileio, "write_file", kit.disk(), Base64.toBase64String(escape), sign(escape)));
        assertFalse(tmp.resolveSibling("escaped.txt").toFile().exists());
    }

    @Test
    void certificateInfoAndVerification() throws Exception {
        X509Plugin x509 = kit.plugin(new X509Plugin());
        Kit.Chain c = new Kit.Chain("Info User", null);
        JsonObject info = call(x509, "get_certificate_info", Kit.b64(c.user));
        ok(info);
        JsonObject view = info.getAsJsonObject("certificateInfo");
        // The serial is compared as lower-case hex without leading zeros, as
        // BigInteger.toString(16) gives it.
        assertEquals(c.user.getSerialNumber().toString(16), view.get("serialNumber").getAsString());
        assertTrue(view.get("subjectName").getAsString().contains("Info User"), view.toString());
        // Three bytes are not a certificate, so the answer fails with an exception name ending in
        // CertificateException.
        JsonObject garbage = call(x509, "get_certificate_info", Base64.toBase64String(new byte[]{1, 2, 3}));
        assertFalse(garbage.get("success").getAsBoolean());
        assertTrue(garbage.get("exception").getAsString().endsWith("CertificateException"), garbage.toString());

        // The user certificate verifies against its issuer, the CA; against the root, which did
        // not sign it, verification fails.
        ok(call(x509, "verify_certificate", Kit.b64(c.user), Kit.b64(c.ca)));
        JsonObject bad = call(x509, "verify_certificate", Kit.b64(c.user), Kit.b64(c.root));
        assertFalse(bad.get("success").getAsBoolean(), bad.toString());
        assertNotNull(bad.get("exception"));
    }

    @Test
    void certificateChainOfLoadedKeys() throws Exception {
        X509Plugin x509 = kit.plugin(new X509Plugin());
        PfxPlugin pfx = kit.plugin(new PfxPlugin());
        YtksPlugin ytks = kit.plugin(new YtksPlugin());
        FileIOPlugin fileio = kit.plugin(new FileIOPlugin());
        Kit.Chain c = new Kit.Chain("Chain User", null);
        // One chain and password are written twice, as CHAIN1.pfx and CHAIN1.yks in the disk root.
        kit.keyFile("PKCS12", "", "CHAIN1", "user", "chainPass1", c);
        kit.keyFile("YTKS", "", "CHAIN1", "user", "chainPass1", c);

        // a pfx id whose session holds the password: no dialog
        String pfxId = id("PFX_KEY_STORE", call(pfx, "load_key", kit.disk(), "", "CHAIN1", "user"));
        // With the password already in the session, get_certificate_chain opens the PFX without
        // any dialog.
        kit.rememberPassword(pfxId, "chainPass1");
        assertArrayEquals(c.base64(), strings(array(call(x509, "get_certificate_chain", pfxId), "certificates")));

        // a ytks id with a wrong saved password: warned, asked again, then answered
        String ytksId = id("YTKS_KEY_STORE", call(ytks, "load_key", kit.disk(), "", "CHAIN1", "user", c.user.getSerialNumber().toString(16)));
        kit.rememberPassword(ytksId, "wrongPass1");
        // One queued answer: the wrong saved password first produces one warning pane, then one
        // password dialog that gets the right password.
        try (Dialogs d = Dialogs.answer("chainPass1")) {
            assertArrayEquals(c.base64(), strings(array(call(x509, "get_certificate_chain", ytksId), "certificates")));
            assertEquals(1, d.count("Пароль ключа неверный"));
            assertEquals(1, d.count("password"));
        }

        // An unknown id gives -1010, while a valid id that is a FILE rather than a key gives
        // -1018.
        fail(-1010, call(x509, "get_certificate_chain", "unknown"));
        File f = tmp.resolve("CHAIN1.pfx").toFile();
        fail(-1018, call(x509, "get_certificate_chain", id("FILE", call(fileio, "load_file", f.getPath()))));
    }

    @Test
    void enrollPfxInTwoStepsWithTheNewKeyDialog() throws Exception {
        PkiPlugin pki = kit.plugin(new PkiPlugin());
        String guid = "test-" + System.nanoTime();
        String data64 = Base64.toBase64String("enroll me".getBytes(StandardCharsets.UTF_8));
        String subject = "CN=Enroll User,O=Test";

        // This first attempt, with name enr1 and a single OID, fails with -1003 before any dialog
        // is answered.
        fail(-1003, call(pki, "enroll_pfx_step1", guid, Kit.KEY_ALG, "seed", subject, "1.2.3.4", "enr1", data64));
        JsonObject s1;
        try (Dialogs d = Dialogs.answer("AbCdefgh12")) {
            // Two OIDs are passed as one comma-separated argument; the new-key dialog (two
            // password fields) is shown once and filled with the queued password.
            s1 = call(pki, "enroll_pfx_step1", guid, Kit.KEY_ALG, "seed", subject, "1.2.3.4,1.2.3.5", "ENR1", data64);
            ok(s1);
            assertEquals(1, d.count("new-pfx"));
        }
        // The password typed into the dialog comes back in the answer.
        assertEquals("AbCdefgh12", s1.get("password").getAsString());
        assertEquals(new File(kit.disk()), new File(s1.get("disk").getAsString()));
        // The PKCS#10 request carries the given subject, and the PKCS#7 carries the data64 bytes
        // as its signed content.
        assertEquals(new X500Name(subject), new PKCS10CertificationRequest(Base64.decode(s1.get("pkcs10_64").getAsString())).getSubject());
        assertArrayEquals("enroll me".getBytes(StandardCharsets.UTF_8),
                (byte[]) new CMSSignedData(Base64.decode(s1.get("pkcs7_64").getAsString())).getSignedContent().getContent());
        // The same guid is refused with -2026 even under another file name.
        fail(-2026, call(pki, "enroll_pfx_step1", guid, Kit.KEY_ALG, "seed", subject, "1.2.3.4", "ENR2", data64));

        // An unknown guid in step 2 gives -2025.
        fail(-2025, call(pki, "enroll_pfx_step2", "no-such-guid", "AA==", "AA==", "AA==", data64));
        // Step 2 is fed the three temporary certificates from step 1, in user, CA, root order.
        JsonObject s2 = call(pki, "enroll_pfx_step2", guid, s1.get("temp_user_certificate_64").getAsString(),
                s1.get("temp_ca_certificate_64").getAsString(), s1.get("temp_root_certificate_64").getAsString(), data64);
        ok(s2);
        String alias = s2.get("alias").getAsString();
        // The alias is the subject with ",SERIALNUMBER=" and a serial appended.
        assertTrue(alias.startsWith(subject + ",SERIALNUMBER="), alias);
        File saved = tmp.resolve("DSKEYS/ENR1.pfx").toFile();
        // The key is saved as DSKEYS/ENR1.pfx under the disk and opens with the password from the
        // dialog.
        assertNotNull(Kit.open(saved, "AbCdefgh12").getKey(alias, "AbCdefgh12".toCharArray()));
        // Repeating step 2 on the same guid fails with -2025 again, so a guid is usable once.
        fail(-2025, call(pki, "enroll_pfx_step2", guid, "AA==", "AA==", "AA==", data64));
    }

    /**
     * Turns the JSON array into a String[] for assertArrayEquals against Chain.base64, in user,
     * CA, root order.
     */
    private static String[] strings(JsonArray a) {
        String[] s = new String[a.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = a.get(i).getAsString();
        }
        return s;
    }

    /**
     * An in-memory zip with one entry; the name is used unchanged, which is how "../escaped.txt"
     * gets into the archive.
     */
    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(content.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return out.toByteArray();
    }

    private static String sign(byte[] data) throws Exception {
        // The PKCS#8 key is parsed by the Kit provider under KEY_ALG, then signed with Kit.sign
        // (SIG_ALG), and the result is hex-encoded as write_file takes it.
        PrivateKey key = KeyFactory.getInstance(Kit.KEY_ALG, Kit.BC).generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(CONTENT_SIGNING_KEY)));
        return Hex.toHexString(Kit.sign(key, data));
    }
}
