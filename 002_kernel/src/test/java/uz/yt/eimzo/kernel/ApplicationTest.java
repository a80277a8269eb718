package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    /** On macOS a dialog asked for from the event thread (the tray) must run on that thread. */
    @Test
    void activateAppOnTheEventThreadOnMacRunsThere() throws Exception {
        // the JDK's font classes read os.name once: load them before it changes
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        AtomicReference<String> result = new AtomicReference<>();
        AtomicReference<Boolean> ranOnEventThread = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(Application.activateApp(() -> {
                ranOnEventThread.set(SwingUtilities.isEventDispatchThread());
                return "value";
            })));
        } finally {
            System.setProperty("os.name", os);
        }
        assertEquals("value", result.get());
        assertEquals(Boolean.TRUE, ranOnEventThread.get());
    }
}
