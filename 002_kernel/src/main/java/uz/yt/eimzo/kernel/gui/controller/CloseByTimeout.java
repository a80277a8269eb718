/*
 * Counts down on its own thread, writing the seconds left into a dialog's title once a second, and
 * calls the given listener with a null event when the count runs out. The running flag is handed
 * out through getRunning, so another party can set it to false and end the loop at its next check.
 * The length of the countdown comes from the static TIMEOUT, given in milliseconds.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

public class CloseByTimeout implements Runnable {

    /**
     * Milliseconds; run divides this by 1000 to get whole seconds, so any remainder below 1000 is
     * dropped.
     */
    public static int TIMEOUT = 60 * 1000;

    private final AtomicBoolean running = new AtomicBoolean(false);

    final JDialog dialog;
    private final ActionListener actionListener;

    public CloseByTimeout(JDialog dialog, ActionListener actionListener) {
        this.dialog = dialog;
        this.actionListener = actionListener;
    }

    @Override
    public void run() {
        running.set(true);
        // With TIMEOUT 60000 this starts at 60. The title goes from 60 down to 1, so the listener
        // fires after 60 one-second sleeps.
        int time = TIMEOUT / 1000;
        while (running.get()) {
            dialog.setTitle("Отмена через " + time + " секунд");
            // An interrupt only cuts the current second short, because the exception is swallowed
            // and the loop goes on.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            // The listener fires at 1 rather than showing 0. With a TIMEOUT below 2000 the count
            // starts at 1 or 0, so the listener fires after the first sleep.
            if (time <= 1) {
                actionListener.actionPerformed(null);
                running.set(false);
                return;
            } else
                time--;
        }
    }

    private void stop() {
        this.running.set(false);
    }

    public AtomicBoolean getRunning() {
        return running;
    }
}
