/*
 * Shows a dialog listing the connected ID-card readers and records the one chosen with OK, which
 * getReaderName returns afterwards. chooseReader fills the list by clicking Refresh, starts a
 * timeout runner on its own thread and then shows the dialog; OK, cancel and the code after
 * setVisible each clear the running flag that runner shares.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultComboBoxModel;
import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.ChooseIDCardReaderDialog;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;

public class ChooseReaderController {
    /**
     * Stays null unless OK was pressed; OK on an empty list also leaves it null.
     */
    String readerName;

    private void setErrorMessage(final ChooseIDCardReaderDialog dialog, String className, String message) {
        dialog.lbErrorMessage.setText(className + ": " + message);
        dialog.lbErrorMessage.setForeground(Color.RED);
    }

    private void clearErrorMessage(final ChooseIDCardReaderDialog dialog) {
        dialog.lbErrorMessage.setText("");
    }

    public void chooseReader() {
        final ChooseIDCardReaderDialog dialog = new ChooseIDCardReaderDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setAutoRequestFocus(true);
        // Cancel clears the shared flag and hides the dialog without touching readerName;
        // setRunning has to be called before any click, as it is below, or actionPerformed would
        // use a null flag.
        CustomActionListener cancelActionListener = new CustomActionListener() {
            AtomicBoolean running;

            public void actionPerformed(ActionEvent e) {
                running.set(false);
                dialog.setVisible(false);
            }

            public void setRunning(AtomicBoolean running) {
                this.running = running;
            }
        };
        final CloseByTimeout closeByTimeout = new CloseByTimeout(dialog, cancelActionListener);
        final AtomicBoolean running = closeByTimeout.getRunning();
        cancelActionListener.setRunning(running);
        dialog.btnRefresh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearErrorMessage(dialog);
                try {
                    // Any failure while listing keeps the previous model and shows the exception
                    // class and message.
                    List<String> ctList = IDCardPlugin.listCardTerminals();
                    DefaultComboBoxModel<String> cbm = new DefaultComboBoxModel<String>();
                    for (String ct : ctList) {
                        cbm.addElement(ct);
                    }
                    dialog.cbReader.setModel(cbm);

                } catch (Throwable t) {
                    setErrorMessage(dialog, t.getClass().getName(), t.getMessage());
                }
            }
        });

        dialog.btnCancel.addActionListener(cancelActionListener);

        dialog.btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is cleared before the name is read and the dialog hidden.
                running.set(false);
                okPressed(dialog);
            }
        });

        dialog.setLocationRelativeTo(null);

        dialog.btnRefresh.doClick();

        Thread t = new Thread(closeByTimeout);
        t.start();

        dialog.setVisible(true);

        // Runs after the dialog is hidden by any path; the flag is cleared again and the window
        // disposed.
        running.set(false);
        dialog.dispose();
    }

    private void okPressed(ChooseIDCardReaderDialog dialog) {
        readerName = (String)dialog.cbReader.getSelectedItem();
        dialog.setVisible(false);
    }
    public String getReaderName(){
        return readerName;
    }
}
