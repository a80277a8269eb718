// Stand-in for the maker's tunnel server, written for this project: speaks the tunnel stand-in's STPV1 handshake and
// relays decrypted traffic to the destination configured for the client's dst_id.
package uz.yt.eimzo.tunnel.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.Multiplexer;
import uz.yt.eimzo.tunnel.common.SecureChannel;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.protocol.STPV1;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Tunnel server stand-in. Usage:
 * <pre>
 * TunnelServer -key server.p12 -password PASS [-alias A] -port N [-bind ADDR]
 *              -trust clients.pem|clients.jks [-trustpass PASS] ID=HOST:PORT ...
 * </pre>
 * -key: PKCS12 file with the server's key and chain (its certificate names the page's host as a
 * subjectAltName dNSName). -trust (repeatable): PEM/DER or JKS certificates that client chains must
 * reach; a client sends only its own certificate, so list the certificate that issued it (its CA)
 * or that CA and its root. ID=HOST:PORT: where dst_id ID (0..255) leads. -bind defaults to 127.0.0.1.
 */
public class TunnelServer {

    private final BouncyCastleProvider provider;
    private final PrivateKey privateKey;
    private final List<X509Certificate> chain;
    private final List<X509Certificate> trusted;
    private final Map<Integer, InetSocketAddress> destinations;
    private final SecureRandom random = new SecureRandom();

    public TunnelServer(BouncyCastleProvider provider, PrivateKey privateKey, List<X509Certificate> chain,
                        List<X509Certificate> trusted, Map<Integer, InetSocketAddress> destinations) {
        this.provider = provider;
        this.privateKey = privateKey;
        this.chain = chain;
        this.trusted = trusted;
        this.destinations = destinations;
    }

    public static void main(String[] args) throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        YTProvider.configure(bc);
        Security.addProvider(bc);

        String keyFile = null;
        String password = null;
        String alias = null;
        String bind = "127.0.0.1";
        String trustPass = null;
        int port = -1;
        List<String> trustFiles = new ArrayList<String>();
        Map<Integer, InetSocketAddress> dst = new HashMap<Integer, InetSocketAddress>();
        StringBuilder dstText = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-key")) {
                keyFile = args[++i];
            } else if (a.equals("-password")) {
                password = args[++i];
            } else if (a.equals("-alias")) {
                alias = args[++i];
            } else if (a.equals("-port")) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("-bind")) {
                bind = args[++i];
            } else if (a.equals("-trust")) {
                trustFiles.add(args[++i]);
            } else if (a.equals("-trustpass")) {
                trustPass = args[++i];
            } else if (a.matches("\\d+=.+:\\d+")) {
                int eq = a.indexOf('=');
                int colon = a.lastIndexOf(':');
                int id = Integer.parseInt(a.substring(0, eq));
                if (id > 255) {
                    usage("dst_id must be 0..255: " + a);
                }
                dst.put(id, InetSocketAddress.createUnresolved(a.substring(eq + 1, colon),
                        Integer.parseInt(a.substring(colon + 1))));
                dstText.append(dstText.length() == 0 ? "" : ", ").append(a);
            } else {
                usage("unknown argument: " + a);
            }
        }
        if (keyFile == null || password == null || port < 0 || trustFiles.isEmpty() || dst.isEmpty()) {
            usage("missing arguments");
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream fis = new FileInputStream(keyFile);
        try {
            ks.load(fis, password.toCharArray());
        } finally {
            fis.close();
        }
        if (alias == null) {
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String s = e.nextElement();
                if (ks.isKeyEntry(s)) {
                    alias = s;
                    break;
                }
            }
        }
        Key key = alias == null ? null : ks.getKey(alias, password.toCharArray());
        if (!(key instanceof PrivateKey)) {
            usage("no private key in " + keyFile);
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509", bc);
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        for (Certificate c : ks.getCertificateChain(alias)) {
            chain.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(c.getEncoded())));
        }
        List<X509Certificate> trusted = new ArrayList<X509Certificate>();
        for (String f : trustFiles) {
            trusted.addAll(loadCertificates(cf, f, trustPass));
        }

        TunnelServer server = new TunnelServer(bc, (PrivateKey) key, chain, trusted, dst);
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(bind));
        log("listening on " + ss.getLocalSocketAddress() + " as " + chain.get(0).getSubjectX500Principal()
                + ", " + trusted.size() + " trusted client certificate(s), destinations " + dstText);
        server.serve(ss);
    }

    private static void usage(String why) {
        System.err.println("TunnelServer: " + why);
        System.err.println("usage: TunnelServer -key server.p12 -password PASS [-alias A] -port N [-bind ADDR]"
                + " -trust clients.pem|clients.jks [-trustpass PASS] ID=HOST:PORT ...");
        System.exit(2);
    }

    private static List<X509Certificate> loadCertificates(CertificateFactory cf, String file, String pass)
            throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(file));
        List<X509Certificate> out = new ArrayList<X509Certificate>();
        if (bytes.length > 4 && (bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xED) {
            KeyStore jks = KeyStore.getInstance("JKS");
            jks.load(new ByteArrayInputStream(bytes), pass == null ? null : pass.toCharArray());
            for (Enumeration<String> e = jks.aliases(); e.hasMoreElements(); ) {
                Certificate c = jks.getCertificate(e.nextElement());
                if (c != null) {
                    out.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(c.getEncoded())));
                }
            }
        } else {
            for (Certificate c : cf.generateCertificates(new ByteArrayInputStream(bytes))) {
                out.add((X509Certificate) c);
            }
        }
        return out;
    }

    private static void log(String s) {
        System.err.println("[tunnel-server " + new java.util.Date() + "] " + s);
    }

    /** Accepts connections until the server socket closes; each runs on its own thread. */
    public void serve(ServerSocket ss) throws IOException {
        while (true) {
            final Socket s = ss.accept();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    handle(s);
                }
            }, "tunnel-server-" + s.getRemoteSocketAddress());
            t.setDaemon(true);
            t.start();
        }
    }

    private void handle(final Socket s) {
        try {
            s.setSoTimeout(30000);
            InputStream rawIn = s.getInputStream();
            OutputStream rawOut = s.getOutputStream();
            STPV1.Transcript tr = new STPV1.Transcript(new DataInputStream(rawIn), new DataOutputStream(rawOut));

            DataInputStream hello = tr.receive();
            byte[] magic = new byte[STPV1.MAGIC.length];
            hello.readFully(magic);
            if (!Arrays.equals(magic, STPV1.MAGIC)) {
                throw new IOException("not an STPV1 client");
            }
            byte[] serverRandom = new byte[32];
            random.nextBytes(serverRandom);
            tr.send(STPV1.encode(new STPV1Params(KeyExchange.ECDH_SHA256_X, CipherEngine.GOST28147_E_A, Mode.CFB,
                    new byte[0]), chain, serverRandom));

            DataInputStream clientKey = tr.receive();
            STPV1Params params = STPV1.readParams(clientKey);
            List<X509Certificate> clientCerts = STPV1.readCertificates(clientKey, provider);
            X509Certificate clientCert = clientCerts.get(0);

            byte code = 0;
            String message = "Success";
            InetSocketAddress dest = null;
            try {
                STPV1.verifyChain(provider, clientCert, clientCerts, trusted);
            } catch (Exception e) {
                code = 1;
                message = "Client certificate not trusted: " + e.getMessage();
            }
            if (code == 0) {
                if (params.getPayload() == null || params.getPayload().length != 1) {
                    code = 2;
                    message = "Payload must be the one dst_id byte";
                } else {
                    dest = destinations.get(params.getPayload()[0] & 0xff);
                    if (dest == null) {
                        code = 2;
                        message = "Unknown dst_id " + (params.getPayload()[0] & 0xff);
                    }
                }
            }
            byte[] shared = CipherUtil.makeSharedSecretKey(privateKey, clientCert, params.getKeyExchange());
            SecureChannel channel = new SecureChannel(rawIn, rawOut, false, params, shared, tr.hash());
            final byte finalCode = code;
            final String finalMessage = message;
            new FinishMessageHandler<STPV1Params>() {
                @Override
                public void handle(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement)
                        throws Exception {
                    write(ios.getOutputStream(), finalCode, finalMessage);
                    if (finalCode != 0) {
                        return;
                    }
                    Message m = read(ios.getInputStream());
                    if (m.getCode() != 0) {
                        throw new IOException("client refused: " + m.getMessage());
                    }
                }
            }.handle(new Context(), channel.getInputOutputStream(), new Agreement<STPV1Params>(params, clientCert));
            if (code != 0) {
                log(s.getRemoteSocketAddress() + " refused: " + message);
                closeQuietly(s);
                return;
            }
            s.setSoTimeout(0);
            final InetSocketAddress target = dest;
            log(s.getRemoteSocketAddress() + " " + clientCert.getSubjectX500Principal() + ": tunnel to "
                    + target.getHostString() + ":" + target.getPort() + " (" + params.getCipherEngine() + ", " + params.getMode() + ")");
            new Multiplexer(channel.getInputOutputStream(), new Multiplexer.Opener() {
                public Socket open(int channelId) throws IOException {
                    Socket d = new Socket();
                    d.connect(new InetSocketAddress(target.getHostString(), target.getPort()), 10000);
                    return d;
                }
            }, new Runnable() {
                public void run() {
                    log(s.getRemoteSocketAddress() + " tunnel closed");
                    closeQuietly(s);
                }
            }).start("tunnel-server-mux-" + s.getRemoteSocketAddress());
        } catch (EOFException e) {
            log(s.getRemoteSocketAddress() + " closed during the handshake");
            closeQuietly(s);
        } catch (Exception e) {
            log(s.getRemoteSocketAddress() + " handshake failed: " + e);
            closeQuietly(s);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
