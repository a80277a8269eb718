/*
 * JUnit tests drive each feature of the user tool through the frame's public components, running
 * on the virtual readers that Fixture starts. Each test begins on a freshly personalized card,
 * sets fields on the event thread, clicks a button, answers the dialogs the tool opens, and waits
 * for the event queue to settle. Results are checked against the card as read in a separate
 * session through Fixture, against digests computed here with the BC provider, or, for signatures,
 * against the kernel's x509 and pkcs7 plugins loaded with the card's test trust store.
 */
package uz.yt.eimzo.idcard.usertool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.idcard.usertool.Fixture.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JOptionPane;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.eimzo.kernel.plugin.pkcs7.Pkcs7Plugin;
import uz.yt.eimzo.kernel.plugin.x509.X509Plugin;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.InvalidUserPINException;

/** Each job of the user tool, worked through its window on the virtual card. */
class UserToolJobsTest {

    /**
     * JUnit makes a new temporary directory for each test; it holds the files the tests choose and
     * save.
     */
    @TempDir
    File dir;

    @BeforeEach
    void freshCard() throws Exception {
        // Re-personalizing before each test stops PIN tries, written files and used memory
        // carrying over from one test to the next.
        fresh();
    }

    @Test
    void refreshShowsTheCardsProperties() throws Exception {
        click(F.bUpdate);
        settle();
        // After a refresh both virtual readers are listed in order and none is selected, so no
        // card is read until one is chosen.
        assertEquals(Arrays.asList(READER1, "Virtual ID-Card Reader 2"),
                ui(() -> Arrays.asList(F.cbReader.getItemAt(0), F.cbReader.getItemAt(1))));
        assertNull(ui(F.cbReader::getSelectedItem));

        // Reader 2 holds a blank card, so only the hardware rows and the state row appear, and the
        // tabs stay disabled.
        later(() -> F.cbReader.setSelectedIndex(1));
        settle();
        Map<String, String> blank = properties();
        assertEquals(Arrays.asList("Версия", "Сер.№ устройства", "ATR", "CPLC", "Состояние ID-карты"), new ArrayList<>(blank.keySet()));
        assertEquals("НЕПЕРСОНАЛИЗИРОВАН", blank.get("Состояние ID-карты"));
        assertFalse(ui(F.tpPanels::isEnabled));

        later(() -> F.cbReader.setSelectedIndex(0));
        settle();
        Map<String, String> p = properties();
        X509Certificate user = certificate(FileType.USER_CERTIFICATE);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("v1.02", p.get("Версия"));
        // Each expected value is read from the card or its certificate directly, so the test does
        // not depend on what personalization wrote.
        assertEquals(Hex.toHexString(card(a -> a.getCardIDInfo().getHardwareUID())), p.get("Сер.№ устройства"));
        // asUnsignedByteArray drops the sign byte that BigInteger adds when the serial's top bit
        // is set, matching how the tool prints the serial in hex.
        assertEquals(Hex.toHexString(BigIntegers.asUnsignedByteArray(user.getSerialNumber())), p.get("№ Сертификата"));
        assertEquals(f.format(user.getNotBefore()) + " - " + f.format(user.getNotAfter()), p.get("Срок действия"));
        // Subject rows are keyed with two leading spaces, and the map lookup must match them
        // exactly.
        assertEquals("TESTOV TEST TESTOVICH", p.get("  Ф.И.О."));
        assertEquals("31234567890123", p.get("  ПИН ФЛ"));
        assertEquals("987654321", p.get("  Юр.ИНН"));
        assertEquals("123456789", p.get("  Физ.ИНН"));
        assertEquals("VIRTUAL CARD TEST LLC", p.get("  Организация"));
        assertEquals(" есть 10 попыток ввода", p.get("ПИН-код"));
        assertEquals(freeMemory() + " байт", p.get("Своб.пост. память"));
        // The state row appears only for an unpersonalized card.
        assertFalse(p.containsKey("Состояние ID-карты"));
        assertTrue(ui(F.tpPanels::isEnabled));
    }

    @Test
    void changePin() throws Exception {
        edt(() -> F.tpPanels.setSelectedIndex(1));
        // Mismatched new PINs are rejected before the card is asked, so the try count stays at 10.
        pins(PIN, "5678", "5679");
        click(F.bChangePIN);
        assertEquals("Новые PIN-коды несоответствуют", message());
        settle();
        assertEquals(10, triesLeft());

        // A wrong current PIN costs one try: 10 becomes 9, and the message reports that 9 remain.
        pins("4321", "12345678", "12345678");
        click(F.bChangePIN);
        assertEquals("PIN-код неверный\nУстройство заблокируется после 9 ввода неправильных PIN-кодов", message());
        settle();
        assertEquals(9, triesLeft());

        // A correct change resets the counter to 10; afterwards the new PIN validates on the card
        // and the old one is refused.
        pins(PIN, "12345678", "12345678");
        click(F.bChangePIN);
        assertEquals("Новый PIN-код установлен", message());
        settle();
        assertEquals(10, triesLeft());
        card(a -> {
            a.validatePIN("12345678");
            return null;
        });
        assertThrows(InvalidUserPINException.class, () -> card(a -> {
            a.validatePIN(PIN);
            return null;
        }));
    }

    @Test
    void signTypedTextAttachedAndDetached() throws Exception {
        String text = "Hello, card! Привет";
        byte[] data = text.getBytes(); // as the tool reads the text area
        edt(() -> {
            F.tpPanels.setSelectedIndex(2);
            F.tpSignFrom.setSelectedIndex(0);
            F.rbPkcs7Attached.setSelected(true);
            F.pfPINSign.setText(PIN);
            F.taText1.setText(text);
        });
        // The expected digest is computed with the same provider algorithm over the same bytes, so
        // it must equal the hex shown in the hash field.
        String hash = Hex.toHexString(MessageDigest.getInstance("OZDST-1106-2009-2-A", bc()).digest(data));
        // The tool hashes after the text changes, so the test polls for up to 200 × 50 ms = 10 s
        // until the digest shows and signing is enabled.
        until("the text's digest", () -> hash.equals(F.tfHash.getText()) && F.bCreatePkcs7.isEnabled());

        click(F.bCreatePkcs7);
        settle();
        String attachedP7 = ui(F.taPkcs7Base64::getText);
        // pkcs7Info has already checked the signer; the attached signature must also carry the
        // document, compared here as Base64.
        JsonObject attached = pkcs7Info("get_pkcs7_attached_info", attachedP7);
        assertEquals(Base64.toBase64String(data), attached.get("documentBase64").getAsString());

        edt(() -> {
            F.rbPkcs7Detached.setSelected(true);
            // Clearing the output makes sure the next read sees the new detached signature and not
            // the attached one left in the area.
            F.taPkcs7Base64.setText("");
        });
        click(F.bCreatePkcs7);
        settle();
        String p7 = ui(F.taPkcs7Base64::getText);
        assertNull(new CMSSignedData(Base64.decode(p7)).getSignedContent(), "a detached PKCS#7 holds no document");
        // A detached signature is verified against the document, which is passed as a separate
        // Base64 argument.
        pkcs7Info("get_pkcs7_detached_info", Base64.toBase64String(data), p7);
    }

    @Test
    void signChosenFileSavedAsNameP7() throws Exception {
        File doc = new File(dir, "report.pdf");
        byte[] data = bytes(20000);
        Files.write(doc.toPath(), data);
        edt(() -> {
            F.tpPanels.setSelectedIndex(2);
            F.tpSignFrom.setSelectedIndex(1);
            F.rbPkcs7Detached.setSelected(true);
            F.pfPINSign.setText(PIN);
        });
        click(F.bChooseFile1);
        // Approves the document in the open chooser; the tool then fills the path field and hashes
        // the file.
        choose(doc);
        String hash = Hex.toHexString(MessageDigest.getInstance("OZDST-1106-2009-2-A", bc()).digest(data));
        until("the file's digest", () -> hash.equals(F.tfHash.getText()) && F.bCreatePkcs7.isEnabled());
        assertEquals(doc.getAbsolutePath(), ui(F.tfFilePath1::getText));

        click(F.bCreatePkcs7);
        // Signing from the file tab opens a save chooser; choose(null) accepts its suggestion and
        // returns it.
        File suggested = choose(null);
        settle();
        File p7 = new File(dir, "report.pdf.p7");
        // Canonical paths are compared so that relative or linked forms of the temporary directory
        // still match.
        assertEquals(p7.getCanonicalFile(), suggested.getCanonicalFile());
        assertEquals(hash, ui(F.tfHash::getText));
        pkcs7Info("get_pkcs7_detached_info", Base64.toBase64String(data), Base64.toBase64String(Files.readAllBytes(p7.toPath())));
    }

    @Test
    void listFilesWithSizesAndFreeMemory() throws Exception {
        // Three bytes in one user file give a nonzero size to check beside the empty ones.
        write(FileType.USER_DATA_3, "abc".getBytes());
        listFiles();
        List<String> names = new ArrayList<>();
        for (int r = 0; r < ui(F.tFiles::getRowCount); r++) {
            int row = r;
            names.add((String) ui(() -> F.tFiles.getValueAt(row, 0)));
        }
        // All 13 file types are listed in this order, whether or not they exist on the card.
        assertEquals(Arrays.asList("USER_CERTIFICATE", "CA_CERTIFICATE", "ROOT_CERTIFICATE", "TRUSTED_CERTIFICATE_1",
                "TRUSTED_CERTIFICATE_2", "TRUSTED_CERTIFICATE_3", "USER_DATA_1", "USER_DATA_2", "USER_DATA_3", "USER_DATA_4",
                "USER_SECRET_1", "USER_SECRET_2", "USER_SECRET_3"), names);
        assertEquals(read(FileType.USER_CERTIFICATE).length, size(FileType.USER_CERTIFICATE));
        assertEquals(read(FileType.ROOT_CERTIFICATE).length, size(FileType.ROOT_CERTIFICATE));
        assertEquals(3, size(FileType.USER_DATA_3));
        // A file absent from the card is listed with size 0.
        assertEquals(0, size(FileType.USER_DATA_1));
        assertEquals(freeMemory() + " байт", ui(F.lFreeSpaceLeft::getText));
    }

    @Test
    void readFilesAndSaveThem() throws Exception {
        byte[] secret = "the user's secret".getBytes();
        write(FileType.USER_SECRET_1, secret);
        listFiles();

        // The CA certificate is readable by all, so an empty PIN works; the chooser suggests the
        // type name with .crt.
        select(FileType.CA_CERTIFICATE); // readable by all: no PIN
        edt(() -> F.pfPINFile.setText(""));
        click(F.bReadFile);
        assertEquals("CA_CERTIFICATE.crt", choose(new File(dir, "ca.crt")).getName());
        settle();
        assertArrayEquals(read(FileType.CA_CERTIFICATE), Files.readAllBytes(new File(dir, "ca.crt").toPath()));

        // The user secret needs the PIN, and its suggested name ends in .txt.
        select(FileType.USER_SECRET_1);
        edt(() -> F.pfPINFile.setText(PIN));
        click(F.bReadFile);
        assertEquals("USER_SECRET_1.txt", choose(new File(dir, "secret.txt")).getName());
        settle();
        assertArrayEquals(secret, Files.readAllBytes(new File(dir, "secret.txt").toPath()));
    }

    @Test
    void writeAFileOfTheLargestSizeIntoTheLastFreeMemory() throws Exception {
        // Leaves exactly MAX_FILE_SIZE + RESERVED_SIZE bytes free, so the largest allowed file
        // just fits.
        leaveFree(Application.MAX_FILE_SIZE + Application.RESERVED_SIZE);
        File f = new File(dir, "data.bin");
        byte[] data = bytes(Application.MAX_FILE_SIZE);
        Files.write(f.toPath(), data);
        listFiles();
        select(FileType.USER_DATA_1);
        edt(() -> F.pfPINFile.setText(PIN));
        click(F.bWriteFile);
        choose(f);
        settle();
        assertEquals(Application.MAX_FILE_SIZE, size(FileType.USER_DATA_1));
        // After the write the label shows exactly RESERVED_SIZE, so the file used MAX_FILE_SIZE
        // bytes of card memory.
        assertEquals(Application.RESERVED_SIZE + " байт", ui(F.lFreeSpaceLeft::getText));
        assertArrayEquals(data, read(FileType.USER_DATA_1));
    }

    @Test
    void deleteAFile() throws Exception {
        write(FileType.USER_DATA_2, "x".getBytes());
        listFiles();
        select(FileType.USER_DATA_2);
        edt(() -> F.pfPINFile.setText(PIN));
        click(F.bDeleteFile);
        // The tool asks before deleting; YES_OPTION confirms it, and the returned text names the
        // file.
        assertEquals("Удалить файл USER_DATA_2 ?", answer(JOptionPane.YES_OPTION));
        settle();
        // The row stays in the list with size 0, the file is gone from the card, and the
        // free-memory label is refreshed.
        assertEquals(0, size(FileType.USER_DATA_2));
        assertFalse(exists(FileType.USER_DATA_2));
        assertEquals(freeMemory() + " байт", ui(F.lFreeSpaceLeft::getText));
    }

    @Test
    void deriveTheEcdhKeyWithACertificateFile() throws Exception {
        // The issuer store written beside the card directory provides the CA key pair; its
        // certificate is saved as a file for the chooser.
        KeyStore issuer = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(new File(CARD_DIR, "issuer.p12"))) {
            issuer.load(in, "12345678".toCharArray());
        }
        PrivateKey caKey = (PrivateKey) issuer.getKey("ca", "12345678".toCharArray());
        File caFile = new File(dir, "ca.crt");
        Files.write(caFile.toPath(), issuer.getCertificate("ca").getEncoded());
        X509Certificate user = certificate(FileType.USER_CERTIFICATE);
        // the card's key with the CA's public key gives the X of the CA's key with the card's public key
        byte[] x = ((ECPublicKey) user.getPublicKey()).getQ().multiply(((ECPrivateKey) caKey).getD()).normalize()
                .getAffineXCoord().getEncoded();

        edt(() -> {
            F.tpPanels.setSelectedIndex(4);
            F.pfPINKeyExchange.setText(PIN);
            F.rbSHA256.setSelected(true);
        });
        click(F.bChooseCert1);
        choose(caFile);
        settle();
        // The tool's key is the chosen hash of the shared point's X coordinate, here SHA-256.
        String sha256 = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(x));
        assertEquals(sha256, ui(F.tfDHKey::getText));
        // CipherUtil, working from the CA side, must derive the same key.
        assertEquals(sha256, Hex.toHexString(CipherUtil.makeSharedSecretKey(caKey, user, KeyExchange.ECDH_SHA256_X)));
        assertEquals(caFile.getAbsolutePath(), ui(F.tfFilePath2::getText));

        // Choosing the certificate again reruns the derivation, now with SHA-1.
        edt(() -> F.rbSHA1.setSelected(true));
        click(F.bChooseCert1);
        choose(caFile);
        settle();
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(x)), ui(F.tfDHKey::getText));
    }

    // ---- helpers ----

    private static Map<String, String> properties() throws Exception {
        // A LinkedHashMap keeps the table's row order, which the key-order check in the refresh
        // test relies on.
        return ui(() -> {
            Map<String, String> m = new LinkedHashMap<>();
            for (int r = 0; r < F.tProperties.getRowCount(); r++) {
                m.put((String) F.tProperties.getValueAt(r, 0), (String) F.tProperties.getValueAt(r, 1));
            }
            return m;
        });
    }

    private static void pins(String old, String pin, String again) throws Exception {
        edt(() -> {
            F.pfPIN.setText(old);
            F.pfNewPIN.setText(pin);
            F.pfNewPIN2.setText(again);
        });
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with n makes the data the same for every run of a given size.
        new Random(n).nextBytes(b);
        return b;
    }

    /**
     * The answer of the kernel's pkcs7 plugin (wired as the server wires it) with the card's trust store: one signer,
     * the card's user, signature and certificate chain verified. Returns pkcs7Info.
     */
    private static JsonObject pkcs7Info(String function, String... args) throws Exception {
        // Both plugins share one SessionManager, so the trust store id returned by the x509 plugin
        // can be used by the pkcs7 plugin.
        SessionManager sessions = new SessionManager();
        String tsid = call(plugin(new X509Plugin(), sessions), "load_truststore",
                new File(CARD_DIR, "test-truststore.jks").getPath(), "12345678").get("id").getAsString();
        // The trust store id is appended as the last argument, after the function's own arguments.
        String[] withTsid = Arrays.copyOf(args, args.length + 1);
        withTsid[args.length] = tsid;
        JsonObject info = call(plugin(new Pkcs7Plugin(), sessions), function, withTsid).getAsJsonObject("pkcs7Info");
        JsonArray signers = info.getAsJsonArray("signers");
        // Exactly one signer is expected; the whole info is the failure message.
        assertEquals(1, signers.size(), info.toString());
        JsonObject signer = signers.get(0).getAsJsonObject();
        assertTrue(signer.get("verified").getAsBoolean(), signer.toString());
        assertTrue(signer.get("certificateVerified").getAsBoolean(), signer.toString());
        assertTrue(signer.getAsJsonArray("certificate").get(0).getAsJsonObject().get("subjectName").getAsString()
                .contains("TESTOV TEST TESTOVICH"), signer.toString());
        return info;
    }

    private static <P extends AbstractPlugin> P plugin(P p, SessionManager sessions) {
        p.setProvider(bc());
        p.setSessionManager(sessions);
        // The notifier is a no-op and the context provider returns null, so the plugins run with
        // no UI and no context.
        p.setNotifier((title, text, type) -> { });
        p.setContextProvider(key -> null);
        return p;
    }

    private static JsonObject call(AbstractPlugin p, String function, String... args) throws Exception {
        Gson gson = new Gson();
        // The call is serialized to JSON, processed, and the result re-parsed, so the test sees
        // the same JSON a client would; success must be true, with the full response as the
        // failure message.
        JsonObject o = JsonParser.parseString(gson.toJson(p.process(gson.toJson(new JsonFunctionCall(p.getName(), function, args)))))
                .getAsJsonObject();
        assertTrue(o.get("success").getAsBoolean(), o.toString());
        return o;
    }
}
