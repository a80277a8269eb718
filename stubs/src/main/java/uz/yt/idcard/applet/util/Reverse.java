// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): byte order reversal.
package uz.yt.idcard.applet.util;

public final class Reverse {

    private Reverse() {
    }

    /** Reverses the array in place and returns it. */
    public static byte[] bytes(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
        return data;
    }
}
