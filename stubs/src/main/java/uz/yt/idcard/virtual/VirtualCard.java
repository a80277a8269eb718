// Stand-in for an ID card (a device these machines lack): a javax.smartcardio Card whose basic channel is answered
// by the applet stand-in below, working on the card's state file (CardState). It speaks the APDUs of
// uz.yt.idcard.applet.AppletProtocol plus SELECT and GET DATA 9F7F (CPLC).
package uz.yt.idcard.virtual;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.math.ec.ECPoint;

import uz.yt.idcard.applet.AppletProtocol;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.util.Reverse;

/**
 * Emulates the card in process: each command APDU on the basic channel is answered by answer()
 * inside CardState.withCard for this reader's state file. The applet selection and PIN session are
 * fields of this object only, so they end at disconnect, and a fresh connect starts with nothing
 * selected. Only channel 0 exists.
 */
final class VirtualCard extends Card {

    /** The curve of the card's key (the one the crypto provider stand-in's keys use). */
    static final String CURVE = "GostR3410-2001-CryptoPro-A";

    /** T=1 ATR with historical bytes "YT-IDCARD!" (TCK appended). */
    private static final byte[] ATR_BYTES = atr("3B8A8001" + "59542D494443415244" + "21");

    private final VirtualCardProvider.Terminal terminal;
    private final File stateFile;
    private final Channel basic = new Channel();
    private boolean connected = true;
    private boolean appletSelected;
    private boolean pinVerified;

    VirtualCard(VirtualCardProvider.Terminal terminal, File stateFile) {
        this.terminal = terminal;
        this.stateFile = stateFile;
    }

    static ECDomainParameters domain() {
        X9ECParameters x9 = ECNamedCurveTable.getByName(CURVE);
        return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
    }

    @Override
    public ATR getATR() {
        return new ATR(ATR_BYTES);
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        check();
        return basic;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("logical channels are not supported by the virtual card");
    }

    /**
     * Only checks the connection. javax.smartcardio gives this card exclusive access until
     * endExclusive, but this stub locks nothing, so other threads and other VirtualCard objects on
     * the same state file still get through.
     */
    @Override
    public void beginExclusive() throws CardException {
        check();
    }

    /**
     * Unlike javax.smartcardio, which throws IllegalStateException when the calling thread holds
     * no exclusive access, this stub accepts the call without beginExclusive.
     */
    @Override
    public void endExclusive() throws CardException {
        check();
    }

    /**
     * Always refuses, where javax.smartcardio passes the control code and command to the reader.
     */
    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("control commands are not supported by the virtual reader");
    }

    /**
     * The reset flag is ignored, and the applet selection and PIN session are cleared either way.
     * In javax.smartcardio, disconnect(false) leaves the card as it was.
     */
    @Override
    public void disconnect(boolean reset) throws CardException {
        connected = false;
        appletSelected = false;
        pinVerified = false;
    }

    private void check() {
        if (!connected) {
            throw new IllegalStateException("card has been disconnected");
        }
    }

    private final class Channel extends CardChannel {

        @Override
        public Card getCard() {
            return VirtualCard.this;
        }

        @Override
        public int getChannelNumber() {
            check();
            return 0;
        }

        /**
         * Unlike javax.smartcardio, which throws IllegalArgumentException for an APDU encoding
         * MANAGE CHANNEL, this stub hands such a command to answer() like any other.
         */
        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            check();
            try {
                return new ResponseAPDU(process(command));
            } catch (IOException e) {
                throw new CardException("virtual card state " + stateFile + ": " + e.getMessage(), e);
            }
        }

        /**
         * javax.smartcardio throws IllegalArgumentException up front when command and response are
         * the same buffer or response lacks room. This stub checks neither: it runs the command
         * first, so a short response buffer fails only at put, with BufferOverflowException, after
         * the card state may already have changed.
         */
        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] c = new byte[command.remaining()];
            command.get(c);
            byte[] r = transmit(new CommandAPDU(c)).getBytes();
            response.put(r);
            return r.length;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("cannot close the basic channel");
        }
    }

    private byte[] process(final CommandAPDU c) throws IOException {
        return CardState.withCard(stateFile, new CardState.Action<byte[]>() {
            @Override
            public byte[] run(CardState s) {
                return answer(s, c);
            }
        });
    }

    private byte[] answer(CardState s, CommandAPDU c) {
        int cla = c.getCLA();
        int ins = c.getINS();
        if (ins == 0xA4 && (cla & 0xFC) == 0x00) {
            return select(c);
        }
        if (ins == 0xCA && c.getP1() == 0x9F && c.getP2() == 0x7F && (cla == 0x00 || cla == 0x80)) {
            byte[] r = new byte[3 + s.cplc.length];
            r[0] = (byte) 0x9F;
            r[1] = 0x7F;
            r[2] = (byte) s.cplc.length;
            System.arraycopy(s.cplc, 0, r, 3, s.cplc.length);
            return ok(r);
        }
        if (!appletSelected) {
            return sw(AppletProtocol.SW_INS_NOT_SUPPORTED);
        }
        if (cla != AppletProtocol.CLA) {
            return sw(AppletProtocol.SW_CLA_NOT_SUPPORTED);
        }
        byte[] data = c.getData();
        switch (ins) {
            case AppletProtocol.INS_GET_STATE:
                return ok(new byte[]{(byte) (s.version >> 8), (byte) s.version, (byte) s.state.getId(),
                    (byte) s.pinTries, (byte) s.pinMaxTries});
            case AppletProtocol.INS_GET_CARD_ID:
                return ok(s.uid);
            case AppletProtocol.INS_GET_PIN_INFO:
                return ok(new byte[]{(byte) s.pinTries, (byte) s.pinMaxTries});
            case AppletProtocol.INS_GET_MEMORY:
                return ok(concat(int32(s.freePersistent()), int32(CardState.TRANSIENT_FREE)));
            case AppletProtocol.INS_GET_FILES: {
                byte[] r = new byte[3 * s.files.size()];
                int i = 0;
                for (Map.Entry<FileType, byte[]> e : s.files.entrySet()) {
                    r[i++] = (byte) e.getKey().getId();
                    r[i++] = (byte) (e.getValue().length >> 8);
                    r[i++] = (byte) e.getValue().length;
                }
                return ok(r);
            }
            case AppletProtocol.INS_READ:
                return read(s, c.getP1(), data);
            case AppletProtocol.INS_CREATE:
            case AppletProtocol.INS_UPDATE:
            case AppletProtocol.INS_DELETE:
                return modify(s, ins, c.getP1(), data);
            case AppletProtocol.INS_VERIFY_PIN:
                return verify(s, new String(data, java.nio.charset.StandardCharsets.US_ASCII));
            case AppletProtocol.INS_CHANGE_PIN:
                return changePIN(s, data);
            case AppletProtocol.INS_SIGN:
                return sign(s, data);
            case AppletProtocol.INS_KEY_EXCHANGE:
                return keyExchange(s, c.getP1(), data);
            default:
                return sw(AppletProtocol.SW_INS_NOT_SUPPORTED);
        }
    }

    /** SELECT by AID: the applet, or with no AID the card's default application (which deselects the applet). */
    private byte[] select(CommandAPDU c) {
        appletSelected = false;
        pinVerified = false;
        if (c.getP1() != 0x04) {
            return sw(AppletProtocol.SW_INCORRECT_P1P2);
        }
        byte[] aid = c.getData();
        if (aid.length == 0) {
            return sw(AppletProtocol.SW_OK);
        }
        if (Arrays.equals(aid, AppletProtocol.AID)) {
            appletSelected = true;
            return sw(AppletProtocol.SW_OK);
        }
        return sw(AppletProtocol.SW_FILE_NOT_FOUND);
    }

    private static boolean readOnly(FileType ft) {
        switch (ft) {
            case SERIAL_NUMBER:
            case VALIDITY:
            case X500_NAME:
            case USER_CERTIFICATE:
            case CA_CERTIFICATE:
            case ROOT_CERTIFICATE:
                return true;
            default:
                return false;
        }
    }

    private static boolean secret(FileType ft) {
        return ft == FileType.USER_SECRET_1 || ft == FileType.USER_SECRET_2 || ft == FileType.USER_SECRET_3;
    }

    private byte[] read(CardState s, int p1, byte[] data) {
        FileType ft = FileType.byId(p1);
        if (ft == null) {
            return sw(AppletProtocol.SW_INCORRECT_P1P2);
        }
        if (data.length != 2) {
            return sw(AppletProtocol.SW_WRONG_LENGTH);
        }
        if (secret(ft) && !pinVerified) {
            return sw(AppletProtocol.SW_SECURITY_NOT_SATISFIED);
        }
        byte[] f = s.files.get(ft);
        if (f == null) {
            return sw(AppletProtocol.SW_FILE_NOT_FOUND);
        }
        int off = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (off > f.length) {
            return sw(AppletProtocol.SW_WRONG_DATA);
        }
        return ok(Arrays.copyOfRange(f, off, Math.min(f.length, off + AppletProtocol.CHUNK)));
    }

    private byte[] modify(CardState s, int ins, int p1, byte[] data) {
        FileType ft = FileType.byId(p1);
        if (ft == null) {
            return sw(AppletProtocol.SW_INCORRECT_P1P2);
        }
        if (s.state != State.PERSONALIZED) {
            return sw(AppletProtocol.SW_CONDITIONS_NOT_SATISFIED);
        }
        if (readOnly(ft)) {
            return sw(AppletProtocol.SW_COMMAND_NOT_ALLOWED);
        }
        if (!pinVerified) {
            return sw(AppletProtocol.SW_SECURITY_NOT_SATISFIED);
        }
        byte[] f = s.files.get(ft);
        if (ins == AppletProtocol.INS_CREATE) {
            if (data.length != 2) {
                return sw(AppletProtocol.SW_WRONG_LENGTH);
            }
            int size = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            int free = s.freePersistent() + (f == null ? 0 : f.length);
            if (size > free) {
                return sw(AppletProtocol.SW_NOT_ENOUGH_MEMORY);
            }
            s.files.put(ft, new byte[size]);
            s.changed();
            return sw(AppletProtocol.SW_OK);
        }
        if (f == null) {
            return sw(AppletProtocol.SW_FILE_NOT_FOUND);
        }
        if (ins == AppletProtocol.INS_DELETE) {
            s.files.remove(ft);
            s.changed();
            return sw(AppletProtocol.SW_OK);
        }
        if (data.length < 2) {
            return sw(AppletProtocol.SW_WRONG_LENGTH);
        }
        int off = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (off + data.length - 2 > f.length) {
            return sw(AppletProtocol.SW_WRONG_DATA);
        }
        System.arraycopy(data, 2, f, off, data.length - 2);
        s.changed();
        return sw(AppletProtocol.SW_OK);
    }

    /** Checks the PIN: a match restores the tries and opens the session; a miss costs a try. */
    private byte[] verify(CardState s, String pin) {
        if (s.state != State.PERSONALIZED) {
            return sw(AppletProtocol.SW_CONDITIONS_NOT_SATISFIED);
        }
        if (s.pinTries <= 0) {
            pinVerified = false;
            return sw(AppletProtocol.SW_PIN_BLOCKED);
        }
        if (s.pinMatches(pin)) {
            if (s.pinTries != s.pinMaxTries) {
                s.pinTries = s.pinMaxTries;
                s.changed();
            }
            pinVerified = true;
            return sw(AppletProtocol.SW_OK);
        }
        s.pinTries--;
        s.changed();
        pinVerified = false;
        return sw(AppletProtocol.SW_WRONG_PIN_BASE | Math.min(s.pinTries, 0x0F));
    }

    private byte[] changePIN(CardState s, byte[] data) {
        if (data.length < 2 || (data[0] & 0xFF) + 2 > data.length
                || (data[0] & 0xFF) + 2 + (data[(data[0] & 0xFF) + 1] & 0xFF) != data.length) {
            return sw(AppletProtocol.SW_WRONG_LENGTH);
        }
        int oldLen = data[0] & 0xFF;
        String oldPIN = new String(data, 1, oldLen, java.nio.charset.StandardCharsets.US_ASCII);
        String newPIN = new String(data, oldLen + 2, data[oldLen + 1] & 0xFF, java.nio.charset.StandardCharsets.US_ASCII);
        if (!validPIN(newPIN)) {
            return sw(AppletProtocol.SW_WRONG_DATA);
        }
        byte[] r = verify(s, oldPIN);
        if (!Arrays.equals(r, sw(AppletProtocol.SW_OK))) {
            return r;
        }
        s.pinHash = CardState.hashPIN(newPIN);
        s.changed();
        return r;
    }

    /** 1 to 8 ASCII digits. */
    static boolean validPIN(String pin) {
        return pin.matches("[0-9]{1,8}");
    }

    private byte[] sign(CardState s, byte[] data) {
        byte[] denied = keyAccess(s);
        if (denied != null) {
            return denied;
        }
        if (data.length != 32) {
            return sw(AppletProtocol.SW_WRONG_LENGTH);
        }
        // The caller reversed the digest; BC's signer reads its input little-endian, so hand it back in digest order.
        byte[] digest = Reverse.bytes(data.clone());
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(s.privateKey, domain()), new SecureRandom()));
        BigInteger[] rs = signer.generateSignature(digest);
        byte[] sig = new byte[64];
        put32(sig, 0, rs[1]);
        put32(sig, 32, rs[0]);
        return ok(sig);
    }

    private byte[] keyExchange(CardState s, int p1, byte[] data) {
        byte[] denied = keyAccess(s);
        if (denied != null) {
            return denied;
        }
        SecretKeyType type = SecretKeyType.byId(p1);
        if (type == null) {
            return sw(AppletProtocol.SW_INCORRECT_P1P2);
        }
        if (data.length != 64) {
            return sw(AppletProtocol.SW_WRONG_LENGTH);
        }
        ECDomainParameters dom = domain();
        ECPoint q;
        try {
            q = dom.getCurve().validatePoint(new BigInteger(1, Arrays.copyOfRange(data, 0, 32)),
                    new BigInteger(1, Arrays.copyOfRange(data, 32, 64)));
        } catch (IllegalArgumentException e) {
            return sw(AppletProtocol.SW_WRONG_DATA);
        }
        ECPoint p = q.multiply(s.privateKey).normalize();
        if (p.isInfinity()) {
            return sw(AppletProtocol.SW_WRONG_DATA);
        }
        byte[] x = p.getAffineXCoord().getEncoded();
        try {
            String alg = type == SecretKeyType.ECDH_X_SHA1 ? "SHA-1" : "SHA-256";
            return ok(MessageDigest.getInstance(alg).digest(x));
        } catch (NoSuchAlgorithmException e) {
            return sw(AppletProtocol.SW_UNKNOWN);
        }
    }

    /** Null when the key may be used now, else the refusal. */
    private byte[] keyAccess(CardState s) {
        if (s.state != State.PERSONALIZED || s.privateKey == null) {
            return sw(AppletProtocol.SW_CONDITIONS_NOT_SATISFIED);
        }
        if (!pinVerified) {
            return sw(AppletProtocol.SW_SECURITY_NOT_SATISFIED);
        }
        return null;
    }

    private static byte[] ok(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        return r;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static void put32(byte[] out, int off, BigInteger v) {
        byte[] b = v.toByteArray();
        int len = Math.min(b.length, 32);
        System.arraycopy(b, b.length - len, out, off + 32 - len, len);
    }

    private static byte[] atr(String hexWithoutTck) {
        byte[] b = org.bouncycastle.util.encoders.Hex.decode(hexWithoutTck);
        byte tck = 0;
        for (int i = 1; i < b.length; i++) {
            tck ^= b[i];
        }
        byte[] r = Arrays.copyOf(b, b.length + 1);
        r[b.length] = tck;
        return r;
    }

    @Override
    public String toString() {
        return "Virtual ID card in " + terminal.getName();
    }
}
