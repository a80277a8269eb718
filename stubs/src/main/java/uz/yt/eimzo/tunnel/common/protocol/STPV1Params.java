// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;

/** Tunnel parameters: key exchange, GOST 28147 engine and mode, and a payload (the dst_id byte). */
public class STPV1Params {
    private final KeyExchange keyExchange;
    private final CipherEngine cipherEngine;
    private final Mode mode;
    private final byte[] payload;

    public STPV1Params(KeyExchange keyExchange, CipherEngine cipherEngine, Mode mode, byte[] payload) {
        this.keyExchange = keyExchange;
        this.cipherEngine = cipherEngine;
        this.mode = mode;
        this.payload = payload;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public CipherEngine getCipherEngine() {
        return cipherEngine;
    }

    public Mode getMode() {
        return mode;
    }

    public byte[] getPayload() {
        return payload;
    }
}
