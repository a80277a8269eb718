package uz.yt.eimzo.kernel.spi.plugin.manager;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;

/**
 * Keeps what the plugins load (key stores, files, key pairs, trust stores) under random ids that
 * the client passes back in later calls. One instance is shared by all plugins.
 */
public class SessionManager {

    /**
     * What a session id stands for; stored by name under the "$TYPE" entry of its data.
     */
    public enum Type {
        FILE,
        PFX_KEY_STORE,
        YTKS_KEY_STORE,
        KEY_PAIR,
        IDCARD_EIMZO_KEY_STORE,
        CKC_STORE,
        TRUST_STORE
    }

    private static final int ID_LENGTH = 20;

    private final SecureRandom random = new SecureRandom();
    private final ConcurrentHashMap<String, SessionData> sessions = new ConcurrentHashMap<String, SessionData>();

    /**
     * Stores the data under a new, unguessable id (random bytes in hex) and returns the id.
     */
    public String setSessionData(SessionData data) {
        if (data == null) {
            throw new IllegalArgumentException("session data is null");
        }
        while (true) {
            byte[] b = new byte[ID_LENGTH];
            random.nextBytes(b);
            String id = Hex.toHexString(b);
            if (sessions.putIfAbsent(id, data) == null) {
                return id;
            }
        }
    }

    /**
     * @return the data stored under the id, or null for an unknown (or null) id
     */
    public SessionData getSessionData(String id) {
        if (id == null) {
            return null;
        }
        return sessions.get(id);
    }

    /**
     * @return the type named by the data's "$TYPE" entry, or null for an unknown id or a data
     *         without a known type
     */
    public Type getSessionDataType(String id) {
        SessionData data = getSessionData(id);
        if (data == null) {
            return null;
        }
        Object t = data.get("$TYPE");
        if (t instanceof Type) {
            return (Type) t;
        }
        if (t instanceof String) {
            try {
                return Type.valueOf((String) t);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Forgets the id; a later call with it finds nothing.
     */
    public void unsetSessionData(String id) {
        if (id != null) {
            sessions.remove(id);
        }
    }
}
