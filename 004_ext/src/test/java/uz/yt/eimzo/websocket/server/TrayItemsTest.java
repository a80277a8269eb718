/*
 * Runs the tray menu items as the tray would, on the event thread, then finds their dialogs with
 * Fixture.shown and answers them from the test. The PFX folder item must change the folder the pfx
 * plugin lists. The CKC PIN check must report the tries left after a wrong PIN, save the right PIN
 * when remember is ticked, and fill in a PIN already saved. Saved PINs are read back through
 * IDCardPlugin under the serial number of the virtual card that Fixture personalized.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.smartcardio.CardException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.eimzo.kernel.gui.CKCPINCodeDialog;
import uz.yt.eimzo.kernel.gui.controller.CKCPINCodeDialogController;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.websocket.server.Fixture.Client;
import uz.yt.eimzo.websocket.server.menu.ActionItem;
import uz.yt.eimzo.websocket.server.menu.ext.CKCCheckPINCodeItem;
import uz.yt.eimzo.websocket.server.menu.ext.SearchPFXInFolder;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.ISO7816Exception;

/** The tray menu's items run as the menu runs them (on the event thread); the test answers their dialogs. */
class TrayItemsTest {

    /**
     * A fresh temporary folder per test, chosen in the folder dialog.
     */
    @TempDir
    File folder;

    /**
     * Queued with invokeLater so the test thread stays free to find and answer the dialogs the
     * item shows.
     */
    private static void choose(final ActionItem item) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The event carries the item as its source and the item's name as its command.
                item.getActionListener().actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getName()));
            }
        });
    }

    @Test
    void pfxFolderChoiceChangesWherePfxLooks() throws Exception {
        try (Client c = new Client(null)) {
            choose(new SearchPFXInFolder("PFX", null));
            final JFileChooser chooser = Fixture.shown(JFileChooser.class);
            Fixture.edt(new Runnable() {
                @Override
                public void run() {
                    chooser.setSelectedFile(folder);
                    chooser.approveSelection();
                }
            });
            // Waits for the chooser's approval to be handled, so the item has stored the chosen
            // folder before the check below.
            Fixture.edt(new Runnable() {
                @Override
                public void run() {
                }
            });
            assertEquals(folder.getAbsolutePath(), CommonUtils.DEFAULT_NIX_PFX_DIRECTORY);
            // Over the socket, the pfx plugin now lists the chosen folder first.
            assertEquals(folder.getAbsolutePath(), c.call("pfx", "list_disks").getAsJsonArray("disks").get(0).getAsString());
        }
    }

    @Test
    void pinCheckReportsTriesLeftAndRemembersTheRightPin() throws Exception {
        Fixture.SERVER.getPort(); // card personalized, plugins loaded
        IDCardPlugin.allowList(true); // the user has turned on the ID-card toggle before
        choose(new CKCCheckPINCodeItem());
        // A wrong PIN first, so that the card reports how many tries remain.
        enterPin("0000");
        final JOptionPane message = Fixture.shown(JOptionPane.class);
        // The message must say that nine tries are left after the one wrong PIN.
        assertTrue(String.valueOf(message.getMessage()).contains("Осталось 9 попыток"), String.valueOf(message.getMessage()));
        Fixture.edt(new Runnable() {
            @Override
            public void run() {
                // Setting the value closes the message, after which the PIN dialog is expected to
                // appear again.
                message.setValue(JOptionPane.OK_OPTION);
            }
        });
        // The right PIN, with remember ticked by enterPin, so the item should save it.
        enterPin(Fixture.PIN);
        Fixture.edt(new Runnable() {
            @Override
            public void run() {
            }
        });
        // The PIN is saved under the card's serial number.
        assertEquals(Fixture.PIN, IDCardPlugin.getSavedPINCode(cardSerialNumber()));
    }

    @Test
    void withRememberOnThePinCheckFillsInTheSavedPinAndKeepsIt() throws Exception {
        Fixture.SERVER.getPort();
        IDCardPlugin.allowList(true);
        // With remember on and a PIN already saved for this card, the dialog should open with that
        // PIN filled in.
        CKCPINCodeDialogController.saveRememberPIN(true);
        IDCardPlugin.savePINCode(cardSerialNumber(), Fixture.PIN);
        choose(new CKCCheckPINCodeItem());
        final CKCPINCodeDialog dialog = Fixture.shown(CKCPINCodeDialog.class);
        final String[] typed = new String[1];
        Fixture.edt(new Runnable() {
            @Override
            public void run() {
                typed[0] = new String(dialog.pfPINCode.getPassword());
                // Cancelling must leave the saved PIN in place, as the assertion below checks.
                dialog.btnCancel.doClick();
            }
        });
        assertEquals(Fixture.PIN, typed[0]);
        assertEquals(Fixture.PIN, IDCardPlugin.getSavedPINCode(cardSerialNumber()));
    }

    /** Answers the CKC PIN dialog (the one reader's card is read and selected by the dialog) with "remember" on. */
    private static void enterPin(final String pin) throws Exception {
        final CKCPINCodeDialog dialog = Fixture.shown(CKCPINCodeDialog.class);
        Fixture.edt(new Runnable() {
            @Override
            public void run() {
                // Exactly one card must be offered: the virtual card's.
                assertEquals(1, dialog.cbCKC.getItemCount());
                dialog.pfPINCode.setText(pin);
                dialog.cbRemember.setSelected(true);
                dialog.btnOK.doClick();
            }
        });
    }

    /**
     * Reads the serial number file through the first card terminal's applet and returns it as
     * lowercase hex, the key used with IDCardPlugin's saved PINs.
     */
    private static String cardSerialNumber() throws Exception {
        final ByteArrayOutputStream sn = new ByteArrayOutputStream();
        IDCardPlugin.runCardCommand(IDCardPlugin.listCardTerminals().get(0), new IDCardPlugin.Callback() {
            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    applet.readFile(FileType.SERIAL_NUMBER, sn);
                } catch (IOException e) {
                    throw new CardException(e.getMessage(), e);
                }
                return true;
            }
        });
        return Hex.toHexString(sn.toByteArray());
    }
}
