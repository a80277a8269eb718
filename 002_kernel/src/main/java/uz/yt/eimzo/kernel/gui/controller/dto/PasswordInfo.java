package uz.yt.eimzo.kernel.gui.controller.dto;

/**
 * What the password dialog returns: whether OK was pressed, the password, and whether the user
 * asked to keep it for a while.
 */
public class PasswordInfo {
    private boolean ok;
    private char[] password;
    private boolean saveTemporary;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public boolean isSaveTemporary() {
        return saveTemporary;
    }

    public void setSaveTemporary(boolean saveTemporary) {
        this.saveTemporary = saveTemporary;
    }
}
