package uz.yt.eimzo.kernel.spi.plugin;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;

/**
 * Checks a key-container PIN the user typed; false makes the PIN dialog appear again.
 */
public interface CKCPINCodeHandler {

    boolean handle(CKCPINCodeInfo pinCodeInfo);
}
