/*
 * Exposes PKCS#7/CMS operations as named plugin functions. These functions create a signed
 * document with a key chosen by session id, add a further signature to an existing document, read
 * signer information from attached or detached documents, and attach a time-stamp token to one
 * signer. Signing branches on the session type of the key. Key stores, whether loaded from a file
 * or held in the session, sign through DocumentSigner after a password prompt. ID cards and CKC
 * devices sign through IDCardPlugin, first trying a PIN saved under the card's serial number and
 * then falling back to a PIN dialog. After key store signing the new document is parsed back so
 * the signer's raw signature can be returned with it. setProvider must run before the key store
 * signing and time-stamp functions, because it builds the helpers they use.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentSigner;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.cams.us.common.pki.TimeStamper;
import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.exception.SignerNotFoundException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;
import uz.yt.eimzo.kernel.plugin.ckc.CKCPlugin;
import uz.yt.eimzo.kernel.plugin.ckc.dto.CKC;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonGetPkcs7InfoResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.CKCPINCodeHandler;
import uz.yt.eimzo.kernel.spi.plugin.PINCodeHandler;
import uz.yt.eimzo.kernel.spi.plugin.PasswordHandler;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;

/**
 * sessionManager, provider, name, dateFormat and the password and PIN prompts are not declared
 * here, so they come from AbstractPlugin; every answer is a JsonResponse built from them.
 */
public class Pkcs7Plugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(Pkcs7Plugin.class.getName());
    /**
     * Built in setProvider from the current provider and null until then, so the key store signing
     * paths depend on setProvider having run first.
     */
    private KeyUtils keyUtils;
    /**
     * Also created in setProvider; attach_timestamp_token_pkcs7 is its only user.
     */
    private TimeStamper timeStamper;

    public Pkcs7Plugin() {
        super("pkcs7", "Плагин для работы с форматом PKCS#7/CMS");
    }

    @Override
    public void setProvider(Provider provider) {
        // The base class is updated first, then both helpers are rebuilt, so a later provider
        // change also replaces them. DocumentSigner and DocumentVerifier objects elsewhere read
        // the inherited provider at call time instead.
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
        timeStamper = new TimeStamper(provider);
    }

    @Func(name = "create_pkcs7", desc = "Создать PKCS#7/CMS документ подписав ключем задаваемым идентификатором")
    public JsonResponse createPkcs7(
      @Arg(name = "data_64",desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)") String data_64,
      @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id,
      @Arg(name = "detached", desc = "Возможные значения: 'yes' - будет создан PKCS#7/CMS документ без вложения исходных данных, 'no' или '' - будет создан PKCS#7/CMS документ с вложением исходных данных", optional = true) String detached
    ) {
        // check id
        SessionData sessionData = sessionManager.getSessionData(id);
        // A null type means the id is unknown to the session manager. sessionData is looked up
        // before that check but only the key store path reads it.
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null)
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        // Only the exact text "yes" produces a detached document. "no", "" and even "YES" all give
        // attached = true, while "yes" gives false.
        boolean attached = !detached.equals("yes");
        // YTKS and PFX sessions share one key store path, which differs only in how the key store
        // is obtained. ID card and CKC sessions go to the card paths, which take no session data.
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE))
            return createPkcs7Keystore(sessionData, type, data_64, attached);
        else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE))
            return createPkcs7IDCard(data_64, attached);
        else if (type.equals(SessionManager.Type.CKC_STORE))
            return createPkcs7CKC(data_64, attached);
        // Reached for any other session type, for example a TRUST_STORE id passed where a key id
        // is expected.
        return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
    }

    /**
     * Runs in two phases: a silent attempt with a saved PIN, then the PIN dialog if that attempt
     * did not settle the answer. The one-element arrays below connect the two phases.
     */
    JsonResponse createPkcs7IDCard(final String data_64, final boolean attached) {
        try {

            // One-element arrays let the anonymous callbacks hand values back, since captured
            // locals must be effectively final. resp[0] carries the answer, and
            // showPinCodeDialog[0] tells whether the dialog phase is still needed.
            final JsonResponse[] resp = new JsonResponse[1];

            // Try with saved PIN-code, if possible
            final boolean[] showPinCodeDialog = { true };
            List<String> readers = IDCardPlugin.listCardTerminals();
            // The saved PIN is tried only when exactly one reader is present. With zero or several
            // readers the flag stays true, and the device ID comes from the PINCodeInfo the dialog
            // returns.
            if (readers.size() == 1) {
                String readerName = readers.get(0);
                // The boolean result is ignored; the outcome is read from the flag and resp
                // instead. An exception thrown by runCardCommand itself reaches the outer catch
                // and ends the call without a dialog.
                createPkcs7IDCardSavedPIN(data_64, attached, readerName, showPinCodeDialog, resp);
            }
            // if no result run in normal mode
            if (showPinCodeDialog[0]) {
                PINCodeInfo pinCodeInfo = askIDCardPINCode(new PINCodeHandler() {
                    @Override
                    public boolean handle(PINCodeInfo pinCodeInfo) {
                        try {
                            // Returns false after a wrong PIN or a card error whose message box
                            // was already shown, and true once resp[0] holds a result. Any
                            // throwable from the card command becomes the error answer and also
                            // returns true.
                            return createPkcs7IDCardProvidedPIN(data_64, attached, pinCodeInfo, resp);
                        } catch (Throwable t) {
                            LOG.log(Level.SEVERE, name, t);
                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                            return true;
                        }
                    }
                });
                // A null PINCodeInfo is read as cancelling and answered with -5001. Otherwise the
                // resp[0] filled inside the handler is the answer.
                if (pinCodeInfo == null)
                    return new JsonFailResponse(-5001, "Операция отменена");
            }
            return resp[0];

        } catch (Throwable t) {
            // Failures from listing readers or from the dialog land here; they are logged under
            // the plugin name and returned with the debug location appended.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Leaves showPinCodeDialog[0] true on every path that should fall back to asking the user, and
     * clears it only once the saved PIN has been accepted.
     */
    boolean createPkcs7IDCardSavedPIN(final String data_64, final boolean attached, String deviceID, final boolean[] showPinCodeDialog, final JsonResponse[] resp) throws CardException, ISO7816Exception {
        return IDCardPlugin.runCardCommand(deviceID, new IDCardPlugin.Callback() {
            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    // Only a card in the PERSONALIZED state is used silently; any other state goes
                    // straight to the dialog.
                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    // Few PIN tries left: let the user enter the PIN instead of the saved one
                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                    // The card's SERIAL_NUMBER file is hex-encoded to form the key for saved PINs,
                    // so bytes 0x0A 0x1B give "0a1b". createPkcs7IDCardProvidedPIN stores PINs
                    // under the same form, which is why the two lookups meet.
                    String certSN = Hex.toHexString(baos.toByteArray());
                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                    // No PIN has been saved for this card yet.
                    if (pinCode == null) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    try {
                        // A rejected saved PIN is not shown to the user; the dialog phase follows
                        // instead.
                        applet.validatePIN(pinCode);
                    } catch (InvalidUserPINException pe) {
                        // Silently handle!
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    // Cleared before signing, so any failure from here on becomes the answer
                    // instead of being followed by a dialog.
                    showPinCodeDialog[0] = false;
                    // Signing runs inside the same card command in which the PIN was validated.
                    resp[0] = IDCardPlugin.createPkcs7(provider, applet, data_64, attached);
                    return true;
                } catch (Throwable t) {
                    // The message box appears whichever phase fails. While the flag is still true,
                    // resp stays unset and the caller moves on to the PIN dialog.
                    JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                    // After the saved PIN was accepted no dialog follows: the error is the answer.
                    if (!showPinCodeDialog[0]) resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                    return false;
                }
            }
        });
    }

    /**
     * Signs with a PIN the user just typed, on the device named in pinCodeInfo. It returns true
     * only when a document was produced and false after any error already shown in a message box.
     */
    boolean createPkcs7IDCardProvidedPIN(final String data_64, final boolean attached, final PINCodeInfo pinCodeInfo, final JsonResponse[] resp) throws CardException, ISO7816Exception {
        return IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {
            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    String pinCode = new String(pinCodeInfo.getPincode());

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The serial number is read before validation so the PIN can be saved under it
                    // afterwards.
                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                    String certSN = Hex.toHexString(baos.toByteArray());
                    // Validation has to come before createPkcs7 on the same applet; a wrong PIN
                    // throws here and skips both signing and saving.
                    applet.validatePIN(pinCode);
                    resp[0] = IDCardPlugin.createPkcs7(provider, applet, data_64, attached);
                    // The PIN is saved only after signing returned, so a PIN that failed
                    // validation, or a signing error, never reaches the store that the saved-PIN
                    // path reads.
                    IDCardPlugin.savePINCode(certSN, pinCode);
                    return true;
                }
                catch (InvalidUserPINException pe) {
                    // Zero remaining tries means the PIN is blocked and the card needs
                    // personalization again. Otherwise the warning shows the count, for example 2.
                    if (pe.getTriesRemaining() == 0) {
                        JOptionPane.showMessageDialog(null,
                          "PIN-код заблокирован.\n" +
                            "Для разблокировки требуется повторная персонализация.",
                          "Внимание", JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(null,
                          "PIN-код неправильный.\n" +
                            "Осталось " + pe.getTriesRemaining() + " попыток.",
                          "Внимание", JOptionPane.WARNING_MESSAGE);
                    }
                    return false;
                }
                catch (Throwable t) {
                    // Any other failure is shown and also returns false, leaving resp unset.
                    JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        });
    }

    /**
     * Follows the same two-phase flow as createPkcs7IDCard, but over CKC devices. Only devices of
     * type EIMZO are signed, through the ID card routines above.
     */
    JsonResponse createPkcs7CKC(final String data_64, final boolean attached) {
        try {

            final JsonResponse[] resp = new JsonResponse[1];

            // Try with saved PIN-code, if possible
            final boolean[] showPinCodeDialog = { true };
            List<CKC> devices = CKCPlugin.listCKC();
            // The saved PIN is tried only when exactly one device is listed and its type is EIMZO;
            // in every other case the flag stays true and the dialog runs.
            if (devices.size() == 1) {
                CKC device = devices.get(0);
                switch (device.getType()) {
                    case EIMZO:
                        createPkcs7IDCardSavedPIN(data_64, attached, device.getDeviceID(), showPinCodeDialog, resp);
                        break;
                }
            }
            // if no result run in normal mode
            if (showPinCodeDialog[0]) {
                CKCPINCodeInfo pinCodeInfo = askCKCPINCode(new CKCPINCodeHandler() {
                    @Override
                    public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                        try {
                            // CKCPINCodeInfo is passed where a PINCodeInfo is expected, so it is a
                            // PINCodeInfo subtype whose device ID selects the card. Types other
                            // than EIMZO fall through to return true.
                            switch (pinCodeInfo.getType()) {
                                case EIMZO:
                                    return createPkcs7IDCardProvidedPIN(data_64, attached, pinCodeInfo, resp);
                            }
                            return true;
                        } catch (Throwable t) {
                            LOG.log(Level.SEVERE, name, t);
                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                            return true;
                        }
                    }
                });
                // Cancelling the CKC dialog gives the same -5001 answer as the ID card path.
                if (pinCodeInfo == null)
                    return new JsonFailResponse(-5001, "Операция отменена");
            }
            return resp[0];

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Signs with a key from a PFX file or a session-held key store. All work happens in the
     * password prompt's handler, which loads the key, signs, checks the result and stores the
     * answer in resp[0].
     */
    JsonResponse createPkcs7Keystore(final SessionData sessionData, final SessionManager.Type type, final String data_64, final boolean attached) {
        try {

            // Filled by the password handler, since a value can leave the anonymous class only
            // through a captured object.
            final JsonResponse[] resp = new JsonResponse[1];

            // The prompt shows the key store path from the session. The returned password is only
            // tested for null afterwards.
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true, new PasswordHandler() {
                @Override
                public boolean handle(String password) {
                    try {
                        // Decoding happens inside the handler, so a malformed base64 string raises
                        // an unchecked exception that the final Throwable catch turns into an
                        // error answer.
                        byte[] data = Base64.decode(data_64);

                        CertificateKeyInfo cki;
                        try {
                            // A PFX session keeps only the file path and alias, so the PKCS12
                            // store is reloaded from disk with the entered password on every
                            // signing. Other key store sessions keep a loaded KeyStore in
                            // $$KEY_STORE, and only the key is unlocked with the password.
                            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                    // try-with-resources closes the file even when load rejects
                                    // the password.
                                    keyStore.load(fis, password.toCharArray());
                                }
                                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                            } else {
                                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                            }
                        } catch (IOException e) {
                            // A wrong PKCS12 password is recognised by this exact exception text;
                            // the warning is shown and false is returned with no answer set. Other
                            // IOExceptions are rethrown to the outer multi-catch, which expires
                            // the password and answers with an error.
                            if ("keystore password was incorrect".equals(e.getMessage())) {
                                JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                return false;
                            } else {
                                throw e;
                            }
                        } catch (UnrecoverableKeyException e) {
                            // An UnrecoverableKeyException from fetchKeyInfo gets the same
                            // wrong-password warning and false return.
                            JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                            return false;
                        }

                        X509Certificate signerCertificate = cki.getCertificate();

                        // The full certificate chain and the private key go to the signer;
                        // attached decides whether the data is embedded in the result.
                        DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
                        byte[] pkcs7 = signer.getPkcs7(data, attached);

                        // client-side verification
                        DocumentVerifier verifier = new DocumentVerifier(provider, null);
                        Pkcs7Info info;
                        // An attached document carries its own data; a detached one needs the
                        // decoded input passed again.
                        if (attached) info = verifier.verifyPkcs7Attached(new Context(), pkcs7);
                        else info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);
                        byte[] signature = null;
                        // Entries are matched by certificate serial number only. If several match,
                        // the last one in iteration order supplies the signature.
                        for (Pkcs7SignerInfo signerInfo : info) {
                            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
                                signature = signerInfo.getSignature();
                        }

                        // The serial is sent as lowercase hex without leading zeros, so serial 255
                        // becomes "ff". This is the form attach_timestamp_token_pkcs7 parses back
                        // with radix 16.
                        resp[0] = new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
                        return true;
                    } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException ex) {
                        LOG.log(Level.SEVERE, name, ex);
                        // expirePassword is called on this session for these failures before the
                        // error answer is built.
                        expirePassword(sessionData);
                        String message = ex.getMessage() + DebugUtils.atMessage();
                        // An error message with this prefix gets the
                        // wrong-password-or-damaged-file hint placed before the technical text.
                        if (ex.getMessage().startsWith("parseAlgParameters failed: ObjectIdentifier()"))
                            message = "Пароль ключа неверный или файл ключа поврежден. " + message;
                        resp[0] = new JsonRuntimeException(ex.getClass().getSimpleName(), message);
                        // Returns true with resp holding the error, the same as on success,
                        // because an answer now exists.
                        return true;
                    } catch (Throwable t) {
                        LOG.log(Level.SEVERE, name, t);
                        resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                        return true;
                    }
                }
            });
            // A null password means the prompt was cancelled (-5000). Otherwise resp[0] is read
            // after askKeyPassword returns, which relies on the handler having run within that
            // call.
            if (password == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");
            return resp[0];

        } catch (Throwable t) {
            // clarifyErrorMessage may map the throwable to a more specific answer. Only when it
            // returns null is the generic error logged and returned.
            JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
            if (res != null) return res;
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Adds this key's signature to an existing attached document. The password is asked once
     * without a handler, so a wrong password is dealt with by the catch below rather than by the
     * warning used on the create path.
     */
    @Func(name = "append_pkcs7_attached", desc = "Добавить подпись в существующий документ PKCS#7/CMS (DEPRECATED)")
    public JsonResponse appendPkcs7Attached(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id
    ) {
        // check id
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null)
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        // ID card and CKC ids are refused here with -1015; only YTKS and PFX key stores can
        // append.
        if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
            return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");

        // real action flow
        String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
        // The password is requested before the key store is touched, so cancelling returns -5000
        // without reading any files.
        if (password == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");
        try {

            CertificateKeyInfo cki;
            // The key is loaded the same way as in createPkcs7Keystore: a PKCS12 file is reloaded
            // for PFX, and the session's KeyStore is used otherwise.
            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }
                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else {
                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
            }

            X509Certificate signerCertificate = cki.getCertificate();

            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
            // The decoded existing document already holds the data, so no separate data argument
            // is needed to add the signature.
            byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));

            // client-side verification
            DocumentVerifier verifier = new DocumentVerifier(provider, null);
            // The result is parsed back to find the newly added signer among the earlier ones.
            Pkcs7Info info = verifier.verifyPkcs7Attached(new Context(), pkcs7);
            byte[] signature = null;
            // The document now has several signers, and the serial match picks out this key's
            // entry. An earlier signer with the same serial would also match, and the last match
            // wins.
            for (Pkcs7SignerInfo signerInfo : info) {
                if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
                    signature = signerInfo.getSignature();
            }

            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, name, ex);
            expirePassword(sessionData);
            JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
            if (res != null) return res;
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
            if (res != null) return res;
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Works like append_pkcs7_attached, but the existing document lacks the data, so the decoded
     * data_64 is needed both to add the signature and to check the result.
     */
    @Func(name = "append_pkcs7_detached", desc = "Добавить подпись в существующий документ PKCS#7/CMS, который не содержит исходного документа (DEPRECATED)")
    public JsonResponse appendPkcs7Detached(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы для подписания)") String data_64,
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id
    ) {
        // check id
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null)
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE))
            return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");

        // real action flow
        String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
        if (password == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");
        try {
            // Decoded before the key is loaded; the same bytes feed both appendPkcs7Detached and
            // verifyPkcs7Detached.
            byte[] data = Base64.decode(data_64);

            CertificateKeyInfo cki;
            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }
                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else {
                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
            }

            X509Certificate signerCertificate = cki.getCertificate();

            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
            // Takes the existing document first and the detached data second.
            byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);

            // client-side verification
            DocumentVerifier verifier = new DocumentVerifier(provider, null);
            // Verification of a detached document needs the same data that was signed.
            Pkcs7Info info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);
            byte[] signature = null;
            for (Pkcs7SignerInfo signerInfo : info) {
                if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
                    signature = signerInfo.getSignature();
            }

            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {
            // The password is expired for this session before clarifyErrorMessage gets a chance to
            // supply a more specific answer.
            LOG.log(Level.SEVERE, name, ex);
            expirePassword(sessionData);
            JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
            if (res != null) return res;
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            // Here the throwable is logged before clarifyErrorMessage is consulted, so it is
            // recorded even when a clarified answer is returned.
            LOG.log(Level.SEVERE, name, t);
            JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
            if (res != null) return res;
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Parses and verifies an attached document and returns its signer details as a view. A trust
     * store session is consulted only when tsid is non-empty.
     */
    @Func(name = "get_pkcs7_attached_info", desc = "Получить полную информацию о документе PKCS#7/CMS, который содержит исходный документ")
    public JsonResponse getPkcs7AttachedInfo(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), если требуется верификация сертификатов, иначе может быть пустым", optional = true) String tsid
    ) {
        try {

            TrustedCertificateProvider tcp = null;
            // dateFormat is inherited and sets how dates are written in the returned view.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            // An empty tsid skips the lookup and leaves tcp null, the same setting the signing
            // functions use for their own check.
            if (!tsid.isEmpty()) {
                SessionData sessionData = sessionManager.getSessionData(tsid);
                SessionManager.Type type = sessionManager.getSessionDataType(tsid);
                // -1012 means tsid is unknown, -1017 means it names something other than a trust
                // store, and -2022 means the session lacks a provider.
                if (type == null)
                    return new JsonFailResponse(-1012, "Хранилище доверенных сертификатов по идентификатору не найден");
                if (!type.equals(SessionManager.Type.TRUST_STORE))
                    return new JsonFailResponse(-1017, "Несоответствующий хранилищу доверенных сертификатов идентификатор");
                // The provider is read from the trust store session under
                // $$TRUSTED_CERTIFICATE_PROVIDER and cast without further checks.
                tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if (tcp == null)
                    return new JsonFailResponse(-2022, "Не найден провайдер доверенных сертификатов");
            }

            DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
            // The document is decoded and verified in one step; its embedded content is what gets
            // checked.
            Pkcs7Info info = verifier.verifyPkcs7Attached(new Context(), Base64.decode(pkcs7_64));

            // mvc.get converts the verification model into the view carried by the JSON response.
            Pkcs7InfoView view = mvc.get(info);

            return new JsonGetPkcs7InfoResponse(view);

        } catch (CMSException ex) {
            // CMS parsing errors get the same logging and answer as any other throwable.
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Func(name = "get_pkcs7_detached_info", desc = "Получить полную информацию о документе PKCS#7/CMS, который не содержит исходный документ")
    public JsonResponse getPkcs7DetachedInfo(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), если требуется верификация сертификатов, иначе может быть пустым", optional = true) String tsid
    ) {
        try {

            // The data is decoded first, so a malformed data_64 fails before any trust store
            // lookup.
            byte[] data = Base64.decode(data_64);

            TrustedCertificateProvider tcp = null;
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            if (!tsid.isEmpty()) {
                SessionData sessionData = sessionManager.getSessionData(tsid);
                SessionManager.Type type = sessionManager.getSessionDataType(tsid);
                if (type == null)
                    return new JsonFailResponse(-1012, "Хранилище доверенных сертификатов по идентификатору не найден");
                if (!type.equals(SessionManager.Type.TRUST_STORE))
                    return new JsonFailResponse(-1017, "Несоответствующий хранилищу доверенных сертификатов идентификатор");
                tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if (tcp == null)
                    return new JsonFailResponse(-2022, "Не найден провайдер доверенных сертификатов");
            }

            DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
            // Verifies the decoded detached document against the data decoded above.
            Pkcs7Info info = verifier.verifyPkcs7Detached(new Context(), Base64.decode(pkcs7_64), data);

            // The view is built with the same converter and date format as the attached variant.
            Pkcs7InfoView view = mvc.get(info);

            return new JsonGetPkcs7InfoResponse(view);

        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Func(name = "verify_pkcs7_attached", desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ (ЗАГЛУШКА)")
    public JsonResponse verifyPkcs7Attached(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов", optional = true) String tsid,
      @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из функции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid
    ) {
        return new JsonFailResponse(-1102, "Deprecated function");
    }

    @Func(name = "verify_pkcs7_attached_crl", desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ (ЗАГЛУШКА)")
    public JsonResponse verifyPkcs7AttachedCrl(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов") String tsid,
      @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов), для проверки статуса сертификата в режиме оффлайн") String cid
    ) {
        return new JsonFailResponse(-1102, "Deprecated function");
    }

    @Func(name = "verify_pkcs7_detached", desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ (ЗАГЛУШКА)")
    public JsonResponse verifyPkcs7Detached(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для вырификация сертификатов", optional = true) String tsid,
      @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из функции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid
    ) {
        return new JsonFailResponse(-1102, "Deprecated function");
    }

    @Func(name = "verify_pkcs7_detached_crl", desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ (ЗАГЛУШКА)")
    public JsonResponse verifyPkcs7DetachedCrl(
      @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из функции других плагинов), для верификация сертификатов") String tsid,
      @Arg(name = "cid", desc = "Идентификатор CRL (полученный из функции других плагинов), для проверки статуса сертификата в режиме оффлайн") String cid
    ) {
        return new JsonFailResponse(-1102, "Deprecated function");
    }

    @Func(name = "attach_timestamp_token_pkcs7", desc = "Прикрепить токен штампа времени к документу PKCS#7/CMS (ЗАГЛУШКА)")
    public JsonResponse attachTimeStampTokenPkcs7(
      @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
      @Arg(name = "signer_serial_number", desc = "Серийный номер сертификата подписавшего документ, на подпись которого будет прикреплен токен штампа времени") String signerSerialNumber,
      @Arg(name = "timestamp_token_64", desc = "Токен штампа времени (полученный из функции других плагинов)") String timestamp_token_64
    ) {
        try {

            // signerSerialNumber is parsed as hex, so "ff" gives 255, matching the serial form
            // returned by create_pkcs7. A non-hex string throws NumberFormatException, which
            // reaches the Throwable catch.
            byte[] pkcs7 = timeStamper.attachTimeStampToken(Base64.decode(pkcs7_64), new BigInteger(signerSerialNumber, 16), Base64.decode(timestamp_token_64));
            // The serial is echoed back as given, and the signature field is null because no
            // signature value is pulled out here.
            return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerSerialNumber, null);

        } catch (CMSException | CertificateEncodingException | IOException | NoSuchAlgorithmException | ProviderException | SignerNotFoundException | TSPException ex) {
            // Both catches log under the plugin name and answer with the exception's class name
            // and message plus the debug location.
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }
}
