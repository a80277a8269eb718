package uz.yt.eimzo.idcard.usertool.dto;

/**
 * One row of the files table: a card file (name = its FileType constant name), its title, size on
 * the card (0 when absent), description and access rights.
 */
public class FileInfo {

    private final String name;
    private final String title;
    private int size;
    private final String fullDescription;
    private final boolean allCanRead;
    private final boolean userCanReadWrite;

    public FileInfo(String name, String title, int size, String fullDescription, boolean allCanRead, boolean userCanReadWrite) {
        this.name = name;
        this.title = title;
        this.size = size;
        this.fullDescription = fullDescription;
        this.allCanRead = allCanRead;
        this.userCanReadWrite = userCanReadWrite;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public boolean isAllCanRead() {
        return allCanRead;
    }

    public boolean isUserCanReadWrite() {
        return userCanReadWrite;
    }
}
