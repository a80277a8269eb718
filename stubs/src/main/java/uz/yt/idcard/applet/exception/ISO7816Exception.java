// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): a card answer with a status word other than 9000.
package uz.yt.idcard.applet.exception;

public class ISO7816Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final int sw;

    public ISO7816Exception(int sw, String message) {
        super(String.format("%s (SW=%04X)", message, sw & 0xFFFF));
        this.sw = sw & 0xFFFF;
    }

    /** The status word the card answered, e.g. 0x6982. */
    public int getSW() {
        return sw;
    }
}
