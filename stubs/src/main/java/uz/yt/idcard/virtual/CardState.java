// Stand-in for an ID card (a device these machines lack): the memory of one virtual card, kept in a properties file
// so that every program using the virtual readers sees the same card. Written after each change.
package uz.yt.idcard.virtual;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.util.encoders.Hex;

import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.State;

final class CardState {

    /** Total persistent memory the applet may use for files. */
    static final int PERSISTENT_TOTAL = 65536;
    /** Free transient (clear-on-reset) memory the card reports. */
    static final int TRANSIENT_FREE = 2048;
    static final int DEFAULT_MAX_TRIES = 10;
    static final short VERSION = 0x0102;

    /** Serialises card access inside one JVM; the lock file does it between programs. */
    private static final Object JVM_LOCK = new Object();

    State state = State.INSTALLED;
    short version = VERSION;
    byte[] uid;
    byte[] cplc;
    /** SHA-256 of the PIN, hex; null before personalization. */
    String pinHash;
    int pinTries;
    int pinMaxTries = DEFAULT_MAX_TRIES;
    /** The card's EC private key (GostR3410-2001-CryptoPro-A); null before personalization. */
    BigInteger privateKey;
    final Map<FileType, byte[]> files = new EnumMap<FileType, byte[]>(FileType.class);

    /** The state file of the card in reader number (1-based) under the directory. */
    static File stateFile(File dir, int number) {
        return new File(dir, "card" + number + ".properties");
    }

    /** A fresh, not personalized card with a random hardware id. */
    static CardState blank() {
        CardState s = new CardState();
        s.uid = new byte[8];
        new SecureRandom().nextBytes(s.uid);
        s.uid[0] = 0x04;
        s.cplc = makeCPLC(s.uid);
        return s;
    }

    int freePersistent() {
        int used = 0;
        for (byte[] f : files.values()) {
            used += f.length;
        }
        return PERSISTENT_TOTAL - used;
    }

    boolean pinMatches(String pin) {
        return pinHash != null && pinHash.equals(hashPIN(pin));
    }

    static String hashPIN(String pin) {
        try {
            return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 42-byte CPLC (GlobalPlatform layout) whose IC serial and batch come from the hardware id. */
    static byte[] makeCPLC(byte[] uid) {
        byte[] c = new byte[42];
        byte[] head = Hex.decode("47905040479181021300"); // fabricator, IC type, OS id, OS date, OS level
        System.arraycopy(head, 0, c, 0, head.length);
        c[10] = 0x50;
        c[11] = 0x01; // IC fabrication date
        System.arraycopy(uid, uid.length - 4, c, 12, 4); // IC serial number
        c[16] = uid[1];
        c[17] = uid[2]; // IC batch id
        return c;
    }

    interface Action<T> {
        T run(CardState state) throws IOException;
    }

    /**
     * Runs the action on the card's current state under a lock (a thread lock and a lock file, so programs do not
     * interleave), creating a blank card when the file does not exist, and saves the state afterwards when the action
     * changed it (save() returns true).
     */
    static <T> T withCard(File file, Action<T> action) throws IOException {
        synchronized (JVM_LOCK) {
            File dir = file.getAbsoluteFile().getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create card directory " + dir);
            }
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, file.getName() + ".lock"), "rw");
                    FileLock lock = lockFile.getChannel().lock()) {
                CardState s;
                if (file.exists()) {
                    s = load(file);
                } else {
                    s = blank();
                    s.store(file);
                }
                s.dirty = false;
                T result = action.run(s);
                if (s.dirty) {
                    s.store(file);
                }
                return result;
            }
        }
    }

    private boolean dirty;

    /** Marks the state for saving when the current action ends. */
    void changed() {
        dirty = true;
    }

    static CardState load(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        CardState s = new CardState();
        try {
            s.state = State.valueOf(p.getProperty("state", State.INSTALLED.name()));
            s.version = (short) Integer.parseInt(p.getProperty("version", "0102"), 16);
            s.uid = Hex.decode(p.getProperty("uid"));
            s.cplc = Hex.decode(p.getProperty("cplc"));
            s.pinHash = p.getProperty("pin.sha256");
            s.pinTries = Integer.parseInt(p.getProperty("pin.tries", "0"));
            s.pinMaxTries = Integer.parseInt(p.getProperty("pin.maxTries", String.valueOf(DEFAULT_MAX_TRIES)));
            String d = p.getProperty("key.d");
            s.privateKey = d == null ? null : new BigInteger(d, 16);
            for (FileType ft : FileType.values()) {
                String v = p.getProperty("file." + ft.name());
                if (v != null) {
                    s.files.put(ft, Hex.decode(v));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("damaged card state file " + file + ": " + e, e);
        }
        return s;
    }

    void store(File file) throws IOException {
        Properties p = new Properties();
        p.setProperty("state", state.name());
        p.setProperty("version", String.format("%04x", version & 0xFFFF));
        p.setProperty("uid", Hex.toHexString(uid));
        p.setProperty("cplc", Hex.toHexString(cplc));
        if (pinHash != null) {
            p.setProperty("pin.sha256", pinHash);
        }
        p.setProperty("pin.tries", String.valueOf(pinTries));
        p.setProperty("pin.maxTries", String.valueOf(pinMaxTries));
        if (privateKey != null) {
            p.setProperty("key.d", privateKey.toString(16));
        }
        for (Map.Entry<FileType, byte[]> e : files.entrySet()) {
            p.setProperty("file." + e.getKey().name(), Hex.toHexString(e.getValue()));
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create card directory " + dir);
        }
        File tmp = new File(dir, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, "Virtual ID card (stand-in device). Delete to get a blank card.");
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
