// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;
import org.bouncycastle.util.Strings;

import uz.yt.cipher.CipherUtil;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;

/**
 * Record layer of the stand-in tunnel. Each direction has its own GOST 28147 stream (agreed engine
 * and mode) and HMAC-SHA256 key, derived as SHA-256(shared || transcript hash || direction || label)
 * with direction "C2S"/"S2C" and label "KEY"/"MAC"/"IV". A record is: length (4 bytes),
 * ciphertext, HMAC over (sequence number || length || ciphertext). Each flush of the output
 * stream sends one record (or more, for more than 16 KiB).
 */
public class SecureChannel {

    private static final int MAX_RECORD = 16 * 1024;
    private static final int MAC_SIZE = 32;

    private final InputOutputStream ios;

    public SecureChannel(InputStream rawIn, OutputStream rawOut, boolean client, STPV1Params params,
                         byte[] sharedKey, byte[] transcriptHash) {
        String send = client ? "C2S" : "S2C";
        String recv = client ? "S2C" : "C2S";
        StreamCipher enc = CipherUtil.createStreamCipher(params.getCipherEngine(), params.getMode(), true,
                derive(sharedKey, transcriptHash, send, "KEY"), derive(sharedKey, transcriptHash, send, "IV"));
        StreamCipher dec = CipherUtil.createStreamCipher(params.getCipherEngine(), params.getMode(), false,
                derive(sharedKey, transcriptHash, recv, "KEY"), derive(sharedKey, transcriptHash, recv, "IV"));
        this.ios = new InputOutputStream(
                new RecordInputStream(new DataInputStream(rawIn), dec, derive(sharedKey, transcriptHash, recv, "MAC")),
                new RecordOutputStream(new DataOutputStream(rawOut), enc, derive(sharedKey, transcriptHash, send, "MAC")));
    }

    public InputOutputStream getInputOutputStream() {
        return ios;
    }

    private static byte[] derive(byte[] shared, byte[] th, String direction, String label) {
        SHA256Digest d = new SHA256Digest();
        d.update(shared, 0, shared.length);
        d.update(th, 0, th.length);
        byte[] l = Strings.toByteArray(direction + label);
        d.update(l, 0, l.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] mac(HMac hmac, long seq, int len, byte[] ct) {
        hmac.update(Pack.longToBigEndian(seq), 0, 8);
        hmac.update(Pack.intToBigEndian(len), 0, 4);
        hmac.update(ct, 0, len);
        byte[] out = new byte[MAC_SIZE];
        hmac.doFinal(out, 0);
        return out;
    }

    private static final class RecordOutputStream extends OutputStream {
        private final DataOutputStream out;
        private final StreamCipher cipher;
        private final HMac hmac = new HMac(new SHA256Digest());
        private final byte[] buf = new byte[MAX_RECORD];
        private int count;
        private long seq;

        RecordOutputStream(DataOutputStream out, StreamCipher cipher, byte[] macKey) {
            this.out = out;
            this.cipher = cipher;
            hmac.init(new KeyParameter(macKey));
        }

        @Override
        public synchronized void write(int b) throws IOException {
            if (count == buf.length) {
                sendRecord();
            }
            buf[count++] = (byte) b;
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (count == buf.length) {
                    sendRecord();
                }
                int n = Math.min(len, buf.length - count);
                System.arraycopy(b, off, buf, count, n);
                count += n;
                off += n;
                len -= n;
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            if (count > 0) {
                sendRecord();
            }
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }

        private void sendRecord() throws IOException {
            byte[] ct = new byte[count];
            cipher.processBytes(buf, 0, count, ct, 0);
            out.writeInt(count);
            out.write(ct);
            out.write(mac(hmac, seq++, count, ct));
            count = 0;
        }
    }

    private static final class RecordInputStream extends InputStream {
        private final DataInputStream in;
        private final StreamCipher cipher;
        private final HMac hmac = new HMac(new SHA256Digest());
        private byte[] buf = new byte[0];
        private int pos;
        private long seq;

        RecordInputStream(DataInputStream in, StreamCipher cipher, byte[] macKey) {
            this.in = in;
            this.cipher = cipher;
            hmac.init(new KeyParameter(macKey));
        }

        @Override
        public synchronized int read() throws IOException {
            if (!fill()) {
                return -1;
            }
            return buf[pos++] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public synchronized int available() {
            return buf.length - pos;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        private boolean fill() throws IOException {
            while (pos >= buf.length) {
                int b0 = in.read();
                if (b0 < 0) {
                    return false;
                }
                int len = (b0 << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
                if (len < 0 || len > MAX_RECORD) {
                    throw new IOException("Tunnel record: bad length " + len);
                }
                byte[] ct = new byte[len];
                in.readFully(ct);
                byte[] m = new byte[MAC_SIZE];
                in.readFully(m);
                if (!Arrays.constantTimeAreEqual(m, mac(hmac, seq++, len, ct))) {
                    throw new IOException("Tunnel record: check value mismatch (wrong key or damaged data)");
                }
                buf = new byte[len];
                cipher.processBytes(ct, 0, len, buf, 0);
                pos = 0;
            }
            return true;
        }
    }
}
