/*
 * Starts the PIN check when the menu item fires. It finds a CKCPlugin among the loaded plugins and
 * asks it for a PIN, passing a PINCodeHandler that calls back into checkIDCardPINCode, which runs
 * CheckPINCallback on the chosen device.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.plugin.ckc.CKCPlugin;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.websocket.server.Application;

class CheckPINCodeListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the first CKCPlugin found is used; if none is loaded, clicking does nothing.
        for (Plugin p : Application.PLUGIN_MANAGER.getPlugins()) {
            if (p instanceof CKCPlugin) {
                CKCPlugin cp = (CKCPlugin) p;
                cp.askCKCPINCode(new PINCodeHandler(this));
                break;
            }
        }
    }

    boolean checkIDCardPINCode(CKCPINCodeInfo pinCodeInfo) {
        try {
            return IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new CheckPINCallback(this, pinCodeInfo));
        } catch (Throwable t) {
            // A failure to run the card command is logged and shown, then reported as true,
            // whereas a wrong PIN inside the callback yields false.
            CKCCheckPINCodeItem.LOG.log(Level.SEVERE, t.getMessage(), t);
            JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            return true;
        }
    }
}
