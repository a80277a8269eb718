// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): hex text for display.
package uz.yt.idcard.applet.util;

public final class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    /** Upper-case hex, two digits a byte, no separators. */
    public static String fromBytes(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return sb.toString();
    }
}
