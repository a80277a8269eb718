// Stand-in for the maker's document cipher library (uz.yt.cipher), written for this project; hands on to BouncyCastle GOST 28147.
package uz.yt.cipher.dto;

/** Key exchange: ECDH, shared key = SHA-256 of the 32-byte big-endian X coordinate of d*Q. */
public enum KeyExchange {
    ECDH_SHA256_X
}
