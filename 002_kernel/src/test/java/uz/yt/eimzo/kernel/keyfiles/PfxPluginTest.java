/*
 * Drives the pfx plugin's jobs through JSON calls against a temporary disk that holds two PKCS12
 * key files, USER1 under DSKEYS and ROOTKEY at the disk root. Each test gets a fresh Kit, so every
 * session id and file lives only for that test. Loading a key yields a session id that the later
 * jobs take, and some jobs spend it: after a change of password or a save, the same id is refused.
 * Password prompts and the confirmation are answered by a Dialogs object opened in
 * try-with-resources, which hands out its queued answers in order. The last test runs the
 * CloseByTimeout countdown on its own, with no plugin involved.
 */
package uz.yt.eimzo.kernel.keyfiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.keyfiles.Kit.array;
import static uz.yt.eimzo.kernel.keyfiles.Kit.call;
import static uz.yt.eimzo.kernel.keyfiles.Kit.fail;
import static uz.yt.eimzo.kernel.keyfiles.Kit.id;
import static uz.yt.eimzo.kernel.keyfiles.Kit.ok;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.gui.controller.CloseByTimeout;
import uz.yt.eimzo.kernel.plugin.pfx.PfxPlugin;
import uz.yt.eimzo.kernel.plugin.pki.PkiPlugin;

/**
 * JUnit reads the class-level timeout in seconds and applies it to each test method, so a dialog
 * that is never answered fails that test instead of hanging the build.
 */
@Timeout(120)
class PfxPluginTest {

    /**
     * The password both key files are written with, and the first answer queued wherever a key
     * password is asked.
     */
    static final String PW = "pfxPass123";

    @TempDir
    Path tmp;
    Kit kit;
    PfxPlugin pfx;
    PkiPlugin pki;
    /**
     * The certificate chain written into USER1; verify_password is checked against the serial
     * number of its user certificate.
     */
    Kit.Chain chain;
    File userPfx;

    @BeforeEach
    void setUp() throws Exception {
        kit = new Kit(tmp.toFile());
        // Both plugins are registered on the same Kit, so a KEY_PAIR id made by pki can be handed
        // to pfx jobs in later tests.
        pfx = kit.plugin(new PfxPlugin());
        pki = kit.plugin(new PkiPlugin());
        chain = new Kit.Chain("Pfx User", null);
        userPfx = kit.keyFile("PKCS12", "DSKEYS", "USER1", "user", PW, chain);
        // A second file at the disk root (empty path) under another alias, so that the listing has
        // to cover both the root and DSKEYS.
        kit.keyFile("PKCS12", "", "ROOTKEY", "other", PW, new Kit.Chain("Other", null));
    }

    @AfterEach
    void tearDown() {
        kit.close();
    }

    private String load() throws Exception {
        // Loads USER1 under alias "user" and keeps only an id of type PFX_KEY_STORE; tests call
        // this again whenever the previous id has been spent.
        return id("PFX_KEY_STORE", call(pfx, "load_key", kit.disk(), "DSKEYS", "USER1", "user"));
    }

    @Test
    void listsDisksAndTheKeysInRootAndDskeys() throws Exception {
        JsonArray disks = array(call(pfx, "list_disks"), "disks");
        assertEquals(1, disks.size());
        // The Kit's disk is the only one reported.
        assertEquals(kit.disk(), disks.get(0).getAsString());

        Set<String> found = new HashSet<String>();
        for (JsonElement e : array(call(pfx, "list_certificates", kit.disk()), "certificates")) {
            JsonObject k = e.getAsJsonObject();
            assertEquals(kit.disk(), k.get("disk").getAsString());
            // Each key is reduced to "path|name|alias", so the root key shows up with an empty
            // path as "|ROOTKEY|other".
            found.add(k.get("path").getAsString() + "|" + k.get("name").getAsString() + "|" + k.get("alias").getAsString());
        }
        Set<String> expected = new HashSet<String>();
        expected.add("DSKEYS|USER1|user");
        expected.add("|ROOTKEY|other");
        assertEquals(expected, found);
        // Listing every disk finds the same two keys.
        assertEquals(2, array(call(pfx, "list_all_certificates"), "certificates").size());

        // A subdirectory of the disk is not itself a disk, so it is refused with -2011.
        fail(-2011, call(pfx, "list_certificates", tmp.resolve("DSKEYS").toString()));
    }

    @Test
    void loadKeyChecksPathDiskFileNameAndAlias() throws Exception {
        String id = load();
        // The session keeps the absolute path of the file it loaded.
        assertEquals(userPfx.getAbsolutePath(), kit.sessions.getSessionData(id).get("$$KEY_STORE_PATH"));

        // The calls below each break one argument of a valid call: an unknown path gives -1002, a
        // directory that is not a disk gives -2011, a name climbing out of the path with ".."
        // gives -1003, and an alias missing from the file gives -2006.
        fail(-1002, call(pfx, "load_key", kit.disk(), "OTHER", "USER1", "user"));
        fail(-2011, call(pfx, "load_key", tmp.resolve("DSKEYS").toString(), "", "USER1", "user"));
        fail(-1003, call(pfx, "load_key", kit.disk(), "DSKEYS", "../ROOTKEY", "other"));
        fail(-2006, call(pfx, "load_key", kit.disk(), "DSKEYS", "USER1", "nobody"));
    }

    @Test
    void verifyPasswordKeepsTheChainAndRefusesAWrongPassword() throws Exception {
        String id = load();
        // The answers are used in order: PW for the first verify, "wrongPass1" for the second, and
        // nothing is left for the third.
        try (Dialogs d = Dialogs.answer(PW, "wrongPass1")) {
            ok(call(pfx, "verify_password", id));
            // After a verify succeeds, the session holds the user certificate's serial number as
            // lowercase hex.
            assertEquals(chain.user.getSerialNumber().toString(16),
                    kit.sessions.getSessionData(id).get("$$CERTIFICATE_SERIAL_NUMBER"));

            // wrong password: the clarified answer, and the password is not kept
            fail(-5005, call(pfx, "verify_password", id));
            assertNull(kit.sessions.getSessionData(id).get("$$PASSWORD"));

            // no password left to give: the dialog is cancelled
            fail(-5000, call(pfx, "verify_password", id));
            // Three verifies means three password prompts, including the one that was cancelled.
            assertEquals(3, d.count("password"));
        }
        // An id that was never issued is refused with -1010 before any dialog opens.
        fail(-1010, call(pfx, "verify_password", "unknown"));
    }

    @Test
    void changePasswordAfterTheWarningRewritesTheFile() throws Exception {
        String id = load();
        // Answers: the current password, then the new password twice, once to enter it and once to
        // confirm.
        try (Dialogs d = Dialogs.answer(PW, "newPass456", "newPass456")) {
            ok(call(pfx, "change_password", id));
            // The warning whose text contains "изменить пароль" is shown exactly once, before any
            // password is asked.
            assertEquals(1, d.count("изменить пароль"));
            assertEquals(3, d.count("password"));
        }
        // The file on disk was rewritten: it opens with the new password, and the key comes out
        // under it.
        assertNotNull(Kit.open(userPfx, "newPass456").getKey("user", "newPass456".toCharArray()));
        // The old password no longer opens the store.
        assertThrows(IOException.class, () -> Kit.open(userPfx, PW));
        // A successful change spends the id, so reusing it gives -1010.
        fail(-1010, call(pfx, "change_password", id));

        String id2 = load();
        try (Dialogs d = Dialogs.answer()) {
            // Declining the warning gives -5001 and no password prompt at all.
            d.confirm = JOptionPane.NO_OPTION;
            fail(-5001, call(pfx, "change_password", id2));
            assertEquals(0, d.count("password"));
        }
    }

    @Test
    void changePasswordThatCannotStoreTheKeyLeavesTheFileAsItWas() throws Exception {
        // a PFX file holding the certificate alone: there is no key to store under the new password
        File certOnly = new File(tmp.toFile(), "DSKEYS/CERT1.pfx");
        // A PKCS12 store holding a single certificate entry, so there is no private key to
        // re-protect under a new password.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // A KeyStore has to be loaded, here as an empty store, before entries can be added to it.
        ks.load(null, null);
        ks.setCertificateEntry("cert", chain.user);
        // With this JDK property set to NONE the certificate is written without encryption; it is
        // a JVM-wide setting.
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        try (OutputStream out = new FileOutputStream(certOnly)) {
            ks.store(out, PW.toCharArray());
        } finally {
            // Cleared in finally, so the property does not carry over into other tests running in
            // the same JVM.
            System.clearProperty("keystore.pkcs12.certProtectionAlgorithm");
        }
        // The file's bytes are saved now so they can be compared once the change has failed.
        byte[] before = Files.readAllBytes(certOnly.toPath());
        String id = id("PFX_KEY_STORE", call(pfx, "load_key", kit.disk(), "DSKEYS", "CERT1", "cert"));
        try (Dialogs d = Dialogs.answer(PW, "newPass456", "newPass456")) {
            JsonObject r = call(pfx, "change_password", id);
            assertNotNull(r);
            // The job answers with success false rather than throwing, and the whole answer goes
            // into the failure message.
            assertFalse(r.get("success").getAsBoolean(), r.toString());
        }
        // The failed change leaves the file byte for byte as it was.
        assertArrayEquals(before, Files.readAllBytes(certOnly.toPath()));
    }

    @Test
    void unloadKeyDropsOnlyPfxIds() throws Exception {
        String id = load();
        ok(call(pfx, "unload_key", id));
        // The first unload removes the id, so a second unload of it gives -1014.
        fail(-1014, call(pfx, "unload_key", id));
        // Once unloaded, the id is unknown to the other jobs as well.
        fail(-1010, call(pfx, "verify_password", id));

        String pair = id("KEY_PAIR", call(pki, "generate_key_pair", Kit.KEY_ALG, "seed"));
        // A KEY_PAIR id from pki is refused by pfx unload with the same -1014.
        fail(-1014, call(pfx, "unload_key", pair));
        // The refusal leaves that foreign session in place.
        assertNotNull(kit.sessions.getSessionData(pair));
    }

    @Test
    void savePfxStoresAGeneratedPairWithItsCertificates() throws Exception {
        String pair = id("KEY_PAIR", call(pki, "generate_key_pair", Kit.KEY_ALG, "seed"));
        // The generated KeyPair is read straight out of the session, so that a chain can be issued
        // for that same key.
        KeyPair kp = (KeyPair) kit.sessions.getSessionData(pair).get("$$KEY_PAIR");
        Kit.Chain c = new Kit.Chain("New Owner", kp);
        // Three base64 certificates, passed as the last three arguments of save_pfx.
        String[] b64 = c.base64();

        // The lowercase name "new1" is refused with -1003, while "NEW1" below is accepted with the
        // same arguments.
        fail(-1003, call(pfx, "save_pfx", kit.disk(), "DSKEYS", "new1", "new", pair, "savePass1", b64[0], b64[1], b64[2]));
        try (Dialogs d = Dialogs.answer()) {
            // a certificate of another key is refused
            String[] other = new Kit.Chain("Stranger", null).base64();
            fail(-2020, call(pfx, "save_pfx", kit.disk(), "DSKEYS", "NEW1", "new", pair, "savePass1", other[0], other[1], other[2]));

            ok(call(pfx, "save_pfx", kit.disk(), "DSKEYS", "NEW1", "new", pair, "savePass1", b64[0], b64[1], b64[2]));
        }
        KeyStore ks = Kit.open(new File(tmp.toFile(), "DSKEYS/NEW1.pfx"), "savePass1");
        Certificate[] saved = ks.getCertificateChain("new");
        assertArrayEquals(c.certs(), new Certificate[]{Kit.x509(saved[0]), Kit.x509(saved[1]), Kit.x509(saved[2])});
        assertNotNull(ks.getKey("new", "savePass1".toCharArray()));
        // The save spent the KEY_PAIR id, so the same save again gives -1010.
        fail(-1010, call(pfx, "save_pfx", kit.disk(), "DSKEYS", "NEW1", "new", pair, "savePass1", b64[0], b64[1], b64[2]));
    }

    @Test
    void saveTemporaryPfxIssuesATemporaryChain() throws Exception {
        String pair = id("KEY_PAIR", call(pki, "generate_key_pair", Kit.KEY_ALG, "seed"));
        try (Dialogs d = Dialogs.answer()) {
            // An empty path writes TMP1.pfx at the disk root; the last argument is the subject
            // that the temporary chain is issued for.
            ok(call(pfx, "save_temporary_pfx", kit.disk(), "", "TMP1", "tmp", pair, "tempPass1", "CN=Temp Owner,O=Test"));
        }
        KeyStore ks = Kit.open(new File(tmp.toFile(), "TMP1.pfx"), "tempPass1");
        Certificate[] saved = ks.getCertificateChain("tmp");
        // The plugin issues a three-certificate chain whose first certificate carries the given
        // CN.
        assertEquals(3, saved.length);
        assertTrue(Kit.x509(saved[0]).getSubjectX500Principal().getName().contains("CN=Temp Owner"));

        String pair2 = id("KEY_PAIR", call(pki, "generate_key_pair", Kit.KEY_ALG, "seed"));
        // A new pair saved under the same name TMP1 is refused with -2009, since that file already
        // exists.
        fail(-2009, call(pfx, "save_temporary_pfx", kit.disk(), "", "TMP1", "tmp", pair2, "tempPass1", "CN=Temp Owner"));
        // A PFX_KEY_STORE id where a KEY_PAIR id is expected gives -1015.
        fail(-1015, call(pfx, "save_temporary_pfx", kit.disk(), "", "TMP2", "tmp", load(), "tempPass1", "CN=Temp Owner"));
    }

    /** The key password prompt's countdown: TIMEOUT 2 s shows 2, then 1, and cancels 2 s after it began. */
    @Test
    void theDialogCountdownCancelsAfterTimeout() {
        final List<String> seen = new ArrayList<String>();
        // The setTitle override records each title the countdown sets, so the test needs no
        // display.
        JDialog dialog = new JDialog() {
            @Override
            public void setTitle(String title) {
                seen.add(title);
            }
        };
        // TIMEOUT is a mutable static field; its value is saved here so it can be put back.
        int timeout = CloseByTimeout.TIMEOUT;
        CloseByTimeout.TIMEOUT = 2000;
        try {
            // run() is called on the test thread itself, so it returns only once the cancel
            // listener has fired and added "cancel".
            new CloseByTimeout(dialog, e -> seen.add("cancel")).run();
        } finally {
            // Restored in finally, so later tests see the usual timeout even if run throws.
            CloseByTimeout.TIMEOUT = timeout;
            dialog.dispose();
        }
        // With 2000 ms the titles count 2 and then 1 before the cancel; the numbers are whole
        // seconds left.
        assertEquals(Arrays.asList("Отмена через 2 секунд", "Отмена через 1 секунд", "cancel"), seen);
    }
}
