/*
 * Checks MacOSApplication's attention requests: the Callable form hands back the callable's own
 * value, and both Runnable forms run their runnable.
 */
package uz.yt.eimzo.macos.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MacOSApplicationTest {

    @Test
    void callableValueComesBackWithoutOsascript() {
        assertEquals("answer", MacOSApplication.requestUserAttention(() -> "answer"));
    }

    @Test
    void runnableFormsRunTheirRunnable() throws Exception {
        // Counted down once per form, so the await passes only if both requestUserAttention and
        // requestUserAttention2 ran their runnable within ten seconds, on whatever thread they
        // used.
        CountDownLatch latch = new CountDownLatch(2);
        MacOSApplication.requestUserAttention((Runnable) latch::countDown);
        MacOSApplication.requestUserAttention2(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }
}
