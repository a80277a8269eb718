// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher.dto;

/** Engine (S-box) and stream mode of an encrypted document. */
public class CipherInfo {
    private final CipherEngine engine;
    private final StreamModeInfo streamModeInfo;

    public CipherInfo(CipherEngine engine, StreamModeInfo streamModeInfo) {
        this.engine = engine;
        this.streamModeInfo = streamModeInfo;
    }

    public CipherEngine getEngine() {
        return engine;
    }

    public StreamModeInfo getStreamModeInfo() {
        return streamModeInfo;
    }
}
