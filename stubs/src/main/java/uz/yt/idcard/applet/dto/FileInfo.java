// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): one file present on the card.
package uz.yt.idcard.applet.dto;

public class FileInfo {

    private final FileType fileType;
    private final int size;

    public FileInfo(FileType fileType, int size) {
        this.fileType = fileType;
        this.size = size;
    }

    public FileType getFileType() {
        return fileType;
    }

    public int getSize() {
        return size;
    }
}
