/*
 * Static helpers for plugins: choosing the folders to search for key files by operating system,
 * reading and writing files and zip archives, parsing certificates, checking content against the
 * built-in content-signing certificate, issuing a throwaway three-level certificate chain, and
 * building a certificate path up to a trusted certificate. Certificates are parsed through
 * convert, so an optional provider is applied in one place, and a null provider means the
 * registered providers. The shared state is limited to the two public, writable directory fields
 * read by findDisks and one SecureRandom used for temporary keys and serial numbers. The temporary
 * chain is built root first, then CA, then subject, because each certificate is signed with the
 * key made just before it.
 */
package uz.yt.eimzo.kernel.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

/**
 * Files, disks, certificates and signed content.
 */
public class CommonUtils {

    /** On macOS key files are looked for on the volumes under this directory (SearchPFXInFolder may change it). */
    public static String DEFAULT_MACOS_VOLUMES_DIRECTORY = "/Volumes";

    /** On Linux and other systems key files are looked for in this directory (SearchPFXInFolder may change it). */
    public static String DEFAULT_NIX_PFX_DIRECTORY = System.getProperty("user.home");

    /**
     * Certificate (Base64 DER) whose key signs the zip files that fileio.write_file accepts.
     */
    static final String CONTENT_SIGNING_CERTIFICATE_64 =
            "MIIBQzCB7qADAgECAggt8osqIW6K2DANBgsqhlwDDwEBAgICAjAaMRgwFgYDVQQDDA9Db250ZW50IHNpZ25pbmcwIBcNMjYxMjE2"
            + "MjEzNzEzWhgPMjA1NjEyMDkyMTM3MTNaMBoxGDAWBgNVBAMMD0NvbnRlbnQgc2lnbmluZzBgMBkGCSqGXAMPAQECATAMBgoqhlwD"
            + "DwEBAgEBA0MABECFt6Sw83tHS7+wjddT39PyndDhVEUC5MvszrvaN87mvlxRQXRO/NL22JEaqv4TAIMRkK2f5KgyC5C/MMVEzrV/"
            + "oxIwEDAOBgNVHQ8BAf8EBAMCB4AwDQYLKoZcAw8BAQICAgIDQQDCVRDaXs+hZ6zr8HcC7DxV3lxKPywY97ZUygAN+y4QYkfiz/9x"
            + "nILdXS6mPG9RhWTu0QyqsSkbOe4H2IHAzIO0";

    /**
     * Shared by issueTemporaryCertificate and issue for key generation and serial numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Only static members; no instances.
     */
    private CommonUtils() {
    }

    public static boolean isMac() {
        // A missing property becomes "", so both checks return false; "Mac OS X" lower-cased
        // contains "mac".
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("darwin");
    }

    public static boolean isWindows() {
        // Lower-casing lets "Windows 10" match "win".
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * The places key files are looked for: the drive roots on Windows, the volumes under
     * {@link #DEFAULT_MACOS_VOLUMES_DIRECTORY} on macOS, {@link #DEFAULT_NIX_PFX_DIRECTORY}
     * elsewhere. A new, modifiable, sorted set on each call.
     */
    public static Set<String> findDisks() {
        // A TreeSet keeps the paths sorted and merges duplicates.
        Set<String> disks = new TreeSet<String>();
        // Windows is tested before macOS, so the first matching branch decides.
        if (isWindows()) {
            File[] roots = File.listRoots();
            if (roots != null) {
                for (File root : roots) {
                    // Only roots that exist at the moment of the call are kept.
                    if (root.exists()) {
                        disks.add(root.getAbsolutePath());
                    }
                }
            }
        } else if (isMac()) {
            // The field is public and writable; when it is null or empty the macOS branch adds
            // nothing and an empty set is returned.
            if (DEFAULT_MACOS_VOLUMES_DIRECTORY != null && !DEFAULT_MACOS_VOLUMES_DIRECTORY.isEmpty()) {
                // Only subdirectories are taken; listFiles gives null when the folder is missing
                // or unreadable, handled below.
                File[] volumes = new File(DEFAULT_MACOS_VOLUMES_DIRECTORY).listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory();
                    }
                });
                if (volumes != null) {
                    for (File v : volumes) {
                        disks.add(v.getAbsolutePath());
                    }
                }
            }
        } else {
            // Unlike macOS, this branch adds the single directory itself, not its subdirectories.
            if (DEFAULT_NIX_PFX_DIRECTORY != null && !DEFAULT_NIX_PFX_DIRECTORY.isEmpty()) {
                File dir = new File(DEFAULT_NIX_PFX_DIRECTORY);
                // A path that is not a directory leaves the set empty.
                if (dir.isDirectory()) {
                    disks.add(dir.getAbsolutePath());
                }
            }
        }
        return disks;
    }

    /** Parses a DER (or PEM) X.509 certificate with the provider. */
    public static X509Certificate convert(byte[] encoded, Provider provider) throws CertificateException, IOException {
        // Null or zero-length input fails here, before any factory is looked up.
        if (encoded == null || encoded.length == 0) {
            throw new CertificateException("Сертификат пуст");
        }
        // A null provider uses the first registered provider that supports X.509.
        CertificateFactory cf = provider == null ? CertificateFactory.getInstance("X.509")
                : CertificateFactory.getInstance("X.509", provider);
        InputStream in = new ByteArrayInputStream(encoded);
        try {
            Certificate c = cf.generateCertificate(in);
            // Guards the cast below against a factory returning another Certificate type.
            if (!(c instanceof X509Certificate)) {
                throw new CertificateException("Не удалось прочитать сертификат X.509");
            }
            return (X509Certificate) c;
        } finally {
            in.close();
        }
    }

    public static byte[] loadFromFile(String path) throws IOException {
        // Reads the whole file into memory; a missing file raises an IOException.
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Writes the file, making its parent directories first. */
    public static void saveFile(File file, byte[] data) throws IOException {
        // Taking the absolute file first gives a bare name such as "a.pfx" the working directory
        // as parent instead of null.
        File parent = file.getAbsoluteFile().getParentFile();
        // If mkdirs fails because the folder appeared in the meantime, the second exists check
        // lets the write go on.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("Ошибка при создании директории " + parent);
        }
        // Creates the file or replaces its contents.
        Files.write(file.toPath(), data);
    }

    /** The files of a zip archive by their names in it (directories left out), in archive order. */
    public static Map<String, byte[]> getZipContent(byte[] zip) throws IOException {
        // Keeps archive order; a name repeated later in the archive replaces the earlier bytes but
        // keeps its first position.
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            ZipEntry entry;
            // One buffer serves all entries.
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                // Directory entries are skipped, but files inside them still appear under their
                // full names, e.g. "dir/a.txt".
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                // read returns -1 at the end of the current entry, and getNextEntry then moves on
                // to the next one.
                while ((n = zin.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // The key is the entry name exactly as stored in the archive.
                files.put(entry.getName(), out.toByteArray());
            }
        } finally {
            zin.close();
        }
        return files;
    }

    /** The certificate whose key signs the content accepted by {@link #verifyContent}. */
    public static X509Certificate getContentSigningCertificate(Provider provider) throws CertificateException, IOException {
        // Decoded and parsed again on every call.
        return convert(Base64.decode(CONTENT_SIGNING_CERTIFICATE_64), provider);
    }

    /**
     * Whether the signature (hex) over the content verifies with the content-signing certificate
     * held here. A malformed signature is not valid.
     */
    public static boolean verifyContent(byte[] content, String signatureHex, Provider provider)
            throws GeneralSecurityException, IOException {
        // Missing content or signature counts as not valid instead of throwing.
        if (content == null || signatureHex == null) {
            return false;
        }
        byte[] signature;
        try {
            // Surrounding whitespace is trimmed; odd-length or non-hex text such as "0a1" makes
            // Hex.decode throw, which is read as an invalid signature.
            signature = Hex.decode(signatureHex.trim());
        } catch (RuntimeException e) {
            return false;
        }
        X509Certificate cert = getContentSigningCertificate(provider);
        PublicKey key = cert.getPublicKey();
        // Uses the same key-algorithm-to-signature mapping as CertKeyUtils.
        String alg = Signer.signatureAlgorithm(key.getAlgorithm());
        Signature verifier = provider == null ? Signature.getInstance(alg) : Signature.getInstance(alg, provider);
        verifier.initVerify(key);
        verifier.update(content);
        // Only verify is wrapped; errors from parsing the certificate or from initVerify still
        // reach the caller as exceptions.
        try {
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    /**
     * Issues a fresh chain for the public key: a new self-signed root, a CA under it and the
     * subject's certificate under the CA (keys of the public key's algorithm).
     *
     * @return {subject, CA, root}
     */
    public static X509Certificate[] issueTemporaryCertificate(PublicKey publicKey, String subject, Provider provider)
            throws GeneralSecurityException, IOException {
        // All generated keys share the subject key's algorithm.
        String alg = publicKey.getAlgorithm();
        KeyPair rootKeys = KeyUtils.generateKeyPair(alg, RANDOM, provider);
        KeyPair caKeys = KeyUtils.generateKeyPair(alg, RANDOM, provider);

        long now = System.currentTimeMillis();
        // Validity starts 60 000 ms before the current time.
        Date from = new Date(now - 60L * 1000L);
        // The L suffix keeps the arithmetic in long: 30 days is 2 592 000 000 ms, more than int's
        // 2 147 483 647.
        Date caTo = new Date(now + 365L * 24 * 60 * 60 * 1000L);
        Date userTo = new Date(now + 30L * 24 * 60 * 60 * 1000L);

        X500Name rootName = new X500Name("CN=Temporary Root,O=Temporary");
        X500Name caName = new X500Name("CN=Temporary CA,O=Temporary");
        // The subject is parsed as an X.500 name, e.g. "CN=Test,O=Org"; malformed text throws.
        X500Name subjectName = new X500Name(subject);

        // Self-signed: issuer and subject names match, and with no issuer certificate the
        // authority key id comes from the root's own key.
        X509Certificate root = issue(rootName, rootKeys, rootName, rootKeys.getPublic(), null, true, from, caTo, provider);
        // Signed with the root key; the root certificate supplies the authority key id.
        X509Certificate ca = issue(rootName, rootKeys, caName, caKeys.getPublic(), root, true, from, caTo, provider);
        // The end certificate is signed with the CA key, is not a CA, and is valid for 30 days.
        X509Certificate user = issue(caName, caKeys, subjectName, publicKey, ca, false, from, userTo, provider);
        // Leaf first, root last.
        return new X509Certificate[]{user, ca, root};
    }

    private static X509Certificate issue(X500Name issuer, KeyPair issuerKeys, X500Name subject, PublicKey subjectKey,
                                         X509Certificate issuerCert, boolean ca, Date from, Date to, Provider provider)
            throws GeneralSecurityException, IOException {
        // 63 random bits plus one gives a serial from 1 to 2^63, so it is never zero or negative.
        BigInteger serial = new BigInteger(63, RANDOM).add(BigInteger.ONE);
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial, from, to, subject, subjectKey);
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        // The subject key id is computed from the key the certificate holds, so for the root it
        // matches the authority key id below.
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(subjectKey));
        if (issuerCert != null) {
            b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuerCert));
        } else {
            b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(subjectKey));
        }
        if (ca) {
            // Basic constraints and key usage are marked critical in both branches.
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        } else {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyAgreement));
        }
        // Signed with the issuer's private key, then re-parsed so the returned object comes from
        // the chosen provider.
        byte[] der = b.build(Signer.contentSigner(issuerKeys.getPrivate(), provider)).getEncoded();
        return convert(der, provider);
    }

    /**
     * Builds the path of the certificate through the certificates of the store up to a
     * certificate of the trusted provider, checking each signature and that each certificate is
     * valid at the date, and returns the trusted certificate reached.
     *
     * @param path when not null, receives the path: the certificate, the store's certificates on
     *             the way, and the trusted certificate last
     * @throws CertificateException when no such path exists
     */
    public static X509Certificate verifyCertificateChainReturnTrust(Provider provider, X509Certificate certificate,
                                                                    Collection<X509Certificate> store, Date date,
                                                                    List<X509Certificate> path,
                                                                    TrustedCertificateProvider trustedCertificateProvider)
            throws GeneralSecurityException, IOException {
        if (certificate == null) {
            throw new CertificateException("Сертификат не задан");
        }
        if (trustedCertificateProvider == null) {
            throw new CertificateException("Не найден провайдер доверенных сертификатов");
        }
        // A null date means the current time.
        if (date == null) {
            date = new Date();
        }
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        X509Certificate current = certificate;
        // The starting certificate's validity is checked strictly and throws, while store
        // candidates outside their validity are only skipped.
        current.checkValidity(date);
        chain.add(current);
        // One fresh Context serves every lookup of this call.
        Context context = new Context();
        // Each round adds at most one store certificate, so a path needing more than 16 steps ends
        // at the final throw.
        for (int depth = 0; depth < 16; depth++) {
            // At each step the trusted provider is asked for candidates; the first one that signed
            // the current certificate and is valid at the date is returned.
            List<X509Certificate> trusted = trustedCertificateProvider.get(context, current);
            if (trusted != null) {
                for (X509Certificate anchor : trusted) {
                    if (issued(provider, anchor, current) && validAt(anchor, date)) {
                        // A self-signed certificate that is itself trusted is not added twice: the
                        // path is just [certificate].
                        if (!anchor.equals(current)) {
                            chain.add(anchor);
                        }
                        if (path != null) {
                            // The caller's list is filled only on success, so a failure leaves it
                            // unchanged.
                            path.addAll(chain);
                        }
                        return anchor;
                    }
                }
            }
            X509Certificate next = null;
            if (store != null) {
                for (X509Certificate c : store) {
                    // chain.contains stops loops between certificates that sign each other; the
                    // first matching store certificate, in the store's iteration order, is taken
                    // and not reconsidered.
                    if (c != null && !chain.contains(c) && isCA(c) && issued(provider, c, current) && validAt(c, date)) {
                        next = c;
                        break;
                    }
                }
            }
            // Neither a trusted certificate nor a store certificate signed the current one.
            if (next == null) {
                throw new CertificateException("Не удалось построить путь сертификата "
                        + certificate.getSubjectX500Principal() + " до доверенного сертификата: не найден издатель "
                        + current.getIssuerX500Principal());
            }
            chain.add(next);
            current = next;
        }
        throw new CertificateException("Слишком длинный путь сертификата " + certificate.getSubjectX500Principal());
    }

    /**
     * getBasicConstraints returns -1 for a non-CA certificate and a path-length value of 0 or more
     * for a CA.
     */
    private static boolean isCA(X509Certificate c) {
        // a certificate with basic constraints must be a CA; one without them is accepted
        return c.getExtensionValue(Extension.basicConstraints.getId()) == null || c.getBasicConstraints() >= 0;
    }

    /**
     * Turns expired and not-yet-valid exceptions into false, so such a candidate is passed over.
     */
    private static boolean validAt(X509Certificate c, Date date) {
        try {
            c.checkValidity(date);
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /** Whether issuer's name is the subject's issuer name and issuer's key verifies the subject. */
    private static boolean issued(Provider provider, X509Certificate issuer, X509Certificate subject) {
        // The cheap name comparison runs before any signature check.
        if (!issuer.getSubjectX500Principal().equals(subject.getIssuerX500Principal())) {
            return false;
        }
        try {
            if (provider == null) {
                subject.verify(issuer.getPublicKey());
            } else {
                subject.verify(issuer.getPublicKey(), provider);
            }
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
