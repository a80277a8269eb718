// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): the files present on the card.
package uz.yt.idcard.applet.dto;

import java.util.List;

public class FileSystemInfo {

    private final List<FileInfo> fileInfos;

    public FileSystemInfo(List<FileInfo> fileInfos) {
        this.fileInfos = fileInfos;
    }

    /** Files that exist on the card, with their sizes. */
    public List<FileInfo> getAllFileInfos() {
        return fileInfos;
    }
}
