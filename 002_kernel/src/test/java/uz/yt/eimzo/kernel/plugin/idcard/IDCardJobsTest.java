/*
 * Runs the ID-card jobs of the idcard, ckc, pkcs7, x509 and tunnel plugins against the virtual
 * card that CardKit.CardTests provides as card and kit. Before each test the plugins are created
 * anew, any PIN saved for the card's serial is removed, and two readers are set up. PIN and error
 * dialogs are answered by CardDialogs.answer in the order of its arguments, and the messages they
 * showed are gathered in dialogs.shown. verifiedBy checks a create_pkcs7 result by loading the
 * card's trust store through x509 and reading the PKCS#7 back with pkcs7. Any test that changes
 * shared state (a system property, the card's properties file, or the static list permission) puts
 * it back in a finally block.
 */
package uz.yt.eimzo.kernel.plugin.idcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.keyfiles.Kit.array;
import static uz.yt.eimzo.kernel.keyfiles.Kit.call;
import static uz.yt.eimzo.kernel.keyfiles.Kit.id;
import static uz.yt.eimzo.kernel.keyfiles.Kit.ok;
import static uz.yt.eimzo.kernel.keyfiles.Kit.thrown;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.keyfiles.Kit;
import uz.yt.eimzo.kernel.plugin.ckc.CKCPlugin;
import uz.yt.eimzo.kernel.plugin.pkcs7.Pkcs7Plugin;
import uz.yt.eimzo.kernel.plugin.tunnel.TunnelPlugin;
import uz.yt.eimzo.kernel.plugin.x509.X509Plugin;

/** The ID-card jobs on the virtual card: idcard/ckc ids, PKCS#7, certificate chain, PIN dialogs. */
@Timeout(120)
class IDCardJobsTest extends CardKit.CardTests {

    /**
     * create_pkcs7 takes the document as Base64, and verifiedBy compares the documentBase64 it
     * reads back against this same string.
     */
    static final String DATA = Base64.toBase64String("Ariza: ID-karta bilan".getBytes(StandardCharsets.UTF_8));

    IDCardPlugin idcard;
    CKCPlugin ckc;
    Pkcs7Plugin pkcs7;
    X509Plugin x509;

    @BeforeEach
    void setUp() {
        // Each plugin is registered through kit so that Kit.call can drive its jobs by name.
        idcard = kit.plugin(new IDCardPlugin());
        ckc = kit.plugin(new CKCPlugin());
        pkcs7 = kit.plugin(new Pkcs7Plugin());
        x509 = kit.plugin(new X509Plugin());
        // The PIN is saved statically per card serial, so it has to be cleared here or one test's
        // saved PIN would skip the dialog in the next test; aCancelledPinDialogCancelsTheJob
        // relies on this when it checks that nothing is saved.
        IDCardPlugin.removePINCode(card.serialHex());
        // Two readers by default: signThroughTheCkcDialog expects two entries from list_ckc, and
        // tests that sign with a saved PIN narrow this to one reader.
        CardKit.readers(2);
    }

    /** The card's PKCS#7 as get_pkcs7_attached_info sees it with the card's trust store: the signer entry. */
    private JsonObject verifiedBy(JsonObject created) throws Exception {
        ok(created);
        assertEquals(card.serialHex(), created.get("signer_serial_number").getAsString());
        // Passing this TRUST_STORE id as the tsid is what makes get_pkcs7_attached_info report
        // certificateVerified for the signer.
        String tsid = id("TRUST_STORE", call(x509, "load_truststore", card.trustStore.getPath(), CardKit.STORE_PASSWORD));
        JsonObject info = call(pkcs7, "get_pkcs7_attached_info", created.get("pkcs7_64").getAsString(), tsid);
        ok(info);
        assertEquals(DATA, info.getAsJsonObject("pkcs7Info").get("documentBase64").getAsString());
        JsonObject s = info.getAsJsonObject("pkcs7Info").getAsJsonArray("signers").get(0).getAsJsonObject();
        assertTrue(s.get("verified").getAsBoolean(), s.toString());
        assertTrue(s.get("certificateVerified").getAsBoolean(), s.toString());
        assertEquals(card.serialHex(), s.getAsJsonArray("certificate").get(0).getAsJsonObject().get("serialNumber").getAsString());
        // The signature_hex returned by create_pkcs7 must equal the signer's signature as parsed
        // from the PKCS#7 itself.
        assertEquals(created.get("signature_hex").getAsString(), s.get("signature").getAsString());
        return s;
    }

    @Test
    void signsWithTheSavedPinWithoutADialog() throws Exception {
        // With one reader and the PIN already saved for this card's serial, load_key and
        // create_pkcs7 need no user input, so kit.notes has to stay empty.
        CardKit.readers(1);
        IDCardPlugin.savePINCode(card.serialHex(), CardKit.PIN);
        String id = id("IDCARD_EIMZO_KEY_STORE", call(idcard, "load_key"));

        verifiedBy(call(pkcs7, "create_pkcs7", DATA, id, "no"));
        assertTrue(kit.notes.isEmpty(), "no PIN prompt: " + kit.notes);
    }

    @Test
    void readsTheCertificateChainOfTheCard() throws Exception {
        CardKit.readers(1);
        IDCardPlugin.savePINCode(card.serialHex(), CardKit.PIN);
        String id = id("IDCARD_EIMZO_KEY_STORE", call(idcard, "load_key"));

        // The chain runs from the card's user certificate through its CA to the root, in that
        // order, each as Base64 DER.
        JsonArray certs = array(call(x509, "get_certificate_chain", id), "certificates");
        assertEquals(3, certs.size());
        assertArrayEquals(card.user.getEncoded(), Base64.decode(certs.get(0).getAsString()));
        assertArrayEquals(card.ca.getEncoded(), Base64.decode(certs.get(1).getAsString()));
        assertArrayEquals(card.root.getEncoded(), Base64.decode(certs.get(2).getAsString()));
    }

    /** After the saved PIN is accepted no PIN dialog follows, so a later failure is the job's answer. */
    @Test
    void aFailureAfterTheSavedPinIsTheAnswer() throws Exception {
        CardKit.readers(1);
        IDCardPlugin.savePINCode(card.serialHex(), CardKit.PIN);
        String id = id("IDCARD_EIMZO_KEY_STORE", call(idcard, "load_key"));
        TunnelPlugin tunnel = kit.plugin(new TunnelPlugin());
        tunnel.setContextProvider(key -> "origin".equals(key) ? "http://localhost:8080" : null);
        String property = "tunnel." + Hex.toHexString("localhost".getBytes(StandardCharsets.US_ASCII));
        int closedPort;
        // Port 0 takes a free loopback port, and the socket closes at the end of the block, so a
        // later connect to closedPort is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        // card1.properties holds the virtual card's state, and its bytes are saved so the finally
        // block can undo the CA_CERTIFICATE change below.
        File state = new File(card.dir, "card1.properties");
        byte[] saved = Files.readAllBytes(state.toPath());
        // With no answers given, only error dialogs can appear here; each of the three failing
        // jobs must show one.
        try (CardDialogs dialogs = CardDialogs.answer()) {
            // data that is not Base64
            thrown("DecoderException", call(pkcs7, "create_pkcs7", "@@@@", id, "no"));
            // no tunnel server listens at the configured address
            System.setProperty(property, "127.0.0.1:" + closedPort);
            // The property name is tunnel. followed by the hex of the host from the origin that
            // the context provider returns.
            thrown("ConnectException", call(tunnel, "create_tunnel", "5", id));
            // the card's CA certificate is damaged
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(state)) {
                p.load(in);
            }
            // The card state is rewritten on disk while the key id stays loaded, so
            // get_certificate_chain reads the damaged entry.
            p.setProperty("file.CA_CERTIFICATE", "3000");
            try (OutputStream out = new FileOutputStream(state)) {
                p.store(out, null);
            }
            // This failure comes back as success false rather than through thrown, unlike the two
            // jobs above.
            JsonObject r = call(x509, "get_certificate_chain", id);
            assertNotNull(r);
            assertFalse(r.get("success").getAsBoolean(), r.toString());
            assertEquals(3, dialogs.shown.size(), dialogs.shown.toString()); // each error was shown too
        } finally {
            // Both the tunnel address and the card file are restored even when an assertion fails.
            System.clearProperty(property);
            Files.write(state.toPath(), saved);
        }
    }

    @Test
    void aWrongPinInTheDialogIsReportedAndTheRightOneSigns() throws Exception {
        String id = id("IDCARD_EIMZO_KEY_STORE", call(idcard, "load_key"));
        JsonObject created;
        List<String> shown;
        // The answers are used in order: the first dialog gets the wrong PIN 13579, the card
        // rejects it and an error dialog reports the tries left, then a second PIN dialog gets
        // CardKit.PIN, which gives three shown entries in total.
        try (CardDialogs dialogs = CardDialogs.answer("13579", CardKit.PIN)) {
            created = call(pkcs7, "create_pkcs7", DATA, id, "no");
            // The copy is taken inside the try, before dialogs is closed.
            shown = new ArrayList<String>(dialogs.shown);
        }
        verifiedBy(created);
        // each dialog showed the card's certificate number; the wrong PIN was reported with the tries left
        String dialog = "pin-dialog " + card.serialHex().toUpperCase();
        assertEquals(Arrays.asList(dialog, "PIN-код неправильный.\nОсталось 9 попыток.", dialog), shown);
        // the PIN that worked is remembered for the card's certificate
        assertEquals(CardKit.PIN, IDCardPlugin.getSavedPINCode(card.serialHex()));
    }

    @Test
    void ckcListsTheReadersAndSignsThroughItsPinDialog() throws Exception {
        assertEquals(Arrays.asList("idcard"), strings(array(call(ckc, "supported_ckc"), "types")));
        // allowList is static and shared across tests, so its current value is kept and put back
        // in the finally block.
        boolean allowed = IDCardPlugin.isAllowedToList();
        try {
            IDCardPlugin.allowList(false);
            // With listing off, list_ckc returns an empty ckc array even though two readers exist.
            assertEquals(0, array(call(ckc, "list_ckc"), "ckc").size(), "listing not allowed: no readers");
            IDCardPlugin.allowList(true);
            signThroughTheCkcDialog();
        } finally {
            IDCardPlugin.allowList(allowed);
        }
    }

    private void signThroughTheCkcDialog() throws Exception {
        // The two readers from setUp give two entries; the first is the idcard reader named
        // CardKit.READER.
        JsonArray list = array(call(ckc, "list_ckc"), "ckc");
        assertEquals(2, list.size());
        JsonObject first = list.get(0).getAsJsonObject();
        assertEquals("idcard", first.get("type").getAsString());
        assertEquals(CardKit.READER, first.get("deviceID").getAsString());

        // A CKC_STORE id signs through its own dialog, shown as ckc-dialog with the upper-case
        // card serial, and one PIN answer is enough.
        String id = id("CKC_STORE", call(ckc, "load_key"));
        JsonObject created;
        List<String> shown;
        try (CardDialogs dialogs = CardDialogs.answer(CardKit.PIN)) {
            created = call(pkcs7, "create_pkcs7", DATA, id, "no");
            shown = new ArrayList<String>(dialogs.shown);
        }
        verifiedBy(created);
        assertEquals(Arrays.asList("ckc-dialog " + card.serialHex().toUpperCase()), shown);
    }

    @Test
    void aCancelledPinDialogCancelsTheJob() throws Exception {
        String id = id("IDCARD_EIMZO_KEY_STORE", call(idcard, "load_key"));
        try (CardDialogs dialogs = CardDialogs.answer()) {
            // answer() with no answers cancels the PIN dialog, and the job fails with code -5001.
            Kit.fail(-5001, call(x509, "get_certificate_chain", id));
            assertEquals(Arrays.asList("pin-dialog " + card.serialHex().toUpperCase()), dialogs.shown);
        }
        // A cancelled dialog leaves no PIN saved for the card.
        assertNull(IDCardPlugin.getSavedPINCode(card.serialHex()));
    }

    /**
     * Turns a JSON array of strings into a List so it can be compared with Arrays.asList.
     */
    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<String>();
        for (JsonElement e : a) {
            out.add(e.getAsString());
        }
        return out;
    }
}
