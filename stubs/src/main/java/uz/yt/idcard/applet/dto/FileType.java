// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): the applet's files.
package uz.yt.idcard.applet.dto;

public enum FileType {
    SERIAL_NUMBER(0x01),
    VALIDITY(0x02),
    X500_NAME(0x03),
    USER_CERTIFICATE(0x10),
    CA_CERTIFICATE(0x11),
    ROOT_CERTIFICATE(0x12),
    TRUSTED_CERTIFICATE_1(0x21),
    TRUSTED_CERTIFICATE_2(0x22),
    TRUSTED_CERTIFICATE_3(0x23),
    USER_DATA_1(0x31),
    USER_DATA_2(0x32),
    USER_DATA_3(0x33),
    USER_DATA_4(0x34),
    USER_SECRET_1(0x41),
    USER_SECRET_2(0x42),
    USER_SECRET_3(0x43);

    private final int id;

    FileType(int id) {
        this.id = id;
    }

    /** The file's one-byte id in the card protocol. */
    public int getId() {
        return id;
    }

    /** The file type with that id, or null. */
    public static FileType byId(int id) {
        for (FileType ft : values()) {
            if (ft.id == id) {
                return ft;
            }
        }
        return null;
    }
}
