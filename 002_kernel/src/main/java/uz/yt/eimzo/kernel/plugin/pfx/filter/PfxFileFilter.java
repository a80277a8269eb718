package uz.yt.eimzo.kernel.plugin.pfx.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts regular files whose name ends with ".pfx" (lowercase, the suffix load_key appends).
 */
public class PfxFileFilter implements FileFilter {
    @Override
    public boolean accept(File f) {
        return f.isFile() && f.getName().endsWith(".pfx");
    }
}
