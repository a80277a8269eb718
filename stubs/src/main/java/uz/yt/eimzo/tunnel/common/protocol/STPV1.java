// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.crypto.digests.SHA256Digest;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;

/**
 * Wire format of the stand-in's STPV1 handshake, shared by client and server. Every handshake
 * message travels as a 4-byte length and its bytes, and goes into a SHA-256 transcript:
 * <ol>
 * <li>client hello: "STPV1", 32 random bytes</li>
 * <li>server hello: 32 random bytes, the server's parameter offer, its certificate chain</li>
 * <li>client key: the chosen parameters (key exchange, engine, mode, payload = dst_id), the client's certificate</li>
 * </ol>
 * Both sides then derive the shared key (ECDH), and from it and the transcript hash the record keys
 * of each direction (see SecureChannel). The finish messages run over the encrypted channel.
 */
public final class STPV1 {

    public static final byte[] MAGIC = {'S', 'T', 'P', 'V', '1'};
    public static final int MAX_MESSAGE = 64 * 1024;

    private STPV1() {
    }

    /** Handshake transcript: messages are written/read through it. */
    public static final class Transcript {
        private final SHA256Digest digest = new SHA256Digest();
        private final DataInputStream in;
        private final DataOutputStream out;

        public Transcript(DataInputStream in, DataOutputStream out) {
            this.in = in;
            this.out = out;
        }

        public void send(byte[] msg) throws IOException {
            digest.update(msg, 0, msg.length);
            out.writeInt(msg.length);
            out.write(msg);
            out.flush();
        }

        public DataInputStream receive() throws IOException {
            int len = in.readInt();
            if (len < 0 || len > MAX_MESSAGE) {
                throw new IOException("STPV1: bad handshake message length " + len);
            }
            byte[] msg = new byte[len];
            in.readFully(msg);
            digest.update(msg, 0, msg.length);
            return new DataInputStream(new ByteArrayInputStream(msg));
        }

        public byte[] hash() {
            SHA256Digest copy = new SHA256Digest(digest);
            byte[] out = new byte[32];
            copy.doFinal(out, 0);
            return out;
        }
    }

    public static void writeParams(DataOutputStream out, STPV1Params p) throws IOException {
        out.writeUTF(p.getKeyExchange().name());
        out.writeUTF(p.getCipherEngine().name());
        out.writeUTF(p.getMode().name());
        byte[] payload = p.getPayload() == null ? new byte[0] : p.getPayload();
        out.writeShort(payload.length);
        out.write(payload);
    }

    public static STPV1Params readParams(DataInputStream in) throws IOException {
        try {
            KeyExchange ke = KeyExchange.valueOf(in.readUTF());
            CipherEngine ce = CipherEngine.valueOf(in.readUTF());
            Mode m = Mode.valueOf(in.readUTF());
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            return new STPV1Params(ke, ce, m, payload);
        } catch (IllegalArgumentException e) {
            throw new IOException("STPV1: unknown parameter: " + e.getMessage(), e);
        }
    }

    public static void writeCertificates(DataOutputStream out, List<X509Certificate> certs)
            throws IOException, GeneralSecurityException {
        out.writeByte(certs.size());
        for (X509Certificate c : certs) {
            byte[] der = c.getEncoded();
            out.writeInt(der.length);
            out.write(der);
        }
    }

    public static List<X509Certificate> readCertificates(DataInputStream in, Provider provider)
            throws IOException, GeneralSecurityException {
        int n = in.readUnsignedByte();
        if (n == 0) {
            throw new CertificateException("STPV1: peer sent no certificate");
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (int i = 0; i < n; i++) {
            byte[] der = new byte[in.readInt()];
            in.readFully(der);
            certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
        }
        return certs;
    }

    public static byte[] encode(STPV1Params params, List<X509Certificate> certs, byte[] prefix)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        if (prefix != null) {
            out.write(prefix);
        }
        writeParams(out, params);
        writeCertificates(out, certs);
        out.flush();
        return bos.toByteArray();
    }

    /**
     * Checks that leaf's chain reaches one of the trusted certificates: each step's signature is
     * checked with the issuer's key (issuers come from the trusted list first, then from the
     * certificates the peer sent); every certificate on the way must be within its validity.
     */
    public static void verifyChain(Provider provider, X509Certificate leaf, List<X509Certificate> sent,
                                   List<X509Certificate> trusted) throws CertificateException {
        X509Certificate current = leaf;
        for (int depth = 0; depth < 10; depth++) {
            current.checkValidity();
            for (X509Certificate t : trusted) {
                if (Arrays.equals(t.getEncoded(), current.getEncoded())) {
                    return;
                }
            }
            for (X509Certificate t : trusted) {
                if (signedBy(provider, current, t)) {
                    t.checkValidity();
                    return;
                }
            }
            X509Certificate next = null;
            for (X509Certificate c : sent) {
                if (c != current && !Arrays.equals(c.getEncoded(), current.getEncoded()) && signedBy(provider, current, c)) {
                    next = c;
                    break;
                }
            }
            if (next == null) {
                throw new CertificateException("Certificate chain of '" + leaf.getSubjectX500Principal()
                        + "' does not reach a trusted certificate");
            }
            current = next;
        }
        throw new CertificateException("Certificate chain too long");
    }

    private static boolean signedBy(Provider provider, X509Certificate cert, X509Certificate issuer) {
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey(), provider);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The certificate's subjectAltName dNSName entries. */
    public static String[] dnsNames(X509Certificate cert) throws CertificateParsingException {
        List<String> names = new ArrayList<String>();
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        if (sans != null) {
            for (List<?> san : sans) {
                if (((Integer) san.get(0)).intValue() == 2) {
                    names.add((String) san.get(1));
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
