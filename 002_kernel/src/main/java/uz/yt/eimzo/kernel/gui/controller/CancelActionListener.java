package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;

/**
 * Cancel of the PIN dialogs, by the button or by the timeout (then with a null event and off the
 * event thread): stops the countdown, leaves ok false and hides the dialog, which releases the
 * controller's modal setVisible.
 */
public class CancelActionListener implements CustomActionListener {
    private final JDialog dialog;
    private final PINCodeInfo pinCodeInfo;
    private AtomicBoolean running;

    public CancelActionListener(JDialog dialog, PINCodeInfo pinCodeInfo) {
        this.dialog = dialog;
        this.pinCodeInfo = pinCodeInfo;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (running != null) {
            running.set(false);
        }
        pinCodeInfo.setOk(false);
        dialog.setVisible(false);
    }

    @Override
    public void setRunning(AtomicBoolean running) {
        this.running = running;
    }
}
