package uz.yt.eimzo.kernel.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parts of an X.500 name string such as
 * "CN=Ivanov Ivan,O=Org,UID=123456789,1.2.860.3.16.1.2=12345678901234".
 */
public class X500NameUtil {

    private X500NameUtil() {
    }

    /**
     * Splits the name into "KEY=value" parts at commas that are neither escaped ("\,") nor inside
     * double quotes. Parts are trimmed; an empty or null name gives an empty array.
     */
    public static String[] split(String name) {
        List<String> parts = new ArrayList<String>();
        if (name == null) {
            return new String[0];
        }
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                cur.append(c).append(name.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                cur.append(c);
            } else if ((c == ',' || c == ';') && !quoted) {
                add(parts, cur);
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        add(parts, cur);
        return parts.toArray(new String[0]);
    }

    private static void add(List<String> parts, StringBuilder cur) {
        String s = cur.toString().trim();
        if (!s.isEmpty()) {
            parts.add(s);
        }
    }

    /**
     * The value of the first part whose key equals the given one (case-insensitive; an "OID."
     * prefix is ignored), unquoted and unescaped; null when there is none.
     */
    public static String get(String[] keyval, String key) {
        if (keyval == null || key == null) {
            return null;
        }
        String want = stripOid(key.trim());
        for (String part : keyval) {
            if (part == null) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String k = stripOid(part.substring(0, eq).trim());
            if (k.equalsIgnoreCase(want)) {
                return unquote(part.substring(eq + 1).trim());
            }
        }
        return null;
    }

    private static String stripOid(String k) {
        if (k.length() > 4 && k.regionMatches(true, 0, "OID.", 0, 4)) {
            return k.substring(4);
        }
        return k;
    }

    private static String unquote(String v) {
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                c = v.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
