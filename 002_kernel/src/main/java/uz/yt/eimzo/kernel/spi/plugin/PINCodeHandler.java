package uz.yt.eimzo.kernel.spi.plugin;

import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;

/**
 * Checks an ID-card PIN the user typed; false makes the PIN dialog appear again.
 */
public interface PINCodeHandler {

    boolean handle(PINCodeInfo pinCodeInfo);
}
