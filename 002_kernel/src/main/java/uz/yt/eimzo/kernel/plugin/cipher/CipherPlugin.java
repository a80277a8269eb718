/*
 * Encrypts a payload for one recipient and decrypts a received document, using a key shared
 * between the two parties that is derived by ECDH with SHA-256 from one party's private key and
 * the other party's certificate. setProvider must run before either function: it builds the key
 * and cipher helpers from the security provider and makes sure a truststore file exists, writing
 * an embedded default when the file is missing. Each function first maps the session id to a key
 * source type. It then obtains its own certificate and the shared secret, either from a
 * password-protected keystore or from a smart card reached through IDCardPlugin; the callbacks
 * fill small final arrays that the enclosing method reads afterwards. Certificate chains are
 * checked against the truststore before any key material is touched, and failures inside the
 * functions come back as JSON responses instead of exceptions.
 */
package uz.yt.eimzo.kernel.plugin.cipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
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
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DocumentCipher;
import uz.yt.cipher.EncryptedDocument;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;
import uz.yt.eimzo.kernel.plugin.cipher.dto.JsonDecryptedDocument;
import uz.yt.eimzo.kernel.plugin.cipher.dto.JsonEncryptedDocument;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.PINCodeHandler;
import uz.yt.eimzo.kernel.spi.plugin.PasswordHandler;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

public class CipherPlugin extends AbstractPlugin {

    /**
     * Shared logger; most failures are logged here before being turned into a JSON error response.
     */
    private static final Logger LOG = Logger.getLogger(CipherPlugin.class.getName());

    /**
     * Built in setProvider from the active provider and used to pull the private key and
     * certificates out of a keystore.
     */
    private KeyUtils keyUtils;

    /**
     * Does the document work: encrypt in encryptDocument, and read and decrypt in decryptDocument.
     * Created in setProvider.
     */
    DocumentCipher dc;

    /**
     * Picks the engine and mode when the caller leaves them empty, and fills the per-document IV.
     */
    private Random random = new SecureRandom();
    /**
     * Base64 text of the keystore file that setProvider writes as truststore.jks when no such file
     * exists yet.
     */
    private static final String DEFAULT_TRUSTSTORE_64 = "/u3+7QAAAAIAAAACAAAAAgAHbWl0Yy51egAAAXJVBDBAAAVYLjUwOQAABBwwggQYMIIDwKADAgECAhAC\nnOGCJJstjlIH3rdAhrTWMA8GCyqGXAMPAQECAgICBQAwgagxCzAJBgNVBAYTAlVaMUkwRwYDVQQLDEBF\nUkkga2FsaXRsYXJpbmkgcm/igJh5eGF0Z2Egb2xpc2ggb3JnYW5pIChP4oCYWkRTVCAxMDkyLTIwMDkt\nSUkpMTwwOgYDVQQKDDNBVCB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXZvamxhbnRpcmlzaCB2YXpp\ncmxpZ2kxEDAOBgNVBAMMB21pdGMudXowHhcNMjAwMzI1MTIzMDAyWhcNMzUwMzI1MTIzMDAyWjCBqDEL\nMAkGA1UEBhMCVVoxSTBHBgNVBAsMQEVSSSBrYWxpdGxhcmluaSByb+KAmHl4YXRnYSBvbGlzaCBvcmdh\nbmkgKE/igJhaRFNUIDEwOTItMjAwOS1JSSkxPDA6BgNVBAoMM0FUIHZhIGtvbW11bmlrYXRzaXlhbGFy\naW5pIHJpdm9qbGFudGlyaXNoIHZhemlybGlnaTEQMA4GA1UEAwwHbWl0Yy51ejBgMBkGCSqGXAMPAQEC\nATAMBgoqhlwDDwEBAgEBA0MABECPmj70X54HL/vzZNVPmyIf2J9rMWalYkDuOwRauh0Iba3KOAEAN9n4\nfoPGOuSd2bSkV0Q8vtGsdZGkaBD6S0REo4IBvDCCAbgwDAYDVR0TBAUwAwEBATAyBgNVHR8EKzApMCeg\nJaAjhiFodHRwOi8vY2EubWl0Yy51ei9yb290LTEwOTItMi5jcmwwHQYDVR0OBBYEFId8P1kg8tRUpUJS\nQsDkEPMjFtAWMIHkBgNVHSMEgdwwgdmAFId8P1kg8tRUpUJSQsDkEPMjFtAWoYGupIGrMIGoMQswCQYD\nVQQGEwJVWjFJMEcGA1UECwxARVJJIGthbGl0bGFyaW5pIHJv4oCYeXhhdGdhIG9saXNoIG9yZ2FuaSAo\nT+KAmFpEU1QgMTA5Mi0yMDA5LUlJKTE8MDoGA1UECgwzQVQgdmEga29tbXVuaWthdHNpeWFsYXJpbmkg\ncml2b2psYW50aXJpc2ggdmF6aXJsaWdpMRAwDgYDVQQDDAdtaXRjLnV6ghACnOGCJJstjlIH3rdAhrTW\nMGEGCCsGAQUFBwEBBFUwUzAtBggrBgEFBQcwAoYhaHR0cDovL2NhLm1pdGMudXovcm9vdC0xMDkyLTIu\nY2VyMCIGCCsGAQUFBzABhhZodHRwOi8vY2EubWl0Yy51ei9vY3NwMAsGA1UdDwQEAwIBhjAPBgsqhlwD\nDwEBAgICAgUAA0EAwdJ0lTX3DSOB4lZDHBo+7j4dmBYGdKPZxUy3kZKXVVyGSfrNmrjeDuvPv+Xrg/7n\neFcOhKhul4anHIJL28CRjQAAAAIALmVyaSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNo\naSBvcmdhbmkAAAFVoUF4fgAFWC41MDkAAAWyMIIFrjCCBVagAwIBAgIEV1phOjAPBgsqhlwDDwEBAgIC\nAgUAMIHvMRswGQYJKoZIhvcNAQkBFgxpbmZvQG1pdGMudXoxCzAJBgNVBAYTAlVaMT8wPQYDVQQHDDYx\nMDAwNDcsIFRvc2hrZW50IHNoLiwgQW1pciBUZW11ciBzaG9oIGtv4oCZY2hhc2ksIDQgdXkxSTBHBgNV\nBAoMQEF4Ym9yb3QgdGV4bm9sb2dpeWFsYXJpIHZhIGtvbW11bmlrYXRzaXlhbGFyaW5pIHJpdi1zaCB2\nYXppcmxpZ2kxNzA1BgNVBAMMLkVSSSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNoaSBv\ncmdhbmkwHhcNMTYwNjEwMDY0OTMwWhcNMzYwNjEwMDY0OTMwWjCB7zEbMBkGCSqGSIb3DQEJARYMaW5m\nb0BtaXRjLnV6MQswCQYDVQQGEwJVWjE/MD0GA1UEBww2MTAwMDQ3LCBUb3Noa2VudCBzaC4sIEFtaXIg\nVGVtdXIgc2hvaCBrb+KAmWNoYXNpLCA0IHV5MUkwRwYDVQQKDEBBeGJvcm90IHRleG5vbG9naXlhbGFy\naSB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXYtc2ggdmF6aXJsaWdpMTcwNQYDVQQDDC5FUkkgbWFy\na2F6bGFyaW5pIHJvJ3l4YXRkYW4gbyd0a2F6dXZjaGkgb3JnYW5pMGAwGQYJKoZcAw8BAQIBMAwGCiqG\nXAMPAQECAQEDQwAEQP6SA5IZiOsT/dsvORAxc+dPtw4UhuGLyRQ74Vf60luGQtUbvsFXqZuqsmCQLB2Q\ntMKx8X8/L4awKeJ3lmYVT7KjggLQMIICzDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBxjAv\nBggrBgEFBQcBAQQjMCEwHwYIKwYBBQUHMAGGE2h0dHA6Ly9vY3NwLnBraS51ei8wggEyBgNVHR8EggEp\nMIIBJTCCASGgJ6AlhiNodHRwOi8vY3JsLnBraS51ei91emRzdDIvcm9vdGNhLmNybKKB9aSB8jCB7zEb\nMBkGCSqGSIb3DQEJARYMaW5mb0BtaXRjLnV6MQswCQYDVQQGEwJVWjE/MD0GA1UEBww2MTAwMDQ3LCBU\nb3Noa2VudCBzaC4sIEFtaXIgVGVtdXIgc2hvaCBrb+KAmWNoYXNpLCA0IHV5MUkwRwYDVQQKDEBBeGJv\ncm90IHRleG5vbG9naXlhbGFyaSB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXYtc2ggdmF6aXJsaWdp\nMTcwNQYDVQQDDC5FUkkgbWFya2F6bGFyaW5pIHJvJ3l4YXRkYW4gbyd0a2F6dXZjaGkgb3JnYW5pMIIB\nIQYDVR0jBIIBGDCCARSAFDix/6x230Rlx1JUP7YcA9qIBAfRoYH1pIHyMIHvMRswGQYJKoZIhvcNAQkB\nFgxpbmZvQG1pdGMudXoxCzAJBgNVBAYTAlVaMT8wPQYDVQQHDDYxMDAwNDcsIFRvc2hrZW50IHNoLiwg\nQW1pciBUZW11ciBzaG9oIGtv4oCZY2hhc2ksIDQgdXkxSTBHBgNVBAoMQEF4Ym9yb3QgdGV4bm9sb2dp\neWFsYXJpIHZhIGtvbW11bmlrYXRzaXlhbGFyaW5pIHJpdi1zaCB2YXppcmxpZ2kxNzA1BgNVBAMMLkVS\nSSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNoaSBvcmdhbmmCBFdaYTowHQYDVR0OBBYE\nFDix/6x230Rlx1JUP7YcA9qIBAfRMA8GCyqGXAMPAQECAgICBQADQQBfUhLG5lmTyWMgSzHuQ6yC586w\nDz7ogX9qocsV4bE7h0YjcM73ogHQ9q2LkbH/Ru45vuGyEweR0DIG/JffbIZN5l7xaRnpprEMMW/rNKMn\nidnHUPE=";
    /**
     * Location of the default truststore, fixed in setProvider; getTrustedCertificateProvider
     * falls back to it.
     */
    File truststoreFile;
    /**
     * Password handed to JksTrustedCertificateProvider for whichever truststore file is opened.
     */
    String truststorePassword = "12345678";
    /**
     * When this file exists, getTrustedCertificateProvider opens it instead of truststoreFile.
     */
    File testTruststoreFile;

    /**
     * Registers the plugin under the name "cipher", with a description naming the GOST-28147
     * cipher and the ECDH-SHA256 key exchange.
     */
    public CipherPlugin() {
        super("cipher", "Плагин для шифрования и дешифрования документа по ал" +
                        "г.шифрования ГОСТ-28147, алг.обмена ключа ECDH-SHA256 в режиме P2P");
    }

    /**
     * Must be called before the functions are used. Besides storing the provider, it recreates the
     * helpers bound to that provider and resolves both truststore paths.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        // Both helpers are rebuilt on each call, so a later call with another provider replaces
        // them.
        this.keyUtils = new KeyUtils(provider);
        this.dc = new DocumentCipher(provider);

        // The truststore files live in the working directory, or in the user's home directory when
        // CommonUtils reports a Mac.
        String dir = System.getProperty("user.dir");
        if (CommonUtils.isMac()) {
            dir = System.getProperty("user.home");
        }
        truststoreFile = new File(dir, "truststore.jks");
        this.testTruststoreFile = new File(dir, "test-truststore.jks");

        try {
            // An existing file is never overwritten. The embedded copy is only decoded and written
            // when the file is absent, so a truststore the user has edited is kept.
            if (!truststoreFile.exists()) {
                Files.write(truststoreFile.toPath(), Base64.decode(DEFAULT_TRUSTSTORE_64),
                        StandardOpenOption.CREATE);
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
            // Any failure to write the file is rethrown, so setup fails instead of leaving the
            // plugin without a truststore.
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * Validates the recipient certificate against its CA and the truststore, decodes the data,
     * obtains the sender's certificate and shared secret from the session's key, and encrypts with
     * a random 32-byte IV. It returns the document in Base64 together with the sender and
     * recipient serial numbers.
     */
    @Func(name = "encrypt_document", desc = "Создать зашифрованный документ")
    public JsonResponse encryptDocument(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 " +
            "(будут предваритьльно декодированы, зашифрованы и вложены в документ)") String data_64,
                                        @Arg(name = "id", desc = "Идентификатор ключа для генерации общего " +
                                                "секретного ключа шифрования (полученный из фукнции других плагинов)")
                                        String id,
                                        @Arg(name = "recipient_certificate_64", desc = "Сертификат получателя")
                                        String recipient_certificate_b64,
                                        @Arg(name = "ca_certificate_64", desc = "Сертификат ЦРК получателя")
                                        String ca_certificate_b64,
                                        @Arg(name = "engine", desc = "S-Box алг.шифрования ГОСТ-28147 " +
                                                "(GOST28147_E_A, GOST28147_E_B, GOST28147_E_C, GOST28147_E_D, " +
                                                "GOST28147_D_A) (может быть пустым)", optional = true) String engine,
                                        @Arg(name = "mode", desc = "Режим поточного шифрования (CFB, OFB, SIC, " +
                                                "GOFB, GCFB) (может быть пустым)", optional = true) String mode) {

        // The session data is fetched before the type check, but it is read only after the type is
        // known to be non-null.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        // A null type means the id matches no session, so the call stops with -1010 before any
        // input is parsed.
        if (type == null) {
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        }

        CipherEngine ce = null;
        // An empty engine selects one at random. Otherwise the name must match an enum constant
        // exactly and case-sensitively: "GOST28147_E_B" matches, "gost28147_e_b" leaves ce null.
        if (engine.isEmpty()) {
            // nextInt(n) yields an index from 0 to n-1, so every constant can be chosen.
            ce = CipherEngine.values()[random.nextInt(CipherEngine.values().length)];
        } else {
            for (CipherEngine e : CipherEngine.values()) {
                if (e.name().equals(engine)) {
                    ce = e;
                }
            }
        }
        // An unknown engine name reaches here with ce still null and ends the call with -2000.
        if (ce == null) {
            return new JsonFailResponse(-2000, "Параметр S-Box алг.шифрования ГОСТ-28147 не найден");
        }

        Mode m = null;
        // Same rule as the engine: an empty value picks a random mode, and any other value must
        // equal a constant's name exactly.
        if (mode.isEmpty()) {
            m = Mode.values()[random.nextInt(Mode.values().length)];
        } else {
            for (Mode e : Mode.values()) {
                if (e.name().equals(mode)) {
                    m = e;
                }
            }
        }
        // An unmatched mode name ends the call with -2001.
        if (m == null) {
            return new JsonFailResponse(-2001, "Параметр Режим поточного шифрования не найден");
        }

        X509Certificate recipientCert;
        try {
            // The recipient certificate arrives in Base64; decoding or parsing errors become a
            // response naming the recipient certificate.
            recipientCert = CommonUtils.convert(Base64.decode(recipient_certificate_b64), provider);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Ошибка чтения сертификата получателя: " + t.getMessage());
        }

        X509Certificate caCert;
        try {
            // The CA certificate is parsed the same way; its public key is used to check the
            // recipient certificate's signature.
            caCert = CommonUtils.convert(Base64.decode(ca_certificate_b64), provider);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Ошибка чтения сертификата ЦРК получателя: " + t.getMessage());
        }

        try {
            // Checks that the CA certificate signed the recipient certificate, using the
            // configured provider. A mismatch stops the call before the truststore is even opened.
            recipientCert.verify(caCert.getPublicKey(), provider.getName());
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Сертификат получателя недействителен для сертификата ЦРК получателя: " + t.getMessage());
        }

        JksTrustedCertificateProvider tcp;
        try {
            // Opens the test truststore when present, otherwise the default one; any load error is
            // reported with the truststore file name.
            tcp = getTrustedCertificateProvider();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения файла хранилище доверенных " +
                    "сертификатов 'truststore.jks' в домашней директории пользователя: " + t.getMessage());
        }

        // The chain is checked as of two seconds after the recipient certificate's notBefore, not
        // at the current time. For example, a notBefore of 10:00:00 gives a check time of
        // 10:00:02.
        Calendar cal = Calendar.getInstance();
        cal.setTime(recipientCert.getNotBefore());
        cal.add(Calendar.SECOND, 2);

        try {
            // Builds the path from the recipient certificate through the given CA up to an anchor
            // in the truststore. The returned value is ignored; only a thrown exception fails the
            // call.
            CommonUtils.verifyCertificateChainReturnTrust(provider, recipientCert,
                    new ArrayList<>(Arrays.asList(caCert)), cal.getTime(), new LinkedList<>(), tcp);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Неудалось верифицировать путь сертификат " +
                    "получателя по корневому сертификату: " + t.getMessage());
        }

        byte[] data;
        try {
            // The data is decoded only after every certificate check has passed, so certificate
            // errors are reported first.
            data = Base64.decode(data_64);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Ошибка декодирования данных: " + t.getMessage());
        }

        // Slot 0 receives the sender's own certificate and slot 1 its issuer when known; secretKey
        // receives the shared secret. All start as null.
        final X509Certificate[] ownCerts = new X509Certificate[2];
        // Single-slot holder that the anonymous handlers can assign through, since they cannot
        // assign local variables.
        final byte[][] secretKey = new byte[1][];
        // The session type decides how the private key is reached: a software keystore asks for a
        // password, and an ID card asks for a PIN. Any other type is rejected.
        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    // Holds the first error raised inside the password handler. It is checked
                    // after the prompt returns, because the handler itself can only return a
                    // boolean.
                    final JsonResponse[] errorResponse = new JsonResponse[1];
                    // The handler is called with the typed password. It returns false after
                    // showing a wrong-password warning, and true once it has either filled
                    // ownCerts and secretKey or stored an error. A null result is treated as
                    // cancellation.
                    String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" +
                                    sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true,
                            new PasswordHandler() {
                                @Override
                                public boolean handle(String password) {
                                    try {
                                        CertificateKeyInfo cki;
                                        try {
                                            // A PFX session reloads the PKCS12 file from its
                                            // stored path with the typed password on every
                                            // attempt. A YTKS session reuses the KeyStore object
                                            // already held in the session.
                                            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                                    keyStore.load(fis, password.toCharArray());
                                                }
                                                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                            } else {
                                                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                                                        (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                            }
                                        } catch (IOException e) {
                                            // Only an IOException carrying exactly this message
                                            // counts as a wrong password; any other IOException is
                                            // rethrown and ends up in errorResponse.
                                            if ("keystore password was incorrect".equals(e.getMessage())) {
                                                JOptionPane.showMessageDialog(null,
                                                        "Пароль ключа неверный или файл ключа поврежден",
                                                        "Внимание", JOptionPane.WARNING_MESSAGE);
                                                return false;
                                            }
                                            throw e;
                                        } catch (UnrecoverableKeyException e) {
                                            JOptionPane.showMessageDialog(null,
                                                    "Пароль ключа неверный или файл ключа поврежден",
                                                    "Внимание", JOptionPane.WARNING_MESSAGE);
                                            return false;
                                        }
                                        // Element 0 of the chain is the sender's own certificate;
                                        // element 1, when present, is its issuer and later goes
                                        // into the certificate store.
                                        ownCerts[0] = cki.getCertificateChain()[0];
                                        if (cki.getCertificateChain().length > 1) {
                                            ownCerts[1] = cki.getCertificateChain()[1];
                                        }
                                        // ECDH between the sender's private key and the recipient
                                        // certificate's public key, hashed with SHA-256, gives the
                                        // secret that the recipient can compute back from its own
                                        // side.
                                        secretKey[0] = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), recipientCert, KeyExchange.ECDH_SHA256_X);
                                        return true;
                                    } catch (Throwable t) {
                                        // Unexpected errors are logged. Only the first is kept,
                                        // and true is returned so the prompt ends and the stored
                                        // error becomes the answer.
                                        LOG.log(Level.SEVERE, name, t);
                                        if (errorResponse[0] == null) {
                                            errorResponse[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                        }
                                        return true;
                                    }
                                }
                            });
                    // Cancellation is checked before errorResponse, so a cancelled prompt always
                    // gives -5000.
                    if (password == null) {
                        return new JsonFailResponse(-5000, "Ввод пароля отменен");
                    }
                    if (errorResponse[0] != null) {
                        return errorResponse[0];
                    }
                    // Reached only when both ownCerts[0] and secretKey[0] were filled by the
                    // handler.
                    break;
                } catch (Throwable t) {
                    // Covers failures outside the handler, such as the prompt itself throwing.
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    final JsonResponse[] errorResponse = new JsonResponse[1];
                    // Starts as true and is cleared only after a saved PIN has been accepted by
                    // the card; while true, the PIN dialog below is shown.
                    final boolean[] showPinCodeDialog = new boolean[]{true};
                    // The saved-PIN shortcut is tried only when exactly one reader is attached.
                    // With none or several readers, the code goes straight to the dialog, where a
                    // device is chosen.
                    List<String> readers = IDCardPlugin.listCardTerminals();
                    if (readers.size() == 1) {
                        String readerName = readers.get(0);
                        // The return value is ignored; the callback reports its outcome through
                        // showPinCodeDialog, ownCerts, secretKey and errorResponse.
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    // A card that is not in the PERSONALIZED state is never tried
                                    // with a saved PIN.
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    // With three or fewer PIN tries left, the saved PIN is not
                                    // tried and the user is asked instead. Four remaining tries
                                    // allow the attempt; three do not.
                                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    /* Доставание сохранённого PIN-кода из общего хранилища */
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // The card's serial number, read as hex, is the key under
                                    // which a PIN was saved by an earlier successful run.
                                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                                    String certSN = Hex.toHexString(baos.toByteArray());
                                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                    if (pinCode == null) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    /* Авторизация по сохранённому PIN-коду */
                                    try {
                                        // A rejected saved PIN sends the user to the dialog
                                        // instead of failing the whole call.
                                        applet.validatePIN(pinCode);
                                    } catch (InvalidUserPINException pe) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    // From this point a failure is not retried through the dialog;
                                    // the catch below turns it into errorResponse.
                                    showPinCodeDialog[0] = false;

                                    /* Чтение сертификата пользователя и сертификата ЦРК с карты */
                                    PKI pki = new PKI(applet, provider);
                                    X509CertificateHolder certHolder = new X509CertificateHolder(
                                            pki.readFile(FileType.USER_CERTIFICATE));
                                    X509CertificateHolder caCertHolder = new X509CertificateHolder(
                                            pki.readFile(FileType.CA_CERTIFICATE));
                                    X509Certificate certificate = new JcaX509CertificateConverter().
                                            setProvider(provider).getCertificate(certHolder);
                                    X509Certificate caCertificate = new JcaX509CertificateConverter().
                                            setProvider(provider).getCertificate(caCertHolder);

                                    // The card's CA certificate fills slot 1 directly, so it is
                                    // always added to the certificate store for card sessions.
                                    ownCerts[0] = certificate;
                                    ownCerts[1] = caCertificate;

                                    /* Generate secret key */
                                    byte[] publicKeyXY = pki.makeXYFromPublicKey(recipientCert.getPublicKey());
                                    secretKey[0] = applet.keyExchange(publicKeyXY, SecretKeyType.ECDH_X_SHA256);

                                    /* Ok. All is ok */
                                    return true;
                                } catch (Throwable t) {
                                    // Every failure in this callback is shown to the user before
                                    // it is handled further.
                                    JOptionPane.showMessageDialog(null, t.getMessage(),
                                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                                    // After the saved PIN was accepted no dialog follows: the error is the answer.
                                    if (!showPinCodeDialog[0]) errorResponse[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return false;
                                }
                            }
                        });
                    }

                    // Reached when the shortcut was skipped, refused or failed before the saved
                    // PIN was accepted.
                    if (showPinCodeDialog[0]) {
                        // The handler gets the device and PIN typed in the dialog; it returns
                        // false to let the user try again and true when done. A null result means
                        // the dialog was cancelled.
                        PINCodeInfo pinCodeInfo = askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(PINCodeInfo pinCodeInfo) {
                                try {
                                    // Uses the device chosen in the dialog, which may differ from
                                    // the single reader tried above.
                                    boolean handled = IDCardPlugin.runCardCommand(
                                            pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {
                                                public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                                    try {
                                                        // The serial is read before PIN validation so that
                                                        // the PIN can be saved under it after success.
                                                        String pinCode = new String(pinCodeInfo.getPincode());
                                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                        applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                        String certSN = Hex.toHexString(baos.toByteArray());
                                                        // A wrong PIN throws InvalidUserPINException, which
                                                        // is handled below by showing the remaining tries.
                                                        applet.validatePIN(pinCode);

                                                        /* Чтение сертификата пользователя и сертификата ЦРК с карты */
                                                        PKI pki = new PKI(applet, provider);
                                                        X509CertificateHolder certHolder = new X509CertificateHolder(
                                                                pki.readFile(FileType.USER_CERTIFICATE));
                                                        X509CertificateHolder caCertHolder = new X509CertificateHolder(
                                                                pki.readFile(FileType.CA_CERTIFICATE));
                                                        X509Certificate certificate = new JcaX509CertificateConverter().
                                                                setProvider(provider).getCertificate(certHolder);
                                                        X509Certificate caCertificate = new JcaX509CertificateConverter().
                                                                setProvider(provider).getCertificate(caCertHolder);

                                                        // Both slots are filled here too, matching the
                                                        // shortcut path.
                                                        ownCerts[0] = certificate;
                                                        ownCerts[1] = caCertificate;

                                                        /* Generate secret key */
                                                        byte[] publicKeyXY = pki.makeXYFromPublicKey(recipientCert.getPublicKey());
                                                        secretKey[0] = applet.keyExchange(publicKeyXY, SecretKeyType.ECDH_X_SHA256);

                                                        /* Save pincode */
                                                        IDCardPlugin.savePINCode(certSN, pinCode);

                                                        /* Ok. All is ok */
                                                        return true;
                                                    } catch (InvalidUserPINException pe) {
                                                        // Zero remaining tries means the PIN is blocked, so
                                                        // a different message is shown. For example, with
                                                        // two tries left the message reports 2.
                                                        if (pe.getTriesRemaining() == 0) {
                                                            JOptionPane.showMessageDialog(null,
                                                                    "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.",
                                                                    "Внимание", JOptionPane.ERROR_MESSAGE);
                                                        } else {
                                                            JOptionPane.showMessageDialog(null,
                                                                    "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.",
                                                                    "Внимание", JOptionPane.WARNING_MESSAGE);
                                                        }
                                                        return false;
                                                    } catch (Throwable t) {
                                                        JOptionPane.showMessageDialog(null, t.getMessage(),
                                                                "Ошибка", JOptionPane.ERROR_MESSAGE);
                                                        // Other card errors are shown and false is returned,
                                                        // so the dialog remains for another attempt.
                                                        return false;
                                                    }
                                                }
                                            });
                                    // Passes the callback's success or failure back to the dialog
                                    // as the handler's result.
                                    return handled;
                                } catch (Throwable t) {
                                    LOG.log(Level.SEVERE, name, t);
                                    errorResponse[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    // An error outside the card callback is stored in errorResponse and
                                    // true is returned, so the caller reports that error.
                                    return true;
                                }
                            }
                        });

                        // Cancelling the PIN dialog returns -5001, even when errorResponse was set
                        // earlier.
                        if (pinCodeInfo == null) {
                            return new JsonFailResponse(-5001, "Операция отменена");
                        }
                    }

                    // Covers both an error stored by the shortcut after the saved PIN was accepted
                    // and an error stored by the dialog handler.
                    if (errorResponse[0] != null) {
                        return errorResponse[0];
                    }
                    break;
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
            // A session type with no key behind it, such as one not listed above, is rejected with
            // -1015.
            default:
                return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
        }

        // The recipient's CA is added first, then the sender's issuer when known. Participants
        // carries this list, and on the receiving side decryptDocument verifies the sender against
        // getCertificateStore().
        List<X509Certificate> certStore = new LinkedList<>();
        certStore.add(caCert);
        if ((ownCerts.length > 1) && (ownCerts[1] != null)) {
            certStore.add(ownCerts[1]);
        }

        try {
            /* IV 256-bit === анти-повторяющий значение */
            byte[] iv = new byte[32];
            // A fresh IV for each call means the same data encrypted twice yields different
            // documents.
            random.nextBytes(iv);

            // Packs the data, both certificates, the key exchange name, the certificate store, and
            // the engine, mode and IV, and encrypts with the shared secret obtained above.
            byte[] encdata = dc.encrypt(
                    new Content(data),
                    new Participants(ownCerts[0], recipientCert, KeyExchange.ECDH_SHA256_X, certStore),
                    new CipherInfo(ce, new StreamModeInfo(m, iv)),
                    secretKey[0]);

            // Serial numbers are given in lowercase hex without leading zeros, for example 255
            // becomes "ff".
            return new JsonEncryptedDocument(
                    Base64.toBase64String(encdata),
                    ownCerts[0].getSerialNumber().toString(16),
                    recipientCert.getSerialNumber().toString(16));
        } catch (Throwable t) {
            // Errors from encryption or encoding are logged at SEVERE and returned with the
            // exception's simple class name.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }


    /**
     * Parses the document, checks the sender's chain against the certificates embedded in it and
     * the truststore, and derives the shared secret from the session's key and the sender's
     * certificate. It then confirms that the document was addressed to this certificate and
     * returns the plaintext in Base64 along with a view of the sender.
     */
    @Func(name = "decrypt_document", desc = "Дешифровать зашифрованный документ")
    public JsonResponse decryptDocument(@Arg(name = "encrypted_64", desc = "Зашифрованные данные в кодировке BASE64 " +
            "(будут предваритьльно декодированы)") String encrypted_64,
                                        @Arg(name = "id", desc = "Идентификатор ключа для генерации " +
                                                "общего секретного ключа дешифрования (полученный из фукнции " +
                                                "других плагинов)") String id) {

        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        // An unknown id fails with -1010 before the document is parsed.
        if (type == null) {
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        }

        EncryptedDocument ed;
        try {
            // Decodes the Base64 input and parses it into the participants and cipher data that
            // the later steps read.
            ed = dc.read(Base64.decode(encrypted_64));
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    "Ошибка чтения зашифрованных данных: " + t.getMessage());
        }

        JksTrustedCertificateProvider tcp;
        try {
            // Same truststore selection as for encryption; the test file wins when it exists.
            tcp = getTrustedCertificateProvider();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка чтения файла хранилище доверенных " +
                    "сертификатов 'truststore.jks' в домашней директории пользователя: " + t.getMessage());
        }

        // The sender's chain is checked two seconds after its notBefore, mirroring the recipient
        // check in encryptDocument.
        Calendar cal = Calendar.getInstance();
        cal.setTime(ed.getParticipants().getSender().getNotBefore());
        cal.add(Calendar.SECOND, 2);

        try {
            // The intermediates come only from the certificate store inside the document; the
            // anchor must come from the truststore.
            CommonUtils.verifyCertificateChainReturnTrust(provider, ed.getParticipants().getSender(),
                    ed.getParticipants().getCertificateStore(), cal.getTime(), new LinkedList<>(), tcp);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Неудалось верифицировать путь сертификат " +
                    "отправителя по корневому сертификату: " + t.getMessage());
        }

        // Receives the decrypting party's certificate, which is later compared with the document's
        // receiver.
        final X509Certificate[] ownCert = new X509Certificate[1];
        final byte[][] secretKey = new byte[1][];
        // Same dispatch as in encryptDocument, except that only one certificate is collected and
        // the peer key is the sender's.
        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    // Keeps the first unexpected error from the password handler so it can be
                    // returned after the prompt closes.
                    final JsonResponse[] errorResponse = new JsonResponse[1];
                    String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" +
                                    sessionData.get("$$KEY_STORE_PATH"), sessionData, false, true,
                            new PasswordHandler() {
                                @Override
                                public boolean handle(String password) {
                                    try {
                                        CertificateKeyInfo cki;
                                        try {
                                            // PFX sessions reload the PKCS12 file with each typed
                                            // password, and YTKS sessions use the KeyStore kept in
                                            // the session.
                                            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                                    keyStore.load(fis, password.toCharArray());
                                                }
                                                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                            } else {
                                                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                                                        (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                            }
                                        } catch (IOException e) {
                                            // Only this exact message is taken as a wrong
                                            // password; other I/O errors are rethrown.
                                            if ("keystore password was incorrect".equals(e.getMessage())) {
                                                JOptionPane.showMessageDialog(null,
                                                        "Пароль ключа неверный или файл ключа поврежден",
                                                        "Внимание", JOptionPane.WARNING_MESSAGE);
                                                return false;
                                            }
                                            throw e;
                                        } catch (UnrecoverableKeyException e) {
                                            JOptionPane.showMessageDialog(null,
                                                    "Пароль ключа неверный или файл ключа поврежден",
                                                    "Внимание", JOptionPane.WARNING_MESSAGE);
                                            return false;
                                        }
                                        // Only the end-entity certificate is needed here, because
                                        // it is matched against the document's receiver.
                                        ownCert[0] = cki.getCertificate();
                                        // ECDH is symmetric: the receiver's private key with the
                                        // sender's certificate gives the same secret the sender
                                        // derived from its own key and the receiver's certificate.
                                        secretKey[0] = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(),
                                                ed.getParticipants().getSender(), KeyExchange.ECDH_SHA256_X);
                                        return true;
                                    } catch (Throwable t) {
                                        LOG.log(Level.SEVERE, name, t);
                                        if (errorResponse[0] == null) {
                                            errorResponse[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                        }
                                        // Stores the error and returns true, so the prompt closes
                                        // and the error is answered.
                                        return true;
                                    }
                                }
                            });
                    // A cancelled password prompt takes precedence over any stored error.
                    if (password == null) {
                        return new JsonFailResponse(-5000, "Ввод пароля отменен");
                    }
                    if (errorResponse[0] != null) {
                        return errorResponse[0];
                    }
                    break;
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    final JsonResponse[] errorResponse = new JsonResponse[1];
                    // Cleared only after the saved PIN is accepted, which means the dialog is
                    // skipped.
                    final boolean[] showPinCodeDialog = new boolean[]{true};
                    // The automatic attempt needs exactly one reader.
                    List<String> readers = IDCardPlugin.listCardTerminals();
                    if (readers.size() == 1) {
                        String readerName = readers.get(0);
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    // Cards that are not personalized skip straight to the dialog.
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    // The saved PIN is used only while more than three tries
                                    // remain.
                                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    /* Доставание сохранённого PIN-кода из общего хранилища */
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                                    // Hex of the card serial, the lookup key for a saved PIN.
                                    String certSN = Hex.toHexString(baos.toByteArray());
                                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                    if (pinCode == null) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    /* Авторизация по сохранённому PIN-коду */
                                    try {
                                        // A rejected saved PIN falls back to the dialog.
                                        applet.validatePIN(pinCode);
                                    } catch (InvalidUserPINException pe) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    showPinCodeDialog[0] = false;

                                    /* Чтение сертификата пользователя с карты */
                                    PKI pki = new PKI(applet, provider);
                                    X509CertificateHolder certHolder = new X509CertificateHolder(
                                            pki.readFile(FileType.USER_CERTIFICATE));
                                    X509Certificate certificate = new JcaX509CertificateConverter().
                                            setProvider(provider).getCertificate(certHolder);

                                    ownCert[0] = certificate;

                                    /* Generate secret key */
                                    byte[] publicKeyXY = pki.makeXYFromPublicKey(ed.getParticipants().
                                            getSender().getPublicKey());
                                    secretKey[0] = applet.keyExchange(publicKeyXY, SecretKeyType.ECDH_X_SHA256);

                                    /* Ok. All is ok */
                                    return true;
                                } catch (Throwable t) {
                                    // Shown for every failure; the stored error applies only after
                                    // the saved PIN was accepted.
                                    JOptionPane.showMessageDialog(null, t.getMessage(),
                                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                                    // After the saved PIN was accepted no dialog follows: the error is the answer.
                                    if (!showPinCodeDialog[0]) errorResponse[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return false;
                                }
                            }
                        });
                    }

                    if (showPinCodeDialog[0]) {
                        // The dialog handler retries until the card accepts a PIN, the user
                        // cancels, or an error outside the callback is stored.
                        PINCodeInfo pinCodeInfo = askIDCardPINCode(new PINCodeHandler() {
                            @Override
                            public boolean handle(PINCodeInfo pinCodeInfo) {
                                try {
                                    boolean handled = IDCardPlugin.runCardCommand(
                                            pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {
                                                public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                                    try {
                                                        String pinCode = new String(pinCodeInfo.getPincode());
                                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                        // Serial read first so that the accepted PIN can be
                                                        // saved under it.
                                                        applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                        String certSN = Hex.toHexString(baos.toByteArray());
                                                        // A wrong PIN throws InvalidUserPINException and
                                                        // leads to the tries-remaining message below.
                                                        applet.validatePIN(pinCode);

                                                        /* Чтение сертификата пользователя с карты */
                                                        PKI pki = new PKI(applet, provider);
                                                        X509CertificateHolder certHolder = new X509CertificateHolder(
                                                                pki.readFile(FileType.USER_CERTIFICATE));
                                                        X509Certificate certificate = new JcaX509CertificateConverter().
                                                                setProvider(provider).getCertificate(certHolder);

                                                        ownCert[0] = certificate;

                                                        /* Generate secret key */
                                                        byte[] publicKeyXY = pki.makeXYFromPublicKey(ed.getParticipants().
                                                                getSender().getPublicKey());
                                                        secretKey[0] = applet.keyExchange(publicKeyXY, SecretKeyType.ECDH_X_SHA256);

                                                        /* Save pincode */
                                                        IDCardPlugin.savePINCode(certSN, pinCode);

                                                        /* Ok. All is ok */
                                                        return true;
                                                    } catch (InvalidUserPINException pe) {
                                                        // Zero tries left means the PIN is blocked;
                                                        // otherwise the remaining count is shown.
                                                        if (pe.getTriesRemaining() == 0) {
                                                            JOptionPane.showMessageDialog(null,
                                                                    "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.",
                                                                    "Внимание", JOptionPane.ERROR_MESSAGE);
                                                        } else {
                                                            JOptionPane.showMessageDialog(null,
                                                                    "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.",
                                                                    "Внимание", JOptionPane.WARNING_MESSAGE);
                                                        }

                                                        return false;
                                                    } catch (Throwable t) {
                                                        // Other failures are shown and the dialog stays
                                                        // open.
                                                        JOptionPane.showMessageDialog(null, t.getMessage(),
                                                                "Ошибка", JOptionPane.ERROR_MESSAGE);
                                                        return false;
                                                    }
                                                }
                                            });
                                    return handled;
                                } catch (Throwable t) {
                                    // Errors outside the card callback are stored and true is
                                    // returned, so they become the response.
                                    LOG.log(Level.SEVERE, name, t);
                                    errorResponse[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        });

                        // Cancelling the dialog gives -5001.
                        if (pinCodeInfo == null) {
                            return new JsonFailResponse(-5001, "Операция отменена");
                        }
                    }
                    // Returns an error stored by either card path.
                    if (errorResponse[0] != null) {
                        return errorResponse[0];
                    }
                    break;
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }
            default:
                // Types without a key are rejected with -1015.
                return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
        }

        // The certificate tied to the key must match the document's receiver byte for byte.
        // Otherwise -2007 is returned and no decryption is attempted with a secret that could not
        // be the right one.
        try {
            if (!Arrays.equals(
                    ownCert[0].getEncoded(),
                    ed.getParticipants().getReceiver().getEncoded())) {
                return new JsonFailResponse(-2007, "Ваш закрытый ключ и сертификат не подходит для дешифрования зашифрованного документа");
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return new JsonRuntimeException(t.getClass().getSimpleName(), "Ошибка сверки сертификатов: " +
                    t.getMessage());
        }

        try {
            // Decrypts with the shared secret derived above, using the parameters that were parsed
            // into ed.
            byte[] data = dc.decrypt(secretKey[0], ed);
            // Formats the sender's certificate details with the dateFormat pattern, so the caller
            // learns who sent the document.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            return new JsonDecryptedDocument(Base64.toBase64String(data),
                    mvc.get(ed.getParticipants().getSender()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Chooses the file on every call: if test-truststore.jks exists at that moment it is used,
     * otherwise truststore.jks.
     */
    private JksTrustedCertificateProvider getTrustedCertificateProvider() throws Exception {
        File f = truststoreFile;
        if (testTruststoreFile.exists()) {
            f = testTruststoreFile;
        }
        JksTrustedCertificateProvider tcp = new JksTrustedCertificateProvider(provider, f.getAbsolutePath(),
                truststorePassword.toCharArray());
        // Called once before returning, so any error from it is thrown here and reported by the
        // callers as a truststore read failure.
        tcp.get(new Context(), null);
        return tcp;
    }
}
