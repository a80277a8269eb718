package uz.yt.eimzo.idcard.usertool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import uz.yt.eimzo.idcard.usertool.gui.UserToolFrame;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.virtual.Personalize;

/**
 * Once per test JVM: the user tool started through Application.main on the virtual readers of the surefire argLine.
 * fresh() personalizes the card in reader 1 anew (PIN 1234, 10 tries, no user files) and shows it in the tool.
 * Actions are clicked on the event thread without waiting; the test then answers each dialog the tool opens.
 */
final class Fixture {

    static final String PIN = "1234";
    static final String READER1 = "Virtual ID-Card Reader 1";
    static final File CARD_DIR = new File(System.getProperty("virtualcard.dir", "virtualcard")).getAbsoluteFile();
    /** Personalize writes test-truststore.jks (root and CA, password 12345678) beside it. */
    static final File ROOT = new File(CARD_DIR, "root.der");
    static final UserToolFrame F;

    static {
        try {
            new File(CARD_DIR, "card2.properties").delete(); // reader 2: a blank card
            Application.main(new String[0]);
            UserToolFrame f = null;
            for (int i = 0; i < 200 && f == null; i++) {
                for (Frame w : Frame.getFrames()) {
                    if (w instanceof UserToolFrame && w.isShowing()) {
                        f = (UserToolFrame) w;
                    }
                }
                Thread.sleep(50);
            }
            F = f;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Fixture() {
    }

    static Provider bc() {
        return Security.getProvider("BC");
    }

    /** A freshly personalized card in reader 1, the readers refreshed and reader 1 chosen. */
    static void fresh() throws Exception {
        assertNotNull(F, "user tool frame not shown");
        for (JDialog d = showingDialog(); d != null; d = showingDialog()) {
            edt(d::dispose); // left by a failed test
        }
        Personalize.main(new String[]{CARD_DIR.getPath(), PIN, ROOT.getPath()});
        click(F.bUpdate);
        settle();
        later(() -> F.cbReader.setSelectedItem(READER1));
        settle();
        assertTrue(ui(F.tpPanels::isEnabled), "card 1 not shown");
    }

    // ---- the event thread ----

    /** Clicks without waiting (the tool's handlers open modal dialogs). */
    static void click(AbstractButton b) {
        later(b::doClick);
    }

    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    static <T> T ui(Supplier<T> s) throws Exception {
        Object[] r = new Object[1];
        SwingUtilities.invokeAndWait(() -> r[0] = s.get());
        @SuppressWarnings("unchecked")
        T t = (T) r[0];
        return t;
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits until the event thread has done the queued work; fails (closing it) on a dialog nobody expected. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            edt(() -> { });
        }
        JDialog d = showingDialog();
        if (d != null) {
            JOptionPane op = find(d, JOptionPane.class);
            String text = op == null ? d.getTitle() : d.getTitle() + ": " + op.getMessage();
            edt(d::dispose);
            fail("unexpected dialog " + text);
        }
    }

    static void until(String what, BooleanSupplier c) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (ui(c::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    // ---- dialogs ----

    /** Waits for the next message or confirm dialog, answers it with the option and returns its text. */
    static String answer(int option) throws Exception {
        JDialog d = next();
        JOptionPane op = find(d, JOptionPane.class);
        if (op == null) {
            edt(d::dispose);
            fail("expected a message, got " + d.getTitle());
        }
        String text = String.valueOf(op.getMessage());
        edt(() -> op.setValue(option));
        gone(d);
        return text;
    }

    static String message() throws Exception {
        return answer(JOptionPane.OK_OPTION);
    }

    /** Waits for the next file chooser and approves the file (the tool's suggestion when null); returns the suggestion. */
    static File choose(File file) throws Exception {
        JDialog d = next();
        JFileChooser fc = find(d, JFileChooser.class);
        if (fc == null) {
            JOptionPane op = find(d, JOptionPane.class);
            edt(d::dispose);
            fail("expected a file chooser, got " + d.getTitle() + (op == null ? "" : ": " + op.getMessage()));
        }
        File suggested = ui(fc::getSelectedFile);
        edt(() -> {
            if (file != null) {
                fc.setSelectedFile(file);
            }
            fc.approveSelection();
        });
        gone(d);
        return suggested;
    }

    private static JDialog next() throws Exception {
        for (int i = 0; i < 300; i++) {
            JDialog d = showingDialog();
            if (d != null) {
                return d;
            }
            Thread.sleep(50);
        }
        return fail("no dialog shown");
    }

    private static void gone(JDialog d) throws Exception {
        for (int i = 0; i < 200 && d.isShowing(); i++) {
            Thread.sleep(25);
        }
    }

    private static JDialog showingDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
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

    // ---- the card, reached beside the tool ----

    interface CardWork<T> {
        T run(EImzoApplet applet) throws Exception;
    }

    /** Runs the work in its own session on the card in reader 1 (when the tool is idle). */
    static <T> T card(CardWork<T> work) throws Exception {
        CardTerminal t = TerminalFactory.getDefault().terminals().getTerminal(READER1);
        Card card = t.connect("T=1");
        try {
            EImzoAppletFactory factory = new EImzoAppletFactory();
            EImzoApplet applet = factory.get(card.getBasicChannel());
            try {
                return work.run(applet);
            } finally {
                factory.deselect(card.getBasicChannel());
            }
        } finally {
            card.disconnect(true);
        }
    }

    static int triesLeft() throws Exception {
        return card(a -> a.getUserPINInfo().getTriesRemaining());
    }

    static int freeMemory() throws Exception {
        return card(a -> a.getMemoryInfo().getPersistentSize());
    }

    static byte[] read(FileType ft) throws Exception {
        return card(a -> {
            a.validatePIN(PIN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            a.readFile(ft, out);
            return out.toByteArray();
        });
    }

    static boolean exists(FileType ft) throws Exception {
        return card(a -> a.getFileSystemInfo().getAllFileInfos().stream().anyMatch(f -> f.getFileType() == ft));
    }

    static void write(FileType ft, byte[] data) throws Exception {
        card(a -> {
            a.validatePIN(PIN);
            a.writeFile(ft, data);
            return null;
        });
    }

    /** Fills free user files so that exactly `free` bytes of the card's memory stay free. */
    static void leaveFree(int free) throws Exception {
        int fill = freeMemory() - free;
        for (FileType ft : new FileType[]{FileType.USER_DATA_2, FileType.USER_DATA_3, FileType.USER_DATA_4,
            FileType.USER_SECRET_2, FileType.USER_SECRET_3}) {
            int n = Math.min(fill, Application.MAX_FILE_SIZE);
            if (n > 0) {
                write(ft, new byte[n]);
                fill -= n;
            }
        }
        assertEquals(free, freeMemory());
    }

    static X509Certificate certificate(FileType ft) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", bc())
                .generateCertificate(new java.io.ByteArrayInputStream(read(ft)));
    }

    /** Shows the card's files on the files tab. */
    static void listFiles() throws Exception {
        edt(() -> F.tpPanels.setSelectedIndex(3));
        click(F.bFilesList);
        settle();
    }

    /** Selects the row of the card file in the files table (the list must be shown). */
    static void select(FileType ft) throws Exception {
        edt(() -> {
            for (int r = 0; r < F.tFiles.getRowCount(); r++) {
                if (ft.name().equals(F.tFiles.getValueAt(r, 0))) {
                    F.tFiles.setRowSelectionInterval(r, r);
                }
            }
        });
        assertEquals(ft.name(), ui(() -> F.tFiles.getValueAt(F.tFiles.getSelectedRow(), 0)));
    }

    static Object size(FileType ft) throws Exception {
        return ui(() -> {
            for (int r = 0; r < F.tFiles.getRowCount(); r++) {
                if (ft.name().equals(F.tFiles.getValueAt(r, 0))) {
                    return F.tFiles.getValueAt(r, 1);
                }
            }
            return null;
        });
    }
}
