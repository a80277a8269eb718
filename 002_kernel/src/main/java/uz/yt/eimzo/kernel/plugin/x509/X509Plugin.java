/*
 * Exposes four X.509 operations as plugin functions: fetching a certificate chain for a session
 * key, describing a certificate, checking one certificate's signature against an issuer, and
 * loading a JKS trust store into a session. get_certificate_chain looks up the session type for
 * the given identifier and then collects X509Certificate objects from one of two sources. For PFX
 * or YTKS key stores it asks for a password; for an ID card it first tries a saved PIN and
 * otherwise asks for one. Anonymous handlers add to a shared list and report failures through
 * one-element arrays, and the list is finally encoded as Base64 strings. setProvider must run
 * before key store chains are read, because it is the only place that creates keyUtils.
 */
package uz.yt.eimzo.kernel.plugin.x509;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.provider.JksTrustedCertificateProvider;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;
import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateChainResponse;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateInfoResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.PINCodeHandler;
import uz.yt.eimzo.kernel.spi.plugin.PasswordHandler;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

public class X509Plugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(X509Plugin.class.getName());

    /**
     * Helper bound to the current provider that extracts key and chain data from a KeyStore; null
     * until setProvider is called.
     */
    private KeyUtils keyUtils;

    /**
     * Passes the plugin's name and its description text to AbstractPlugin.
     */
    public X509Plugin() {
        super("x509", "Плагин для работы с сертификатами X.509");
    }

    /**
     * Replaces keyUtils on each call, so it always uses the provider set most recently.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
    }

    @Func(name = "get_certificate_chain", desc = "Получить цепочку сертификатов в кодировке BASE64 по идентификатору ключа")
    public JsonResponse getCertificateChain(@Arg(name = "certId", desc = "Идентификатор ключа") String certId) {
        // Both the data and its type come from the session manager by the same identifier; a null
        // type means no session entry and yields fail code -1010.
        SessionData sessionData = sessionManager.getSessionData(certId);
        SessionManager.Type type = sessionManager.getSessionDataType(certId);

        if (type == null)
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");

        // certs is filled by the callbacks below; certificates holds the Base64 strings built from
        // it at the end.
        List<X509Certificate> certs = new LinkedList<>();
        List<String> certificates = new LinkedList<>();

        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    // A one-element array lets the anonymous handler pass an error response back,
                    // since captured locals must be effectively final.
                    final JsonResponse[] resp = new JsonResponse[1];

                    // A null result means the user cancelled; the handler is run with each
                    // password entered.
                    final String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true, new PasswordHandler() {
                        @Override
                        public boolean handle(String password) {
                            try {
                                CertificateKeyInfo cki = null;
                                try {
                                    // A PFX file is reopened from its stored path on every attempt
                                    // and unlocked with the typed password. A YTKS store is
                                    // already loaded in the session, so the password only unlocks
                                    // the key under the stored alias.
                                    if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                        FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"));
                                        try {
                                            keyStore.load(fis, password.toCharArray());
                                        } finally {
                                            fis.close();
                                        }
                                        String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                        cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                    } else {
                                        cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                    }
                                } catch (IOException e) {
                                    // The IOException message text is how a wrong PKCS12 password
                                    // is told apart from other I/O errors. It gets a warning and
                                    // false; any other IOException is rethrown to the catch below.
                                    if ("keystore password was incorrect".equals(e.getMessage())) {
                                        JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                    } else throw e;
                                    return false;
                                } catch (UnrecoverableKeyException e) {
                                    JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден", "Внимание", JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }
                                // Copies the chain in the order fetchKeyInfo returns it, and that
                                // order is kept in the Base64 output.
                                for (X509Certificate c : cki.getCertificateChain()) certs.add(c);
                                return true;
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);
                                if (resp[0] == null) {
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                                }
                                return true;
                            }
                        }
                    });
                    if (password == null)
                        return new JsonFailResponse(-5000, "Ввод пароля отменен");

                    // A recorded error takes priority over whatever is in certs.
                    if (resp[0] != null) return resp[0];
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                }
                break;
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    final JsonResponse[] resp = new JsonResponse[1];
                    // Starts true, so every path that does not reach a PIN accepted by the card
                    // falls back to the PIN dialog.
                    final boolean[] showPinCodeDialog = new boolean[]{true};

                    // The saved PIN is tried only when exactly one reader is attached; with zero
                    // or several readers the code goes straight to the dialog, which lets the user
                    // pick a device.
                    final List<String> readers = IDCardPlugin.listCardTerminals();
                    if (readers.size() == 1) {
                        String readerName = readers.get(0);
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            @Override
                            public boolean run(final byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {

                                try {
                                    // A card that is not personalized gets no saved-PIN attempt.
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    } else {
                                        // A saved PIN is only tried while more than three attempts remain
                                        if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                            showPinCodeDialog[0] = true;
                                            return false;
                                        } else {

                                            // The card's serial number file, as lowercase hex, is
                                            // the key under which a PIN is saved and looked up.
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                                            String certSN = Hex.toHexString(baos.toByteArray());
                                            String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                            if (pinCode == null) {
                                                showPinCodeDialog[0] = true;
                                                return false;
                                            }

                                            try {
                                                // A rejected saved PIN sends the user to the dialog
                                                // instead of failing the call.
                                                applet.validatePIN(pinCode);
                                            } catch (InvalidUserPINException pe) {
                                                showPinCodeDialog[0] = true;
                                                return false;
                                            }

                                            // Cleared only after the card accepts the PIN, so the
                                            // dialog is skipped even if reading the certificates
                                            // below then fails; that error is then the answer.
                                            showPinCodeDialog[0] = false;

                                            // The user, CA and root certificate files are read in
                                            // that order, so the output chain is user first and
                                            // root last.
                                            PKI pki = new PKI(applet, provider);
                                            X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                            X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                                            X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE));

                                            certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
                                            certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
                                            certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));

                                            return true;
                                        }
                                    }
                                } catch (Throwable t) {
                                    // The error is always shown to the user. It becomes the answer
                                    // only once the PIN was accepted; before that the dialog below
                                    // gives another chance.
                                    JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                    if (!showPinCodeDialog[0]) resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                                    return false;
                                }
                            }
                        });
                    }

                    if (showPinCodeDialog[0]) {
                        // The handler runs on the device chosen in the dialog and returns whatever
                        // the card callback returns: true once the chain is collected, false after
                        // a PIN or read error so the user can retry.
                        PINCodeInfo pinCodeInfo = askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(final PINCodeInfo pinCodeInfo) {

                                try {
                                    return IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                // The PIN arrives as characters from the dialog and
                                                // is turned into a String for the applet.
                                                String pinCode = new String(pinCodeInfo.getPincode());

                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());

                                                // The serial number is read before validation so it
                                                // is ready for saving the PIN after success.
                                                applet.validatePIN(pinCode);

                                                PKI pki = new PKI(applet, provider);
                                                X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                                X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                                                X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE));

                                                certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
                                                certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
                                                certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));

                                                // The PIN is saved only after validation and all
                                                // three certificate reads succeed, so the next call
                                                // can skip the dialog by using the saved-PIN path
                                                // above.
                                                IDCardPlugin.savePINCode(certSN, pinCode);

                                                return true;
                                            } catch (InvalidUserPINException pe) {
                                                // Zero tries remaining means the PIN is blocked, and
                                                // a different message is shown. Otherwise the count
                                                // is shown, e.g. 2 left gives a warning with 2.
                                                if (pe.getTriesRemaining() == 0) {
                                                    JOptionPane.showMessageDialog(null, "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.", "Внимание", JOptionPane.ERROR_MESSAGE);
                                                } else {
                                                    JOptionPane.showMessageDialog(null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.", "Внимание", JOptionPane.WARNING_MESSAGE);
                                                }
                                            } catch (Throwable t) {
                                                JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                            }
                                            return false;
                                        }
                                    });
                                } catch (Throwable t) {
                                    LOG.log(Level.SEVERE, name, t);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                                    return true;
                                }
                            }
                        });

                        // A null result means the dialog was cancelled, and fail code -5001 is
                        // returned.
                        if (pinCodeInfo == null)
                            return new JsonFailResponse(-5001, "Операция отменена");
                    }

                    if (resp[0] != null) return resp[0];
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                }
                break;
            // Any other session type, such as a trust store entry, has no key chain to read here
            // and gets fail code -1018.
            default:
                return new JsonFailResponse(-1018, "Несоответствующий сертификату идентификатор");
        }
        try {
            // Each certificate is DER-encoded and then Base64-encoded, keeping the order of certs.
            for (X509Certificate c : certs) certificates.add(Base64.toBase64String(c.getEncoded()));
            return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
        } catch (CertificateEncodingException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Func(name = "get_certificate_info", desc = "Получить информацию о сертификате")
    public JsonResponse getCertificateInfo(@Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64") String certificate_64) {
        try {
            // The Base64 text is decoded to DER bytes and parsed with the plugin's provider;
            // malformed Base64 or DER ends in one of the catches.
            X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);
            // Dates in the returned description are formatted with the plugin's dateFormat
            // pattern.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            return new JsonCertificateInfoResponse(mvc.get(certificate));
        } catch (CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Func(name = "verify_certificate", desc = "Верификация подписи сертификата субъектка сертификатом издателя")
    public JsonResponse verifyCertificate(
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "issuer_certificate_64", desc = "Сертификат издателя в кодировке BASE64") String issuer_certificate_64) {

        try {
            // Both inputs are parsed the same way as in get_certificate_info before the check.
            X509Certificate subject_certificate = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate issuer_certificate = CommonUtils.convert(Base64.decode(issuer_certificate_64), provider);
            // Checks the subject's signature with the issuer's public key, using the provider by
            // name. A mismatch throws instead of returning false, so only a valid signature
            // reaches the success response.
            subject_certificate.verify(issuer_certificate.getPublicKey(), provider.getName());
            return new JsonSuccessfulResponse();
        } catch (CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Func(name = "load_truststore", desc = "Загрузить хранилище доверенных сертификатов (JKS) и получить его идентификатор")
    public JsonResponse loadTruststore(
            @Arg(name = "path", desc = "Путь к файлу хранилища доверенных сертификатов (JKS)") String path,
            @Arg(name = "password", desc = "Пароль хранилища") String password) {
        try {
            // A null password throws here and is answered by the catch as a runtime error.
            JksTrustedCertificateProvider tcp = new JksTrustedCertificateProvider(provider, path, password.toCharArray());
            // Read once here, so a wrong path or password is answered now.
            tcp.get(new Context(), null);
            SessionData data = new SessionData();
            // The entry is tagged TRUST_STORE, and the provider object itself is kept in the
            // session for later calls.
            data.put("$TYPE", SessionManager.Type.TRUST_STORE.name());
            data.put("$$TRUSTED_CERTIFICATE_PROVIDER", tcp);
            // The session manager creates the identifier that the caller uses for later calls; it
            // is returned along with the type name.
            String key = sessionManager.setSessionData(data);
            return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

}
