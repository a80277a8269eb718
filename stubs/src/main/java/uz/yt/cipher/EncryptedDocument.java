// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher;

import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Participants;

/** A parsed encrypted document (see DocumentCipher for its format). */
public class EncryptedDocument {
    private final Participants participants;
    private final CipherInfo cipherInfo;
    private final byte[] encryptedContent;
    private final byte[] body;
    private final byte[] mac;

    EncryptedDocument(Participants participants, CipherInfo cipherInfo, byte[] encryptedContent, byte[] body, byte[] mac) {
        this.participants = participants;
        this.cipherInfo = cipherInfo;
        this.encryptedContent = encryptedContent;
        this.body = body;
        this.mac = mac;
    }

    public Participants getParticipants() {
        return participants;
    }

    CipherInfo getCipherInfo() {
        return cipherInfo;
    }

    byte[] getEncryptedContent() {
        return encryptedContent;
    }

    byte[] getBody() {
        return body;
    }

    byte[] getMac() {
        return mac;
    }
}
