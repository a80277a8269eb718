// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): how the card turns an ECDH point into a key.
package uz.yt.idcard.applet.dto;

public enum SecretKeyType {
    /** SHA-1 of the 32-byte X coordinate of d*Q. */
    ECDH_X_SHA1(0x01),
    /** SHA-256 of the 32-byte X coordinate of d*Q. */
    ECDH_X_SHA256(0x02);

    private final int id;

    SecretKeyType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static SecretKeyType byId(int id) {
        for (SecretKeyType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
