// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): free card memory in bytes.
package uz.yt.idcard.applet.dto;

public class MemoryInfo {

    private final int persistentSize;
    private final int transientResetSize;

    public MemoryInfo(int persistentSize, int transientResetSize) {
        this.persistentSize = persistentSize;
        this.transientResetSize = transientResetSize;
    }

    /** Free persistent memory. */
    public int getPersistentSize() {
        return persistentSize;
    }

    /** Free transient (clear-on-reset) memory. */
    public int getTransientResetSize() {
        return transientResetSize;
    }
}
