package uz.yt.eimzo.kernel.gui.controller.dto;

/**
 * What the new-PFX dialog returns: whether OK was pressed, the password and the chosen disk.
 */
public class PFXInfo {
    private boolean ok;
    private String password;
    private String path;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
