/*
 * Drives the server through Fixture's real WebSocket clients: each test sends a call to a named
 * plugin and checks the JSON answer. The tests cover plain plugin answers, the fail response for
 * an unknown function, the apidoc listing, and the Origin header reaching the tunnel plugin
 * through the server's context. One test checks that a call blocked on a password dialog leaves
 * other connections answered. Tests that touch files point the static
 * CommonUtils.DEFAULT_NIX_PFX_DIRECTORY at a fresh temporary folder.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.eimzo.kernel.gui.PasswordDialog;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.websocket.server.Fixture.Client;

/** Calls over a real WebSocket connection on loopback, answered by the kernel's plugins. */
class ServerTest {

    /**
     * A fresh temporary folder per test, used as the PFX disk.
     */
    @TempDir
    File disk;

    /**
     * The whole answer is the failure message, so a failed assertion shows what the plugin said.
     */
    private static void ok(JsonObject answer) {
        assertTrue(answer.get("success").getAsBoolean(), answer.toString());
    }

    @Test
    void listDisksIsAnswered() throws Exception {
        try (Client c = new Client(null)) {
            // The field is static and TrayItemsTest changes it too, so each test sets it before
            // calling.
            CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = disk.getPath();
            JsonObject answer = c.call("pfx", "list_disks");
            ok(answer);
            // The configured folder comes back as the first disk, as an absolute path.
            assertEquals(disk.getAbsolutePath(), answer.getAsJsonArray("disks").get(0).getAsString());
        }
    }

    @Test
    void certificateInfoIsAnswered() throws Exception {
        // The card's root certificate is read as DER and sent base64-encoded as the only argument.
        String cert64 = Base64.toBase64String(Files.readAllBytes(Fixture.ROOT.toPath()));
        try (Client c = new Client(null)) {
            JsonObject answer = c.call("x509", "get_certificate_info", cert64);
            ok(answer);
            JsonObject info = answer.getAsJsonObject("certificateInfo");
            assertEquals("Virtual Card Test Root", info.getAsJsonObject("subjectInfo").get("CN").getAsString());
            assertEquals("OZDST-1092-2009-2", info.get("publicKeyAlgName").getAsString());
        }
    }

    @Test
    void callNoPluginTakesGetsFailResponse() throws Exception {
        try (Client c = new Client(null)) {
            // The pfx plugin exists but has no function of this name; the answer must carry the
            // same status -1 the server uses when no plugin answers.
            JsonObject answer = c.call("pfx", "no_such_function");
            assertFalse(answer.get("success").getAsBoolean());
            assertEquals(-1, answer.get("status").getAsInt());
        }
    }

    @Test
    void apidocListsEveryPlugin() throws Exception {
        try (Client c = new Client(null)) {
            // Sends the bare word rather than JSON. The answer is a JSON array of API docs, each
            // carrying a name.
            c.send("apidoc");
            Set<String> names = new HashSet<>();
            for (JsonElement doc : JsonParser.parseString(c.nextText()).getAsJsonArray()) {
                names.add(doc.getAsJsonObject().get("name").getAsString());
            }
            // Checks presence only, so plugins beyond these are allowed.
            for (String name : "certkey ckc crl cryptoauth fileio ftjc pfx pki pkcs7 tunnel x509 ytks cipher idcard".split(" ")) {
                assertTrue(names.contains(name), name + " in " + names);
            }
        }
    }

    @Test
    void tunnelPluginGetsTheCallersOrigin() throws Exception {
        // One connection sends an Origin header and the other sends none; both make the same
        // tunnel call.
        try (Client page = new Client("https://example.uz"); Client noOrigin = new Client(null)) {
            // no tunnel.<hex host> setting for example.uz: refused naming the host of the Origin header
            JsonObject answer = page.call("tunnel", "create_tunnel", "1", "no-key");
            assertEquals(-1027, answer.get("status").getAsInt(), answer.toString());
            assertTrue(answer.get("reason").getAsString().contains("example.uz"), answer.toString());
            // Without an Origin header the same call fails with a different status.
            assertEquals(-1025, noOrigin.call("tunnel", "create_tunnel", "1", "no-key").get("status").getAsInt());
        }
    }

    @Test
    void callWaitingOnPasswordDialogHoldsUpNoOtherConnection() throws Exception {
        try (Client signer = new Client(null)) {
            CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = disk.getPath();
            Files.copy(new File(Fixture.CARD_DIR, "issuer.p12").toPath(), new File(disk, "ca.pfx").toPath());
            // Loads the copied CA key store from the temporary disk; the answer's id names the
            // loaded key for the signing call.
            JsonObject key = signer.call("pfx", "load_key", disk.getPath(), "", "ca", "ca");
            ok(key);
            // Sent without waiting for an answer: the signing call stops on the password dialog,
            // so it answers only once the dialog is filled in.
            signer.send("pkcs7", "create_pkcs7", Base64.toBase64String("text".getBytes("UTF-8")), key.get("id").getAsString(), "no");
            final PasswordDialog dialog = Fixture.shown(PasswordDialog.class);

            // the server reads connections on one worker thread per processor: one of these shares the signer's
            for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                // Each of these connections must be answered while the dialog is still up, which
                // holds because calls run on the server's pool rather than on the thread that
                // reads the connection.
                try (Client other = new Client(null)) {
                    JsonArray disks = other.call("pfx", "list_disks").getAsJsonArray("disks");
                    assertEquals(disk.getAbsolutePath(), disks.get(0).getAsString());
                }
            }
            assertTrue(dialog.isShowing());

            // Enters the CA key store password and presses OK on the event thread, which lets the
            // waiting signing call go on.
            Fixture.edt(new Runnable() {
                @Override
                public void run() {
                    dialog.fPassword.setText("12345678");
                    dialog.btnOk.doClick();
                }
            });
            // The signer's one queued answer is the signature.
            JsonObject signed = signer.next();
            ok(signed);
            assertFalse(signed.get("pkcs7_64").getAsString().isEmpty());
        }
    }
}
