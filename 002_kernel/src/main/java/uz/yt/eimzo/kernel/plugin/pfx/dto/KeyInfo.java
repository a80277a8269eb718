package uz.yt.eimzo.kernel.plugin.pfx.dto;

/**
 * A key found in a PFX file: what load_key takes back (disk, path, file name without ".pfx",
 * alias).
 */
public class KeyInfo {
    private final String disk;
    private final String path;
    private final String name;
    private final String alias;

    public KeyInfo(String disk, String path, String name, String alias) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.alias = alias;
    }
}
