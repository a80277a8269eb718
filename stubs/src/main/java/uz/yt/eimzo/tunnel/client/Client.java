// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.Multiplexer;

/**
 * Opens a tunnel: runs the handshake on the server socket, then listens on a loopback port and
 * relays every connection accepted there over the one encrypted server connection (multiplexed).
 * The listener closes when the server connection ends.
 */
public class Client {

    private static final Logger LOG = Logger.getLogger(Client.class.getName());
    private static final int HANDSHAKE_TIMEOUT_MS = 30000;

    public Client() {
    }

    public TunnelInfo openTunnel(final Socket toServer, STPV1ClientHandshake handshake) throws Exception {
        InputOutputStream ios;
        try {
            toServer.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            ios = handshake.run(toServer);
            toServer.setSoTimeout(0);
        } catch (Exception e) {
            closeQuietly(toServer);
            throw e;
        }
        final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        final Multiplexer mux = new Multiplexer(ios, null, new Runnable() {
            public void run() {
                closeQuietly(toServer);
                try {
                    listener.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        });
        mux.start("tunnel-client-reader");
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!mux.isEnded()) {
                        Socket local = listener.accept();
                        try {
                            mux.attach(local);
                        } catch (IOException e) {
                            LOG.log(Level.FINE, "Tunnel: cannot relay local connection: " + e.getMessage());
                        }
                    }
                } catch (IOException e) {
                    // listener closed
                } finally {
                    mux.end();
                }
            }
        }, "tunnel-client-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        return new TunnelInfo(new InetSocketAddress(listener.getInetAddress(), listener.getLocalPort()));
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
