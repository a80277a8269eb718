// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Strings;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;

/**
 * Encrypts and decrypts documents with GOST 28147 in a stream mode under a 32-byte shared key.
 * <pre>
 * EncryptedDocument ::= SEQUENCE {
 *   body SEQUENCE {
 *     version          INTEGER (1),
 *     participants     SEQUENCE { sender Certificate, receiver Certificate, keyExchange UTF8String,
 *                                 certificateStore SEQUENCE OF Certificate },
 *     cipherInfo       SEQUENCE { engine UTF8String, mode UTF8String, iv OCTET STRING },
 *     encryptedContent OCTET STRING },
 *   mac OCTET STRING  -- HMAC-GOST3411 over the DER of body, keyed with GOST3411(key || "MAC")
 * }
 * </pre>
 */
public class DocumentCipher {

    private static final int VERSION = 1;

    private final Provider provider;

    public DocumentCipher(Provider provider) {
        this.provider = provider;
    }

    public byte[] encrypt(Content content, Participants participants, CipherInfo cipherInfo, byte[] key)
            throws IOException, GeneralSecurityException {
        StreamModeInfo smi = cipherInfo.getStreamModeInfo();
        byte[] data = content.getData();
        StreamCipher sc = CipherUtil.createStreamCipher(cipherInfo.getEngine(), smi.getMode(), true, key, smi.getIv());
        byte[] enc = new byte[data.length];
        sc.processBytes(data, 0, data.length, enc, 0);

        ASN1EncodableVector store = new ASN1EncodableVector();
        for (X509Certificate c : participants.getCertificateStore()) {
            store.add(cert(c));
        }
        ASN1EncodableVector body = new ASN1EncodableVector();
        body.add(new ASN1Integer(VERSION));
        body.add(new DERSequence(new ASN1Encodable[]{
                cert(participants.getSender()),
                cert(participants.getReceiver()),
                new DERUTF8String(participants.getKeyExchange().name()),
                new DERSequence(store)}));
        body.add(new DERSequence(new ASN1Encodable[]{
                new DERUTF8String(cipherInfo.getEngine().name()),
                new DERUTF8String(smi.getMode().name()),
                new DEROctetString(smi.getIv())}));
        body.add(new DEROctetString(enc));
        byte[] bodyDer = new DERSequence(body).getEncoded(ASN1Encoding.DER);
        return new DERSequence(new ASN1Encodable[]{
                ASN1Primitive.fromByteArray(bodyDer),
                new DEROctetString(mac(key, bodyDer))}).getEncoded(ASN1Encoding.DER);
    }

    public EncryptedDocument read(byte[] encoded) throws IOException, GeneralSecurityException {
        try {
            ASN1Sequence doc = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoded));
            ASN1Sequence body = ASN1Sequence.getInstance(doc.getObjectAt(0));
            byte[] mac = ASN1OctetString.getInstance(doc.getObjectAt(1)).getOctets();
            int version = ASN1Integer.getInstance(body.getObjectAt(0)).intValueExact();
            if (version != VERSION) {
                throw new IOException("Unsupported encrypted document version " + version);
            }
            ASN1Sequence p = ASN1Sequence.getInstance(body.getObjectAt(1));
            CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
            List<X509Certificate> store = new ArrayList<X509Certificate>();
            for (ASN1Encodable e : ASN1Sequence.getInstance(p.getObjectAt(3))) {
                store.add(cert(cf, e));
            }
            Participants participants = new Participants(cert(cf, p.getObjectAt(0)), cert(cf, p.getObjectAt(1)),
                    KeyExchange.valueOf(ASN1UTF8String.getInstance(p.getObjectAt(2)).getString()), store);
            ASN1Sequence ci = ASN1Sequence.getInstance(body.getObjectAt(2));
            CipherInfo cipherInfo = new CipherInfo(
                    CipherEngine.valueOf(ASN1UTF8String.getInstance(ci.getObjectAt(0)).getString()),
                    new StreamModeInfo(Mode.valueOf(ASN1UTF8String.getInstance(ci.getObjectAt(1)).getString()),
                            ASN1OctetString.getInstance(ci.getObjectAt(2)).getOctets()));
            byte[] enc = ASN1OctetString.getInstance(body.getObjectAt(3)).getOctets();
            return new EncryptedDocument(participants, cipherInfo, enc, body.getEncoded(ASN1Encoding.DER), mac);
        } catch (IllegalArgumentException | ClassCastException | ArrayIndexOutOfBoundsException e) {
            throw new IOException("Malformed encrypted document: " + e.getMessage(), e);
        }
    }

    public byte[] decrypt(byte[] key, EncryptedDocument document) throws IOException, GeneralSecurityException {
        if (key == null || !Arrays.constantTimeAreEqual(mac(key, document.getBody()), document.getMac())) {
            throw new GeneralSecurityException("Wrong key or damaged document: check value mismatch");
        }
        CipherInfo ci = document.getCipherInfo();
        StreamCipher sc = CipherUtil.createStreamCipher(ci.getEngine(), ci.getStreamModeInfo().getMode(), false, key,
                ci.getStreamModeInfo().getIv());
        byte[] enc = document.getEncryptedContent();
        byte[] out = new byte[enc.length];
        sc.processBytes(enc, 0, enc.length, out, 0);
        return out;
    }

    private static ASN1Encodable cert(X509Certificate c) throws GeneralSecurityException {
        return org.bouncycastle.asn1.x509.Certificate.getInstance(c.getEncoded());
    }

    private static X509Certificate cert(CertificateFactory cf, ASN1Encodable e) throws IOException, GeneralSecurityException {
        return (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(e.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
    }

    private static byte[] mac(byte[] key, byte[] data) {
        GOST3411Digest d = new GOST3411Digest();
        d.update(key, 0, key.length);
        byte[] label = Strings.toByteArray("MAC");
        d.update(label, 0, label.length);
        byte[] macKey = new byte[d.getDigestSize()];
        d.doFinal(macKey, 0);
        HMac hmac = new HMac(new GOST3411Digest());
        hmac.init(new KeyParameter(macKey));
        hmac.update(data, 0, data.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return out;
    }
}
