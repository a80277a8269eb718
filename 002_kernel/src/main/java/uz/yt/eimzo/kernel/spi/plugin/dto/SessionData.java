package uz.yt.eimzo.kernel.spi.plugin.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a session id stands for: named values ("$TYPE" holds the SessionManager.Type name, "$$..."
 * entries the key store, path, alias, password and so on). Safe to use from several threads.
 */
public class SessionData {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public synchronized Object put(String key, Object value) {
        return values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized Object remove(String key) {
        return values.remove(key);
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized Set<String> keySet() {
        return new HashSet<String>(values.keySet());
    }
}
