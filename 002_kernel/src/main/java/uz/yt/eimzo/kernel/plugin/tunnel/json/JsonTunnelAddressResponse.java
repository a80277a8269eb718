package uz.yt.eimzo.kernel.plugin.tunnel.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Where the opened tunnel listens: host and port, or one address string when the proxy's socket
 * address is not an InetSocketAddress. The fields not set are null and left out of the JSON.
 */
public class JsonTunnelAddressResponse extends JsonSuccessfulResponse {
    private String host;
    private Integer port;
    private String address;

    public JsonTunnelAddressResponse(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public JsonTunnelAddressResponse(String address) {
        this.address = address;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }
}
