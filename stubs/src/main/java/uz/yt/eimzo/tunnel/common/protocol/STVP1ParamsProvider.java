// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.eimzo.tunnel.common.Context;

/** Chooses the own side's parameters, given the peer's offer. */
public interface STVP1ParamsProvider {
    STPV1Params get(Context context, STPV1Params peerParams) throws Exception;
}
