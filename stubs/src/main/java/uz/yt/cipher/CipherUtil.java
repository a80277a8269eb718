// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GCFBBlockCipher;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.math.ec.ECPoint;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;

/** Key agreement and the GOST 28147 stream ciphers. */
public class CipherUtil {

    private CipherUtil() {
    }

    /**
     * ECDH: SHA-256 of the 32-byte big-endian X coordinate of d*Q, d from the own private key and Q
     * from the peer certificate's public key. Throws only unchecked exceptions.
     */
    public static byte[] makeSharedSecretKey(PrivateKey privateKey, X509Certificate peerCertificate,
                                             KeyExchange keyExchange) {
        if (keyExchange != KeyExchange.ECDH_SHA256_X) {
            throw new IllegalArgumentException("Unsupported key exchange: " + keyExchange);
        }
        BigInteger d;
        if (privateKey instanceof org.bouncycastle.jce.interfaces.ECPrivateKey) {
            d = ((org.bouncycastle.jce.interfaces.ECPrivateKey) privateKey).getD();
        } else if (privateKey instanceof java.security.interfaces.ECPrivateKey) {
            d = ((java.security.interfaces.ECPrivateKey) privateKey).getS();
        } else {
            throw new IllegalArgumentException("Not an EC private key: "
                    + (privateKey == null ? null : privateKey.getClass().getName()));
        }
        PublicKey pub = peerCertificate.getPublicKey();
        if (!(pub instanceof org.bouncycastle.jce.interfaces.ECPublicKey)) {
            throw new IllegalArgumentException("Peer certificate has no EC public key: " + pub.getClass().getName());
        }
        ECPoint q = ((org.bouncycastle.jce.interfaces.ECPublicKey) pub).getQ();
        ECPoint p = q.multiply(d).normalize();
        if (p.isInfinity()) {
            throw new IllegalArgumentException("ECDH gave the point at infinity");
        }
        byte[] x = p.getAffineXCoord().toBigInteger().toByteArray();
        byte[] x32 = new byte[32];
        if (x.length > 32) {
            System.arraycopy(x, x.length - 32, x32, 0, 32);
        } else {
            System.arraycopy(x, 0, x32, 32 - x.length, x.length);
        }
        SHA256Digest sha = new SHA256Digest();
        sha.update(x32, 0, 32);
        byte[] out = new byte[32];
        sha.doFinal(out, 0);
        return out;
    }

    /**
     * A GOST 28147 stream cipher with the engine's S-box in the given mode; iv's first 8 bytes (one
     * block) initialise the mode. Used by DocumentCipher and the tunnel stand-in.
     */
    public static StreamCipher createStreamCipher(CipherEngine engine, Mode mode, boolean forEncryption,
                                                  byte[] key, byte[] iv) {
        GOST28147Engine gost = new GOST28147Engine();
        StreamCipher sc;
        switch (mode) {
            case CFB:
                sc = CFBBlockCipher.newInstance(gost, 64);
                break;
            case OFB:
                sc = new OFBBlockCipher(gost, 64);
                break;
            case SIC:
                sc = SICBlockCipher.newInstance(gost);
                break;
            case GOFB:
                sc = new GOFBBlockCipher(gost);
                break;
            case GCFB:
                sc = new GCFBBlockCipher(gost);
                break;
            default:
                throw new IllegalArgumentException("Unsupported mode: " + mode);
        }
        byte[] iv8 = new byte[8];
        System.arraycopy(iv, 0, iv8, 0, 8);
        sc.init(forEncryption, new ParametersWithIV(
                new ParametersWithSBox(new KeyParameter(key), GOST28147Engine.getSBox(engine.getSBoxName())), iv8));
        return sc;
    }
}
