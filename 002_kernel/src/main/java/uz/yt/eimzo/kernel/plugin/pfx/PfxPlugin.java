/*
 * Exposes PFX (PKCS12) key-store operations as named plugin functions that return JSON responses:
 * listing disks and the aliases found in .pfx files, registering a chosen file and alias in a
 * session under a returned id, checking or changing that store's password, unloading it, and
 * writing new PFX files from a key pair or an existing store plus a certificate chain. load_key
 * must run before verify_password, change_password and unload_key, because those read the store
 * path and alias it put into the session. save_pfx and save_temporary_pfx take the id of a
 * key-pair session or, for save_pfx, a key-store session. Passwords for existing stores are asked
 * for interactively rather than taken as arguments. setProvider must run before any method that
 * uses keyUtils or provider, since keyUtils is created there.
 */
package uz.yt.eimzo.kernel.plugin.pfx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.PasswordChangeWarningController;
import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.pfx.filter.PfxFileFilter;
import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListPfxCertificatesResponse;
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

/***
 * Функции для работы с PFX-ключами
 *
 * PFX-формат - это файл-хранилище ключей
 */
public class PfxPlugin extends AbstractPlugin {
    private final static Logger LOG = Logger.getLogger(PfxPlugin.class.getName());
    /**
     * Per-user preferences node tied to this class's package; in this class it holds only the
     * "allow.list" flag.
     */
    private final static Preferences prefs = Preferences.userNodeForPackage(PfxPlugin.class);
    private final static String DSKEY_DIR_NAME = "DSKEYS";
    /**
     * Every KeyStore opened or created in this class uses this type, so stored files are always
     * PKCS12.
     */
    public final static String KS_TYPE = "PKCS12";
    /**
     * Stays null until setProvider runs; the fetchKeyInfo and saveKeyStore calls depend on it.
     */
    private KeyUtils keyUtils;

    /**
     * Stores the flag as the string "true" or "false" and flushes so it is persisted at once. Any
     * failure is only logged, so the caller cannot tell whether the value was saved.
     */
    public static void allowList(boolean allow){
    	try{
    		prefs.put("allow.list", Boolean.toString(allow));
    		prefs.flush();
    	}catch(Throwable t){
    		LOG.log(Level.WARNING, t.getMessage(), t);
    	}
    }
    
 
    public static boolean isAllowedToList(){
    	try{
    		// When nothing has been stored yet, the default string "false" is used, so a fresh
    		// install reports false.
    		String val = prefs.get("allow.list", Boolean.toString(false));
    		return Boolean.parseBoolean(val);
    	}catch(Throwable t){
    		LOG.log(Level.WARNING, t.getMessage(), t);
    	}
    	return true;
    }
    
    public PfxPlugin(){
        super("pfx", "Плагин для работы с файлами хранилища ключей формата PFX");
    }

    /**
     * KeyUtils is rebuilt with the same provider, so key lookups and store saving use whichever
     * provider was set last.
     */
    @Override
    public void setProvider(Provider provider){
        super.setProvider(provider);
        this.keyUtils = new KeyUtils(provider);
    }

    /*
     * Список дисков
     * */
    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks(){
        // The same disk set is used by the other functions to validate their disk argument.
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    /* Список сертификатов в PFX-файлах на указанном диске */
    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(
            @Arg(name = "disk", desc = "Диск") String disk
    ){
        Set<String> disks = CommonUtils.findDisks();
        // The disk must be one that findDisks reports, so an arbitrary path cannot be passed in as
        // a disk to scan.
        if (!disks.contains(disk)) {
            return new JsonFailResponse(-2011, "Диск не найден");
        }

        return new JsonListPfxCertificatesResponse(findPfxCertificates(disk));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates(){
        // Results from every disk are merged in disk iteration order. A broken file on one disk is
        // skipped inside findKey and does not fail the whole listing.
        List<KeyInfo> keys = new LinkedList<KeyInfo>();
        Set<String> disks = CommonUtils.findDisks();
        for(String disk : disks){
            keys.addAll(findPfxCertificates(disk));
        }

        return new JsonListPfxCertificatesResponse(keys);
    }

    /*Получение ключа по диску, пути, имени PFX-файла и псевдониму сертификата.
    Возвращает идентификатор ключа*/
    @Func(name= "load_key", desc="Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или '" + DSKEY_DIR_NAME + "')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias
    ){
        // The folder is limited to the disk root ("") or the single DSKEYS subfolder.
        if(!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)){
            return new JsonFailResponse(-1002, "Аргумент 'path' недействителен");
        }
    	
        // проверяем существует ли диск
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse(-2011, "Диск не найден");
        }

        // The name is not pattern-checked here, so containment is checked instead. Example: dir
        // /media/usb with name "../k" resolves to /media/usb/../k.pfx, which normalizes to
        // /media/k.pfx. Its parent /media is not /media/usb, so the request is rejected with
        // -1003.
        File dir = new File(disk, path);
        File pfxFile = new File(dir, name + ".pfx");
        if (!isFileInDir(dir, pfxFile)) {
            return new JsonFailResponse(-1003, "Имя файла содержит неразрешенные символы");
        }

        SessionData data;
        try{
           // The file is read fully and parsed without a password only to list its aliases. No key
           // material is decrypted at this stage.
           byte[] pfx = CommonUtils.loadFromFile(pfxFile.getAbsolutePath());
         
           // проверяем есть ли ключ с таким алиасом
           List<String> aliases = listAliases(pfx);
           // The alias must match exactly as stored; listAliases returns aliases as the keystore
           // reports them.
           if (!aliases.contains(alias)) {
             return new JsonFailResponse(-2006, "Сертификат с именем [" + alias + "] не найден в PFX-файле " + pfxFile.getAbsolutePath());
           }
      
           // The session keeps only the type, absolute path and alias, with no password and no
           // KeyStore. Later calls reopen the file from this path.
           data = new SessionData();
           data.put("$TYPE", SessionManager.Type.PFX_KEY_STORE.name());
           data.put("$$KEY_STORE_PATH", pfxFile.getAbsolutePath());
           data.put("$$KEY_STORE_ALIAS", alias);
        } catch(IOException e){
          LOG.log(Level.SEVERE, this.name, e.getMessage());
          return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
        } catch(Throwable t){
           LOG.log(Level.SEVERE, name, t);
           return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
        // The id returned by the session manager is what later calls pass as pfxId.
        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    /*Запрашивает пароль загруженного ключа, открывает хранилище ключей и
    сохраняет в сессии цепочку сертификатов, серийный номер и хранилище.
     */
    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей")
    public JsonResponse verifyPassword(
            @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId
    ){
        SessionData sessionData = this.sessionManager.getSessionData(pfxId);
        SessionManager.Type type = this.sessionManager.getSessionDataType(pfxId);
        // A null type means the session manager has nothing under this id.
        if (type == null) {
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        }

        if(type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            // The prompt shows the store path. A null result means the user cancelled.
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, true);
            if (password == null) {
                return new JsonFailResponse(-5000, "Ввод пароля отменен");
            }
            
            try {
            // The one password entered both opens the file and is passed to fetchKeyInfo for the
            // alias. A store whose entry password differs from its file password therefore fails
            // here.
            KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");

                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore, alias, password);

                // On success the session also holds the chain, the loaded KeyStore, and the serial
                // number as lowercase hex (a serial of 255 is stored as "ff").
                sessionData.put("$$CERTIFICATE_CHAIN", cki.getCertificateChain());
                sessionData.put("$$CERTIFICATE_SERIAL_NUMBER", cki.getCertificate().getSerialNumber().toString(16));
                sessionData.put("$$KEY_STORE", keyStore);
                sessionData.put("$$KEY_STORE_ALIAS", alias);
                return new JsonSuccessfulResponse();
            } catch(CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex){
                LOG.log(Level.SEVERE, this.name, ex.getMessage());
                
                // все неудачные попытки сбрасываем ...
                expirePassword(sessionData);

                // clarifyErrorMessage may turn the exception into a more specific response. Only
                // when it returns null is the generic JsonRuntimeException used.
                JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
              
	            if(res != null){
	            	return res;
	            }
                
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
            } catch(Throwable t){
                LOG.log(Level.SEVERE, name, t);
                JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
                
	            if(res != null){
	            	return res;
	            }
	            
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        } else {
            // The id exists but belongs to a session of another type, such as a key pair.
            return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
        }
    }

    /*
     * Изменение пароля хранилища ключей формата PFX
     * */
    @Func(name = "change_password", desc = "Изменить пароль хранилища ключей")
    public JsonResponse changePassword(
            @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId
    ){
        SessionData sessionData = this.sessionManager.getSessionData(pfxId);
        SessionManager.Type type = this.sessionManager.getSessionDataType(pfxId);
        if (type == null) {
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        }

        if(type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            // The user must accept the warning dialog before any password is asked for. Declining
            // returns -5001 and leaves everything unchanged.
            if(PasswordChangeWarningController.agree()){
                String password = askKeyPassword("Пароль ключа", "<html>Введите текущий пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (password == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");

                try {
                    // The session holds only the path recorded at load_key time, so the file may
                    // have disappeared since.
                    File f = new File((String) sessionData.get("$$KEY_STORE_PATH"));
                    if(!f.exists()){
                        return new JsonFailResponse(-2002, "Файл ключа не существует");
                    }

                    KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }

                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");

                    // The chain and key are read with the current password before new passwords
                    // are requested. A wrong current password therefore fails before the user
                    // types anything new.
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    Key key = keyStore.getKey(alias, password.toCharArray());

                    String newPassword = askKeyPassword("Пароль ключа", "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                    if (newPassword == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");

                    String newPassword2 = askKeyPassword("Пароль ключа", "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа еще раз<br />" + sessionData.get("$$KEY_STORE_PATH"));
                    if (newPassword2 == null) return new JsonFailResponse(-5000, "Ввод пароля отменен");

                    // The two new entries must match exactly. On a mismatch the store file has not
                    // been touched.
                    if (!newPassword.equals(newPassword2)) return new JsonFailResponse(-5004, "Новые пароли не соответствуют");

                    // The entry is set again with the new password and the store is saved with it
                    // too, so the store password and the entry password stay equal. The store is
                    // written to memory first: the key file is replaced only once that succeeded.
                    keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    keyStore.store(bos, newPassword.toCharArray());
                    try (FileOutputStream os = new FileOutputStream(f)) {
                        os.write(bos.toByteArray());
                        os.flush();
                    }

                    // The session is dropped after a successful change, so the old id no longer
                    // works and load_key must be called again.
                    sessionManager.unsetSessionData(pfxId);

                    return new JsonSuccessfulResponse();
                    
                } catch(CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex){
                    // Failures after the file was loaded leave it unchanged, unless the failure
                    // happens while the bytes are being written.
                    LOG.log(Level.SEVERE, name, ex);
                    JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
                    
 		            if(res != null){
 		            	return res;
 		            }
 		            
                    return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()+ DebugUtils.atMessage());
                } catch(Throwable t){
                    LOG.log(Level.SEVERE, name, t);
                    JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
                    
 		            if(res != null){
 		            	return res;
 		            }
 		            
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                }
            } else {
                return new JsonFailResponse(-5001, "Операция отменена");
            }
        } else {
            return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
        }
    }
    /*Отмена загруженного ключа и удаление из сессии по идентификатору*/
    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(
            @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId
    ){
        SessionManager.Type type = this.sessionManager.getSessionDataType(pfxId);
        // Only key-store sessions are removed. Unknown ids and ids of other types are left alone
        // and get -1014.
        if (type != null && type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            this.sessionManager.unsetSessionData(pfxId);
            return new JsonSuccessfulResponse();
        }
        return new JsonFailResponse(-1014, "Идентификатор ключа типа '"+ SessionManager.Type.PFX_KEY_STORE +"' не найден");
    }

    /*Сохранить ключевую пару или ключ из существующего хранилища
    вместе с новой цепочкой сертификатов в новый PFX-файл*/
    @Func(name = "save_pfx", desc = "Сохранить ключевую пару или существующий ключ и новые сертификаты в новый файл формата PFX")
    public JsonResponse savePfx(
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или '" + DSKEY_DIR_NAME + "')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "id", desc = "Идентификатор новой ключевой пары или существующего хранилища ключей (для обновления сертификатов)") String id,
            @Arg(name = "new_key_password", desc = "Пароль для нового ключа") String new_key_password,

            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
            @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64
       ) {
        if(!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)){
            return new JsonFailResponse(-1002, "Аргумент 'path' недействителен");
        }

        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse(-2011, "Диск не найден");
        }

        // The name is stricter than in load_key: only uppercase ASCII letters and digits. "KEY1"
        // passes, while "key1" or "A-B" fail, and this also keeps the file inside dir.
        if (!name.matches("^[A-Z0-9]+$")) {
            return new JsonFailResponse(-1003, "Имя файла содержит неразрешенные символы");
        }

        SessionData sessionData = this.sessionManager.getSessionData(id);
        SessionManager.Type type = this.sessionManager.getSessionDataType(id);
        if (type == null) {
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        }
        
        File dir = new File(disk, path);
        // The target folder, for example DSKEYS, is created on demand. -9000 is returned only when
        // it is missing and mkdirs fails.
        if (!dir.exists() && !dir.mkdirs()) {
            return new JsonFailResponse(-9000, "Ошибка при создании директории");
        }
        File pfxFile = new File(dir, name + ".pfx");

        // Overwriting is refused only for key-pair sessions. With a key-store id, an existing file
        // of that name is overwritten.
        if(pfxFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)){
            return new JsonFailResponse(-1004, "Файл уже существует, выберите другое имя файла");
        }

        try {
            // Each argument is Base64-decoded and parsed with the plugin's provider. Malformed
            // input throws and ends up as a JsonRuntimeException.
            X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // Checks the chain link by link: the subject is signed by the CA, the CA by the root,
            // and the root by itself. Any failed check throws before anything is written.
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());

            // The array order is subject, CA, root. KeyStore.setKeyEntry needs the first
            // certificate to correspond to the private key.
            List<X509Certificate> c = new LinkedList<X509Certificate>();
            c.add(subjectCert);
            c.add(caCert);
            c.add(rootCert);

            X509Certificate[] chain = c.toArray(new X509Certificate[0]);

            String javaVersion = System.getProperty("java.version");
            // The dialog appears when the runtime version does not start with "1.8.", for example
            // "11.0.2" or "17". Any answer other than Yes (option 0), including closing the
            // dialog, returns -5002. In save_pfx it comes before either branch touches a key.
            if (javaVersion != null && !javaVersion.startsWith("1.8.")) {
              if (JOptionPane.showConfirmDialog(null, String.format(""
                  + "У вас установлена JAVA с версией %s.\n"
                  + "Для создания PFX-ключа которая будет совместима с\n"
                  + "Windows версией E-IMZO и мобильным приложением E-IMZO ID-CARD то\n"
                  + "следует удалить JAVA %s и установить JAVA 1.8.\n\n"
                  + "Если вы не планируете переносить файл PFX-ключа на\n"
                  + "Windows версию E-IMZO или мобильное приложение E-IMZO ID-CARD то\n"
                  + "нажмите на кнопку \"Да\"\n\n"
                  + "Продолжить создание PFX-ключа ?", javaVersion, javaVersion), "Внимание", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
                return new JsonFailResponse(-5002, "Отменено пользователем");
              }
            }

            if (type.equals(SessionManager.Type.KEY_PAIR)) {
                /* Создаем pfx-файл в файловой системе */
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");

                PublicKey cpubKey = subjectCert.getPublicKey();
                PrivateKey prvtKey = keyPair.getPrivate();
                PublicKey exptKey = keyPair.getPublic();
                      
                // The certificate's public key must pair with the session's private key. If both
                // the expected and the certificate keys belong to the same one of the two curve
                // key classes, the message shows both points. Otherwise -2021 is returned without
                // coordinates.
                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
                  if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                    YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey)exptKey;
                    YTECOzMSTPublicKey cpub = (YTECOzMSTPublicKey)cpubKey;
                    // Coordinates are printed as lowercase hex without leading zeros and prefixed
                    // with "0x" in the message.
                    String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                    String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                    String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                    String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                    return new JsonFailResponse(-2020, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                  }
                  if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                    YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey)exptKey;
                    YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey)cpubKey;
                    String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                    String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                    String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                    String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                    return new JsonFailResponse(-2020, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                  }
                  return new JsonFailResponse(-2021, "Открытый ключ сертификата не подходит для закрытого ключа.");
                }

                // load(null, ...) creates an empty store. The file and the single entry share
                // new_key_password, and saveKeyStore writes it to the absolute path.
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                keyStore.load(null, new_key_password.toCharArray());
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), new_key_password.toCharArray(), chain);

                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), new_key_password);

                // The key-pair session is discarded after saving, so the same id cannot produce a
                // second file.
                sessionManager.unsetSessionData(id);

                return new JsonSuccessfulResponse();
            } else if(type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                // For an existing store, its current password is asked for separately.
                // new_key_password only protects the new file.
                String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (password == null) {
                    return new JsonFailResponse(-5000, "Ввод пароля отменен");
                }

                // The old store is reopened from its file, and fetchKeyInfo supplies the private
                // key and old certificate used below.
                KeyStore oldKeyStore = KeyStore.getInstance(KS_TYPE);
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    oldKeyStore.load(fis, password.toCharArray());
                }

                String oldAlias = (String) sessionData.get("$$KEY_STORE_ALIAS");

                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(oldKeyStore, oldAlias, password);

                PublicKey cpubKey = subjectCert.getPublicKey();
                PrivateKey prvtKey = cki.getPrivateKey();
                // Here the "expected" key is the old certificate's public key, so a mismatch
                // message compares the old certificate with the new subject certificate.
                PublicKey exptKey = cki.getCertificate().getPublicKey();
                
                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
                  if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                    YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey)exptKey;
                    YTECOzMSTPublicKey cpub = (YTECOzMSTPublicKey)cpubKey;
                    String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                    String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                    String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                    String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);                    
                    return new JsonFailResponse(-2020, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                  }
                  if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                    YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey)exptKey;
                    YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey)cpubKey;
                    String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                    String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                    String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                    String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);                    
                    return new JsonFailResponse(-2020, "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                  }
                  return new JsonFailResponse(-2021, "Открытый ключ сертификата не подходит для закрытого ключа.");
                }                
                
                // The new store holds only this one entry: the old private key under the new
                // alias, password and chain. The old file is replaced only if disk, path and name
                // point to it.
                KeyStore newKeyStore = KeyStore.getInstance(KS_TYPE);
                newKeyStore.load(null, new_key_password.toCharArray());
                newKeyStore.setKeyEntry(alias, cki.getPrivateKey(), new_key_password.toCharArray(), chain);

                keyUtils.saveKeyStore(newKeyStore, pfxFile.getAbsolutePath(), new_key_password);

                // The key-store session is discarded too, so load_key must be repeated to use the
                // key again.
                sessionManager.unsetSessionData(id);

                return new JsonSuccessfulResponse();
            }
        } catch(CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException | UnrecoverableKeyException ex){
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch(Throwable t){
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
        // Reached only when the id's type is neither KEY_PAIR nor PFX_KEY_STORE.
        return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
    }

    /*
     * Сохранение ключевой пары с самоподписанным сертификатом во временный PFX-файл
     * */        
    @Func(name = "save_temporary_pfx", desc = "Сохранить ключевую пару и самоподписанный сертификат во временный файл формата PFX")
    public JsonResponse saveTemporaryPfx(
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или '" + DSKEY_DIR_NAME + "')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "id", desc = "Идентификатор новой ключевой пары") String id,
            @Arg(name = "password", desc = "Пароль для временного ключа") String password,
            @Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500") String subject_x500_name
    ){
        // Applies the same path, disk and name checks as save_pfx. An existing file is reported
        // here as -2009 instead of -1004.
        if(!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)){
            return new JsonFailResponse(-1002, "Аргумент 'path' недействителен");
        }

        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse(-2011, "Диск не найден");
        }

        if (!name.matches("^[A-Z0-9]+$")) {
            return new JsonFailResponse(-1003, "Имя файла содержит неразрешенные символы");
        }

        SessionData sessionData = this.sessionManager.getSessionData(id);
        SessionManager.Type type = this.sessionManager.getSessionDataType(id);
        if (type == null) {
            return new JsonFailResponse(-1010, "Ключ по идентификатору не найден");
        }

        File dir = new File(disk, path);
        if (!dir.exists() && !dir.mkdirs()) {
            return new JsonFailResponse(-9000, "Ошибка при создании директории");
        }
        File pfxFile = new File(dir, name + ".pfx");


        if(pfxFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)){
            return new JsonFailResponse(-2009, "Файл уже существует, выберите другое имя файла");
        }

        try {
            // Only key-pair sessions are handled. Any other type skips the try body and gets -1015
            // at the end, without the version dialog.
            if (type.equals(SessionManager.Type.KEY_PAIR)) {

                String javaVersion = System.getProperty("java.version");
                if (javaVersion != null && !javaVersion.startsWith("1.8.")) {
                  if (JOptionPane.showConfirmDialog(null, String.format(""
                      + "У вас установлена JAVA с версией %s.\n"
                      + "Для создания PFX-ключа которая будет совместима с\n"
                      + "Windows версией E-IMZO и мобильным приложением E-IMZO ID-CARD то\n"
                      + "следует удалить JAVA %s и установить JAVA 1.8.\n\n"
                      + "Если вы не планируете переносить файл PFX-ключа на\n"
                      + "Windows версию E-IMZO или мобильное приложение E-IMZO ID-CARD то\n"
                      + "нажмите на кнопку \"Да\"\n\n"
                      + "Продолжить создание PFX-ключа ?", javaVersion, javaVersion), "Внимание", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
                    return new JsonFailResponse(-5002, "Отменено пользователем");
                  }
                }

                /* Создаем pfx-файл в файловой системе */
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");

                // The chain comes from CommonUtils.issueTemporaryCertificate, built from the key
                // pair's public key and the given X.500 subject name. It is stored with the
                // private key in place of a CA-issued chain.
                X509Certificate[] chain = CommonUtils.issueTemporaryCertificate(keyPair.getPublic(), subject_x500_name, provider);

                // The store and its single entry use the same password argument.
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                keyStore.load(null, password.toCharArray());
                keyStore.setKeyEntry(alias, keyPair.getPrivate(),  password.toCharArray(), chain);

                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), password);

                // The key-pair session is removed once the file is written, so the temporary file
                // is the only remaining copy of the key made here.
                sessionManager.unsetSessionData(id);

                return new JsonSuccessfulResponse();
            }
        } catch(CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException ex){
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage());
        } catch(Throwable t){
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
        return new JsonFailResponse(-1015, "Несоответствующий ключу идентификатор");
    }

    /**
     * Возвращает список PFX-ключей на диске и внутри файлов PFX-ключей
     * @param disk имя диска
     * @return список ключей
     */
    private List<KeyInfo> findPfxCertificates(String disk){
        // Scans the disk root first and then its DSKEYS subfolder, so root entries come first in
        // the list. A disk path that does not exist yields an empty list.
        List<KeyInfo> keyInfos = new LinkedList<>();

        File dir = new File(disk);

        if(dir.exists()) {
            findKey(keyInfos, disk, "");
        }

        if(dir.exists()) {
            findKey(keyInfos, disk, DSKEY_DIR_NAME);
        }

        return keyInfos;
    }

    /**
     * Находит все PFX-ключи в указанной папке диска
     * @param keyInfos список найденных ключей
     * @param disk имя диска
     * @param path имя папки
     */
    private void findKey(List<KeyInfo> keyInfos, String disk, String path){
        File dir = new File(disk, path);

        // PfxFileFilter decides which files qualify. listFiles returns null when the folder is
        // missing or unreadable, for example when there is no DSKEYS folder, and then nothing is
        // added.
        File[] userPfxFiles = dir.listFiles(new PfxFileFilter());
        if (userPfxFiles == null) return;

        for(File userPfxFile : userPfxFiles) {
            try{
                // Each alias in a file becomes its own KeyInfo entry. The trailing lowercase
                // ".pfx" is cut from the file name, so "AB12.pfx" is listed as "AB12", which is
                // the name load_key expects before appending ".pfx" again.
                byte[] raw = CommonUtils.loadFromFile(userPfxFile.getAbsolutePath());

                List<String> aliases = listAliases(raw);

                for(String alias : aliases){
                    keyInfos.add(new KeyInfo(disk, path, userPfxFile.getName().replaceAll("\\.pfx$", ""), alias));
                }
            } catch(Throwable t){
                // A file that cannot be read or parsed is logged and skipped. The other files in
                // the folder are still listed.
                LOG.log(Level.SEVERE, "", t);
            }
        }
    }

    /**
     * Both paths are made absolute and normalized. The result is true only when the file's
     * immediate parent equals dir, so both climbing out and descending into a subfolder are
     * rejected. A RuntimeException, such as an invalid path string, yields false.
     */
    private static boolean isFileInDir(File dir, File file) {
        try {
            java.nio.file.Path base = dir.toPath().toAbsolutePath().normalize();
            java.nio.file.Path parent = file.toPath().toAbsolutePath().normalize().getParent();
            return parent != null && parent.equals(base);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Показать все ключи находящиеся в хранилище сертификатов PFX-файла
     * @param pfx данные PFX-файла
     * @return список ключей
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private List<String> listAliases( byte[] pfx) throws KeyStoreException,  IOException, NoSuchAlgorithmException, CertificateException {
        // The bytes are loaded with a null password, so PKCS12 integrity is not checked and no
        // private key is decrypted. Aliases are returned in the keystore's enumeration order, and
        // an empty store gives an empty list.
        List<String> list = new LinkedList<String>();

        final ByteArrayInputStream bis = new ByteArrayInputStream(pfx);
        KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
        keyStore.load(bis, null);

        Enumeration<String> aliases = keyStore.aliases();

        while (aliases.hasMoreElements()){
            list.add(aliases.nextElement());
        }

        return list;
    }
}
