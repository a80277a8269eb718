/*
 * Connects the plugin's PIN prompt back to CheckPINCodeListener, and its handle result becomes the
 * prompt's answer.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.spi.plugin.CKCPINCodeHandler;

class PINCodeHandler implements CKCPINCodeHandler {

    final CheckPINCodeListener action;

    PINCodeHandler(CheckPINCodeListener action) {
        this.action = action;
    }

    @Override
    public boolean handle(CKCPINCodeInfo pinCodeInfo) {
        // Only E-IMZO cards are verified; other types are accepted as is
        switch (pinCodeInfo.getType()) {
            case EIMZO:
                // The boolean from the card check is returned unchanged, so a wrong PIN gives
                // false.
                return action.checkIDCardPINCode(pinCodeInfo);
            default:
                return true;
        }
    }
}
