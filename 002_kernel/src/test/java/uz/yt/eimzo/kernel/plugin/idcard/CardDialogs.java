package uz.yt.eimzo.kernel.plugin.idcard;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;

import uz.yt.eimzo.kernel.gui.CKCPINCodeDialog;
import uz.yt.eimzo.kernel.gui.IDCardPINCodeDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;

/**
 * Answers the ID-card and CKC PIN dialogs as a user would (tests run under xvfb-run): picks the
 * reader of the personalized card, types the next queued PIN into pfPINCode and presses btnOK, or
 * btnCancel when no PIN is left. Message panes are read and closed with OK. {@link #shown} keeps
 * what was seen: "pin-dialog" / "ckc-dialog" (with the certificate number the dialog showed) and
 * each pane's message.
 */
public final class CardDialogs implements AutoCloseable {

    public final List<String> shown = new CopyOnWriteArrayList<String>();
    private final ConcurrentLinkedQueue<String> pins = new ConcurrentLinkedQueue<String>();
    private final Set<Window> handled = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
    private final Set<Window> sighted = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
    private volatile boolean running = true;

    private CardDialogs(String... answers) {
        Collections.addAll(pins, answers);
        Thread t = new Thread(() -> {
            while (running) {
                SwingUtilities.invokeLater(this::scan);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "card-dialog-answerer");
        t.setDaemon(true);
        t.start();
    }

    /** Starts answering PIN dialogs with these PINs, in order (skips the test without a display). */
    public static CardDialogs answer(String... pins) {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        return new CardDialogs(pins);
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
            // answered one scan after it is first seen (a JOptionPane resets its value when shown)
            if (sighted.add(w)) {
                continue;
            }
            handled.add(w);
            if (w instanceof IDCardPINCodeDialog) {
                IDCardPINCodeDialog d = (IDCardPINCodeDialog) w;
                d.cbReader.setSelectedItem(CardKit.READER);
                shown.add("pin-dialog " + d.lbCertSN.getText());
                String pin = pins.poll();
                d.pfPINCode.setText(pin);
                (pin == null ? d.btnCancel : d.btnOK).doClick();
            } else if (w instanceof CKCPINCodeDialog) {
                CKCPINCodeDialog d = (CKCPINCodeDialog) w;
                ComboBoxModel<Object> m = d.cbCKC.getModel();
                for (int i = 0; i < m.getSize(); i++) {
                    if (m.getElementAt(i) instanceof CKCItem && CardKit.READER.equals(((CKCItem) m.getElementAt(i)).getName())) {
                        d.cbCKC.setSelectedIndex(i);
                    }
                }
                boolean read = d.tProperties.getModel().getRowCount() > 0;
                shown.add("ckc-dialog " + (read ? d.tProperties.getModel().getValueAt(0, 1) : ""));
                String pin = pins.poll();
                d.pfPINCode.setText(pin);
                (pin == null ? d.btnCancel : d.btnOK).doClick();
            } else {
                List<JOptionPane> panes = find(w, JOptionPane.class);
                if (!panes.isEmpty()) {
                    shown.add(String.valueOf(panes.get(0).getMessage()));
                    panes.get(0).setValue(JOptionPane.OK_OPTION);
                }
            }
        }
    }

    private static <T> List<T> find(Container c, Class<T> type) {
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
