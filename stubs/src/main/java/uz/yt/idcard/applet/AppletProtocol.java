// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): the APDUs this stand-in library and the
// virtual card (uz.yt.idcard.virtual) agree on. The protocol is the stand-in's own, not the maker's.
package uz.yt.idcard.applet;

public final class AppletProtocol {

    private AppletProtocol() {
    }

    /** Applet AID (proprietary F0 range): "YTIDCARD" 01. */
    public static final byte[] AID = {(byte) 0xF0, 0x59, 0x54, 0x49, 0x44, 0x43, 0x41, 0x52, 0x44, 0x01};

    public static final int CLA = 0x80;
    /** -> version(2) state(1) triesRemaining(1) maxTries(1). */
    public static final int INS_GET_STATE = 0x10;
    /** -> hardware UID. */
    public static final int INS_GET_CARD_ID = 0x12;
    /** -> triesRemaining(1) maxTries(1). */
    public static final int INS_GET_PIN_INFO = 0x14;
    /** -> free persistent(4) free transient reset(4). */
    public static final int INS_GET_MEMORY = 0x16;
    /** -> repeated id(1) size(2) for every file present. */
    public static final int INS_GET_FILES = 0x18;
    /** P1 file id, data offset(2) -> up to CHUNK bytes from offset (fewer at the end). */
    public static final int INS_READ = 0xB0;
    /** P1 file id, data total size(2): (re)creates the file, zero filled; refused beyond free memory. */
    public static final int INS_CREATE = 0xE0;
    /** P1 file id, data offset(2) bytes. */
    public static final int INS_UPDATE = 0xD6;
    /** P1 file id. */
    public static final int INS_DELETE = 0xE4;
    /** data PIN (ASCII digits). */
    public static final int INS_VERIFY_PIN = 0x20;
    /** data oldLen(1) old newLen(1) new. */
    public static final int INS_CHANGE_PIN = 0x24;
    /** data 32-byte value (a digest the caller already reversed) -> 64-byte GOST R 34.10 signature s||r. */
    public static final int INS_SIGN = 0x2A;
    /** P1 SecretKeyType id, data X||Y (64 bytes) -> digest of the X coordinate of d*Q. */
    public static final int INS_KEY_EXCHANGE = 0x86;

    /** Largest data block of one READ or UPDATE. */
    public static final int CHUNK = 240;

    public static final int SW_OK = 0x9000;
    public static final int SW_WRONG_LENGTH = 0x6700;
    public static final int SW_SECURITY_NOT_SATISFIED = 0x6982;
    public static final int SW_PIN_BLOCKED = 0x6983;
    public static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    public static final int SW_COMMAND_NOT_ALLOWED = 0x6986;
    public static final int SW_WRONG_DATA = 0x6A80;
    public static final int SW_FILE_NOT_FOUND = 0x6A82;
    public static final int SW_NOT_ENOUGH_MEMORY = 0x6A84;
    public static final int SW_INCORRECT_P1P2 = 0x6A86;
    public static final int SW_INS_NOT_SUPPORTED = 0x6D00;
    public static final int SW_CLA_NOT_SUPPORTED = 0x6E00;
    public static final int SW_UNKNOWN = 0x6F00;
    /** 63Cx: wrong PIN, x tries left. */
    public static final int SW_WRONG_PIN_BASE = 0x63C0;

    /** Text for a status word. */
    public static String describe(int sw) {
        if ((sw & 0xFFF0) == SW_WRONG_PIN_BASE) {
            return "Wrong PIN, tries remaining: " + (sw & 0x0F);
        }
        switch (sw) {
            case SW_WRONG_LENGTH: return "Wrong length";
            case SW_SECURITY_NOT_SATISFIED: return "Security status not satisfied (user PIN required)";
            case SW_PIN_BLOCKED: return "User PIN is blocked";
            case SW_CONDITIONS_NOT_SATISFIED: return "Conditions of use not satisfied";
            case SW_COMMAND_NOT_ALLOWED: return "Command not allowed (file is read-only)";
            case SW_WRONG_DATA: return "Wrong data";
            case SW_FILE_NOT_FOUND: return "File not found";
            case SW_NOT_ENOUGH_MEMORY: return "Not enough memory on the card";
            case SW_INCORRECT_P1P2: return "Incorrect parameters P1-P2";
            case SW_INS_NOT_SUPPORTED: return "Instruction not supported";
            case SW_CLA_NOT_SUPPORTED: return "Class not supported";
            case 0x6A81: return "Function not supported";
            default: return "Card error";
        }
    }
}
