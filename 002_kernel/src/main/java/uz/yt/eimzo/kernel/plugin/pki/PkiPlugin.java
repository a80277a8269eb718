/*
 * Exposes PKI operations as plugin calls: a two-step PFX key enrollment and a standalone key-pair
 * generator. Step 1 validates the input, obtains a target disk and password from a dialog
 * controller, generates a key pair, and builds a PKCS#10 request carrying a certificate-policies
 * extension. It then packs the key with a temporary chain into a PKCS#12, signs the given data as
 * a check, and keeps the state in a static map under the caller's GUID. Step 2 finds that state,
 * checks the issued chain against the stored private key, writes the PFX file, signs data with it
 * and drops the GUID. Both steps share one static lock taken without waiting, and setProvider must
 * run first because it creates keyUtils.
 */
package uz.yt.eimzo.kernel.plugin.pki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentSigner;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.PKINewPFXController;
import uz.yt.eimzo.kernel.gui.controller.dto.PFXInfo;
import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pki.dto.PFXFileInfo;
import uz.yt.eimzo.kernel.plugin.pki.dto.PkiEnrollmentData;
import uz.yt.eimzo.kernel.plugin.pki.json.JsonEnrollPfxStep1Response;
import uz.yt.eimzo.kernel.plugin.pki.json.JsonEnrollPfxStep2Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CertKeyUtils;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

public class PkiPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger. getLogger(PkiPlugin.class.getName()) ;

    /**
     * Name of the folder on the chosen disk that holds the .pfx files; it is also used to turn a
     * found disk path back into its root.
     */
    private static final String   DSKEY_DIR_NAME  = "DSKEYS" ;

    public  static final String   KS_TYPE         = "PKCS12" ;

    /**
     * Stays null until setProvider is called, so every function that uses it needs the provider
     * set first.
     */
    private KeyUtils keyUtils ;

    public PkiPlugin() {
        super( "pki", "Плагин для взаимодействия с ИОК" ) ;
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider( provider ) ;

        // Rebuilt on every provider change so key generation, CSR building and keystore I/O use
        // the same provider as signing and verification.
        keyUtils = new KeyUtils( provider ) ;
    }


    /**
     * Static, so it is shared by every instance and by both enrollment steps. It is only ever
     * taken with tryLock, which makes a second concurrent call fail at once instead of blocking.
     */
    private static final Lock                             lock         = new ReentrantLock() ;
    /**
     * Maps a process GUID to the state step 1 built. The HashMap is not thread-safe and is touched
     * only while the lock is held. An entry is added only when step 1 succeeds and removed only
     * when step 2 succeeds.
     */
    private static final Map<String,PkiEnrollmentData>    PROCESS_DATA = new HashMap<>() ;

    @Func( name = "enroll_pfx_step1", desc = "Шаг №1 для получения ключа PFX")
    public JsonResponse enrollPfxStep1(
            @Arg( name = "guid",               desc = "Идентификатор процесса GUID" ) String guid,
            @Arg( name = "alg_name",           desc = "Название алгоритма" ) String algName,
            @Arg( name = "seed",               desc = "Случайные данные для инициализации генератора случайных чисел" ) String seed,
            @Arg( name = "subject_x500_name",  desc = "Имя субъекта в формате X.500" ) String subject_x500_name,
            @Arg( name = "cp_list",            desc = "OIDы политик применения сертификатов разделенных запятой" ) String cpList,
            @Arg( name = "file_name",          desc = "Имя файла без расширения (если тип носителя ключа - файл)" ) String fileName,
            @Arg( name = "data_64",            desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)" ) String data_64)
    {
        // The lock may be held for as long as the PFX dialog below is open, so a parallel call
        // returns -3001 rather than waiting for the user.
        if( !lock.tryLock() )
            return new JsonFailResponse(-3001, "В ожидании ввода пользователя") ;

        try {
            // A GUID can have only one pending enrollment, so a repeated step 1 with the same GUID
            // is rejected until step 2 removes it.
            if( PROCESS_DATA.containsKey( guid ) ) {
                return new JsonFailResponse( -2026, "Идентификатор процесса GUID уже существует" ) ;
            }

            // An empty list is rejected here. A null list throws NullPointerException, which the
            // outer catch turns into a JsonRuntimeException.
            if( cpList.isEmpty() ) {
                return new JsonFailResponse( -1023, "OIDы политик применения сертификатов не переданы" );
            }

            // Decoding runs before any disk or key work, so malformed Base64 fails early through
            // the outer catch.
            byte[] data = Base64.decode( data_64 ) ;

            PkiEnrollmentData ped = new PkiEnrollmentData() ;

            // Only uppercase Latin letters and digits are accepted, at least one of them. For
            // example "KEY01" passes, while "key-1" or "A/B" fail, so no path separator can reach
            // the file name.
            if( !fileName.matches("^[A-Z0-9]+$") ) {
                return new JsonFailResponse( -1003, "Имя файла содержит неразрешенные символы" ) ;
            }

            Set<String>   disks   = CommonUtils.findDisks();

            if (disks.isEmpty()) {
                return new JsonFailResponse(-5003, "Присоедините USB-диск и повторите попытку");
            }

            // The set is copied out before it is cleared, so the same set can be refilled with the
            // normalised roots.
            String[]      diskList = disks.toArray( new String[]{} ) ;
            disks.clear();

            for( String disk : diskList )   {
                File f = new File(disk) ;
                String dir = disk ;

                // A search hit that is itself the key folder is replaced by its parent. For
                // example "/media/usb/DSKEYS" becomes "/media/usb", so the root and its DSKEYS
                // folder collapse into one set entry.
                if( f.getName().equals( DSKEY_DIR_NAME ) ) {
                    dir = f.getParent();
                }

                // Every root ends with a separator, so equal roots compare equal in the set.
                dir = dir.endsWith(File.separator) ? dir : dir + File.separator ;

                disks.add(dir);
            }

            PKINewPFXController controller = new PKINewPFXController() ;

            // The controller gets the candidate roots and the relative file path. A result that is
            // not ok is reported as cancelled by the user.
            PFXInfo pfxi = controller.getPFXInfo(disks, DSKEY_DIR_NAME + File.separator + fileName + ".pfx");
            if (!pfxi.isOk()) {
                return new JsonFailResponse( -5002, "Отменено пользователем" ) ;
            }

            String password = pfxi.getPassword();
            String disk = pfxi.getPath();

            File dir = new File(disk, DSKEY_DIR_NAME ) ;
            // The folder is created only when it is missing. mkdirs returning false on a missing
            // folder counts as failure.
            if(!dir.exists() && !dir.mkdirs()) {
                return new JsonFailResponse( -9000, "Ошибка при создании директории" ) ;
            }

            File pfxFile = new File(dir, fileName + ".pfx");

            // An existing key file is never overwritten. The call fails with its full path.
            if( pfxFile.exists() ) {
                return new JsonFailResponse(-2012, "Файл ключа уже существует: " + pfxFile.getAbsolutePath());
            }

            PFXFileInfo pfxInfo = new PFXFileInfo( pfxFile ) ;
            ped.setPFXInfo( pfxInfo );

            // The seed text becomes bytes in the platform default charset, so the same seed may
            // give different bytes on different systems.
            byte[]        s       = seed.getBytes() ;
            KeyPair       keyPair = keyUtils.generateKeyPair(s, algName);

            ped.setKeyPair( keyPair );

            List<PolicyInformation> pliList = new LinkedList<>() ;
            String[]                oids    = cpList.split(",") ;
            // Each comma-separated OID becomes one PolicyInformation with a user-notice qualifier
            // holding the OID text. For example "1.2.3,1.2.4" gives two policies. Any OID that
            // fails to parse aborts the whole call with -2023.
            for( String oid : oids ) {
                try {
                    pliList.add( new PolicyInformation( new ASN1ObjectIdentifier(oid),
                            new DERSequence(new PolicyQualifierInfo( PolicyQualifierId.id_qt_unotice,
                                    new DERSequence(new DERUTF8String(oid))))));
                }
                catch( Throwable t ) {
                    return new JsonFailResponse(-2023, "Передан недействительный OID политики применения сертификатов") ;
                }

            }

            Map<ASN1ObjectIdentifier, ASN1Encodable>  attrs                = new HashMap<>();
            // The policies are DER-encoded into one extension marked critical. It is then wrapped
            // as the PKCS#9 extensionRequest attribute, so the CA receives it inside the CSR.
            Extensions                                extensions           = new Extensions(
                    new Extension[] {
                            new Extension( Extension.certificatePolicies
                                    , true, new CertificatePolicies(pliList.toArray(new PolicyInformation[]{})).toASN1Primitive().getEncoded("DER"))
                    } );

            attrs.put( PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions) ;

            PKCS10CertificationRequest  pkcs10  = keyUtils.makePKCS10Request( keyPair, subject_x500_name, attrs ) ;
            ped.setCertificationRequest( pkcs10 );

            ped.setTokenType( "pfx" );

            // The subject name serves as the alias in the temporary keystore. fetchKeyInfo below
            // must use the same alias to find the entry.
            String alias = subject_x500_name ;

            // A temporary chain lets the key be stored and used for signing before a real
            // certificate exists. Indexes 0, 1 and 2 are read below as user, CA and root.
            X509Certificate[] chain = CommonUtils.issueTemporaryCertificate( keyPair.getPublic(),subject_x500_name, provider );

            KeyStore ks = KeyStore.getInstance( KS_TYPE );
            // Loading from a null stream creates an empty keystore that entries can then be added
            // to.
            ks.load(null, password.toCharArray());
            ks.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);

            // The keystore is serialised to bytes and kept in the file info. Step 1 itself never
            // writes the .pfx file.
            byte[] pkcs12 = keyUtils.writeKeyStore(ks, password) ;
            pfxInfo.setPKCS12( pkcs12 );

            ks = KeyStore.getInstance("PKCS12");
            // The keystore is reloaded from those bytes, so the signing key comes from the
            // serialised PKCS#12 and proves that both the password and the encoding round-trip.
            ByteArrayInputStream bais = new ByteArrayInputStream( pkcs12 ) ;
            ks.load(bais, password.toCharArray());
            bais.close();

            CertificateKeyInfo cki = keyUtils.fetchKeyInfo(ks, alias, password);

            pfxInfo.setPassword( password );
            ped.setX500Name( subject_x500_name );

            // An attached PKCS#7 is made and verified at once. A failure throws into the catch,
            // and then nothing is stored in PROCESS_DATA.
            DocumentSigner signer = new DocumentSigner( provider, cki.getCertificateChain(), cki.getPrivateKey() );
            byte[] pkcs7 = signer.getPkcs7( data, true) ;

            DocumentVerifier verifier = new DocumentVerifier(provider, null) ;
            verifier.verifyPkcs7Attached(new Context(), pkcs7 );

            ped.setPKCS7( pkcs7 );

            // The state is stored only after every earlier step has succeeded, so step 2 never
            // sees partial data.
            PROCESS_DATA.put( guid, ped ) ;

            JsonEnrollPfxStep1Response res = new JsonEnrollPfxStep1Response(guid
                    , Base64.toBase64String(ped.getCertificationRequest().getEncoded())
                    , Base64.toBase64String(ped.getPKCS7())
                    , password, disk
            );

            // A GUID containing "test" also returns the three temporary certificates in Base64.
            if( guid.contains("test")) {
                res.setTempUserCertificate( Base64.toBase64String( chain[0].getEncoded() ) );
                res.setTempCACertificate( Base64.toBase64String( chain[1].getEncoded() ) );
                res.setTempRootCertificate( Base64.toBase64String( chain[2].getEncoded() ) );
            }

            return res ;

        } catch( Throwable t ) {
            LOG.log( Level.SEVERE, name, t );
            // Every unexpected error becomes a JsonRuntimeException with the exception's simple
            // class name. The lock is still released in finally.
            return new JsonRuntimeException( t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage() ) ;
        }
        finally {
            lock.unlock() ;
        }
    }

    /**
     * The lock is taken without waiting, and a held lock returns -3000. The GUID must come from a
     * successful step 1, otherwise -2025. Each failure before the final return leaves the
     * PROCESS_DATA entry in place, so the step can be repeated with other certificates. The
     * private key used is the one generated in step 1.
     */
    @Func( name = "enroll_pfx_step2", desc = "Шаг №2 для получения ключа PFX")
    public JsonResponse enrollPfxStep2(
            @Arg( name = "guid",                     desc = "Идентификатор процесса GUID (полученный из Шага №1)" )         String  guid,
            @Arg( name = "subject_certificate_64",   desc = "Сертификат субъекта в кодировке BASE64" )                      String  subject_certificate_64,
            @Arg( name = "ca_certificate_64",        desc = "Сертификат Центра Регистрации в кодировке BASE64" )            String  ca_certificate_64,
            @Arg( name = "root_certificate_64",      desc = "Корневой сертификат в кодировке BASE64" )                      String  root_certificate_64,
            @Arg( name = "data_64",                  desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)" ) String data_64) {

        if (!lock.tryLock()) {
            return new JsonFailResponse(-3000, "В процессе обработки запроса");
        }

        try {
            PkiEnrollmentData ped = PROCESS_DATA.get(guid);
            if (ped == null) {
                return new JsonFailResponse( -2025, "Идентификатор процесса GUID не найден" );
            }

            byte[] data = Base64.decode( data_64 ) ;

            try {
                X509Certificate subjectCert  = CommonUtils.convert( Base64.decode( subject_certificate_64 ), provider );
                X509Certificate caCert       = CommonUtils.convert( Base64.decode(ca_certificate_64), provider );
                X509Certificate rootCert     = CommonUtils.convert( Base64.decode(root_certificate_64), provider );

                // Each certificate must be signed by the next one, and the root must be signed by
                // itself. Any failed check throws into the catch below.
                subjectCert.verify( caCert.getPublicKey(), provider.getName());
                caCert.verify( rootCert.getPublicKey(), provider.getName());
                rootCert.verify( rootCert.getPublicKey(), provider.getName());

                List<X509Certificate> c = new LinkedList<>();
                c.add(subjectCert);
                c.add(caCert);
                c.add(rootCert);

                // The chain is ordered subject, CA, root, the order setKeyEntry expects with the
                // end-entity certificate first.
                X509Certificate[]   chain              = c.toArray(new X509Certificate[c.size()]);

                KeyPair             keyPair       = ped.getKeyPair();
                PublicKey           cpubKey       = subjectCert.getPublicKey();
                PrivateKey          prvtKey       = keyPair.getPrivate();
                PublicKey           exptKey       = keyPair.getPublic() ;

                // The certificate must carry the public half of the stored key. For the two curve
                // key types the error lists the expected and received point coordinates in hex.
                // Other key types give the shorter -2021 error.
                if( !CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey) ) {
                    if( exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey  epub = ( YTECOzDSTPublicKey )exptKey ;
                        YTECOzDSTPublicKey  cpub = ( YTECOzDSTPublicKey )cpubKey ;

                        String              exptX = epub.getQ().getXCoord().toBigInteger().toString(16) ;
                        String              exptY = epub.getQ().getYCoord().toBigInteger().toString(16) ;
                        String              certX = cpub.getQ().getXCoord().toBigInteger().toString(16) ;
                        String              certY = cpub.getQ().getYCoord().toBigInteger().toString(16) ;

                        return new JsonFailResponse(-2020
                                , "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                    }

                    if( exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                        YTECOzMSTPublicKey  epub = ( YTECOzMSTPublicKey )exptKey ;
                        YTECOzMSTPublicKey  cpub = ( YTECOzMSTPublicKey )cpubKey ;

                        String              exptX = epub.getQ().getXCoord().toBigInteger().toString(16) ;
                        String              exptY = epub.getQ().getYCoord().toBigInteger().toString(16) ;
                        String              certX = cpub.getQ().getXCoord().toBigInteger().toString(16) ;
                        String              certY = cpub.getQ().getYCoord().toBigInteger().toString(16) ;

                        return new JsonFailResponse(-2020
                                , "Открытый ключ сертификата не подходит для закрытого ключа. Требуется X:0x" + exptX + ",Y:0x" + exptY + " получено X:0x" + certX + ",Y:0x" + certY + "");
                    }

                    return new JsonFailResponse(-2021, "Открытый ключ сертификата не подходит для закрытого ключа.");
                }

                File                pfxFile = ped.getPFXInfo().getPfxFile()     ;
                String              password= ped.getPFXInfo().getPassword();
                SimpleDateFormat    sdf     = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

                // The alias adds the serial number in hex and the validity bounds, formatted as
                // yyyy.MM.dd HH:mm:ss in the default time zone. For example, serial 255 adds
                // ",SERIALNUMBER=ff".
                String              alias   = ped.getX500Name() +
                        ",SERIALNUMBER="+subjectCert.getSerialNumber().toString(16) +
                        ",VALIDFROM="+ sdf.format(subjectCert.getNotBefore()) +
                        ",VALIDTO="+sdf.format(subjectCert.getNotAfter());

                KeyStore ks = KeyStore.getInstance( KS_TYPE );
                ks.load(null, password.toCharArray());
                ks.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);

                // The file path and password are the ones fixed in step 1, so the key goes to the
                // disk the user chose then.
                keyUtils.saveKeyStore(ks, pfxFile.getAbsolutePath(), password);

                ks = KeyStore.getInstance("PKCS12");
                // The file just written is read back, so the test signature below uses the key as
                // actually stored on disk.
                try( FileInputStream fis = new FileInputStream( pfxFile ) ) {
                    ks.load(fis, password.toCharArray());
                }

                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(ks, alias, password);

                DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
                byte[] pkcs7 = signer.getPkcs7( data, true);

                DocumentVerifier verifier = new DocumentVerifier( provider, null ) ;
                verifier.verifyPkcs7Attached(new Context(), pkcs7 );


                // The GUID is removed only after the file is written and the test signature
                // verifies, which ends the enrollment.
                PROCESS_DATA.remove( guid ) ;

                return new JsonEnrollPfxStep2Response(guid, Base64.toBase64String(pkcs7), alias) ;
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Needs no lock. The key pair is stored in a new session entry marked KEY_PAIR, and the
     * session key and type are returned so later calls can refer to it. Any error, including a
     * null seed, comes back as a JsonRuntimeException.
     */
    @Func( name = "generate_key_pair", desc = "Сгенерировать ключевую пару и получить её идентификатор" )
    public JsonResponse generateKeyPair(
            @Arg( name = "alg_name", desc = "Название алгоритма" ) String algName,
            @Arg( name = "seed",     desc = "Случайные данные для инициализации генератора случайных чисел" ) String seed) {
        try {
            SessionData data = new SessionData();
            data.put("$TYPE", SessionManager.Type.KEY_PAIR.name());
            data.put("$$KEY_PAIR", keyUtils.generateKeyPair(seed.getBytes(), algName));
            String key = sessionManager.setSessionData(data);
            return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }
}
