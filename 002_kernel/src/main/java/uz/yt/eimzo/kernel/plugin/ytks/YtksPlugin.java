/*
 * Exposes YTKS key store files as plugin functions: listing `.yks` files on the disks reported by
 * `CommonUtils.findDisks`, loading one store into a session, checking and changing its password,
 * unloading it, and writing a new `.yks` file. The new file is built from either a session key
 * pair or a loaded store, plus a three-certificate chain. State between calls lives in the
 * `SessionManager`: `load_key` stores the opened `KeyStore`, alias, file path and chain under a
 * returned id, and the other key functions take that id back. `setProvider` must run before any
 * function that opens or saves a store, because it builds the `KeyUtils` they use. Key store
 * exceptions are caught and returned as `JsonRuntimeException` responses; bad arguments become
 * `JsonFailResponse` codes.
 */
package uz.yt.eimzo.kernel.plugin.ytks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.plugin.ytks.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.ytks.filter.YtksFileFilter;
import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.plugin.ytks.json.JsonListYtksCertificatesResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CertKeyUtils;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

@SuppressWarnings({"unused"})
public class YtksPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(YtksPlugin.class.getName());
    // Per-user preferences node for this package; it holds the `allow.list` flag written by
    // `allowList` and read by `isAllowedToList`.
    private static final Preferences prefs = Preferences.userNodeForPackage(YtksPlugin.class);

    // The only subdirectory name, besides the disk root, that `load_key` and `save_ytks` accept as
    // `path` and that the listing scans.
    private static final String DSKEY_DIR_NAME = "DSKEYS";

    // Created in `setProvider` and null until then, so every function that opens, creates or saves
    // a key store depends on the provider being set first.
    private KeyUtils keyUtils;

    // Stores the flag as the text "true" or "false", and flushes so the value reaches the backing
    // store at once. Any failure is only logged, so the caller cannot tell whether the write took
    // effect.
    public static void allowList(boolean allow) {
        try {
            prefs.put("allow.list", Boolean.toString(allow));
            prefs.flush();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
    }

    // Reads the `allow.list` preference, defaulting to "false" when the key has never been
    // written. `Boolean.parseBoolean` turns any text other than "true" (case-insensitive) into
    // false.
    public static boolean isAllowedToList() {
        try {
            String val = prefs.get("allow.list", "false");
            return Boolean.parseBoolean(val);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
        // Reached only when reading the preference throws; in that case the method answers true.
        return true;
    }

    public YtksPlugin() {
        super("ytks", "Плагин для работы с файлами хранилища ключей формата YTKS");
    }

    // The plugin's provider is replaced together with the `KeyUtils` built from it, so the two
    // always use the same provider.
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        this.keyUtils = new KeyUtils(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks() {
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {
        Set<String> disks = CommonUtils.findDisks();
        // Only disk names contained in the set from `findDisks` are accepted; any other string
        // gets code -2011 before the file system is touched.
        if (!disks.contains(disk)) return new JsonFailResponse(-2011, "Диск не найден");
        return new JsonListYtksCertificatesResponse(findYtksCertificates(disk));
    }

    // Collects keys from every disk that `findDisks` reports, in the order the set yields them. A
    // disk with no readable files adds nothing.
    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        List<KeyInfo> keys = new LinkedList<>();
        Set<String> disks = CommonUtils.findDisks();
        for (String disk : disks) {
            keys.addAll(findYtksCertificates(disk));
        }
        return new JsonListYtksCertificatesResponse(keys);
    }

    // The store is opened with a fixed constant instead of a user password, so no password prompt
    // happens here and the private key is not extracted. Later calls ask for the password using
    // the session data saved below.
    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk, @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path, @Arg(name = "name", desc = "Имя файла без расширения") String name, @Arg(name = "alias", desc = "Алиас ключа") String alias, @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber) {
        // `path` may only be the disk root (empty) or the `DSKEYS` folder; anything else gets
        // -1002.
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME))
            return new JsonFailResponse(-1002, "Аргумент 'path' недействителен");
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) return new JsonFailResponse(-2011, "Диск не найден");
        File dir = new File(disk, path);
        File yksFile = new File(dir, name + ".yks");
        // `File` keeps only the last path component as its name, so a name holding a separator
        // fails this check. For example, with name "a/b", `getName()` is "b.yks", not "a/b.yks",
        // and the call gets -1003.
        if (!yksFile.getName().equals(name + ".yks"))
            return new JsonFailResponse(-1003, "Имя файла содержит неразрешенные символы");
        KeyStore keyStore;
        SessionData data;
        try {
            keyStore = keyUtils.openKeyStore(yksFile.getAbsolutePath(), String.valueOf(KeyUtils.KEYSTORE_READ_ONLY_DIGEST_KEY));

            X509Certificate[] chain = getYtksChain(keyStore, alias);

            // `BigInteger.toString(16)` yields lowercase hex without leading zeros, so the caller
            // must send the serial the same way. For example, serial 255 is "ff"; "FF" or "00ff"
            // is rejected with -2024.
            if (!chain[0].getSerialNumber().toString(16).equals(serialNumber)) {
                return new JsonFailResponse(-2024, "Сертификат с именем [" + alias + "] не найден в YKS-файле " + yksFile.getAbsolutePath());
            }

            // Session keys read later: `$TYPE` selects the branch in `verify_password`,
            // `change_password`, `unload_key` and `save_ytks`; the `$$KEY_STORE`, alias and path
            // entries are what those calls reopen or prompt with.
            data = new SessionData();
            data.put("$TYPE", SessionManager.Type.YTKS_KEY_STORE.name());
            data.put("$$CERTIFICATE_SERIAL_NUMBER", chain[0].getSerialNumber().toString(16));
            data.put("$$CERTIFICATE_CHAIN", chain);
            data.put("$$KEY_STORE", keyStore);
            data.put("$$KEY_STORE_ALIAS", alias);
            data.put("$$KEY_STORE_PATH", yksFile.getAbsolutePath());
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }

        // The session id is created only after every check above passed; any earlier return leaves
        // no session behind.
        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    // Proves the password by fetching the key entry from the store kept in the session; nothing on
    // disk changes.
    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей")
    public JsonResponse verifyPassword(@Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        SessionData sessionData = sessionManager.getSessionData(ytksId);
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type == null) return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            // This is the only prompt that passes the session data and true to `askKeyPassword`;
            // the other prompts in this class pass only a title and message.
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, true);
            if (password == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");
            try {
                keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                return new JsonSuccessfulResponse();
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex.getMessage());
                // On a key store failure `expirePassword` is applied to the session data before
                // the error is returned; a `Throwable` outside those types skips this step.
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        }
        return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
    }

    // Rewrites the `.yks` file in place under a new password. Afterwards the session id is
    // removed, so the caller must `load_key` again to use the store.
    @Func(name = "change_password", desc = "Изменить пароль хранилища ключей")
    public JsonResponse changePassword(@Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        SessionData sessionData = sessionManager.getSessionData(ytksId);
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type == null) return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            String password = askKeyPassword("Пароль ключа", "<html>Введите текущий пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
            if (password == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");
            try {
                File f = new File((String) sessionData.get("$$KEY_STORE_PATH"));
                if (!f.exists()) return new JsonFailResponse(-2010, "Файл ключа не существует");
                // The store is reloaded from the file using the entered password, rather than
                // taken from the session, so a wrong current password fails here or at `getKey`
                // and is reported by the catch below.
                KeyStore keyStore = KeyStore.getInstance(KeyUtils.KEYSTORE_TYPE);
                try (FileInputStream is = new FileInputStream(f)) {
                    keyStore.load(is, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                Certificate[] chain = keyStore.getCertificateChain(alias);
                // Key and chain are taken out before any new password is asked for; they are
                // written back unchanged under the new password.
                Key key = keyStore.getKey(alias, password.toCharArray());

                // The new password is asked for twice, and both entries must be equal strings.
                // Cancelling either prompt returns -5000 with the file untouched.
                String newPassword = askKeyPassword("Пароль ключа", "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (newPassword == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");
                String newPassword2 = askKeyPassword("Пароль ключа", "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа еще раз<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (newPassword2 == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");

                if (!newPassword.equals(newPassword2))
                    return new JsonFailResponse(-5004, "Новые пароли не соответствуют");

                // Opening a `FileOutputStream` truncates the existing file, so this happens only
                // after both new passwords matched. An exception during `store` after this point
                // leaves the file rewritten only partly.
                FileOutputStream os = new FileOutputStream(f);
                keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
                keyStore.store(os, newPassword.toCharArray());
                os.flush();
                os.close();

                // The session's `KeyStore` still reflects the old file, so the id is dropped to
                // keep later calls from using it.
                sessionManager.unsetSessionData(ytksId);
                return new JsonSuccessfulResponse();
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        }
        return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
    }

    // Only ids of type `YTKS_KEY_STORE` are removed; an unknown id or an id of another type gets
    // -1013 and its session entry stays.
    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type == null || !type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            return new JsonFailResponse(-1013, "Идентификатор ключа типа '" + SessionManager.Type.YTKS_KEY_STORE + "' не найден");
        }
        sessionManager.unsetSessionData(ytksId);
        return new JsonSuccessfulResponse();
    }

    // Writes a new `.yks` store holding one key entry under `alias`, protected by
    // `new_key_password`. When `id` names a `KEY_PAIR` session, the private key comes from that
    // pair. When `id` names a loaded `YTKS_KEY_STORE`, it comes from that store after a password
    // prompt, so the same key can be saved with new certificates. Any other session type falls
    // through to -1015.
    @Func(name = "save_ytks", desc = "Сохранить ключевую пару или существующий ключ и новые сертификаты в новый файл формата YTKS")
    public JsonResponse saveYtks(@Arg(name = "disk", desc = "Диск") String disk, @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path, @Arg(name = "name", desc = "Имя файла без расширения") String name, @Arg(name = "alias", desc = "Алиас ключа") String alias, @Arg(name = "id", desc = "Идентификатор новой ключевой пары или существующего хранилища ключей (для обновления сертификатов)") String id, @Arg(name = "new_key_password", desc = "Пароль для нового ключа") String new_key_password, @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64, @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64, @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64) {
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME))
            return new JsonFailResponse(-1002, "Аргумент 'path' недействителен");
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) return new JsonFailResponse(-2011, "Диск не найден");
        // `save_ytks` is stricter than `load_key`: the name must be one or more uppercase Latin
        // letters or digits, so "KEY01" passes but "key01" or "KEY-01" gets -1003.
        if (!name.matches("^[A-Z0-9]+$"))
            return new JsonFailResponse(-1003, "Имя файла содержит неразрешенные символы");

        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");

        File dir = new File(disk, path);
        // `mkdirs` creates `DSKEYS` on first use; an existing directory skips the call.
        if (!dir.exists() && !dir.mkdirs()) return new JsonFailResponse(-9000, "Ошибка при создании директории");
        File yksFile = new File(dir, name + ".yks");
        // An existing file blocks only the new key pair case. For a loaded store the same file
        // name may be overwritten with the updated certificates.
        if (yksFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)) {
            return new JsonFailResponse(-2009, "Файл уже существует, выберите другое имя файла");
        }
        try {
            // Each Base64 argument must decode to one certificate; decoding or parsing errors are
            // reported through the catch blocks.
            X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // The chain is checked link by link: subject signed by CA, CA signed by root, root
            // self-signed. A failing `verify` throws (for example `SignatureException`), so
            // nothing is written unless all three links hold.
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());
            List<X509Certificate> c = new LinkedList<>();
            c.add(subjectCert);
            c.add(caCert);
            c.add(rootCert);
            // Order matters for `setKeyEntry`: the subject certificate comes first, followed by
            // its issuers.
            X509Certificate[] chain = c.toArray(new X509Certificate[0]);

            if (type.equals(SessionManager.Type.KEY_PAIR)) {
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");

                PublicKey cpubKey = subjectCert.getPublicKey();
                PrivateKey prvtKey = keyPair.getPrivate();
                PublicKey exptKey = keyPair.getPublic();

                // The subject certificate must carry the public half of the private key about to
                // be stored; otherwise the new file would pair a key with a foreign certificate.
                if (!CertKeyUtils.verifyPublicPrivateKey(/*certificate key*/cpubKey, /*target key*/prvtKey)) {
                    // When both public keys are of the same curve-key type, the error shows both
                    // points as lowercase hex coordinates, the expected one from the key pair and
                    // the received one from the certificate. Mixed or other key types get the
                    // shorter -2021 message.
                    if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                        YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey) exptKey;
                        YTECOzMSTPublicKey cpub = (YTECOzMSTPublicKey) cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return new JsonFailResponse(-2020, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                    } else if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
                        YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return new JsonFailResponse(-2020, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                    } else {
                        return new JsonFailResponse(-2021, "Открытый ключ сертификата не подходит для закрытого ключа.");
                    }
                }

                // A fresh store is created rather than modifying any existing one. The entry
                // password and the store password are both `new_key_password`.
                KeyStore keyStore = keyUtils.createKeyStore(new_key_password);
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, yksFile.getAbsolutePath(), new_key_password);
                // After a successful save the key pair session is removed, so the same pair cannot
                // be saved a second time under this id.
                sessionManager.unsetSessionData(id);
                return new JsonSuccessfulResponse();
            }

            // This branch re-keys an existing store with new certificates; the private key is read
            // again with the user's password, because `load_key` never extracted it.
            if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
                String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (password == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");

                // The expected public key for the error message comes from the certificate already
                // in the store, not from the new subject certificate.
                CertificateKeyInfo cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                PublicKey cpubKey = subjectCert.getPublicKey();
                PrivateKey prvtKey = cki.getPrivateKey();
                PublicKey exptKey = cki.getCertificate().getPublicKey();

                if (!CertKeyUtils.verifyPublicPrivateKey(/*certificate key*/cpubKey, /*target key*/prvtKey)) {
                    if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                        YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey) exptKey;
                        YTECOzMSTPublicKey cpub = (YTECOzMSTPublicKey) cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return new JsonFailResponse(-2020, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                    } else if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
                        YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return new JsonFailResponse(-2020, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                    } else {
                        return new JsonFailResponse(-2021, "Открытый ключ сертификата не подходит для закрытого ключа.");
                    }
                }

                // Writing goes to `yksFile`, which may be the same file the session store was
                // loaded from. The loaded store object in the session is removed below together
                // with the id.
                KeyStore keyStore = keyUtils.createKeyStore(new_key_password);
                keyStore.setKeyEntry(alias, cki.getPrivateKey(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, yksFile.getAbsolutePath(), new_key_password);
                sessionManager.unsetSessionData(id);
                return new JsonSuccessfulResponse();
            }
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
        // Reached only when the session type is neither `KEY_PAIR` nor `YTKS_KEY_STORE`.
        return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
    }

    // Scans two places on the disk, the root and the `DSKEYS` folder, in that order, so the root
    // files appear first in the result.
    private List<KeyInfo> findYtksCertificates(String disk) {
        List<KeyInfo> keyInfos = new LinkedList<>();


        File dir = new File(disk);
        if (dir.exists()) {
            findKey(keyInfos, disk, "");
        }

        if (dir.exists()) {
            // A missing `DSKEYS` folder is handled inside `findKey`, where `listFiles` returns
            // null.
            findKey(keyInfos, disk, "DSKEYS");
        }

        return keyInfos;
    }

    // Re-encodes each certificate of the alias's chain through `CommonUtils.convert` with the
    // plugin provider, keeping the stored order. Callers rely on index 0 being the subject
    // certificate.
    private X509Certificate[] getYtksChain(KeyStore keyStore, String keyAlias) throws KeyStoreException, IOException, CertificateException {

        Certificate[] chain = keyStore.getCertificateChain(keyAlias);

        X509Certificate[] certs = new X509Certificate[chain.length];
        int i = 0;
        for (Certificate cer : chain) {
            certs[i] = CommonUtils.convert(cer.getEncoded(), provider);
            i++;
        }

        return certs;
    }

    // Appends one `KeyInfo` per alias of every `.yks` file in the folder to the caller's list.
    // Failures are handled per file, so one unreadable file does not stop the listing of the
    // others.
    private void findKey(List<KeyInfo> keyInfos, String disk, String path) {
        File dir = new File(disk, path);
        // `listFiles` returns null when the folder does not exist or cannot be read; that case
        // adds nothing.
        File[] userYtksFiles = dir.listFiles(new YtksFileFilter());
        if (userYtksFiles == null) return;
        for (File userYtksFile : userYtksFiles) {
            try {
                // Like `load_key`, listing opens each store with the fixed constant, so no
                // password is needed to read certificates.
                KeyStore keyStore = keyUtils.openKeyStore(userYtksFile.getAbsolutePath(), String.valueOf(KeyUtils.KEYSTORE_READ_ONLY_DIGEST_KEY));

                for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    X509Certificate[] certs = getYtksChain(keyStore, alias);
                    X509Certificate certificate = certs[0];
                    // The file name is stored without its extension, so "ABC.yks" becomes "ABC",
                    // the form `load_key` expects in `name`. The serial uses the same lowercase
                    // hex form that `load_key` compares against.
                    keyInfos.add(new KeyInfo(
                            disk,
                            path,
                            userYtksFile.getName().replaceAll("\\.yks$", ""),
                            alias,
                            certificate.getSerialNumber().toString(16),
                            certificate.getSubjectDN().getName(),
                            certificate.getNotBefore(),
                            certificate.getNotAfter(),
                            certificate.getIssuerDN().getName(),
                            certificate.getPublicKey().getAlgorithm()
                    ));
                }
            } catch (Throwable t) {
                // A failure inside a file's alias loop keeps the entries already added for that
                // file and skips its remaining aliases.
                LOG.log(Level.SEVERE, "", t);
            }
        }
    }
}
