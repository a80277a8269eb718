/*
 * Encrypts and decrypts a document between PFX key files and the virtual card, all under the
 * card's CA. The setup writes three key files issued by that CA, and the plugin's trust store is
 * switched to the card's, so receivers are checked against the card's root and CA. Passwords are
 * remembered for every loaded id, so no dialog opens. Receivers that the trust store does not
 * cover, or whose CA did not issue them, are refused.
 */
package uz.yt.eimzo.kernel.plugin.cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.keyfiles.Kit.b64;
import static uz.yt.eimzo.kernel.keyfiles.Kit.call;
import static uz.yt.eimzo.kernel.keyfiles.Kit.fail;
import static uz.yt.eimzo.kernel.keyfiles.Kit.id;
import static uz.yt.eimzo.kernel.keyfiles.Kit.ok;
import static uz.yt.eimzo.kernel.keyfiles.Kit.thrown;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.keyfiles.Kit;
import uz.yt.eimzo.kernel.plugin.idcard.CardKit;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.pfx.PfxPlugin;

/**
 * cipher jobs: key files issued by the virtual card's CA, the card itself, and the trust store
 * the plugin reads (its test-truststore.jks, pointed at the card's one from this package).
 */
@Timeout(120)
class CipherPluginTest extends CardKit.CardTests {

    static final String PW = "cipherPass1";
    /**
     * The document is sent as base64 of its UTF-8 bytes, and decryption has to return the same
     * string.
     */
    static final String DATA = Base64.toBase64String("Maxfiy hujjat / secret document".getBytes(StandardCharsets.UTF_8));

    PfxPlugin pfx;
    CipherPlugin cipher;
    X509Certificate alice;
    X509Certificate bob;

    @BeforeEach
    void setUp() throws Exception {
        pfx = kit.plugin(new PfxPlugin());
        cipher = kit.plugin(new CipherPlugin());
        // Setting this field makes the plugin verify receivers against the card's root and CA.
        cipher.testTruststoreFile = card.trustStore;
        alice = card.keyFile(new File(kit.disk, "DSKEYS/ALICE.pfx"), PW, "Alice");
        bob = card.keyFile(new File(kit.disk, "DSKEYS/BOB.pfx"), PW, "Bob");
        // Carol's certificate is not kept: her key only serves as a receiver the document was not
        // meant for.
        card.keyFile(new File(kit.disk, "DSKEYS/CAROL.pfx"), PW, "Carol");
    }

    private String load(String name) throws Exception {
        String id = id("PFX_KEY_STORE", call(pfx, "load_key", kit.disk(), "DSKEYS", name, "key"));
        // The password is stored for the session, so later jobs do not prompt for it.
        kit.rememberPassword(id, PW);
        return id;
    }

    private JsonObject encrypt(String id, X509Certificate to, X509Certificate toCa, String engine, String mode) throws Exception {
        // The receiver certificate and the CA named as its issuer are passed as base64, followed
        // by the engine and mode strings.
        return call(cipher, "encrypt_document", DATA, id, b64(to), b64(toCa), engine, mode);
    }

    /** Decrypts and checks the data and the sender the answer names. */
    private void decrypts(JsonObject encrypted, String id, X509Certificate sender) throws Exception {
        ok(encrypted);
        // Only the encrypted_64 field of the encrypt answer is handed to decrypt.
        JsonObject d = call(cipher, "decrypt_document", encrypted.get("encrypted_64").getAsString(), id);
        ok(d);
        assertEquals(DATA, d.get("data_64").getAsString());
        // The sender named by decrypt is checked against the expected certificate's serial in
        // lowercase hex.
        assertEquals(sender.getSerialNumber().toString(16), d.getAsJsonObject("sender").get("serialNumber").getAsString());
    }

    @Test
    void onlyTheReceiverDecryptsAndOnlyTrustedReceiversAreAccepted() throws Exception {
        // Alice encrypts for Bob with an explicit engine and mode, and the answer names both
        // serials.
        JsonObject e = encrypt(load("ALICE"), bob, card.ca, "GOST28147_E_A", "CFB");
        ok(e);
        assertEquals(alice.getSerialNumber().toString(16), e.get("sender_serial_number").getAsString());
        assertEquals(bob.getSerialNumber().toString(16), e.get("recipient_serial_number").getAsString());
        decrypts(e, load("BOB"), alice);

        // Carol's key cannot decrypt a document made for Bob, and the job gives -2007.
        fail(-2007, call(cipher, "decrypt_document", e.get("encrypted_64").getAsString(), load("CAROL")));

        // a receiver whose chain does not reach the trust store is refused before any key is used
        Kit.Chain stranger = new Kit.Chain("Stranger", null);
        // Empty engine and mode strings are still accepted; the refusal here comes from the
        // certificate check.
        JsonObject r = encrypt(load("ALICE"), stranger.user, stranger.ca, "", "");
        thrown("CertificateException", r);
        assertTrue(r.get("reason").getAsString().startsWith("Неудалось верифицировать путь"), r.toString());
        // nor is a receiver certificate that the given CA did not issue
        thrown("SignatureException", encrypt(load("ALICE"), bob, stranger.ca, "", ""));
    }

    @Test
    void theCardEncryptsForAKeyFileAndDecryptsFromIt() throws Exception {
        // With a single reader, only the personalized card is present, since reader 2 holds a
        // blank card.
        CardKit.readers(1);
        // The PIN is stored under the card certificate's serial, so loading the card does not
        // prompt for it.
        IDCardPlugin.savePINCode(card.serialHex(), CardKit.PIN);
        String cardId = id("IDCARD_EIMZO_KEY_STORE", call(kit.plugin(new IDCardPlugin()), "load_key"));

        JsonObject fromCard = encrypt(cardId, bob, card.ca, "", "");
        ok(fromCard);
        // When the card encrypts, the sender serial it reports is the card's own.
        assertEquals(card.serialHex(), fromCard.get("sender_serial_number").getAsString());
        decrypts(fromCard, load("BOB"), card.user);

        // In the other direction, Alice encrypts for the card's certificate with another engine
        // and mode, and the card decrypts it.
        decrypts(encrypt(load("ALICE"), card.user, card.ca, "GOST28147_D_A", "GOFB"), cardId, alice);
    }
}
