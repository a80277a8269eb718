// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): the applet's life-cycle state.
package uz.yt.idcard.applet.dto;

public enum State {
    /** Installed, not personalized: no key, certificates or PIN yet. */
    INSTALLED(0x01),
    PERSONALIZED(0x02);

    private final int id;

    State(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static State byId(int id) {
        for (State s : values()) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }
}
