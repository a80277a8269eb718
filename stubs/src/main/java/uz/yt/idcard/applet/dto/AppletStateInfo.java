// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): applet version, state and PIN counters.
package uz.yt.idcard.applet.dto;

public class AppletStateInfo {

    private final short version;
    private final State state;
    private final UserPINInfo userPIN;

    public AppletStateInfo(short version, State state, UserPINInfo userPIN) {
        this.version = version;
        this.state = state;
        this.userPIN = userPIN;
    }

    /** major &lt;&lt; 8 | minor. */
    public short getVersion() {
        return version;
    }

    public State getState() {
        return state;
    }

    public UserPINInfo getUserPIN() {
        return userPIN;
    }
}
