// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher.dto;

/** GOST 28147 with one of BouncyCastle's named S-boxes. */
public enum CipherEngine {
    GOST28147_E_A("E-A"),
    GOST28147_E_B("E-B"),
    GOST28147_E_C("E-C"),
    GOST28147_E_D("E-D"),
    GOST28147_D_A("D-A");

    private final String sBoxName;

    CipherEngine(String sBoxName) {
        this.sBoxName = sBoxName;
    }

    /** BouncyCastle's name of the S-box (GOST28147Engine.getSBox). */
    public String getSBoxName() {
        return sBoxName;
    }
}
