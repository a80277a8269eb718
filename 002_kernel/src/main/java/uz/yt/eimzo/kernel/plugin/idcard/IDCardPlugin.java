package uz.yt.eimzo.kernel.plugin.idcard;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.util.Reverse;
import uz.yt.idcard.pki.PKI;
import uz.yt.pkix.DefaultAlgParams;

/**
 * Plugin "idcard": the ID card. Its function load_key hands out an id of type
 * IDCARD_EIMZO_KEY_STORE; the PIN is asked when another plugin uses that id. The static members
 * are the card access that those plugins and the PIN/reader dialogs share: reader listing, one
 * card session per command, PIN format check, validity parsing, remembered PINs and signing.
 */
public class IDCardPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(IDCardPlugin.class.getName());
    private static final Preferences prefs = Preferences.userNodeForPackage(IDCardPlugin.class);

    /**
     * Remembered PIN codes of this run, keyed by the hex serial number of the card's certificate.
     * They are kept in memory only.
     */
    private static final Map<String, String> PIN_CODES = new ConcurrentHashMap<String, String>();

    public final static String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * On Windows 8 (6.2) and later the readers are reached through the JNA2PCSC provider.
     */
    private static final boolean fixWin8IssueEnabled = isWindows8OrLater();

    /**
     * Runs inside an open card session with the ATR, CPLC (which may be null) and the selected
     * applet. The returned value becomes the value of runCardCommand.
     */
    public static interface Callback {

        boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception;
    }

    public IDCardPlugin() {
        super("idcard", "Плагин для работы с ID-картой");
    }

    @Func(name = "load_key", desc = "Получить идентификатор ключа ID-карты. PIN-код запрашивается при использовании ключа")
    public JsonResponse loadKey() {
        SessionData data = new SessionData();
        data.put("$TYPE", SessionManager.Type.IDCARD_EIMZO_KEY_STORE.name());
        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    // ---- stored permission to list the ID-card readers (CKC dialog toggle) ----

    public static void allowList(boolean allow) {
        try {
            prefs.put("allow.list", Boolean.toString(allow));
            prefs.flush();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
    }

    /**
     * As for key files, listing is not allowed until the user turns it on.
     */
    public static boolean isAllowedToList() {
        try {
            return Boolean.parseBoolean(prefs.get("allow.list", Boolean.toString(false)));
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
        return true;
    }

    // ---- remembered PIN codes ----

    public static void savePINCode(String certSN, String pinCode) {
        if (certSN == null) {
            return;
        }
        if (pinCode == null) {
            PIN_CODES.remove(certSN);
        } else {
            PIN_CODES.put(certSN, pinCode);
        }
    }

    /**
     * Null when no PIN is remembered for this certificate.
     */
    public static String getSavedPINCode(String certSN) {
        return certSN == null ? null : PIN_CODES.get(certSN);
    }

    public static void removePINCode(String certSN) {
        if (certSN != null) {
            PIN_CODES.remove(certSN);
        }
    }

    // ---- readers and card sessions ----

    private static TerminalFactory terminalFactory() throws Exception {
        if (fixWin8IssueEnabled) {
            // The JNA2PCSC provider is registered once per JVM and then reused.
            if (Security.getProvider("JNA2PCSC") == null) {
                Security.addProvider(new Smartcardio());
            }
            return TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        }
        return TerminalFactory.getDefault();
    }

    /**
     * Reader names. A failure whose message is exactly "list() failed" counts as no readers
     * attached; any other failure is rethrown as a CardException.
     */
    public static List<String> listCardTerminals() throws CardException {
        List<String> readers = new LinkedList<String>();
        try {
            for (CardTerminal ct : terminalFactory().terminals().list()) {
                readers.add(ct.getName());
            }
            return readers;
        } catch (Throwable t) {
            if ("list() failed".equals(t.getMessage())) {
                return readers;
            }
            throw new CardException(t.getMessage(), t);
        }
    }

    /**
     * Opens a fresh session on the named reader (T=1), reads the CPLC, selects the applet, runs
     * the callback, then deselects the applet and disconnects with a card reset in finally blocks.
     * Returns what the callback returns, or false when the reader name is null or no such reader
     * is listed. On the JNA path every failure is rewrapped as a CardException.
     */
    public static boolean runCardCommand(String readerName, Callback callback) throws CardException, ISO7816Exception {
        if (readerName == null) {
            return false;
        }
        if (fixWin8IssueEnabled) {
            try {
                return runCardCommand(terminalFactory(), readerName, callback);
            } catch (Throwable t) {
                throw new CardException(t.getMessage(), t);
            }
        }
        return runCardCommand(TerminalFactory.getDefault(), readerName, callback);
    }

    private static boolean runCardCommand(TerminalFactory tf, String readerName, Callback callback) throws CardException, ISO7816Exception {
        for (CardTerminal ct : tf.terminals().list()) {
            if (ct.getName().equals(readerName)) {
                Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", Hex.toHexString(card.getATR().getBytes()));
                    CardChannel channel = card.getBasicChannel();
                    byte[] cplc = readCPLC(channel);

                    EImzoAppletFactory appletFactory = new EImzoAppletFactory();
                    EImzoApplet applet = appletFactory.get(channel);
                    try {
                        return callback.run(card.getATR().getBytes(), cplc, applet);
                    } finally {
                        appletFactory.deselect(channel);
                    }
                } finally {
                    // disconnect(true) resets the card, so a verified PIN never carries over to
                    // the next session.
                    card.disconnect(true);
                }
            }
        }
        return false;
    }

    /**
     * Reads the CPLC data: selects the default application with an empty AID, then GET DATA for
     * tag 9F7F with CLA 0x80 and, if that fails, with CLA 0x00. Null when neither answers 9000.
     */
    private static byte[] readCPLC(CardChannel channel) throws CardException {
        CommandAPDU command = new CommandAPDU(0, 0xA4, 0x04, 0x00, new byte[0]);
        channel.transmit(command);
        command = new CommandAPDU(0x80, 0xCA, 0x9F, 0x7F, new byte[0]);
        ResponseAPDU response = channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000) {
            command = new CommandAPDU(0, 0xCA, 0x9F, 0x7F);
            response = channel.transmit(command);
            if ((short) response.getSW() != (short) 0x9000) {
                return null;
            }
        }
        byte[] cplc = response.getData();
        // An answer that still carries the 9F 7F tag loses the tag and its length byte.
        if (cplc.length >= 3 && cplc[0] == (byte) 0x9F && cplc[1] == (byte) 0x7F) {
            return Arrays.copyOfRange(cplc, 3, cplc.length);
        }
        return cplc;
    }

    /**
     * Accepts 1 to size ASCII digits.
     */
    public static boolean validPINCode(char[] password, int size) {
        if (password == null) {
            return false;
        }
        for (char c : password) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return password.length <= size && password.length > 0;
    }

    /**
     * The card's VALIDITY file: two dates of 7 bytes each whose hex digits spell yyyyMMddHHmmss.
     * The result is {notBefore, notAfter}.
     */
    public static Date[] parseValidity(byte[] data) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
        String s = Hex.toHexString(data);
        if (s.length() < 28) {
            throw new ParseException("Validity data too short: " + s, s.length());
        }
        return new Date[]{
            sdf.parse(s.substring(0, 14)),
            sdf.parse(s.substring(14, 28))
        };
    }

    /**
     * Signs data_64 with the card's key, the PIN having been validated by the caller, and answers
     * the PKCS#7 (Base64), the signer's serial number (hex) and the signature (hex).
     */
    public static JsonCreatePkcs7Response createPkcs7(Provider provider, EImzoApplet applet, String data_64, boolean attached) throws Exception {
        byte[] data = Base64.decode(data_64);
        PKI pki = new PKI(applet, provider);

        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        X509Certificate[] chain = {
            converter.getCertificate(new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE))),
            converter.getCertificate(new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE))),
            converter.getCertificate(new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE)))};

        // The digest algorithm follows the user certificate's key algorithm.
        String digestAlgName = DefaultAlgParams.getDefaultDigestAlg(chain[0].getPublicKey().getAlgorithm());
        MessageDigest digest = MessageDigest.getInstance(digestAlgName, provider);
        byte[] hash = digest.digest(data);

        // The card signs the digest of the signed attributes, reversed, not the data hash.
        byte[] signedAttributes = PKI.buildSignedAttributes(new Date(), hash);
        digest.reset();
        byte[] saHash = digest.digest(signedAttributes);
        Reverse.bytes(saHash);
        byte[] signature = applet.signHash(saHash);

        byte[] pkcs7 = pki.createPkcs7(hash, signature, signedAttributes, chain, data, attached);
        return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), chain[0].getSerialNumber().toString(16), Hex.toHexString(signature));
    }

    /**
     * True on Windows when os.version is "major.minor" and at least 6.2.
     */
    private static boolean isWindows8OrLater() {
        String os = System.getProperty("os.name", "");
        String version = System.getProperty("os.version", "");
        if (os.toLowerCase().indexOf("win") >= 0) {
            String[] versionParts = version.split("\\.");
            if (versionParts.length == 2) {
                try {
                    int major = Integer.parseInt(versionParts[0]);
                    int minor = Integer.parseInt(versionParts[1]);
                    return major > 6 || (major == 6 && minor >= 2);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
