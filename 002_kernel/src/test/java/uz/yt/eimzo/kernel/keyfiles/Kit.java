/*
 * Test kit for the key-file jobs. The constructor redirects the static
 * CommonUtils.DEFAULT_NIX_PFX_DIRECTORY to a temp dir and close puts it back, so each Kit must be
 * closed and only one should be live at a time. plugin wires every plugin to the same provider and
 * SessionManager, so an id made by one plugin is found by another. call sends a JsonFunctionCall
 * through Gson into process and re-parses the response, and ok, fail, thrown, id and array assert
 * on that JSON. Chain builds a root, CA and user chain signed through Signer.contentSigner;
 * keyFile writes and open reads the PFX/YTKS files.
 */
package uz.yt.eimzo.kernel.keyfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.Signer;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Test kit for the key-file jobs: plugins wired as the server wires them (provider, one shared
 * SessionManager, notifier, context), calls through process(json) answered as the server's Gson
 * JSON, a disk in a temp dir, and stand-in OzDST root -> CA -> user chains in PFX / YTKS files.
 */
public final class Kit implements AutoCloseable {

    /**
     * Key and signature algorithm names offered by the provider after YTProvider.configure;
     * keyPair, sign and the tests all use them.
     */
    public static final String KEY_ALG = "OZDST-1092-2009-2";
    public static final String SIG_ALG = "OZDST-1106-2009-2-AwithOZDST-1092-2009-2";
    /**
     * Built once when the class loads, so every Kit and test shares one provider instance.
     */
    public static final Provider BC = provider();
    private static final Gson GSON = new Gson();
    /**
     * Starts at the current time in milliseconds and is incremented for each issued certificate,
     * so certificates issued in one JVM never share a serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /**
     * One instance shared by every plugin this Kit wires, so an id from pfx load_key is found by
     * x509 get_certificate_chain.
     */
    public final SessionManager sessions = new SessionManager();
    /**
     * Titles passed to the notifier, in arrival order.
     */
    public final List<String> notes = new CopyOnWriteArrayList<String>();
    public final File disk;
    private final String savedNix;

    public Kit(File dir) {
        disk = dir.getAbsoluteFile();
        // The previous value is kept so close can restore it.
        savedNix = CommonUtils.DEFAULT_NIX_PFX_DIRECTORY;
        CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = disk.getPath();
    }

    @Override
    public void close() {
        CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = savedNix;
    }

    public String disk() {
        return disk.getPath();
    }

    private static Provider provider() {
        // A BouncyCastle provider already registered is reused; otherwise a new one is made and
        // registered. YTProvider.configure is applied in both cases.
        Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        BouncyCastleProvider bc = p instanceof BouncyCastleProvider ? (BouncyCastleProvider) p : new BouncyCastleProvider();
        YTProvider.configure(bc);
        if (p == null) {
            Security.addProvider(bc);
        }
        return bc;
    }

    public <P extends AbstractPlugin> P plugin(P p) {
        p.setProvider(BC);
        p.setSessionManager(sessions);
        // The notifier records only the title; the context provider answers null for every key.
        p.setNotifier((title, text, type) -> notes.add(title));
        p.setContextProvider(key -> null);
        return p;
    }

    /** A call as the client sends it; the answer as the server writes it (null: no such function). */
    public static JsonObject call(AbstractPlugin p, String name, String... args) throws Exception {
        // The call carries the plugin's own name, then the function name and string arguments.
        JsonFunctionCall c = new JsonFunctionCall(p.getName(), name, args);
        return json(p.process(GSON.toJson(c)));
    }

    public static JsonObject json(JsonResponse r) {
        // A round trip through Gson, so tests read exactly the fields the server would write, and
        // a null response stays null.
        return r == null ? null : JsonParser.parseString(GSON.toJson(r)).getAsJsonObject();
    }

    public static void ok(JsonObject o) {
        assertNotNull(o);
        assertTrue(o.get("success").getAsBoolean(), o.toString());
    }

    public static void fail(int status, JsonObject o) {
        assertNotNull(o);
        assertFalse(o.get("success").getAsBoolean(), o.toString());
        // The status must be present and is compared as an int, and the whole JSON is shown when
        // it differs.
        assertEquals(status, o.get("status").getAsInt(), o.toString());
    }

    public static void thrown(String exception, JsonObject o) {
        assertNotNull(o);
        assertFalse(o.get("success").getAsBoolean(), o.toString());
        assertEquals(exception, o.get("exception").getAsString(), o.toString());
    }

    /** The id of an id/type answer, checked to be of the type. */
    public static String id(String type, JsonObject o) {
        ok(o);
        assertEquals(type, o.get("type").getAsString());
        return o.get("id").getAsString();
    }

    public static JsonArray array(JsonObject o, String field) {
        ok(o);
        return o.getAsJsonArray(field);
    }

    /** Puts the password into the id's session as AbstractPlugin.savePasswordForMinutes does. */
    public void rememberPassword(String id, String password) {
        SessionData d = sessions.getSessionData(id);
        d.put("$$PASSWORD", password);
        // The expiry is 10 * 60 * 1000 = 600000 ms from now, so the password stays valid for any
        // test.
        d.put("$$PASSWORD_EXPIRES_AT", System.currentTimeMillis() + 10 * 60 * 1000L);
    }

    // ---- keys, certificates, key files ----

    public static final class Chain {
        /**
         * Every Chain gets fresh root and CA key pairs, so no two chains share a trust anchor.
         */
        public final KeyPair rootKeys = keyPair();
        public final KeyPair caKeys = keyPair();
        public final X509Certificate root;
        public final X509Certificate ca;
        public final X509Certificate user;
        public final PrivateKey userKey;

        /** A chain for the given user key pair (a new one when null). */
        public Chain(String cn, KeyPair userPair) throws Exception {
            KeyPair u = userPair == null ? keyPair() : userPair;
            userKey = u.getPrivate();
            X500Name rootName = new X500Name("CN=Test Root,O=Test");
            X500Name caName = new X500Name("CN=Test CA,O=Test");
            // The root is self-signed, the CA is signed by the root, and the user certificate is
            // signed by the CA with ca=false.
            root = issue(rootName, rootKeys.getPrivate(), rootName, rootKeys.getPublic(), true);
            ca = issue(rootName, rootKeys.getPrivate(), caName, caKeys.getPublic(), true);
            user = issue(caName, caKeys.getPrivate(), new X500Name("CN=" + cn + ",O=Test"), u.getPublic(), false);
        }

        public X509Certificate[] certs() {
            // Leaf first, the order KeyStore.setKeyEntry takes for a key's chain.
            return new X509Certificate[]{user, ca, root};
        }

        public String[] base64() throws Exception {
            return new String[]{b64(user), b64(ca), b64(root)};
        }
    }

    public static String b64(X509Certificate c) throws Exception {
        return Base64.toBase64String(c.getEncoded());
    }

    public static KeyPair keyPair() {
        try {
            return KeyPairGenerator.getInstance(KEY_ALG, BC).generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static X509Certificate issue(X500Name issuer, PrivateKey signer, X500Name subject, PublicKey key, boolean ca)
            throws Exception {
        long now = System.currentTimeMillis();
        // Valid from one hour before now (3600000 ms) until 365 days after (86400000 * 365 =
        // 31536000000 ms).
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now - 3600000L), new Date(now + 86400000L * 365), subject, key);
        // The basic constraints extension is marked critical, with the CA flag from the argument.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // Signing goes through Signer.contentSigner with the Kit provider, so the certificate gets
        // the AlgorithmIdentifier that Signer chooses for the key's algorithm.
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(Signer.contentSigner(signer, BC)));
    }

    public static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance(SIG_ALG, BC);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /** Writes disk/dir/name.ext holding the chain's user key under the alias. */
    public File keyFile(String type, String dir, String name, String alias, String password, Chain c) throws Exception {
        // YTKS stores come from the Kit provider; any other type, such as PKCS12, comes from the
        // default JCA providers.
        KeyStore ks = "YTKS".equals(type) ? KeyStore.getInstance(type, BC) : KeyStore.getInstance(type);
        // Loading with null creates an empty store, which must happen before setKeyEntry.
        ks.load(null, null);
        // The same password protects both the key entry and the whole store, and open relies on
        // that.
        ks.setKeyEntry(alias, c.userKey, password.toCharArray(), c.certs());
        File d = new File(disk, dir);
        // With dir "", the file goes straight into the disk root.
        d.mkdirs();
        // The extension is .yks for YTKS and .pfx otherwise; open picks the store type by the same
        // extension.
        File f = new File(d, name + ("YTKS".equals(type) ? ".yks" : ".pfx"));
        try (OutputStream os = new FileOutputStream(f)) {
            ks.store(os, password.toCharArray());
        }
        return f;
    }

    public static X509Certificate x509(java.security.cert.Certificate c) throws Exception {
        // Re-encodes any Certificate and parses the bytes through CommonUtils.convert with the Kit
        // provider.
        return CommonUtils.convert(c.getEncoded(), BC);
    }

    /** Opens a key file with the password (fails on a wrong one). */
    public static KeyStore open(File f, String password) throws Exception {
        KeyStore ks = f.getName().endsWith(".yks") ? KeyStore.getInstance("YTKS", BC) : KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            // A wrong password makes load throw, so the test fails there.
            ks.load(in, password.toCharArray());
        }
        return ks;
    }
}
