package uz.yt.eimzo.websocket.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.idcard.virtual.Personalize;

/**
 * Once per test JVM: a virtual card personalized in -Dvirtualcard.dir (surefire argLine) and the
 * server started on a free loopback port. Also a WebSocket client and helpers to answer dialogs.
 */
final class Fixture {

    static final String PIN = "1234";
    static final File CARD_DIR = new File(System.getProperty("virtualcard.dir", "target/virtualcard"));
    /** root certificate (DER) of the card's chain; CARD_DIR/issuer.p12 holds the CA key (password 12345678, alias ca) */
    static final File ROOT = new File(CARD_DIR, "root.der");
    static final Server SERVER;

    static {
        try {
            Personalize.main(new String[]{CARD_DIR.getPath(), PIN, ROOT.getPath()});
            SERVER = Application.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Fixture() {
    }

    /** A WebSocket connection to the server, with an Origin header when origin is not null. */
    static final class Client extends WebSocketClient implements AutoCloseable {
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        Client(String origin) throws Exception {
            super(URI.create("ws://127.0.0.1:" + SERVER.getPort()),
                    origin == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("Origin", origin));
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        void send(String plugin, String name, String... args) {
            send(new Gson().toJson(new JsonFunctionCall(plugin, name, args)));
        }

        JsonObject call(String plugin, String name, String... args) throws InterruptedException {
            send(plugin, name, args);
            return next();
        }

        JsonObject next() throws InterruptedException {
            return JsonParser.parseString(nextText()).getAsJsonObject();
        }

        String nextText() throws InterruptedException {
            String answer = answers.poll(30, TimeUnit.SECONDS);
            assertNotNull(answer, "no answer");
            return answer;
        }

        @Override
        public void onMessage(String message) {
            answers.add(message);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** Waits for a showing window holding a component of the type, and returns that component. */
    static <T> T shown(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        return fail("no window with " + type.getSimpleName());
    }

    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs on the event thread and waits (an empty runnable waits for what the event thread is doing). */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
