// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher.dto;

/** Stream modes of GOST 28147 (BouncyCastle's modes of the same names). */
public enum Mode {
    CFB, OFB, SIC, GOFB, GCFB
}
