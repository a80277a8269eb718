// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher.dto;

/** The plain data to encrypt. */
public class Content {
    private final byte[] data;

    public Content(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
