package uz.yt.eimzo.kernel.keyfiles;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;

/**
 * Answers the dialogs a job opens, as a user would (needs a display: tests run under xvfb-run).
 * Password dialogs (one field) and the new-PFX dialog (two fields) take the next queued password
 * and OK, or Cancel when none is left; option panes get {@link #confirm} (confirm dialogs) or OK.
 * What was shown is kept in {@link #shown}: the pane's message, or "password" / "new-pfx".
 * Subclasses answer other dialogs through {@link #answerWindow} (CardDialogs: the card PIN dialogs).
 */
public class Dialogs implements AutoCloseable {

    public final List<String> shown = new CopyOnWriteArrayList<String>();
    /** The answers not given yet, in order: passwords here, PINs in CardDialogs. */
    protected final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<String>();
    /** Windows answered (or not to be answered): each is answered once. */
    protected final Set<Window> handled = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
    private final Set<Window> sighted = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
    volatile int confirm = JOptionPane.YES_OPTION;
    private volatile boolean running = true;

    /**
     * Starts answering on a thread of the given name; with skipOpenWindows the windows open now
     * are left alone.
     */
    protected Dialogs(String threadName, boolean skipOpenWindows, String... answers) {
        Collections.addAll(this.answers, answers);
        if (skipOpenWindows) {
            // windows left over from earlier tests are not this test's to answer
            Collections.addAll(handled, Window.getWindows());
        }
        Thread t = new Thread(() -> {
            while (running) {
                SwingUtilities.invokeLater(this::scan);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
    }

    /** Starts answering with these passwords, in order (skips the test without a display). */
    static Dialogs answer(String... passwords) {
        needsDisplay();
        return new Dialogs("dialog-answerer", true, passwords);
    }

    /** Skips the test without a display. */
    protected static void needsDisplay() {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    }

    long count(String what) {
        return shown.stream().filter(s -> s.contains(what)).count();
    }

    @Override
    public void close() {
        running = false;
    }

    private void scan() {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || handled.contains(w)) {
                continue;
            }
            // answered one scan after it is first seen: a JOptionPane resets its value when its
            // "shown" event arrives, which would undo an earlier answer
            if (sighted.add(w)) {
                continue;
            }
            answerWindow(w);
        }
    }

    /** Answers a showing window seen in an earlier scan; a window answered is added to {@link #handled}. */
    protected void answerWindow(Window w) {
        if (!(w instanceof Dialog)) {
            return;
        }
        List<JOptionPane> panes = find(w, JOptionPane.class);
        List<JPasswordField> fields = find(w, JPasswordField.class);
        if (!panes.isEmpty()) {
            handled.add(w);
            JOptionPane pane = panes.get(0);
            shown.add(String.valueOf(pane.getMessage()));
            pane.setValue(pane.getOptionType() == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_OPTION : confirm);
        } else if (!fields.isEmpty()) {
            handled.add(w);
            shown.add(fields.size() == 1 ? "password" : "new-pfx");
            String pw = answers.poll();
            for (JPasswordField f : fields) {
                f.setText(pw);
            }
            click(w, pw == null ? "Отмена" : "OK");
        }
    }

    private static void click(Container c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                b.doClick();
                return;
            }
        }
    }

    protected static <T> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                out.add(type.cast(child));
            }
            if (child instanceof Container) {
                out.addAll(find((Container) child, type));
            }
        }
        return out;
    }
}
