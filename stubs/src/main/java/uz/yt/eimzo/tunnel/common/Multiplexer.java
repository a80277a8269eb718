// Stand-in for the maker's tunnel library (uz.yt.eimzo.tunnel), written for this project; its handshake and framing are its own.
package uz.yt.eimzo.tunnel.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries several TCP connections over one encrypted channel. Frame: type (1 byte), channel id
 * (4 bytes), length (4 bytes), data. Types: OPEN (the client side accepted a connection; the
 * server side connects to the destination), DATA, EOF (the sender's socket reached end of input:
 * the receiver shuts down output), CLOSE (the connection is gone). The client side opens channels
 * with attach(); the server side answers OPEN through its Opener.
 */
public class Multiplexer {

    private static final Logger LOG = Logger.getLogger(Multiplexer.class.getName());

    private static final byte OPEN = 1;
    private static final byte DATA = 2;
    private static final byte EOF = 3;
    private static final byte CLOSE = 4;

    /** Server side: connects a new channel to its destination. */
    public interface Opener {
        Socket open(int channelId) throws IOException;
    }

    private final DataInputStream in;
    private final DataOutputStream out;
    private final Opener opener;
    private final Runnable onEnd;
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile boolean ended;

    public Multiplexer(InputOutputStream ios, Opener opener, Runnable onEnd) {
        this.in = new DataInputStream(ios.getInputStream());
        this.out = new DataOutputStream(ios.getOutputStream());
        this.opener = opener;
        this.onEnd = onEnd;
    }

    /** Starts reading frames on a daemon thread. */
    public void start(String name) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Client side: relays a local connection over a new channel. */
    public void attach(Socket local) throws IOException {
        if (ended) {
            local.close();
            throw new IOException("Tunnel is closed");
        }
        int id = nextId.getAndIncrement();
        Channel ch = new Channel(id, local);
        channels.put(id, ch);
        send(OPEN, id, null, 0, 0);
        ch.startPump();
    }

    public boolean isEnded() {
        return ended;
    }

    private void send(byte type, int id, byte[] data, int off, int len) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeInt(id);
            out.writeInt(len);
            if (len > 0) {
                out.write(data, off, len);
            }
            out.flush();
        }
    }

    private void readLoop() {
        try {
            while (true) {
                int type = in.read();
                if (type < 0) {
                    break;
                }
                int id = in.readInt();
                int len = in.readInt();
                if (len < 0 || len > 1024 * 1024) {
                    throw new IOException("Tunnel frame: bad length " + len);
                }
                byte[] data = new byte[len];
                in.readFully(data);
                Channel ch = channels.get(id);
                switch (type) {
                    case OPEN:
                        if (opener == null || ch != null) {
                            send(CLOSE, id, null, 0, 0);
                            break;
                        }
                        Socket s;
                        try {
                            s = opener.open(id);
                        } catch (IOException e) {
                            LOG.log(Level.WARNING, "Tunnel channel " + id + ": cannot connect: " + e.getMessage());
                            send(CLOSE, id, null, 0, 0);
                            break;
                        }
                        ch = new Channel(id, s);
                        channels.put(id, ch);
                        ch.startPump();
                        break;
                    case DATA:
                        if (ch != null) {
                            try {
                                ch.socket.getOutputStream().write(data);
                            } catch (IOException e) {
                                ch.abort(true);
                            }
                        }
                        break;
                    case EOF:
                        if (ch != null) {
                            ch.remoteEof();
                        }
                        break;
                    case CLOSE:
                        if (ch != null) {
                            ch.abort(false);
                        }
                        break;
                    default:
                        throw new IOException("Tunnel frame: bad type " + type);
                }
            }
        } catch (IOException e) {
            if (!ended) {
                LOG.log(Level.FINE, "Tunnel ended: " + e.getMessage());
            }
        } finally {
            end();
        }
    }

    /** Closes every channel and reports the end once. */
    public void end() {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
        }
        for (Channel ch : new ArrayList<Channel>(channels.values())) {
            ch.closeSocket();
        }
        channels.clear();
        if (onEnd != null) {
            onEnd.run();
        }
    }

    private final class Channel {
        final int id;
        final Socket socket;
        private boolean localEof;
        private boolean remoteEof;

        Channel(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        void startPump() {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    pump();
                }
            }, "tunnel-channel-" + id);
            t.setDaemon(true);
            t.start();
        }

        private void pump() {
            byte[] buf = new byte[8192];
            try {
                InputStream sin = socket.getInputStream();
                int n;
                while ((n = sin.read(buf)) >= 0) {
                    if (n > 0) {
                        send(DATA, id, buf, 0, n);
                    }
                }
                send(EOF, id, null, 0, 0);
                synchronized (this) {
                    localEof = true;
                    if (remoteEof) {
                        finish();
                    }
                }
            } catch (IOException e) {
                abort(true);
            }
        }

        synchronized void remoteEof() {
            remoteEof = true;
            try {
                socket.shutdownOutput();
            } catch (IOException ignored) {
                // socket already gone
            }
            if (localEof) {
                finish();
            }
        }

        void abort(boolean tellPeer) {
            if (channels.remove(id) != null && tellPeer) {
                try {
                    send(CLOSE, id, null, 0, 0);
                } catch (IOException ignored) {
                    // tunnel already gone
                }
            }
            closeSocket();
        }

        private void finish() {
            channels.remove(id);
            closeSocket();
        }

        void closeSocket() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
