/*
 * Runs the card side of the PIN check inside an open card session. It reads the certificate serial
 * number, validates the entered PIN on the applet, and then saves or removes the stored PIN for
 * that serial. It returns true on success and false after showing a dialog, so the caller learns
 * whether the check passed.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.io.ByteArrayOutputStream;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;

class CheckPINCallback implements IDCardPlugin.Callback {
    final CKCPINCodeInfo pinCodeInfo;
    final CheckPINCodeListener action;

    CheckPINCallback(CheckPINCodeListener action, CKCPINCodeInfo pinCodeInfo) {
        this.action = action;
        this.pinCodeInfo = pinCodeInfo;
    }

    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The serial bytes are hex-encoded so they can serve as the key under which the PIN is
            // saved or removed.
            applet.readFile(FileType.SERIAL_NUMBER, baos);
            String certSN = Hex.toHexString(baos.toByteArray());
            String pin = new String(pinCodeInfo.getPincode());
            // validatePIN throws on a wrong PIN, so the remember or forget step below runs only
            // after the card accepts the PIN.
            applet.validatePIN(pin);
            if (pinCodeInfo.isRemember()) {
                IDCardPlugin.savePINCode(certSN, pin);
            } else {
                IDCardPlugin.removePINCode(certSN);
            }
            return true;
        } catch (InvalidUserPINException pe) {
            // Zero remaining tries means the PIN is blocked. Any other count is shown as the tries
            // left, for example 2 gives a warning naming 2 attempts.
            if (pe.getTriesRemaining() == 0) {
                JOptionPane.showMessageDialog(null, "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.", "Внимание", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.", "Внимание", JOptionPane.WARNING_MESSAGE);
            }
            return false;
        } catch (Throwable t) {
            // Any other failure, including card errors, is shown with its message and reported as
            // false instead of propagating.
            JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
