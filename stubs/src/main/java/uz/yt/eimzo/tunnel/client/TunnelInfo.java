// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.client;

import java.net.SocketAddress;

/** An open tunnel: the loopback address a local program connects to. */
public class TunnelInfo {
    private final SocketAddress proxySocketAddress;

    public TunnelInfo(SocketAddress proxySocketAddress) {
        this.proxySocketAddress = proxySocketAddress;
    }

    public SocketAddress getProxySocketAddress() {
        return proxySocketAddress;
    }
}
