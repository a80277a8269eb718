/*
 * Brings the E-IMZO application to the front via osascript, optionally alongside caller work: a
 * Runnable on a new thread, or a Callable whose result is returned.
 */
package uz.yt.eimzo.macos.spec;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MacOSApplication {
    public static void requestUserAttention() {
        attention();
    }

    /**
     * The task starts first, so it runs while activation blocks.
     */
    public static void requestUserAttention(final Runnable runnable) {
        (new Thread(runnable)).start();
        attention();
    }

    /**
     * Activation completes before the thread starts.
     */
    public static void requestUserAttention2(final Runnable runnable) {
        attention();
        (new Thread(runnable)).start();
    }

    public static <V> V requestUserAttention(final Callable<V> callable) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<V> future = executor.submit(callable);

        attention();

        try {
            // Blocks until the callable ends; any failure is rethrown wrapped in a
            // RuntimeException.
            return future.get();
        } catch (final Throwable t) {
            throw new RuntimeException(t.getMessage(), t);
        } finally {
            executor.shutdown();
        }
    }

    // Brings the application to the foreground via AppleScript.
    private static void attention() {
        try {
            String[] script = new String[]{"osascript", "-e", "tell application \"E-IMZO\" to activate"};
            Process process = Runtime.getRuntime().exec(script);
            // Waits for osascript to exit; errors are only printed, never propagated.
            process.waitFor();
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }
}
