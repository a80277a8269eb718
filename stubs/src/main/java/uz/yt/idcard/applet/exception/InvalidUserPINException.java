// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): the card refused the user PIN.
package uz.yt.idcard.applet.exception;

public class InvalidUserPINException extends ISO7816Exception {

    private static final long serialVersionUID = 1L;

    private final int triesRemaining;

    public InvalidUserPINException(int sw, int triesRemaining) {
        super(sw, triesRemaining == 0 ? "User PIN is blocked" : "Invalid user PIN, tries remaining: " + triesRemaining);
        this.triesRemaining = triesRemaining;
    }

    /** Tries left before the PIN blocks; 0 when it is blocked. */
    public int getTriesRemaining() {
        return triesRemaining;
    }
}
