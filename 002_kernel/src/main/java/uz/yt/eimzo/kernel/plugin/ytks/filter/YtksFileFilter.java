package uz.yt.eimzo.kernel.plugin.ytks.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts regular files whose name ends with ".yks" (lowercase, the suffix load_key appends).
 */
public class YtksFileFilter implements FileFilter {
    @Override
    public boolean accept(File f) {
        return f.isFile() && f.getName().endsWith(".yks");
    }
}
