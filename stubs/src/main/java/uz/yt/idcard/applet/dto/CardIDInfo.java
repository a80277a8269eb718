// Stand-in for the maker's ID-card applet library (uz.yt.idcard.applet): the card's hardware id.
package uz.yt.idcard.applet.dto;

public class CardIDInfo {

    private final byte[] hardwareUID;

    public CardIDInfo(byte[] hardwareUID) {
        this.hardwareUID = hardwareUID;
    }

    public byte[] getHardwareUID() {
        return hardwareUID;
    }
}
