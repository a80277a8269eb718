/*
 * Exercises the ytks plugin's jobs against a temporary disk holding one YTKS key file, USER1 under
 * DSKEYS. Unlike pfx, load_key also takes the certificate's serial in lowercase hex, and listing
 * reports certificate details without asking for a password. Loaded ids are spent by
 * change_password and save_ytks, which is why tests load again after those jobs. Password prompts
 * take their answers in order from a Dialogs object opened in try-with-resources.
 */
package uz.yt.eimzo.kernel.keyfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static uz.yt.eimzo.kernel.keyfiles.Kit.array;
import static uz.yt.eimzo.kernel.keyfiles.Kit.call;
import static uz.yt.eimzo.kernel.keyfiles.Kit.fail;
import static uz.yt.eimzo.kernel.keyfiles.Kit.id;
import static uz.yt.eimzo.kernel.keyfiles.Kit.ok;
import static uz.yt.eimzo.kernel.keyfiles.Kit.thrown;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.plugin.pki.PkiPlugin;
import uz.yt.eimzo.kernel.plugin.ytks.YtksPlugin;

@Timeout(120)
class YtksPluginTest {

    static final String PW = "ytksPass123";

    @TempDir
    Path tmp;
    Kit kit;
    YtksPlugin ytks;
    Kit.Chain chain;
    File userYks;
    /**
     * The user certificate's serial in lowercase hex, the fifth argument that load_key checks.
     */
    String serial;

    @BeforeEach
    void setUp() throws Exception {
        kit = new Kit(tmp.toFile());
        ytks = kit.plugin(new YtksPlugin());
        chain = new Kit.Chain("Ytks User", null);
        serial = chain.user.getSerialNumber().toString(16);
        userYks = kit.keyFile("YTKS", "DSKEYS", "USER1", "user", PW, chain);
    }

    @AfterEach
    void tearDown() {
        kit.close();
    }

    private String load() throws Exception {
        // Fails unless the answer carries a YTKS_KEY_STORE id.
        return id("YTKS_KEY_STORE", call(ytks, "load_key", kit.disk(), "DSKEYS", "USER1", "user", serial));
    }

    @Test
    void listsDisksAndKeysWithoutAPassword() throws Exception {
        assertEquals(kit.disk(), array(call(ytks, "list_disks"), "disks").get(0).getAsString());

        JsonArray keys = array(call(ytks, "list_certificates", kit.disk()), "certificates");
        assertEquals(1, keys.size());
        JsonObject k = keys.get(0).getAsJsonObject();
        assertEquals("DSKEYS", k.get("path").getAsString());
        assertEquals("USER1", k.get("name").getAsString());
        assertEquals("user", k.get("alias").getAsString());
        // These certificate fields come from listing alone; no password is asked for.
        assertEquals(serial, k.get("serialNumber").getAsString());
        assertEquals(Kit.KEY_ALG, k.get("publicKeyAlgName").getAsString());
        assertEquals(chain.user.getSubjectDN().getName(), k.get("subjectName").getAsString());

        // the listed name loads again, whatever the file is called
        Kit.Chain other = new Kit.Chain("Old Key", null);
        // A second key at the disk root, in a file whose name is lowercase.
        kit.keyFile("YTKS", "", "oldyks", "old", PW, other);
        JsonArray all = array(call(ytks, "list_all_certificates"), "certificates");
        assertEquals(2, all.size());
        JsonObject o = all.get(0).getAsJsonObject();
        // With two files present, the root key "oldyks" is listed first.
        assertEquals("oldyks", o.get("name").getAsString());
        // The listed path, name, alias and serial are fed straight back into load_key, which has
        // to accept them.
        id("YTKS_KEY_STORE", call(ytks, "load_key", kit.disk(), o.get("path").getAsString(), o.get("name").getAsString(),
                o.get("alias").getAsString(), o.get("serialNumber").getAsString()));

        fail(-2011, call(ytks, "list_certificates", tmp.resolve("DSKEYS").toString()));
    }

    @Test
    void loadKeyChecksPathDiskFileNameAndSerial() throws Exception {
        String id = load();
        assertEquals(userYks.getAbsolutePath(), kit.sessions.getSessionData(id).get("$$KEY_STORE_PATH"));

        // Again one argument is broken per call: an unknown path gives -1002, a disk that does not
        // exist gives -2011, a name with a slash gives -1003, and a serial that does not match
        // gives -2024.
        fail(-1002, call(ytks, "load_key", kit.disk(), "KEYS", "USER1", "user", serial));
        fail(-2011, call(ytks, "load_key", "/nonexistent-disk", "DSKEYS", "USER1", "user", serial));
        fail(-1003, call(ytks, "load_key", kit.disk(), "", "DSKEYS/USER1", "user", serial));
        fail(-2024, call(ytks, "load_key", kit.disk(), "DSKEYS", "USER1", "user", "ab12"));
    }

    @Test
    void verifyPasswordRecoversTheKeyAndRefusesAWrongPassword() throws Exception {
        String id = load();
        // PW opens the key, "wrongPass1" is the wrong answer, and nothing is queued for the third
        // call.
        try (Dialogs d = Dialogs.answer(PW, "wrongPass1")) {
            ok(call(ytks, "verify_password", id));
            // A wrong password comes back as the UnrecoverableKeyException it raised, not as a
            // separate error code as in pfx.
            thrown("UnrecoverableKeyException", call(ytks, "verify_password", id));
            assertNull(kit.sessions.getSessionData(id).get("$$PASSWORD"));
            // With no answers left, the prompt is cancelled and the job gives -5000.
            fail(-5000, call(ytks, "verify_password", id));
        }
        fail(-1010, call(ytks, "verify_password", "unknown"));
    }

    @Test
    void changePasswordRewritesTheFile() throws Exception {
        String id = load();
        try (Dialogs d = Dialogs.answer(PW, "newPass456", "newPass456")) {
            ok(call(ytks, "change_password", id));
            // Three prompts: the current password, the new one, and its confirmation.
            assertEquals(3, d.count("password"));
        }
        assertNotNull(Kit.open(userYks, "newPass456").getKey("user", "newPass456".toCharArray()));
        assertThrows(IOException.class, () -> Kit.open(userYks, PW));
        // The change spent the id.
        fail(-1010, call(ytks, "change_password", id));

        String id2 = load();
        try (Dialogs d = Dialogs.answer("newPass456", "oneNew789", "otherNew789")) {
            // A confirmation that differs from the new password gives -5004.
            fail(-5004, call(ytks, "change_password", id2));
        }
        // The refused change leaves the file opening with the password set before it.
        assertNotNull(Kit.open(userYks, "newPass456"));
    }

    @Test
    void unloadKeyDropsOnlyYtksIds() throws Exception {
        String id = load();
        ok(call(ytks, "unload_key", id));
        // Unloading an id twice, or unloading a KEY_PAIR id, gives -1013.
        fail(-1013, call(ytks, "unload_key", id));

        PkiPlugin pki = kit.plugin(new PkiPlugin());
        String pair = id("KEY_PAIR", call(pki, "generate_key_pair", Kit.KEY_ALG, "seed"));
        fail(-1013, call(ytks, "unload_key", pair));
    }

    @Test
    void saveYtksStoresAGeneratedPairOrRenewsALoadedKey() throws Exception {
        PkiPlugin pki = kit.plugin(new PkiPlugin());
        String pair = id("KEY_PAIR", call(pki, "generate_key_pair", Kit.KEY_ALG, "seed"));
        Kit.Chain c = new Kit.Chain("New Owner", (KeyPair) kit.sessions.getSessionData(pair).get("$$KEY_PAIR"));
        String[] b64 = c.base64();

        // A dot in the name is refused with -1003.
        fail(-1003, call(ytks, "save_ytks", kit.disk(), "", "NEW.1", "new", pair, "savePass1", b64[0], b64[1], b64[2]));
        ok(call(ytks, "save_ytks", kit.disk(), "", "NEW1", "new", pair, "savePass1", b64[0], b64[1], b64[2]));
        // With an empty path the file is written as NEW1.yks at the disk root.
        KeyStore ks = Kit.open(new File(tmp.toFile(), "NEW1.yks"), "savePass1");
        assertEquals(3, ks.getCertificateChain("new").length);
        // the saved file loads by the new certificate's serial
        id("YTKS_KEY_STORE", call(ytks, "load_key", kit.disk(), "", "NEW1", "new", c.user.getSerialNumber().toString(16)));
        // The save spent the KEY_PAIR id.
        fail(-1010, call(ytks, "save_ytks", kit.disk(), "", "NEW2", "new", pair, "savePass1", b64[0], b64[1], b64[2]));

        // renewal: the loaded key with new certificates, its password asked
        Kit.Chain renewed = new Kit.Chain("Ytks User", new KeyPair(chain.user.getPublicKey(), chain.userKey));
        String[] r64 = renewed.base64();
        // The only prompt is for the loaded key's password; the new file's password is passed as
        // an argument.
        try (Dialogs d = Dialogs.answer(PW)) {
            ok(call(ytks, "save_ytks", kit.disk(), "DSKEYS", "RENEW1", "user", load(), "renewPass1", r64[0], r64[1], r64[2]));
        }
        // The file written under the new name holds the renewed user certificate.
        assertEquals(renewed.user, Kit.x509(Kit.open(new File(tmp.toFile(), "DSKEYS/RENEW1.yks"), "renewPass1").getCertificate("user")));
    }
}
