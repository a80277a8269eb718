package uz.yt.eimzo.kernel.gui.controller.dto;

/**
 * The key container PIN dialog's result: the PIN, device and OK flag, plus the container type and
 * whether the PIN is to be remembered.
 */
public class CKCPINCodeInfo extends PINCodeInfo {
    private CKCType type;
    private boolean remember;

    public CKCType getType() {
        return type;
    }

    public void setType(CKCType type) {
        this.type = type;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }
}
