// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): user PIN counters.
package uz.yt.idcard.applet.dto;

public class UserPINInfo {

    private final int triesRemaining;

    public UserPINInfo(int triesRemaining) {
        this.triesRemaining = triesRemaining;
    }

    /** Tries left; 0 means the PIN is blocked. */
    public int getTriesRemaining() {
        return triesRemaining;
    }
}
