// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): user PIN counters.
package uz.yt.idcard.applet.dto;

public class UserPINInfo {

    private final int triesRemaining;
    private final int maxTries;

    public UserPINInfo(int triesRemaining, int maxTries) {
        this.triesRemaining = triesRemaining;
        this.maxTries = maxTries;
    }

    /** Tries left; 0 means the PIN is blocked. */
    public int getTriesRemaining() {
        return triesRemaining;
    }

    public int getMaxTries() {
        return maxTries;
    }
}
