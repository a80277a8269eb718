package uz.yt.eimzo.kernel.plugin.tunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.eimzo.kernel.keyfiles.Kit.call;
import static uz.yt.eimzo.kernel.keyfiles.Kit.fail;
import static uz.yt.eimzo.kernel.keyfiles.Kit.id;
import static uz.yt.eimzo.kernel.keyfiles.Kit.ok;
import static uz.yt.eimzo.kernel.keyfiles.Kit.thrown;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import uz.yt.eimzo.kernel.keyfiles.Kit;
import uz.yt.eimzo.kernel.plugin.pfx.PfxPlugin;
import uz.yt.eimzo.kernel.plugin.x509.X509Plugin;
import uz.yt.eimzo.tunnel.server.TunnelServer;

/**
 * create_tunnel against the stand-in TunnelServer on a loopback port, relaying dst_id 5 to an echo
 * server. The page is http://localhost:8080, so the kernel finds the server through
 * tunnel.<hex("localhost")>; the server's certificate names localhost.
 */
@Timeout(120)
class TunnelPluginTest {

    static final String PW = "tunnelPass1";
    /**
     * Hex of the ASCII bytes of localhost gives the name tunnel.6c6f63616c686f7374.
     */
    static final String TUNNEL_PROPERTY = "tunnel." + Hex.toHexString("localhost".getBytes(StandardCharsets.US_ASCII));

    @TempDir
    Path tmp;
    Kit kit;
    TunnelPlugin tunnel;
    String keyId;
    X509Certificate tunnelRoot;
    ServerSocket tunnelServerSocket;
    ServerSocket echoServerSocket;

    @BeforeEach
    void setUp() throws Exception {
        kit = new Kit(tmp.toFile());
        PfxPlugin pfx = kit.plugin(new PfxPlugin());
        tunnel = kit.plugin(new TunnelPlugin());
        // Only the key origin gets an answer; every other key gets null.
        tunnel.setContextProvider(key -> "origin".equals(key) ? "http://localhost:8080" : null);
        Kit.Chain client = new Kit.Chain("Tunnel Client", null);
        kit.keyFile("PKCS12", "DSKEYS", "CLIENT", "client", PW, client);
        // load_key gives the PFX_KEY_STORE id that create_tunnel signs with, and remembering the
        // password keeps the job free of a prompt.
        keyId = id("PFX_KEY_STORE", call(pfx, "load_key", kit.disk(), "DSKEYS", "CLIENT", "client"));
        kit.rememberPassword(keyId, PW);

        // Port 0 picks a free port on loopback, with a backlog of 50.
        echoServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                // Each accepted connection gets its own daemon thread, which echoes every chunk
                // back until the client ends the stream.
                final Socket s = echoServerSocket.accept();
                daemon(() -> {
                    try (Socket c = s) {
                        InputStream in = c.getInputStream();
                        OutputStream out = c.getOutputStream();
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            out.flush();
                        }
                    }
                });
            }
        });

        KeyPair rootKeys = Kit.keyPair();
        KeyPair serverKeys = Kit.keyPair();
        X500Name rootName = new X500Name("CN=Tunnel Test Root");
        tunnelRoot = certificate(rootName, rootKeys.getPrivate(), rootName, rootKeys, null);
        X509Certificate server = certificate(rootName, rootKeys.getPrivate(), new X500Name("CN=Tunnel Server"), serverKeys, "localhost");
        // The server gets its private key, its chain of server certificate and root, the client
        // chain's CA certificate, and a map that sends dst_id 5 to the echo server's address.
        TunnelServer ts = new TunnelServer((BouncyCastleProvider) Kit.BC, serverKeys.getPrivate(), Arrays.asList(server, tunnelRoot),
                Collections.singletonList(client.ca),
                Collections.singletonMap(5, new InetSocketAddress(InetAddress.getLoopbackAddress(), echoServerSocket.getLocalPort())));
        tunnelServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> ts.serve(tunnelServerSocket));
        // The value has the form host:port, here the tunnel server's loopback port.
        System.setProperty(TUNNEL_PROPERTY, "127.0.0.1:" + tunnelServerSocket.getLocalPort());
    }

    @AfterEach
    void tearDown() throws Exception {
        System.clearProperty(TUNNEL_PROPERTY);
        tunnelServerSocket.close();
        echoServerSocket.close();
        kit.close();
    }

    interface Job {
        void run() throws Exception;
    }

    /**
     * The thread is a daemon so it never keeps the JVM alive, and any exception, such as the one
     * from a closed socket, simply ends it.
     */
    static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // a closed server socket ends the loop
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** A CA certificate (dnsName null) or a server certificate naming dnsName, signed with OzDST. */
    static X509Certificate certificate(X500Name issuer, PrivateKey signer, X500Name subject, KeyPair keys, String dnsName)
            throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current millisecond XOR the subject's hash, so a root and a server
        // certificate made in the same millisecond still get different serials. Validity runs from
        // one hour back to one day ahead.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now ^ subject.hashCode()),
                new Date(now - 3600000L), new Date(now + 86400000L), subject, keys.getPublic());
        // Critical basic constraints mark the certificate as a CA exactly when no DNS name is
        // given.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(dnsName == null));
        if (dnsName != null) {
            // The server certificate names its host as a dNSName subject alternative name,
            // matching localhost from the origin.
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        }
        final ByteArrayOutputStream tbs = new ByteArrayOutputStream();
        // The builder writes the to-be-signed bytes into tbs, and getSignature then signs them
        // with Kit.sign under the fixed algorithm OID.
        ContentSigner cs = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.860.3.15.1.1.2.2.2.2"));
            }

            public OutputStream getOutputStream() {
                return tbs;
            }

            public byte[] getSignature() {
                try {
                    return Kit.sign(signer, tbs.toByteArray());
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        return new JcaX509CertificateConverter().setProvider(Kit.BC).getCertificate(b.build(cs));
    }

    @Test
    void refusesTheServerWithTheBuiltInTunnelRoot() throws Exception {
        // With the plugin's own tunnelRoots the test root is not included, so the server's chain
        // is rejected with a CertificateException whose reason contains not trusted.
        JsonObject r = call(tunnel, "create_tunnel", "5", keyId);
        thrown("CertificateException", r);
        assertTrue(r.get("reason").getAsString().contains("not trusted"), r.toString());
    }

    @Test
    void relaysBytesToTheDestinationWhenTheServerChainsToTheTunnelRoot() throws Exception {
        // Replacing the roots with only the test root lets the server's chain verify.
        tunnel.tunnelRoots.clear();
        tunnel.tunnelRoots.add(tunnelRoot);

        JsonObject r = call(tunnel, "create_tunnel", "5", keyId);
        ok(r);
        // The job returns a local host and port; bytes written there travel through the tunnel to
        // destination 5, the echo server, and come back.
        assertEquals("127.0.0.1", r.get("host").getAsString());
        byte[] message = "salom, tunnel!".getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket(r.get("host").getAsString(), r.get("port").getAsInt())) {
            // A 20 s read timeout makes a stalled relay fail the test instead of waiting for the
            // class-level 120 s timeout.
            s.setSoTimeout(20000);
            s.getOutputStream().write(message);
            s.getOutputStream().flush();
            byte[] back = new byte[message.length];
            // readFully waits until every byte has arrived, because the echo may come back in
            // several pieces.
            new DataInputStream(s.getInputStream()).readFully(back);
            assertArrayEquals(message, back);
        }
    }

    @Test
    void refusesBadArgumentsAndIdsBeforeConnecting() throws Exception {
        // dst_id 256 is refused with -1024, while 5 is accepted elsewhere; an unknown id gives
        // -1010.
        fail(-1024, call(tunnel, "create_tunnel", "256", keyId));
        fail(-1010, call(tunnel, "create_tunnel", "5", "00ff"));
        X509Plugin x509 = kit.plugin(new X509Plugin());
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setCertificateEntry("root", tunnelRoot);
        try (OutputStream out = new FileOutputStream(tmp.resolve("trust.jks").toFile())) {
            jks.store(out, "storePass".toCharArray());
        }
        String tsid = id("TRUST_STORE", call(x509, "load_truststore", tmp.resolve("trust.jks").toString(), "storePass"));
        // A trust store id where a key id is expected gives -1015.
        fail(-1015, call(tunnel, "create_tunnel", "5", tsid));
        // The provider now returns this value for every key, so the origin is no longer localhost
        // and the job fails with -1027.
        tunnel.setContextProvider(key -> "https://example.uz");
        fail(-1027, call(tunnel, "create_tunnel", "5", keyId));
    }
}
