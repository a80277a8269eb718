// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): the selected applet, reached only
// through CardChannel.transmit with the APDUs of AppletProtocol.
package uz.yt.idcard.applet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import uz.yt.idcard.applet.dto.AppletStateInfo;
import uz.yt.idcard.applet.dto.CardIDInfo;
import uz.yt.idcard.applet.dto.FileInfo;
import uz.yt.idcard.applet.dto.FileSystemInfo;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.MemoryInfo;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.dto.UserPINInfo;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;

public class EImzoApplet {

    private final CardChannel channel;

    EImzoApplet(CardChannel channel) {
        this.channel = channel;
    }

    public AppletStateInfo getAppletStateInfo() throws CardException, ISO7816Exception, DataParseException {
        byte[] d = command(AppletProtocol.INS_GET_STATE, 0, null);
        if (d.length != 5) {
            throw new DataParseException("Applet state: expected 5 bytes, got " + d.length);
        }
        State state = State.byId(d[2] & 0xFF);
        if (state == null) {
            throw new DataParseException("Applet state: unknown state " + (d[2] & 0xFF));
        }
        short version = (short) (((d[0] & 0xFF) << 8) | (d[1] & 0xFF));
        return new AppletStateInfo(version, state, new UserPINInfo(d[3] & 0xFF));
    }

    public CardIDInfo getCardIDInfo() throws CardException, ISO7816Exception, DataParseException {
        byte[] d = command(AppletProtocol.INS_GET_CARD_ID, 0, null);
        if (d.length == 0) {
            throw new DataParseException("Card ID: empty answer");
        }
        return new CardIDInfo(d);
    }

    public UserPINInfo getUserPINInfo() throws CardException, ISO7816Exception, DataParseException {
        byte[] d = command(AppletProtocol.INS_GET_PIN_INFO, 0, null);
        if (d.length != 2) {
            throw new DataParseException("User PIN info: expected 2 bytes, got " + d.length);
        }
        return new UserPINInfo(d[0] & 0xFF);
    }

    public MemoryInfo getMemoryInfo() throws CardException, ISO7816Exception, DataParseException {
        byte[] d = command(AppletProtocol.INS_GET_MEMORY, 0, null);
        if (d.length != 8) {
            throw new DataParseException("Memory info: expected 8 bytes, got " + d.length);
        }
        return new MemoryInfo(int32(d, 0), int32(d, 4));
    }

    public FileSystemInfo getFileSystemInfo() throws CardException, ISO7816Exception, DataParseException {
        byte[] d = command(AppletProtocol.INS_GET_FILES, 0, null);
        if (d.length % 3 != 0) {
            throw new DataParseException("File system info: length " + d.length + " is not a multiple of 3");
        }
        List<FileInfo> files = new ArrayList<FileInfo>();
        for (int i = 0; i < d.length; i += 3) {
            FileType ft = FileType.byId(d[i] & 0xFF);
            if (ft == null) {
                throw new DataParseException("File system info: unknown file id " + (d[i] & 0xFF));
            }
            files.add(new FileInfo(ft, ((d[i + 1] & 0xFF) << 8) | (d[i + 2] & 0xFF)));
        }
        return new FileSystemInfo(files);
    }

    /** Copies the whole file to out. Files other than certificates and public data need the user PIN first. */
    public void readFile(FileType fileType, OutputStream out) throws CardException, ISO7816Exception, IOException {
        int offset = 0;
        for (;;) {
            byte[] chunk = command(AppletProtocol.INS_READ, fileType.getId(), short2(offset));
            out.write(chunk);
            offset += chunk.length;
            if (chunk.length < AppletProtocol.CHUNK) {
                return;
            }
        }
    }

    /** Replaces the file's content; needs the user PIN. The card refuses data larger than its free memory. */
    public void writeFile(FileType fileType, byte[] data) throws CardException, ISO7816Exception {
        if (data.length > 0x7FFF) {
            throw new ISO7816Exception(AppletProtocol.SW_WRONG_LENGTH, "File too large: " + data.length + " bytes");
        }
        command(AppletProtocol.INS_CREATE, fileType.getId(), short2(data.length));
        for (int off = 0; off < data.length; off += AppletProtocol.CHUNK) {
            int len = Math.min(AppletProtocol.CHUNK, data.length - off);
            byte[] body = new byte[2 + len];
            body[0] = (byte) (off >> 8);
            body[1] = (byte) off;
            System.arraycopy(data, off, body, 2, len);
            command(AppletProtocol.INS_UPDATE, fileType.getId(), body);
        }
    }

    /** Deletes the file; needs the user PIN. */
    public void deleteFile(FileType fileType) throws CardException, ISO7816Exception {
        command(AppletProtocol.INS_DELETE, fileType.getId(), null);
    }

    /** Verifies the user PIN for this session; a wrong PIN costs a try. */
    public void validatePIN(String pin) throws CardException, ISO7816Exception, InvalidUserPINException {
        command(AppletProtocol.INS_VERIFY_PIN, 0, pin.getBytes(StandardCharsets.US_ASCII));
    }

    /** Changes the user PIN; a wrong old PIN costs a try. */
    public void changePIN(String oldPIN, String newPIN) throws CardException, ISO7816Exception, InvalidUserPINException {
        byte[] o = oldPIN.getBytes(StandardCharsets.US_ASCII);
        byte[] n = newPIN.getBytes(StandardCharsets.US_ASCII);
        byte[] body = new byte[2 + o.length + n.length];
        body[0] = (byte) o.length;
        System.arraycopy(o, 0, body, 1, o.length);
        body[1 + o.length] = (byte) n.length;
        System.arraycopy(n, 0, body, 2 + o.length, n.length);
        command(AppletProtocol.INS_CHANGE_PIN, 0, body);
    }

    /**
     * Signs a 32-byte digest that the caller already reversed (Reverse.bytes) with the card's key; needs the user PIN.
     * Returns the 64-byte GOST R 34.10 signature as BC's ECGOST3410 encodes it.
     */
    public byte[] signHash(byte[] hash) throws CardException, ISO7816Exception {
        return command(AppletProtocol.INS_SIGN, 0, hash);
    }

    /** ECDH with the card's key against the peer point X||Y (32+32 bytes); needs the user PIN. */
    public byte[] keyExchange(byte[] XY, SecretKeyType type) throws CardException, ISO7816Exception {
        return command(AppletProtocol.INS_KEY_EXCHANGE, type.getId(), XY);
    }

    private byte[] command(int ins, int p1, byte[] data) throws CardException, ISO7816Exception {
        CommandAPDU c = data == null
                ? new CommandAPDU(AppletProtocol.CLA, ins, p1, 0, 256)
                : new CommandAPDU(AppletProtocol.CLA, ins, p1, 0, data, 256);
        ResponseAPDU r = channel.transmit(c);
        int sw = r.getSW();
        if (sw == AppletProtocol.SW_OK) {
            return r.getData();
        }
        if ((sw & 0xFFF0) == AppletProtocol.SW_WRONG_PIN_BASE) {
            throw new InvalidUserPINException(sw, sw & 0x0F);
        }
        if (sw == AppletProtocol.SW_PIN_BLOCKED) {
            throw new InvalidUserPINException(sw, 0);
        }
        throw new ISO7816Exception(sw, AppletProtocol.describe(sw));
    }

    private static byte[] short2(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static int int32(byte[] d, int off) {
        return ((d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16) | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
    }
}
