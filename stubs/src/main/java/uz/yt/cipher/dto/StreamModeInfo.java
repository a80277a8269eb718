// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher.dto;

/** Stream mode and its IV (the first 8 bytes, one GOST 28147 block, initialise the mode). */
public class StreamModeInfo {
    private final Mode mode;
    private final byte[] iv;

    public StreamModeInfo(Mode mode, byte[] iv) {
        this.mode = mode;
        this.iv = iv;
    }

    public Mode getMode() {
        return mode;
    }

    public byte[] getIv() {
        return iv;
    }
}
