/*
 * Serves JSON function calls over WebSocket. onOpen stores each connection's Origin header as its
 * attachment, and onMessage hands each text message to a cached pool of daemon threads. Each pool
 * thread exposes that origin to plugins through a thread-local read by getContextValue, while
 * answer asks the PluginManager and serializes the result with Gson. A failing call becomes a JSON
 * error response instead of an exception. startAndWait waits on a one-shot latch that onStart or
 * onError releases, so the caller learns whether binding succeeded.
 */
package uz.yt.eimzo.websocket.server;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;

/**
 * The WebSocket server: each text message is a JSON function call answered by the plugins; the
 * message "apidoc" is answered with every plugin's API doc.
 */
public class Server extends WebSocketServer implements ContextProvider {

    private static final Logger LOG = Logger.getLogger(Server.class.getName());

    private final PluginManager pluginManager;
    // as the plugins' own Gson (AbstractPlugin): no HTML escaping, the same date format
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy.MM.dd HH:mm:ss").create();
    /**
     * Daemon threads, so pending calls do not keep the JVM alive. A cached pool adds a thread
     * whenever none is idle, so a call waiting on a dialog does not delay later ones.
     */
    private final ExecutorService calls = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "call");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Set on a pool thread only for the duration of one call, so getContextValue sees the origin
     * of the call running on the current thread; other threads see null.
     */
    private final ThreadLocal<String> origin = new ThreadLocal<>();
    /**
     * Released once: by onStart on success, or by the first connection-less onError while
     * startAndWait is still waiting.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public Server(InetSocketAddress address, PluginManager pluginManager) {
        super(address);
        this.pluginManager = pluginManager;
        // Allows the port to be bound again while an earlier socket on it is still in TIME_WAIT.
        setReuseAddr(true);
    }

    /** Starts listening and returns once the port is bound; throws what binding threw. */
    void startAndWait() throws Exception {
        // start runs the server on its own thread, so the outcome of binding comes back only
        // through the latch.
        start();
        started.await();
        if (startError != null) {
            throw startError;
        }
    }

    @Override
    public String getContextValue(String key) {
        // Only the key "origin" is known. It yields the calling connection's Origin header, or
        // null when the client sent none or when called outside a call.
        return "origin".equals(key) ? origin.get() : null;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Null when the client sent no Origin header.
        conn.setAttachment(handshake.getFieldValue("Origin"));
    }

    @Override
    public void onMessage(final WebSocket conn, final String message) {
        // A call may wait on a dialog: it runs on its own thread so that other calls go on.
        calls.execute(new Runnable() {
            @Override
            public void run() {
                origin.set(conn.<String>getAttachment());
                try {
                    String answer = answer(message);
                    // The client may have gone away while the call ran; the answer is then
                    // dropped.
                    if (conn.isOpen()) {
                        conn.send(answer);
                    }
                } finally {
                    // Pool threads are reused, so without this the next call on the thread would
                    // see this caller's origin.
                    origin.remove();
                }
            }
        });
    }

    String answer(String message) {
        // "apidoc" is matched after trimming whitespace and before any JSON parsing.
        if ("apidoc".equals(message.trim())) {
            return pluginManager.getApiDoc();
        }
        JsonResponse response;
        try {
            response = pluginManager.process(message);
            if (response == null) {
                // No plugin returned an answer, so the client gets status -1.
                response = new JsonFailResponse(-1, "Функция не найдена");
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
            // Catches errors as well as exceptions and reports the throwable's simple class name
            // and message.
            response = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
        return gson.toJson(response);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        LOG.log(Level.WARNING, ex.getMessage(), ex);
        // A connection-less error before onStart is taken as a failed start; any later error is
        // only logged.
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        LOG.log(Level.INFO, "listening on {0}:{1}", new Object[]{getAddress().getHostString(), String.valueOf(getPort())});
        started.countDown();
    }
}
